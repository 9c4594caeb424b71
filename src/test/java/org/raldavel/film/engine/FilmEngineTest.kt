/*
 * Covers the film engine under Robolectric: developing at a capped size, refusing to start when a
 * stored GPU probe verdict says off, and NativeDng saving exactly what was written.
 */
package org.raldavel.film.engine

import android.graphics.Bitmap
import android.os.Build
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilmEngineTest {
    /**
     * Host is prepared before any test touches the engine.
     */
    private val app = RuntimeEnvironment.getApplication().also { Host.prepare(it) }

    @Test fun developComesBackAtTheLongEdgeAsked() {
        val src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        val out = FilmEngine.create(app.assets).use { it.develop(src, mapOf("film" to 4f), DevelopOptions(maxLongEdge = 200)) }
        // 400×300 capped at a 200 px long edge keeps 4:3 as 200×150.
        assertEquals(200 to 150, out.bitmap.width to out.bitmap.height)
        assertEquals(0xFF808080.toInt(), out.bitmap.getPixel(100, 75))
        assertEquals("ok", GpuProbe.verdict(app))
    }

    @Test fun storedOffVerdictStopsTheEngine() {
        // The verdict is keyed by a prefix and the device fingerprint; an "off:" verdict carries
        // the reason that ends up in the exception text.
        app.getSharedPreferences("gpu_probe", 0).edit().putString("147|${Build.FINGERPRINT}", "off: 着色器 grain 崩溃").commit()
        val e = assertThrows(IllegalStateException::class.java) { FilmEngine.create(app.assets) }
        assertEquals("这台手机的 GPU 驱动编译不了胶片引擎（着色器 grain 崩溃）", e.message)
    }

    @Test fun savedDngHoldsTheBytesWritten() {
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        val file = File(app.filesDir, "x.dng")
        val dng = NativeDng(1024)
        // Two slices, 10 bytes and then 299,990, must be joined in order.
        dng.use { it.write(bytes, 0, 10); it.write(bytes, 10, bytes.size - 10) }
        // save runs after use has closed the writer, and release follows it.
        assertEquals(true, dng.save(file))
        dng.release()
        assertArrayEquals(bytes, file.readBytes())
    }
}
