/*
 * Tests the frame designer and the frame maths: a full run from the photo viewer through
 * FrameActivity, plus Frames.render geometry, date and edge text, ThemePapers layouts and
 * FrameDesign persistence. Native graphics mode makes drawn pixels real, so the designer test
 * snapshots the preview after each control and requires every change to alter it. Multi-pointer
 * MotionEvents drag and pinch the cartridge on the preview, and the stored design is reloaded to
 * check the effect.
 */
package org.raldavel.film.gallery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.press
import org.raldavel.film.settle
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FrameTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The chip [label] in the designer row titled [row]. */
    private fun View.chip(row: String, label: String) = all<TextView>().first { (it.parent as? ViewGroup)?.getChildAt(1) is HorizontalScrollView && it.text == row }
        .let { (it.parent as View).all<TextView>().first { c -> c.text == label } }
    /**
     * Builds one event with a pointer for each pair, ids numbered from 0; for POINTER_DOWN and
     * POINTER_UP the pointer index comes from the action bits.
     */
    private fun touch(v: View, action: Int, vararg p: Pair<Float, Float>) = v.dispatchTouchEvent(MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, p.size,
        Array(p.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
        Array(p.size) { i -> MotionEvent.PointerCoords().apply { x = p[i].first; y = p[i].second } }, 0, 0, 1f, 1f, 0, 0, 0, 0))

    @Test fun designerFromViewerPreviewsPlacesAndSaves() {
        Host.prepare(app)
        // A 320×240 photo in one flat colour, so the preview can be searched for that colour.
        Photos.saveJpeg(app, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF406080.toInt()) },
            "FILM_20240101_120000_a.jpg", 90, "kodak portra 400", ShotInfo(iso = 200, fNumber = 2.8, make = "Google", model = "Pixel 8"))
        val v = Robolectric.buildActivity(ViewerActivity::class.java, Intent(app, ViewerActivity::class.java).putExtra("index", 0)).setup().get()
        // Waits until the viewer shows its single photo.
        settle { v.window.decorView.all<TextView>().any { it.text == "1 / 1" } }
        v.window.decorView.press("边框")
        val f = Robolectric.buildActivity(FrameActivity::class.java, shadowOf(v).nextStartedActivity).setup().get()
        val root = f.window.decorView
        val preview = root.all<FrameActivity.CartridgePreview>().single()
        fun snap() = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888).also { preview.draw(Canvas(it)) }
        var last = snap()
        // Runs act, waits until the preview differs from the last snapshot, asserts that it does
        // and keeps the new snapshot as the baseline.
        fun changes(what: String, act: () -> Unit) {
            act(); settle { !snap().sameAs(last) }
            val now = snap(); assertFalse(what, now.sameAs(last)); last = now
        }
        // Scans every third pixel of the middle row for a colour within a summed channel distance
        // of 24 from 0x406080.
        fun photo(b: Bitmap) = (0 until b.width step 3).any { x -> b.getPixel(x, b.height / 2).let { c -> Math.abs(Color.red(c) - 0x40) + Math.abs(Color.green(c) - 0x60) + Math.abs(Color.blue(c) - 0x80) < 24 } }
        settle { photo(snap()) }; last = snap(); assertTrue("opens on the photo", photo(last))
        changes("preset") { root.chip("预设", "宝丽来").performClick() }
        changes("caption") { root.all<EditText>().single().setText("你好") }
        changes("date stamp") { root.chip("日期戳", "LED 数码").performClick() }
        changes("border") { root.chip("样式", "等宽").performClick() }
        changes("frame kind") { root.chip("样式", "135 半格").performClick() }
        changes("theme paper") { root.chip("样式", "晴空").performClick() }
        changes("cartridge") { root.chip("暗盒", "开").performClick() }
        // Cartridge height in pixels is cartSize times the sheet's shorter side; the touch lands
        // half that height above the cartridge's anchor point.
        val d = f.design; val s = preview.sheet; val h = d.cartSize * minOf(s.width(), s.height())
        val x = s.left + d.cartX * s.width(); val y = s.top + d.cartY * s.height() - h / 2
        touch(preview, MotionEvent.ACTION_DOWN, x to y); touch(preview, MotionEvent.ACTION_MOVE, x - 40 to y); touch(preview, MotionEvent.ACTION_UP, x - 40 to y)
        // A 40 px drag left lowers cartX from 0.84 by 40 / sheet width.
        assertEquals(.84f - 40 / s.width(), FrameDesign.load(app).cartX, .01f)
        val size = d.cartSize; val c = s.centerX() to s.centerY()
        // Pinch: the first finger goes down 100 px left of centre, a second joins 100 px right,
        // then both spread to 440 px each side.
        touch(preview, MotionEvent.ACTION_DOWN, c.first - 100 to c.second)
        // Pointer index 1 sits in the bits from 8 up, marking the second finger.
        for (gap in listOf(100, 200, 280, 360, 440)) touch(preview, if (gap == 100) MotionEvent.ACTION_POINTER_DOWN or (1 shl 8) else MotionEvent.ACTION_MOVE,
            c.first - gap to c.second, c.first + gap to c.second)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl 8), c.first - 440 to c.second, c.first + 440 to c.second)
        touch(preview, MotionEvent.ACTION_UP, c.first - 440 to c.second)
        // Spreading the fingers from 200 to 880 px apart must grow the cartridge by more than
        // half.
        assertTrue(FrameDesign.load(app).cartSize > size * 1.5f)
        root.press("保存")
        // Saving finishes the activity within 8 s.
        settle(8000) { f.isFinishing }
        val saved = Photos.list(app).single { it.name != "FILM_20240101_120000_a.jpg" }
        assertTrue(saved.name, Regex("FILM_20240101_120000_a_frame\\d{1,6}\\.jpg").matches(saved.name))
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(saved.uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
        // Only the bounds are decoded; the saved frame measures 384×480.
        assertEquals(384 to 480, o.outWidth to o.outHeight)
    }

    @Test fun frameGeometryPerKind() {
        val src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val o = Frames.Options("KODAK PORTRA 400", 12, "kodak portra 400", 1f, .5f, 3, .5f, .5f)
        // Every kind, in both orientations.
        for (k in Frames.Kind.entries) for (turn in 0..1) {
            val pic = RectF()
            val out = Frames.render(src, k, o, 1000, turn, pic)
            // FILED keeps a 1.5 photo ratio for both turns; other kinds lay their long side across
            // for turn 0 and invert the ratio for turn 1.
            val want = if (k == Frames.Kind.FILED) 1.5f else maxOf(k.w, k.h) / minOf(k.w, k.h)
            assertEquals("$k $turn", if (k == Frames.Kind.FILED || turn == 0) want else 1 / want, pic.width() / pic.height(), .02f)
            assertTrue("$k", RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()).contains(pic) && maxOf(out.width, out.height) <= 1000)
        }
    }

    @Test fun dateTextAndThemePlans() {
        val t = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 12, 0) }.timeInMillis
        // Two-digit year after an apostrophe, then month and day.
        assertEquals("'24 03 05", Frames.dateText(t))
        assertEquals("DIGITAL", Frames.edgeName("\u76f4\u51fa"))
        for (theme in ThemePapers.Theme.entries) for (place in listOf(null, ThemePapers.Place(.5f, .5f, .5f))) {
            val p = ThemePapers.plan(theme, 3000, 2000, 1400, place)
            // A 3000×2000 photo on a 1400 px sheet gives 1120×1400 for every theme, with the photo
            // kept at 1.5.
            assertEquals(1120 to 1400, p.w to p.h)
            assertEquals(1.5f, p.photo.width() / p.photo.height(), .01f)
            assertTrue("$theme", p.keep.none { RectF.intersects(it, p.photo) } && !RectF.intersects(p.text!!, p.photo))
            // With a place of 0.5, the photo spans half of 1120, which is 560 px.
            if (place != null) assertEquals(560f, p.photo.width(), 1f)
        }
    }

    @Test fun designSavesAndLoads() {
        val d = FrameDesign.presets.single { it.name == "宝丽来" }.build(emptyList(), "你好").apply { cartridge = true; cartX = .3f; cropX = .1f }
        FrameDesign.save(app, d)
        val back = FrameDesign.load(app)
        // The reloaded design equals the saved one except cropX, which comes back as 0.5.
        assertEquals(d.copy().apply { cropX = .5f }.toJson().toString(), back.toJson().toString())
    }
}
