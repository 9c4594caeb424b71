package org.raldavel.film.engine

import android.graphics.Bitmap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilmEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun developComesBackAtTheLongEdgeAsked() {
        val src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        val out = FilmEngine.create(app.assets).use { it.develop(src, mapOf("film" to 4f), DevelopOptions(maxLongEdge = 200)) }
        assertEquals(200 to 150, out.bitmap.width to out.bitmap.height)
        assertEquals(0xFF808080.toInt(), out.bitmap.getPixel(100, 75))
    }

    @Test fun savedDngHoldsTheBytesWritten() {
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        val file = File(app.filesDir, "x.dng")
        val dng = NativeDng(1024)
        dng.use { it.write(bytes, 0, 10); it.write(bytes, 10, bytes.size - 10) }
        assertEquals(true, dng.save(file))
        dng.release()
        assertArrayEquals(bytes, file.readBytes())
    }
}
