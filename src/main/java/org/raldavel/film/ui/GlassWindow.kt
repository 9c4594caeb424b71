/*
 * Paints a rounded translucent panel as a Drawable. draw fills an outer rim, insets it for a
 * gradient body, then adds a gleam band, all inside one offscreen layer whose alpha comes from
 * setAlpha; the colour filter sits on the paint shared by all three passes.
 */
package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A rounded translucent panel: a dark semi-transparent rim, a dark vertical
 * gradient inside it, and a faint gleam across the upper part.
 */
class GlassWindow(private val density: Float, private val radiusDp: Float = 6f) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var alphaValue = 255

    override fun draw(canvas: Canvas) {
        val r = radiusDp * density
        rect.set(bounds)
        // The layer composites the passes as one image at alphaValue, so the translucent shapes
        // don't show through one another when faded.
        val saved = canvas.saveLayerAlpha(null, alphaValue)

        paint.color = 0x55000000
        canvas.drawRoundRect(rect, r, r, paint)

        // Insetting by one dp leaves a one-dp ring of the rim fill visible.
        rect.inset(density, density)
        paint.shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
                                      0xFF0D0F0E.toInt(), 0xFF1F2321.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)
        paint.shader = null

        paint.color = 0x14FFFFFF
        // The gleam starts r in from each side, so it stays clear of the rounded corners; on a 100
        // px inset height it ends 42 px below the top.
        canvas.drawRect(rect.left + r, rect.top + density, rect.right - r,
                        rect.top + rect.height() * 0.42f, paint)
        canvas.restoreToCount(saved)
    }

    override fun setAlpha(alpha: Int) { alphaValue = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
