/*
 * Exercises CameraActivity against the registered test camera. The tests cover opening the
 * viewfinder, tap to focus, zoom, exposure and flash controls, shooting and saving a developed
 * shot, live readings and AE lock, the permission flow, and the notices after a quirks wipe or a
 * crash. launch() waits until the capture session reports it is configured, and until() pumps the
 * main looper before asserting. Synthetic touch sequences and capture results stand in for a user
 * and for the device.
 */
package org.raldavel.film.camera

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureResult
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.CrashReport
import org.raldavel.film.Host
import org.raldavel.film.RaldaVelApp
import org.raldavel.film.TestCamera
import org.raldavel.film.all
import org.raldavel.film.settle
import org.raldavel.film.engine.NativeDng
import org.raldavel.film.gallery.ShotLog
import org.raldavel.film.ui.Sheet
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.TotalCaptureResultBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): CameraActivity {
        Host.prepare(app)
        TestCamera.register(app)
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // Returns only once the session state starts with "会话已配置", so the tests run against a
        // configured session.
        until { a.zsl?.state?.startsWith("会话已配置") == true }
        return a
    }

    private fun until(ok: () -> Boolean) {
        // Pumps the main looper with zero steps for up to 5 s of real time. The assert then fails
        // with a timeout if ok never held.
        settle(5000, 0, ok)
        assertTrue(ok())
    }

    /**
     * The first point is DOWN, the last is UP and any in between are MOVE, 20 ms apart, all at
     * half the view's height. With a single point only the DOWN is sent.
     */
    private fun touch(v: View, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, v.height / 2f, 0))
    }

    @Test fun opensTheBackCameraInTheViewfinder() {
        val a = launch()
        assertTrue(a.vf.isShown && a.overlay.parent === a.vf && a.shutter.isShown && a.zoomBar.isShown)
        assertTrue(a.status.text.toString(), a.status.text.isEmpty())
    }

    @Test fun tapFocusesAndMetersThere() {
        val a = launch()
        // A tap at a quarter of the width must set a focus area and give a normalised focus x of
        // 0.25.
        touch(a.vf, a.vf.width / 4f, a.vf.width / 4f)
        assertNotNull(a.zsl!!.focusArea)
        assertEquals(0.25, a.exp!!.focusX, 0.01)
    }

    @Test fun zoomAndExposureControlsAreStoredAndPushed() {
        val a = launch()
        // Dragging the zoom bar from 600 to 200 must push zoom above 1.5×. At that zoom no lens
        // chip is marked as in use.
        touch(a.zoomBar, 600f, 400f, 200f, 200f)
        assertTrue(a.zsl!!.zoom > 1.5f)
        assertTrue((0 until a.lensRow.childCount).none { a.lensRow.getChildAt(it).contentDescription.endsWith("使用中") })
        // A drag on the dial raises app.rawev, and the exposure state must hold exactly the same
        // number of stops.
        touch(a.dial, 600f, 500f, 400f, 400f)
        assertTrue(a.store["app.rawev"] > 0f)
        assertEquals(a.store["app.rawev"].toDouble(), a.exp!!.evStops, 1e-6)
        // One press sets the flash index to 1, the first mode that fires, and marks the next shot
        // as a flash shot.
        a.flashKey.performClick()
        assertEquals(1f, a.store["app.flash"])
        assertTrue(a.exp!!.flashShot)
    }

    @Test fun shutterShootsAndTheShotIsDevelopedAndSaved() {
        val a = launch()
        a.shutter.performClick()
        // No frames arrive under Robolectric, so the first attempt ends with the no-shot message.
        until { a.status.text.startsWith("没拍到") }  // no frames arrive under Robolectric
        // Turning on keepraw makes develop save a DNG next to the JPEG, which the last assertion
        // checks.
        a.store["app.keepraw"] = 1f
        val dng = NativeDng(64).apply { write(byteArrayOf(0x49, 0x49, 0x2A, 0)); flush() }
        val shot = ZslCamera.Shot(listOf(dng), floatArrayOf(4e8f), ShadowTotalCaptureResult.newTotalCaptureResult(), false)
        // develop runs off the test thread, so until can keep pumping the main looper while it
        // works.
        val job = Executors.newSingleThreadExecutor().submit(Callable { a.develop(shot, a.exp!!, null, 0) })
        until { job.isDone }
        val name = job.get()
        assertNotNull(ShotLog.load(a, name))
        val saved = a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // Both the JPEG's display name and the same name ending in .dng must be in MediaStore.
        assertTrue(saved.toString(), name in saved && name.replace(".jpg", ".dng") in saved)
    }

    /** A preview result as the device hands it to the running session. */
    private fun result(a: CameraActivity, iso: Int, ns: Long) {
        // Reads private ZslCamera fields by reflection to reach the live device, session and
        // result callback.
        fun <T> field(n: String) = ZslCamera::class.java.getDeclaredField(n).apply { isAccessible = true }.get(a.zsl) as T
        val request = field<CameraDevice>("device").createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build()
        // Delivers ISO 400 at 10,000,000 ns (1/100 s) straight to the session's callback, as a
        // preview frame's result would.
        field<CameraCaptureSession.CaptureCallback>("resultCallback").onCaptureCompleted(field("session"), request,
            TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_EXPOSURE_TIME, ns).set(CaptureResult.SENSOR_SENSITIVITY, iso).build())
    }

    @Test fun aLiveReadingRefreshesTheReadoutWithNoGyroscopeAndAeLHoldsIt() {
        val a = launch()
        // AE lock pressed before any reading only shows the no-reading message.
        a.holdKey.performClick()
        assertEquals("还没有测光读数", a.status.text.toString())
        result(a, 400, 10_000_000L)
        settle(300)
        val glass = a.window.decorView.all<TextView>().first { it.text.startsWith("ISO ") }
        assertTrue(glass.text.toString(), glass.text.startsWith("ISO 400"))
        // After a reading exists, the same press holds it and clears the status.
        a.holdKey.performClick()
        assertTrue(a.exp!!.held != null && a.status.text.isEmpty())
    }

    @Test fun thePermissionNoteGoesOnceTheCameraOpens() {
        Host.prepare(app)
        TestCamera.register(app)
        // Denied after TestCamera.register has granted it, so the activity starts by asking for
        // the permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val ask = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要相机权限才能取景", a.status.text.toString())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(a.status.text.toString(), a.zsl != null && a.status.text.isEmpty())
    }

    @Test fun aQuirksWipeIsToldOnceOnTheNextLaunch() {
        app.getSharedPreferences("camera_quirks", 0).edit().putString("system_build", "older").putBoolean("lean_0", true).commit()
        // Runs the private reset directly, because the application was created before the old
        // quirks were written.
        RaldaVelApp::class.java.getDeclaredMethod("resetQuirksAfterSystemUpdate").apply { isAccessible = true }.invoke(app)
        // The first launch tells of the wipe, and the second shows nothing.
        assertTrue(launch().status.text.startsWith("系统更新过"))
        assertTrue(launch().status.text.isEmpty())
    }

    @Test fun aRecordedCrashIsShownOnTheNextLaunch() {
        // A crash note saved now makes the next launch open the report sheet.
        CrashReport.note(app, "拍摄", IllegalStateException("boom"))
        launch()
        assertTrue(ShadowDialog.getLatestDialog() is Sheet)
    }
}
