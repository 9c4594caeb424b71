/*
 * A horizontal slider view that draws a label, a signed whole-number readout, a track with a zero
 * tick, and a round thumb. Drags go through onTouchEvent. It keeps an unsnapped raw value, snaps
 * it to rest near the neutral point, and hands the result to set. set rounds, clamps and notifies
 * onChange. Double taps reach the same set through the gesture detector. onDraw reads value, ramp
 * and the cached shader. Changes to value and ramp end with invalidate.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt
import org.raldavel.film.ui.Style

// 纯线滑杆：细线轨（或渐变轨）+ 实色数字 + 双击归零；零点是一根刻度细线
class LineSlider(
    context: Context,
    var label: String,
    var min: Float = -100f,
    var max: Float = 100f,
    var rest: Float = 0f,                               // 中性值，双击归零目标
) : View(context) {
    /**
     * Starts at rest. Outside code changes it only through setValueQuiet, which skips onChange.
     * The user changes it through set.
     */
    var value: Float = rest; private set
    var onChange: ((Float) -> Unit)? = null
    var onTick: (() -> Unit)? = null                    // 归零或吸附到中性值时触发一次

    var ramp: IntArray? = null                          // 非 null = 画为渐变轨
        set(value) { field = value; shader = null; invalidate() }
    private var shader: Shader? = null; private var shaderW = 0

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean { if (value != rest) { set(rest); onTick?.invoke() }; return true }
    })
    private var lastX = 0f
    private var range = 0f                              // 拖动中未吸附的原始值

    private val leftEdge get() = 20f * density
    private val rightEdge get() = width - 20f * density

    /**
     * Clamps without rounding and without calling onChange, for syncing from outside. A later drag
     * starts from this value.
     */
    fun setValueQuiet(v: Float) { value = v.coerceIn(min, max); invalidate() }

    /**
     * Rounds before clamping, so 12.6 becomes 13. An unchanged result returns early, so onChange
     * fires only on real changes.
     */
    private fun set(v: Float) {
        val clamped = v.roundToInt().toFloat().coerceIn(min, max)
        if (clamped == value) return
        value = clamped; onChange?.invoke(value); invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        taps.onTouchEvent(e)
        when (e.actionMasked) {
            // Stops the parent from stealing the drag, and seeds the raw value from the current
            // one.
            MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); lastX = e.x; range = value }
            MotionEvent.ACTION_MOVE -> {
                val prev = range
                // Converts the pixel delta to value units. On a 300 px track from -100 to 100,
                // moving 30 px adds 30 / 300 * 200 = 20. maxOf guards a zero-width track.
                range = (range + (e.x - lastX) / maxOf(1f, rightEdge - leftEdge) * (max - min)).coerceIn(min, max)
                lastX = e.x
                // The snap zone is 1.2% of the range, which is 2.4 for -100..100. Keeping range
                // unsnapped lets the thumb leave the zone again.
                val next = if (abs(range - rest) < (max - min) * 0.012f) rest else range   // 吸附区
                // Ticks once on entering the zone. It does not tick when value is already rest, or
                // when a move left range unchanged.
                if (next == rest && value != rest && prev != range) onTick?.invoke()        // 吸附到中性值
                set(next)
            }
        }
        // Consumes every event, so moves and double taps keep arriving.
        return true
    }

    override fun onDraw(c: Canvas) {
        paint.textSize = 12f * density; paint.typeface = Style.regular
        paint.color = Style.TEXT_2; paint.textAlign = Paint.Align.LEFT
        c.drawText(label, leftEdge, 15f * density, paint)
        paint.textAlign = Paint.Align.RIGHT; paint.typeface = Style.medium
        paint.fontFeatureSettings = "tnum"
        paint.color = if (value == rest) Style.TEXT_3 else Style.ACCENT
        // Adds a plus sign only for positive values on a signed range. tnum keeps digit widths
        // equal, so the readout does not jitter.
        val n = value.roundToInt(); c.drawText(if (min < 0f && n > 0) "+$n" else "$n", rightEdge, 15f * density, paint)
        paint.fontFeatureSettings = null

        val midY = 30f * density
        val t = (value - min) / (max - min)
        val px = leftEdge + (rightEdge - leftEdge) * t

        val ramp = ramp; paint.strokeCap = Paint.Cap.ROUND
        // The gradient is built lazily and kept until ramp is replaced or the width changes, since
        // its end points depend on the edges.
        if (ramp != null) {
            // 渐变轨为主体
            if (shader == null || shaderW != width) { shader = LinearGradient(leftEdge, 0f, rightEdge, 0f, ramp, null, Shader.TileMode.CLAMP); shaderW = width }
            paint.shader = shader; paint.strokeWidth = 4f * density; paint.alpha = 255
            c.drawLine(leftEdge, midY, rightEdge, midY, paint); paint.shader = null
        } else {
            // 常态：灰轨；零点处一根刻度细线作参照
            paint.color = Style.HAIRLINE; paint.strokeWidth = 3f * density
            c.drawLine(leftEdge, midY, rightEdge, midY, paint)
            // Pixel position of rest, where the accent segment starts. It may run left or right
            // from there.
            val zx = leftEdge + (rightEdge - leftEdge) * (rest - min) / (max - min)
            if (value != rest) {                        // 偏离：以零点为起点铺一段色
                paint.color = Style.ACCENT; paint.alpha = 200
                c.drawLine(zx, midY, px, midY, paint); paint.alpha = 255
            }
        }
        // 零点刻度 + 实心点
        val zx = leftEdge + (rightEdge - leftEdge) * (rest - min) / (max - min)
        // Butt caps keep the zero tick its exact drawn length: a 2 dp mark ending 4 dp above the
        // track centre.
        paint.color = Style.TEXT_3; paint.strokeWidth = 1.2f * density; paint.strokeCap = Paint.Cap.BUTT
        c.drawLine(zx, midY - 6f * density, zx, midY - 4f * density, paint)
        paint.style = Paint.Style.FILL
        // The thumb is an offset shadow, a light disc, and a centre dot that turns accent when the
        // value leaves rest.
        paint.color = 0x33000000; c.drawCircle(px, midY + 0.8f * density, 8.5f * density, paint)
        paint.color = 0xFFF4F2EE.toInt(); c.drawCircle(px, midY, 8f * density, paint)
        paint.color = if (value == rest) 0xFF8A8680.toInt() else Style.ACCENT
        c.drawCircle(px, midY, 2.5f * density, paint)
    }
}
