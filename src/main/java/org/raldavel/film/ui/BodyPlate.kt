package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A raised rounded plate inset in its bounds: a drop shadow offset by the skin's tilt, a dark
 * grained face, a light line along the top edge and a dark one along the bottom.
 */
class BodyPlate(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val r = RectF(bounds)
        val inset = 4 * density
        // Inset 4dp at the sides and 5dp at top and bottom.
        r.inset(inset, 5 * density)
        val radius = 14 * density

        // Drop shadow under the plate.
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = Color.BLACK
        // The shadow darkens more as tiltY grows and shifts against tiltX. It is cleared right
        // after, so the face and grain passes cast none.
        paint.setShadowLayer(12 * density, -Skin.tiltX * 5 * density, (7 + Skin.tiltY * 3) * density, 0xD0000000.toInt())
        canvas.drawRoundRect(r, radius, radius, paint)
        paint.clearShadowLayer()

        // Dark face, then the shared grain over it.
        paint.color = 0xFF070708.toInt()
        canvas.drawRoundRect(r, radius, radius, paint)
        // The grain goes on in a second pass over the opaque face; with a shader set, the fill
        // colour no longer shows.
        paint.shader = paintGrain

        canvas.drawRoundRect(r, radius, radius, paint)
        paint.shader = null

        // A light catch along the top edge and a shadow line along the bottom.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1 * density
        // Warm line at about 22% alpha.
        paint.color = 0x38B08A46
        // Both edge lines stop one corner radius short of each end, keeping them on the straight
        // edges. The half-density offset keeps the 1dp stroke inside the plate.
        canvas.drawLine(r.left + radius, r.top + density * 0.5f, r.right - radius, r.top + density * 0.5f, paint)
        paint.color = 0x99000000.toInt()
        canvas.drawLine(r.left + radius, r.bottom - density * 0.5f, r.right - radius, r.bottom - density * 0.5f, paint)
        paint.style = Paint.Style.FILL
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
