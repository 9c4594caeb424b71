/*
 * Draws a circular strength gauge as a Drawable: a dim disc, ten tick marks, a faint full track
 * ring, and an accent arc from twelve o'clock whose sweep follows strength, with a percentage and
 * caption in the centre. `reveal` scales every alpha and the sweep, so the dial fades and grows in
 * as it rises from 0. `active` thickens the stroke, enlarges the figure and adds a blurred glow
 * under the arc. Each setter invalidates, so draw always reads the latest values.
 */
package org.raldavel.film.ui

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Circular readout of the LUT strength: a ring of tick marks, an accent arc sweeping to the current
 * strength, and a centred % figure over a dark translucent disc.
 */
class StrengthDial(private val density: Float) : Drawable() {

    // Strength in 0..1; defaults to 0.8.
    var strength: Float = 0.8f
        set(v) { field = v.coerceIn(0f, 1f); invalidateSelf() }
    /**
     * Fade-in factor: multiplies every colour's alpha and the arc sweep; at 0.001 or below draw
     * paints nothing.
     */
    var reveal: Float = 0f
        set(v) { field = v; invalidateSelf() }
    /**
     * Emphasis amount: at 1 the stroke widens from 3 to 5.5 dp and the figure grows from 17 to 21
     * dp; the glow is drawn only above 0.01.
     */
    var active: Float = 0f
        set(v) { field = v; invalidateSelf() }

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        maskFilter = BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL)
    }
    private val face = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val oval = RectF()

    override fun draw(canvas: Canvas) {
        if (reveal <= 0.001f) return
        val b = bounds
        val cx = b.exactCenterX(); val cy = b.exactCenterY()
        // Inset by 4.5 dp so the tick marks, which reach 1.5 dp past r, stay inside the bounds.
        val r = min(b.width(), b.height()) / 2f - density * 4.5f
        val accent = Style.ACCENT

        // Dark recessed disc.
        face.color = withAlpha(0xFF101012.toInt(), reveal * 0.55f)
        canvas.drawCircle(cx, cy, r - density * 6f, face)

        // Track ring.
        ring.strokeWidth = 1.2f * density
        ring.color = withAlpha(0xFFF2F0EA.toInt(), reveal * 0.45f)
        // Subtle tick marks around the full circle.
        for (i in 0 until 10) {
            // Ten ticks 36° apart, one per 10% of strength, starting at the top because of the
            // −90° offset.
            val ang = Math.toRadians(i * 36.0 - 90.0)
            val x0 = cx + (cos(ang) * (r - density * 1.5f)).toFloat()
            val y0 = cy + (sin(ang) * (r - density * 1.5f)).toFloat()
            val x1 = cx + (cos(ang) * (r + density * 1.5f)).toFloat()
            val y1 = cy + (sin(ang) * (r + density * 1.5f)).toFloat()
            canvas.drawLine(x0, y0, x1, y1, ring)
        }

        val stroke = (3f + 2.5f * active) * density
        oval.set(cx - r, cy - r, cx + r, cy + r)
        ring.strokeWidth = stroke
        ring.color = withAlpha(0xFFF2F0EA.toInt(), reveal * 0.18f)
        canvas.drawArc(oval, 0f, 360f, false, ring)

        // For example, strength 0.8 and reveal 1 give 288°, drawn clockwise from −90° (twelve
        // o'clock).
        val sweep = 360f * strength * reveal
        if (active > 0.01f) {
            glow.strokeWidth = stroke + 6f * density
            glow.color = withAlpha(accent, active * 0.7f)
            canvas.drawArc(oval, -90f, sweep, false, glow)
        }
        ring.color = withAlpha(accent, reveal)
        canvas.drawArc(oval, -90f, sweep, false, ring)

        // Centre figure.
        text.color = withAlpha(0xFFF2F0EA.toInt(), reveal)
        text.textSize = (17f + 4f * active) * density
        canvas.drawText("${(strength * 100).roundToInt()}%", cx, cy + 3f * density, text)
        text.textSize = 9f * density
        text.color = withAlpha(0xFFF2F0EA.toInt(), reveal * 0.7f)
        canvas.drawText("LUT 强度", cx, cy + 16f * density, text)
    }

    /**
     * Replaces the top byte only, e.g. a = 0.55 gives alpha 140 on the same RGB.
     */
    private fun withAlpha(c: Int, a: Float): Int {
        val al = (a.coerceIn(0f, 1f) * 255).toInt()
        return (c and 0x00FFFFFF) or (al shl 24)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
