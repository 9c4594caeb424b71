/*
 * A meter bar that shows an exposure offset of -3 to +3 stops. It draws a dark rounded face with
 * an amber centre ring, a tick at every whole stop except zero, and minus and plus marks at the
 * ends. A red needle is drawn last, so it sits on top. Setting stops animates the internal shown
 * value toward the target, and onDraw reads only shown, so the needle glides.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.animation.OvershootInterpolator

class LightMeter(context: Context) : BodyPart(context) {
    private var shown = 0f
    private var animator: ValueAnimator? = null
    var stops: Float = 0f
        set(value) {
            // Values are clamped, so 5 becomes 3. The animation starts from shown rather than the
            // old target, so retargeting mid-swing continues from where the needle is.
            field = value.coerceIn(-3f, 3f)
            animator?.cancel()
            animator = ValueAnimator.ofFloat(shown, field).apply {
                duration = 380
                interpolator = OvershootInterpolator(2.4f)
                addUpdateListener { shown = it.animatedValue as Float; invalidate() }
                start()
            }
        }

    init { contentDescription = "测光表" }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        p.shader = null
        p.style = Paint.Style.FILL
        p.color = 0xFF0A0A0B.toInt()
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 4f * d, 4f * d, p)

        val cx = w / 2f
        // span is the width of one stop: the width minus 12dp at each side, divided by the six
        // intervals from -3 to +3. Example: w=300 at d=1 gives span 46, so +3 sits 138 px right of
        // centre.
        val span = (w - 24f * d) / 6f
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f * d
        p.color = 0xFFE3B341.toInt()
        canvas.drawCircle(cx, h / 2f, 6f * d, p)
        for (i in -3..3) {
            if (i == 0) continue
            p.alpha = 130
            canvas.drawLine(cx + i * span, h * 0.32f, cx + i * span, h * 0.68f, p)
        }
        p.alpha = 255
        text(canvas, "−", 7f * d, h * 0.68f, 12f, 0xFFE6E3D9.toInt())
        text(canvas, "+", w - 7f * d, h * 0.68f, 12f, 0xFFE6E3D9.toInt())
        recess(canvas, RectF(0f, 0f, w, h), 4f * d)

        p.style = Paint.Style.FILL
        p.color = 0xFFE8503F.toInt()
        // The overshoot interpolator can carry shown briefly past ±3, so the needle may swing
        // slightly beyond the end ticks before it settles.
        val nx = cx + shown * span
        canvas.drawRect(nx - 1.5f * d, h * 0.14f, nx + 1.5f * d, h * 0.86f, p)
    }
}
