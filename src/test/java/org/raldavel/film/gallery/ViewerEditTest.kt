package org.raldavel.film.gallery

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.ExifInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.find
import org.raldavel.film.press
import org.raldavel.film.settle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ViewerEditTest {
    private val app = RuntimeEnvironment.getApplication().also { Host.prepare(it) }
    private val a = "FILM_20240101_120000_a.jpg"

    private fun photo(name: String, private: Boolean = false) = Photos.saveJpeg(app,
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF806040.toInt()) },
        name, 90, "portra 400", ShotInfo(iso = 200, fNumber = 2.8), private)

    /** The intent LightboxActivity.openViewer sends. */
    private fun viewer(private: Boolean = false) = Robolectric.buildActivity(ViewerActivity::class.java,
        Intent(app, ViewerActivity::class.java).putExtra("index", 0).putExtra("favorites", false)
            .putExtra("film", null as String?).putExtra("private", private)).setup()

    private fun Activity.tap(label: String) = window.decorView.press(label)
    private fun dialogTap(label: String) = ShadowDialog.getLatestDialog().window!!.decorView.press(label)

    /** Down at the first point, up at the last, moves between. */
    private fun gesture(v: View, vararg p: Pair<Float, Float>) {
        val t0 = SystemClock.uptimeMillis()
        p.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == p.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }
    private fun tap(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        gesture(v, x to y, x to y); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    private fun ZoomImageView.zoom() = imageMatrix.mapRadius(1f)

    @Test fun viewerPagesZoomsAndShowsTheArchive() {
        photo(a); photo("FILM_20240101_120001_b.jpg")
        for (n in listOf(a, "FILM_20240101_120001_b.jpg")) ShotLog().apply { put("机身", "快门", "1/60 s") }.save(app, n)
        val v = viewer().get(); val root = v.window.decorView
        val image = root.all<ZoomImageView>().single()
        settle(1500) { image.drawable != null && image.zoom() > 0f }
        assertTrue(root.find("1 / 2") != null)
        val fit = image.zoom()
        tap(image); tap(image)
        assertEquals(2.5f, image.zoom() / fit, .01f)
        tap(image); tap(image); settle(400)
        val w = image.width.toFloat(); val y = image.height / 2f
        gesture(image, w * .8f to y, w * .6f to y, w * .4f to y, w * .2f to y, w * .1f to y)
        settle(1500) { root.find("2 / 2") != null }
        assertTrue(root.find("2 / 2") != null)
        tap(image); settle(600)
        assertFalse(root.find("返回")!!.isShown)
        @Suppress("DEPRECATION") v.onBackPressed(); settle(300)
        assertTrue(root.find("返回")!!.isShown)
        v.tap("信息"); settle(800)
        val hist = root.all<HistogramView>().single()
        val shot = Bitmap.createBitmap(hist.width, hist.height, Bitmap.Config.ARGB_8888).also { hist.draw(Canvas(it)) }
        assertTrue(IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.any { it != 0 })
        v.tap("复制全部")
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, "ISO 200" in copied && "【机身】\n快门：1/60 s" in copied)
    }

    @Test fun viewerRotatesFavouritesSharesAndDeletes() {
        val b = "FILM_20240101_120001_b.jpg"
        photo(a, private = true); photo(b, private = true)
        val v = viewer(private = true).get(); val root = v.window.decorView
        settle(1500) { root.find("1 / 2") != null }
        val shown = File(Photos.privateDir(app), Photos.list(app).first().name)
        v.tap("旋转照片（顺时针 90°）"); settle(800)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(shown.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        v.tap("收藏"); settle(1500) { root.find("取消收藏") != null }
        assertTrue(Photos.list(app, favoritesOnly = true).single().name == shown.name)
        for ((row, action) in listOf("发送给…" to Intent.ACTION_SEND, "用其他应用打开" to Intent.ACTION_VIEW)) {
            v.tap("分享"); dialogTap(row)
            assertEquals(action, shadowOf(v).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        }
        v.tap("删除"); dialogTap("删除"); settle(1500) { root.find("1 / 1") != null }
        assertFalse(shown.exists())
    }

    @Test fun editAdjustsResetsAsksAndSavesANewPhoto() {
        photo(a)
        val vc = viewer(); val v = vc.get()
        settle(1500) { v.window.decorView.find("1 / 1") != null }
        v.tap("编辑")
        val e = Robolectric.buildActivity(EditActivity::class.java, shadowOf(v).nextStartedActivity).setup().get()
        val root = e.window.decorView
        settle(1500) { root.all<CurveView>().single().histogram != null }
        val slider = root.all<TickSlider>().first()
        gesture(slider, 300f to 20f, 250f to 20f, 200f to 20f, 200f to 20f)
        assertTrue(slider.value > 0f)
        e.tap("曲线"); settle(300)
        val curve = root.all<CurveView>().single()
        gesture(curve, curve.width / 2f to curve.height / 2f, curve.width / 2f to curve.height / 3f, curve.width / 2f to curve.height / 3f)
        assertTrue(root.find("RGB •") != null)
        e.tap("混色"); settle(300)
        tap(root.all<BandDots>().single(), root.all<BandDots>().single().width * 1.5f / 8)
        assertEquals("色相 · 橙", root.all<LineSlider>().first().label)
        e.tap("分级"); settle(300)
        val wheel = root.all<GradeWheel>().first()
        gesture(wheel, wheel.width / 2f to wheel.height / 2f, wheel.width - 8f to wheel.height / 2f, wheel.width - 8f to wheel.height / 2f)
        assertTrue(root.all<TextView>().any { it.text.startsWith("阴影 · 0° ") })
        e.tap("还原"); settle(300)
        assertEquals(0f, slider.value); assertTrue(root.find("RGB") != null)
        e.tap("裁切"); settle(300); e.tap("1:1"); settle(600)
        @Suppress("DEPRECATION") e.onBackPressed(); assertFalse(e.isFinishing)
        dialogTap("存储"); settle(5000) { e.isFinishing }
        val saved = Photos.list(app).single { it.name != a }
        assertTrue(saved.name, Regex("FILM_20240101_120000_a_edit\\d{1,6}\\.jpg").matches(saved.name))
        assertEquals("portra 400 · 已编辑", saved.description)
        assertEquals(200, ShotInfo.read(app, saved.uri)!!.iso)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(saved.uri)!!.use { BitmapFactory.decodeStream(it, null, size) }
        assertEquals(48, size.outWidth); assertEquals(48, size.outHeight)
        vc.pause().resume(); settle(1500) { v.window.decorView.find("1 / 2") != null }
        assertTrue(v.window.decorView.find("1 / 2") != null)
    }

    @Test fun aTallCropShrunkAgainstTheFrameEdgeCanStillBeDraggedByItsCorner() {
        photo(a)
        val v = viewer().get()
        settle(1500) { v.window.decorView.find("1 / 1") != null }
        v.tap("编辑")
        val e = Robolectric.buildActivity(EditActivity::class.java, shadowOf(v).nextStartedActivity).setup().get()
        val root = e.window.decorView
        settle(1500) { root.all<CurveView>().single().histogram != null }
        e.tap("裁切"); settle(300); e.tap("9:16"); settle(600)
        val ed = root.all<View>().single { it.javaClass.simpleName == "EditView" }
        /** The crop box on screen, as the last draw placed it. */
        fun box() = ed.javaClass.getDeclaredField("cropV").apply { isAccessible = true }.let { f ->
            ed.draw(Canvas(Bitmap.createBitmap(ed.width, ed.height, Bitmap.Config.ARGB_8888))); RectF(f.get(ed) as RectF) }
        box().let { gesture(ed, it.centerX() to it.centerY(), 0f to it.centerY(), 0f to it.centerY()) }
        box().let { gesture(ed, it.right to it.bottom, it.left to it.top, it.left to it.top) }
        box().let { gesture(ed, it.left to it.top, it.left - 20f to it.top + 20f, it.left - 20f to it.top + 20f) }
        assertTrue(box().width() > 0f)
    }

    @Test fun curveAndGradeMaths() {
        assertArrayEquals(IntArray(256) { it }, Spline(Look.IDENTITY).table())
        val t = Spline(floatArrayOf(0f, 0f, .5f, .8f, 1f, 1f)).table()
        assertEquals(204f, t[128].toFloat(), 2f)
        assertTrue((1..255).all { t[it] >= t[it - 1] })
        fun graded(look: Look, c: Int) = intArrayOf(c).also { Grade(look).apply(it, 0, 1) }[0]
        assertTrue(Grade(Look()).identity)
        assertTrue(Color.red(graded(Look().apply { v[EditActivity.Adjust.EXPOSURE.ordinal] = 50f }, 0xFF808080.toInt())) > 0x90)
        val warm = graded(Look().apply { wheels[1] = 100f }, 0xFF303030.toInt())
        assertTrue(Color.red(warm) > Color.blue(warm))
        assertEquals(Color.RED, hueColour(0f)); assertEquals(Color.BLUE, hueColour(240f, 1f, .5f))
    }

    @Test fun cropGeometry() {
        val src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        val out = EditActivity.render(src, Look(), 1, false, 0f, RectF(0f, 0f, .5f, 1f))
        assertEquals(10 to 40, out.width to out.height)
        val corner = floatArrayOf(0f, 0f).also { EditActivity.frameMatrix(40, 20, 0, false, 10f, android.graphics.Matrix()).mapPoints(it) }
        assertTrue(corner[0] < 0f && corner[1] < 0f)
    }
}
