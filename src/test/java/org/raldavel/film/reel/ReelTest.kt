package org.raldavel.film.reel

import android.app.Activity
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback as Cb
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.Host
import org.raldavel.film.TestCamera
import org.raldavel.film.settle
import org.raldavel.film.settings.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The device's part: the consent token, a hardware HEVC encoder, and the screen's frames fed to it. */
@RunWith(RobolectricTestRunner::class)
class ReelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = object : IMediaProjection.Stub() {
        override fun start(c: Cb?) {}; override fun stop() {}; override fun registerCallback(c: Cb?) {}; override fun unregisterCallback(c: Cb?) {}
        override fun canProjectAudio() = false; override fun canProjectVideo() = true; override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(f: Int) = f; override fun isValid() = true; override fun notifyVirtualDisplayCreated(id: Int) {}
        override fun getLaunchCookie() = null; override fun setLaunchCookie(c: android.app.ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1; override fun setTaskId(id: Int) {}
    }

    private fun frames(range: IntRange) {
        val rec = Reel::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(Reel)!!
        val codec = rec.javaClass.getDeclaredField("codec").apply { isAccessible = true }.get(rec) as MediaCodec
        val free = Shadow.extract<Any>(codec).let { s -> s.javaClass.getDeclaredField("inputBuffersPendingQueuing").apply { isAccessible = true }.get(s) as List<*> }
        for (i in range) {  // frame i at i/2 s, a key frame each second, once the recorder has handed the buffer back
            settle(2000, 0) { 0 in free }
            codec.getInputBuffer(0)!!.put(ByteArray(64))
            codec.queueInputBuffer(0, 0, 64, i * 500_000L, if (i % 2 == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        }
    }

    @Test fun consentStartsRecordingEachShutterSavesAClipAndSwitchingOffStops() {
        Host.prepare(app); TestCamera.register(app)
        app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
        SettingsStore(app)["app.reel.on"] = 1f
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hw.hevc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 4096, 4096))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel62 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val c = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val a = c.get()
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraActivity.REQ_REEL, ask.requestCode)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) }))
        val service = Robolectric.buildService(Reel.Service::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle(2000, 0) { Reel.state.running }
        assertTrue(Reel.state.detail, Reel.state.detail.startsWith("录屏中"))
        frames(0..24)
        a.shutter.performClick()
        frames(25..48)
        settle(2000, 0) { a.status.text.startsWith("已保存") }
        assertTrue(Reel.state.detail, Reel.state.detail.startsWith("已保存 20.0 秒"))  // 10 s before the press to 10 s after
        assertEquals(Reel.state.detail, a.status.text.toString())
        RuntimeEnvironment.setQualifiers("+land")
        c.recreate()  // the landscape body: the recorder takes the turned screen
        settle(2000, 0) { c.get().status.text.startsWith("录屏中") }
        val (w, h) = Regex("(\\d+)×(\\d+)").find(Reel.state.detail)!!.destructured
        assertTrue(Reel.state.detail, w.toInt() > h.toInt() && c.get().status.text == Reel.state.detail)
        frames(0..4); c.get().shutter.performClick()  // switched off with that clip still waiting: it is saved, and recording shows as stopped
        c.get().store["app.reel.on"] = 0f
        assertEquals(Reel.Service::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(Reel.state.running)
        settle(2000, 0) { Reel.state.detail.startsWith("已保存") }
        assertTrue(Reel.state.detail, Reel.state.detail.startsWith("已保存") && !Reel.state.running)
    }
}
