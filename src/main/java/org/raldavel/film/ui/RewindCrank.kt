/*
 * Draws a knurled, grained dial whose spoke and handle turn with an animated angle, and a "turns
 * of 3" label below it. Each tap cancels any running spin, animates a full turn backwards from the
 * current angle, and calls onTurn at once rather than when the animation ends. The turns count is
 * only changed from outside; setting it redraws the label.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.animation.DecelerateInterpolator
import kotlin.math.min

/** Rewind crank — a tap spins it one full turn and fires [onTurn]. */
class RewindCrank(context: Context) : BodyPart(context) {
    var turns: Int = 0
        set(v) { field = v; invalidate() }
    var onTurn: () -> Unit = {}
    private var angle = 0f
    private var spin: ValueAnimator? = null

    init {
        contentDescription = "倒片摇把：拍完一卷后摇三圈"
        setOnClickListener {
            spin?.cancel()
            // Starting from the live angle lets a tap during a spin carry on from where the handle
            // stands, so the angle keeps growing more negative instead of snapping back.
            spin = ValueAnimator.ofFloat(angle, angle - 360f).apply {
                duration = 520
                interpolator = DecelerateInterpolator()
                addUpdateListener { angle = it.animatedValue as Float; invalidate() }
                start()
            }
            onTurn()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Space below the dial is kept for the label. For example, a 100 by 114 view with d at 1
        // gives min(100, 100) / 2 - 6 = 44.
        val r = (min(width.toFloat(), height - 14 * d) / 2f) - 6 * d
        val cx = width / 2f
        val cy = r + 2 * d
        // knurled edge
        knurl(canvas, cx, cy, r, 72)
        // grained face
        p.shader = aluGrain
        canvas.drawCircle(cx, cy, r * 0.82f, p)
        p.shader = null
        sheen(canvas, cx, cy, r * 0.82f)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f * d
        p.color = 0xFF2A2A2B.toInt()
        canvas.drawArc(
            RectF(cx - r * 0.62f, cy - r * 0.62f, cx + r * 0.62f, cy + r * 0.62f),
            200f, 70f, false, p
        )
        p.style = android.graphics.Paint.Style.FILL
        // spoke + handle, rotated
        canvas.save()
        // Only drawing between save and restore turns with the handle, so the label drawn
        // afterwards stays upright.
        canvas.rotate(angle, cx, cy)
        p.color = 0xFFB9B8B3.toInt()
        lift(3f, 2.5f)
        canvas.drawRoundRect(
            RectF(cx - r * 0.11f, cy - r * 0.72f, cx + r * 0.11f, cy + r * 0.05f),
            r * 0.1f, r * 0.1f, p
        )
        p.color = 0xFF0C0C0D.toInt(); canvas.drawCircle(cx, cy - r * 0.72f, r * 0.18f, p)
        land()
        p.color = 0xFF161617.toInt(); canvas.drawCircle(cx, cy - r * 0.72f, r * 0.18f, p)
        p.color = 0xFF2C2C2E.toInt(); canvas.drawCircle(cx, cy - r * 0.72f, r * 0.1f, p)
        p.color = 0xFF8D8C87.toInt(); canvas.drawCircle(cx, cy, r * 0.2f, p)
        p.color = 0xFF2A2A2B.toInt(); p.strokeWidth = 1.6f * d
        canvas.drawLine(cx - r * 0.14f, cy, cx + r * 0.14f, cy, p)
        canvas.restore()
        text(canvas, "倒片 $turns/3", cx, height - 2f * d, 11f, 0xFFE6E3D9.toInt())
    }
}
