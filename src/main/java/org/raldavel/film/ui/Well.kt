/*
 * Draws a recessed well in three passes with one reused paint: a lip gradient over the bounds, a
 * socket fill inset by 1.2 dp, and a blurred stroke clipped to the socket that darkens its edge.
 * setAlpha stores a fade that scales each pass.
 */
package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

/** Recessed well: a lip gradient, the socket inset inside it, and a blurred inner shadow. A negative radius rounds the ends fully. */
class Well(private val dp: Float, private val radius: Float = -1f) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    private val clip = Path()
    private var fade = 255

    override fun draw(canvas: Canvas) {
        r.set(bounds)
        // A negative radius gives half the shorter side, so 40×120 bounds get 20 and fully round
        // ends; otherwise the radius is in dp.
        val cr = if (radius < 0f) min(r.width(), r.height()) / 2f else radius * dp
        paint.shader = LinearGradient(0f, r.top, 0f, r.bottom,
            Toy.LIP_TOP, Toy.LIP_BOTTOM, Shader.TileMode.CLAMP)
        paint.alpha = fade
        canvas.drawRoundRect(r, cr, cr, paint)
        r.inset(1.2f * dp, 1.2f * dp)
        val pr = (cr - 1.2f * dp).coerceAtLeast(0f)
        paint.shader = null
        paint.color = Toy.SOCKET
        paint.alpha = paint.alpha * fade / 255
        canvas.drawRoundRect(r, pr, pr, paint)
        // inner shadow: a blurred stroke around the socket edge, shifted down a little and clipped to the socket
        clip.reset(); clip.addRoundRect(r, pr, pr, Path.Direction.CW)
        canvas.save(); canvas.clipPath(clip)
        val sw = 7f * dp
        paint.style = Paint.Style.STROKE; paint.strokeWidth = sw
        paint.color = Toy.INSET
        paint.alpha = paint.alpha * fade / 255
        paint.maskFilter = Toy.blur(4.5f * dp)
        // The stroke sits half outside the socket, so only its blurred inner half shows inside the
        // clip; shifting it down 1.6 dp leaves more shadow along the top edge.
        canvas.drawRoundRect(r.left - sw / 2, r.top - sw / 2 + 1.6f * dp,
            r.right + sw / 2, r.bottom + sw / 2 + 1.6f * dp, pr + sw / 2, pr + sw / 2, paint)
        // Style and mask filter are reset because the same paint starts the next draw with the lip
        // pass.
        paint.maskFilter = null; paint.style = Paint.Style.FILL
        canvas.restore()
    }

    override fun setAlpha(a: Int) { fade = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
