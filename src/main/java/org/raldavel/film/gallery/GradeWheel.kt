/*
 * Draws a hue wheel and lets a drag set one zone's grade: the angle from the centre becomes a hue
 * in whole degrees and the distance an amount 0..100, written straight into the shared look.wheels
 * array at zone*3 and zone*3+1. Each change calls onChange; snapping to zero or a double-tap reset
 * also calls onTick. A press calls onChoose, and the owner's chosen flag only changes the outline.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import org.raldavel.film.ui.Style

/** 色相 h（度）在饱和度 s、亮度 l 下的颜色 */
internal fun hueColour(h: Float, s: Float = 1f, l: Float = .5f): Int {
    val c = FloatArray(3)
    // Wraps any hue into 0..360 first, so −30 becomes 330.
    Grade.hslToRgb((h % 360f + 360f) % 360f, s, l, c)
    return Color.rgb(c[0], c[1], c[2])
}

/** 分级色轮：角度是色相，离圆心的距离是强度（0..100），写进 look.wheels[zone*3]、[zone*3+1]；双击归零 */
@SuppressLint("ViewConstructor")
class GradeWheel(
    context: Context,
    private val look: Look,
    private val zone: Int,
    private val onChoose: (Int) -> Unit,
    private val onChange: () -> Unit,
    private val onTick: () -> Unit,
) : View(context) {
    var chosen = false

    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Leaves 6 dp around the wheel for the outline ring drawn at radius + 2 dp.
     */
    private val radius get() = min(width, height) / 2f - 6 * d
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Acts only when an amount is set, so double-tapping a neutral wheel fires no
            // callbacks.
            if (look.wheels[zone * 3 + 1] != 0f) { look.wheels[zone * 3] = 0f; look.wheels[zone * 3 + 1] = 0f; onTick(); onChange() }
            return true
        }
    })

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = radius
        paint.style = Paint.Style.FILL
        // Seven evenly spaced stops from 0° to 360° close the colour seam; sweep angles and the
        // handle's cos/sin both run clockwise from 3 o'clock on screen, so the handle sits over
        // its hue.
        paint.shader = SweepGradient(cx, cy, IntArray(7) { hueColour(it * 60f, .7f, .55f) }, null)
        c.drawCircle(cx, cy, r, paint)
        // Grey at the centre fading out towards the rim, matching amount 0 meaning no tint.
        paint.shader = RadialGradient(cx, cy, r, 0xFF8C8A86.toInt(), 0x008C8A86, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = (if (chosen) 2f else 1f) * d
        paint.color = if (chosen) Style.TEXT else Style.HAIRLINE
        c.drawCircle(cx, cy, r + 2 * d, paint)
        val h = Math.toRadians(look.wheels[zone * 3].toDouble()); val a = look.wheels[zone * 3 + 1] / 100f * r
        val x = cx + cos(h).toFloat() * a; val y = cy + sin(h).toFloat() * a
        paint.style = Paint.Style.FILL; paint.color = 0xFFF4F2EE.toInt(); c.drawCircle(x, y, 7 * d, paint)
        // The inner dot shows the chosen hue, or grey when the amount is zero.
        paint.color = if (a > 0f) hueColour(look.wheels[zone * 3]) else 0xFF8A8680.toInt(); c.drawCircle(x, y, 4 * d, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (taps.onTouchEvent(e)) return true
        when (e.actionMasked) {
            // Keeps scrolling parents from stealing the drag; a press alone selects the zone
            // without changing values.
            MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); onChoose(zone) }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - width / 2f; val dy = e.y - height / 2f
                // 靠近圆心吸附到零
                val amount = (hypot(dx, dy) / radius * 100f).coerceAtMost(100f).let { if (it < 4f) 0f else it.roundToInt().toFloat() }
                if (amount == 0f && look.wheels[zone * 3 + 1] != 0f) onTick()
                // atan2 with y pointing down: straight up is −90°, stored as 270; 359.6 rounds to
                // 360, which % 360 folds to 0. The hue resets to 0 along with the amount.
                look.wheels[zone * 3] = if (amount == 0f) 0f else ((Math.toDegrees(atan2(dy, dx).toDouble()) + 360) % 360).roundToInt() % 360f
                look.wheels[zone * 3 + 1] = amount
                onChange(); invalidate()
            }
        }
        return true
    }
}
