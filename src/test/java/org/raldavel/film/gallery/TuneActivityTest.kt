package org.raldavel.film.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.find
import org.raldavel.film.press
import org.raldavel.film.settle
import org.raldavel.film.settings.LutLibrary
import org.raldavel.film.settings.Presets
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Slider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TuneActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)
    private lateinit var a: TuneActivity
    private lateinit var c: ActivityController<TuneActivity>

    private fun start(intent: Intent? = null) { Host.prepare(app); c = Robolectric.buildActivity(TuneActivity::class.java, intent).setup(); a = c.get() }
    private fun tap(label: String) = a.window.decorView.press(label)
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    private fun touch(v: View, vararg p: Pair<Float, Int>) { val t = SystemClock.uptimeMillis()
        p.forEachIndexed { i, (x, action) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60L, action, x, v.height / 2f, 0)) } }
    private fun drag(v: View) = touch(v, v.width / 2f to 0, v.width - 1f to 2, v.width - 1f to 1)
    private val compare get() = a.window.decorView.all<CompareView>().single()
    private fun shown(field: String) = CompareView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(compare) as Bitmap?
    /** The colour drawn at [x] (a share of the width) across the middle of the compare view. */
    private fun seen(x: Float): Int = compare.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel((x * v.width).toInt(), v.height / 2)
    }
    /** The picker just opened answers with [uri]. */
    private fun answer(uri: Uri) = shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    private fun knob(title: String) = (a.window.decorView.find(title)!!.parent.parent as View).all<SeekBar>().single()
    private fun photo(): Uri = File(app.cacheDir, "p.png").also { f -> f.outputStream().use {
        Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).apply { eraseColor(grey) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    } }.let(Uri::fromFile)
    private val grey = 0xFF404040.toInt()
    private fun loadPhoto(right: Int = grey) { start(); tap("相册选图"); answer(photo()); settle(8000) { shown("developed") != null && seen(0.75f) == right } }
    /** A 2³ .cube whose entry for corner (r, g, b) is [out]. */
    private fun cube(head: String = "", out: (Int, Int, Int) -> String) = File(app.cacheDir, "look.cube")
        .apply { writeText(head + "LUT_3D_SIZE 2\n" + (0..7).joinToString("\n") { out(it and 1, it shr 1 and 1, it shr 2) }) }.let(Uri::fromFile)

    @Test fun photoAndRawLoadThroughThePickersAndBothSidesShow() {
        loadPhoto()
        assertEquals(1280, shown("developed")!!.width)
        assertEquals(grey, seen(0.25f))
        tap("换素材"); ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(1) }
        val dng = File(app.cacheDir, "r.dng").apply { writeBytes(ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).put("II".toByteArray())
            .putShort(42).putInt(8).putShort(2).putShort(256).putShort(3).putInt(1).putInt(600).putShort(257).putShort(3).putInt(1).putInt(400).array()) }
        answer(Uri.fromFile(dng))
        settle(8000) { shown("developed")?.width == 600 && shown("original")?.width == 600 }
        assertEquals(0xFF767676.toInt(), seen(0.25f)); assertEquals(0xFF767676.toInt(), seen(0.75f))
    }

    @Test fun doubleTapZoomSwitchesToTheDetailEdgeAndBack() {
        loadPhoto()
        val v = compare
        fun at(down: Long, time: Long, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(down, time, action, v.width / 4f, v.height / 2f, 0))
        for (edge in listOf(2000, 1280)) {
            val t = SystemClock.uptimeMillis()
            at(t, t, 0); at(t, t + 50, 1); at(t + 150, t + 150, 0); at(t + 150, t + 200, 1)
            settle(8000) { shown("developed")?.width == edge }
            assertEquals(edge, shown("developed")!!.width)
        }
    }

    @Test fun knobsAndProPanelChangeTheResultAndRevert() {
        loadPhoto()
        drag(knob("胶片曝光"))
        settle(8000) { seen(0.75f) == -1 }
        assertEquals(-1, seen(0.75f)); assertEquals(grey, seen(0.25f))
        tap("还原"); settle(8000) { seen(0.75f) == grey }
        a.window.decorView.all<Segmented>().single().let { touch(it, it.width * 0.75f to 0, it.width * 0.75f to 1) }
        idle(); tap("胶片"); idle()
        val slider = a.window.decorView.all<Slider>().first { (it.parent as View).find("胶片曝光") != null }
        touch(slider, slider.width - 1f to 0, slider.width - 1f to 1)
        settle(8000) { seen(0.75f) == -1 }
        assertEquals(-1, seen(0.75f))
    }

    @Test fun knobsMapToTheirKeysAndApplyWritesThem() {
        loadPhoto()
        drag(knob("推拉冲")); drag(knob("降噪"))
        tap("应用到拍摄")
        assertEquals(listOf(2f, 1f, 0.3f), listOf("app.push", "app.chromanr", "app.rawdenoise").map { SettingsStore(app).get(it) })
        // Leaving within the develop's 220 ms wait: nothing develops on the stopped worker.
        drag(knob("推拉冲")); c.pause().stop().destroy(); idle()
    }

    @Test fun resetToDefaultsAndSaveAsPreset() {
        store.set("ev film", 1f)
        loadPhoto(0xFF808080.toInt())
        tap("恢复默认"); settle(8000) { seen(0.75f) == grey }
        assertEquals(grey, seen(0.75f)); assertEquals(1f, SettingsStore(app).get("ev film"))
        tap("存为预设"); ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); idle()
        assertEquals(0f, Presets.engine(app).single().value.values["ev film"])
    }

    @Test fun lutSlotAppliesToTheDevelop() {
        val slot = LutLibrary.import(app, cube { r, g, b -> "${1 - r} ${1 - g} ${1 - b}" })
        store.set("app.lut", slot.toFloat()); store.set("app.luton", 1f); store.set("app.lutstrength", 1f)
        loadPhoto(0xFFBFBFBF.toInt())
        assertEquals(0xFFBFBFBF.toInt(), seen(0.75f))
    }

    @Test fun shootOneRawReturnsToTheCameraAndItsFileDevelops() {
        start(); tap("主摄拍一张 RAW")
        assertEquals(TuneActivity.RESULT_SHOOT, shadowOf(a).resultCode); assertTrue(a.isFinishing)
        val dng = File(app.cacheDir, "shot.dng").apply { writeBytes(ByteArray(64).also { "II*".toByteArray().copyInto(it) }) }
        start(Intent(app, TuneActivity::class.java).putExtra(TuneActivity.EXTRA_DNG, dng.path))
        settle(8000) { shown("developed") != null }
        assertEquals(0xFF767676.toInt(), seen(0.75f))
    }

    @Test fun cubeImportKeepsRedFastestInTheTable() {
        val slot = LutLibrary.import(app, cube("TITLE \"Swap\"\n") { r, g, b -> "$b $g $r" })
        val t = LutLibrary.table(app, slot)!!
        fun at(r: Int, g: Int, b: Int) = (0..2).map { t[((b * 33 + g) * 33 + r) * 3 + it].toInt() and 255 }
        assertEquals(listOf(0, 0, 255), at(32, 0, 0)); assertEquals(listOf(255, 128, 0), at(0, 16, 32))
        assertEquals("Swap", LutLibrary.name(slot)); assertEquals("我的 LUT", LutLibrary.group(slot))
        assertEquals(null, LutLibrary.digicam(slot)); assertEquals("pocket2002", LutLibrary.digicam(1)!!.key)
    }

    @Test(expected = IllegalArgumentException::class) fun aOneDimensionalCubeIsRefused() {
        LutLibrary.import(app, File(app.cacheDir, "1d.cube").apply { writeText("LUT_1D_SIZE 2\n0 0 0\n1 1 1") }.let(Uri::fromFile))
    }
}
