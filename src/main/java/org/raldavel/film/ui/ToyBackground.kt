/*
 * Paints a plastic body by filling its bounds with a vertical three-stop gradient, with stops at
 * 0, 0.5 and 1. The colours are read from Toy on every draw, so a palette change shows on the next
 * redraw.
 */
package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Plastic body draw surface: a vertical gradient from BODY_TOP through BODY to BODY_BOTTOM. */
class ToyBackground(private val dp: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val r = bounds
        // Colours past either end of the gradient are clamped to the end stops.
        paint.shader = LinearGradient(0f, r.top.toFloat(), 0f, r.bottom.toFloat(),
            intArrayOf(Toy.BODY_TOP, Toy.BODY, Toy.BODY_BOTTOM), floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(r, paint)
        paint.shader = null
    }

    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
