/*
 * Drives MainActivity through Robolectric: developing the built-in chart, stepping between films,
 * developing a picked photo, rejecting a file that is not an image, and developing an image named
 * in the launch intent. developed() polls the first TextView in the window until it matches the
 * finished-development status line. It checks that the film name matches the expected stock and
 * returns the reported size.
 */
package org.raldavel.film

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.engine.FilmEngine
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private fun tap(s: String) = a.window.decorView.press(s)
    /**
     * Host.prepare has to run before each activity is built.
     */
    private fun start(i: Intent? = null) { Host.prepare(app); a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get() }
    /** Waits for [film] developed; the picture's "WxH" from the status line. */
    private fun developed(film: Int): String {
        // Group 1 is the film name and group 2 the size. For example, a line starting "Stock ·
        // 1600x1067 · 12 道工序 …" yields "1600x1067".
        val done = Regex("(.+) · (\\d+x\\d+) · \\d+ 道工序 · GPU \\d+ ms · 总 \\d+ ms · 显存峰值 \\d+ MiB")
        // Up to 400 tries, each one draining the main looper and then sleeping 20 ms. If the
        // status line never matches, the AssertionError below is thrown.
        repeat(400) { done.matchEntire(a.window.decorView.all<TextView>().first().text)?.let {
            assertEquals(FilmEngine.filmStocks[film], it.groupValues[1]); return it.groupValues[2] }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        throw AssertionError("not developed")
    }
    private fun png(w: Int, h: Int, f: File) = f.apply { outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    @Test fun benchDevelopsTheChartStepsFilmsAndTakesAPickedPhoto() {
        start()
        // The chart develops at 1600x1067 with film 4, and the image view shows that same width.
        assertEquals("1600x1067", developed(4))
        assertEquals(1600, (a.window.decorView.all<ImageView>().first().drawable as BitmapDrawable).bitmap.width)
        // Each tap moves the film index by one: 4 → 5 → 4 → 3.
        tap("下一卷"); developed(5); tap("上一卷"); developed(4); tap("上一卷"); developed(3)
        tap("选照片")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the document picker with a 300x200 PNG. It develops at its own size, still with
        // film 3.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(300, 200, File(app.cacheDir, "p.png")))))
        assertEquals("300x200", developed(3))
        tap("选照片")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(File(app.cacheDir, "bad.png").apply { writeText("not a picture") })))
        assertTrue(a.window.decorView.all<TextView>().first().text.startsWith("无法读取照片："))
    }

    @Test fun theIntentsImageIsDevelopedAtItsEdge() {
        png(800, 600, File(app.getExternalFilesDir(null), "in.png"))
        // The image is named relative to the external files directory, and edge 400 scales its
        // long side down: 800x600 becomes 400x300.
        start(Intent(app, MainActivity::class.java).putExtra("image", "in.png").putExtra("edge", 400))
        assertEquals("400x300", developed(4))
    }
}
