/*
 * Renders a flat grey frame through a digicam LUT slot and checks the output size, its noise, that
 * it repeats exactly, and the strength-zero and "none" paths.
 */
package org.raldavel.film.engine

import android.graphics.Bitmap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.settings.LutLibrary
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DigicamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val grey = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
    /**
     * Same bitmap and parameters on every call, so two calls must agree pixel for pixel.
     */
    private fun look(key: String, strength: Float) = Digicam.apply(app, grey, key, 400, strength, 7)
        .let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.toList() }

    @Test fun aDigicamSlotRendersThroughItsLutAndStrengthZeroKeepsThePicture() {
        val key = LutLibrary.digicam(1)!!.key
        val out = look(key, 1f)
        assertEquals(240 * 160, out.size)
        assertTrue(out.toSet().size > 1)  // sensor noise over the flat grey
        assertEquals(out, look(key, 1f))
        // At strength 0 every blue, green and red byte stays within 1 of 0x80.
        assertTrue(look(key, 0f).all { c -> (0..2).all { Math.abs((c shr 8 * it and 0xFF) - 0x80) <= 1 } })
        // The "none" key hands back the input bitmap itself.
        assertSame(grey, Digicam.apply(app, grey, "none", 100, 1f, 1))
    }
}
