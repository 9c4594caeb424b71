/*
 * Edits the control points of one curve in look.curves, picked by channel, on a unit square mapped
 * into the view with a 12 dp margin. Each curve is a flat float array of x, y pairs ordered by x,
 * and it is drawn by sampling Spline 65 times. The active channel is drawn last and fully opaque,
 * with other edited channels faint underneath, all over a square-root-scaled histogram. Touch
 * handling either rewrites look.curves[channel] in place or replaces it with a new array, then
 * calls onChange; it also calls onTick when a point is added or removed.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.sqrt
import org.raldavel.film.ui.Style

/** 曲线面板：拖点改 look.curves[channel]，点空处加点，拖出框外删点；底下衬亮度直方图 */
@SuppressLint("ViewConstructor")
class CurveView(
    context: Context,
    private val look: Look,
    private val onChange: () -> Unit,
    private val onTick: () -> Unit,
) : View(context) {
    /** 0 = RGB，1..3 = 红绿蓝 */
    var channel = 0
        set(v) { field = v; invalidate() }
    /** 256 格亮度计数 */
    var histogram: IntArray? = null
        set(v) { field = v; invalidate() }

    private val d = resources.displayMetrics.density
    private val pad = 12 * d
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var held = -1

    private fun colour(ch: Int) = when (ch) { 1 -> 0xFFE5544B.toInt(); 2 -> 0xFF4CB86A.toInt(); 3 -> 0xFF4E8FE8.toInt(); else -> Style.TEXT }
    /**
     * px and py map unit coordinates to pixels; py flips the axis so that y = 1 is at the top.
     */
    private fun px(x: Float) = pad + x * (width - 2 * pad)
    private fun py(y: Float) = height - pad - y * (height - 2 * pad)

    override fun onDraw(c: Canvas) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = d * .6f; paint.color = Style.HAIRLINE
        c.drawRect(px(0f), py(1f), px(1f), py(0f), paint)
        for (i in 1..3) { c.drawLine(px(i / 4f), py(0f), px(i / 4f), py(1f), paint); c.drawLine(px(0f), py(i / 4f), px(1f), py(i / 4f), paint) }
        c.drawLine(px(0f), py(0f), px(1f), py(1f), paint)
        histogram?.let { h ->
            val top = sqrt((h.maxOrNull() ?: 0).coerceAtLeast(1).toFloat())
            path.reset(); path.moveTo(px(0f), py(0f))
            for (i in 0..255) path.lineTo(px(i / 255f), py(sqrt(h[i].toFloat()) / top * .9f))
            path.lineTo(px(1f), py(0f)); path.close()
            paint.style = Paint.Style.FILL; paint.color = Style.TEXT_3; paint.alpha = 60
            c.drawPath(path, paint); paint.alpha = 255
        }
        paint.style = Paint.Style.STROKE
        // 别的通道改过的曲线淡淡地画在下面
        for (ch in (0..3).sortedBy { it == channel }) {
            if (ch != channel && !look.curveEdited(ch)) continue
            val s = Spline(look.curves[ch])
            path.reset()
            for (i in 0..64) { val x = i / 64f; val y = py(s.at(x).coerceIn(0f, 1f)); if (i == 0) path.moveTo(px(x), y) else path.lineTo(px(x), y) }
            paint.color = colour(ch); paint.alpha = if (ch == channel) 255 else 90
            paint.strokeWidth = d * if (ch == channel) 2f else 1.2f
            c.drawPath(path, paint)
        }
        paint.alpha = 255; paint.style = Paint.Style.FILL
        val p = look.curves[channel]
        // Point i lives at index 2i (x) and index 2i + 1 (y).
        for (i in 0 until p.size / 2) {
            paint.color = colour(channel); c.drawCircle(px(p[i * 2]), py(p[i * 2 + 1]), 5.5f * d, paint)
            paint.color = Style.BG; c.drawCircle(px(p[i * 2]), py(p[i * 2 + 1]), 2.5f * d, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = ((e.x - pad) / (width - 2 * pad)).coerceIn(0f, 1f)
        val rawY = (height - pad - e.y) / (height - 2 * pad)
        val p = look.curves[channel]
        val n = p.size / 2
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                // Picks the point nearest in x, and only if it lies within 18 dp horizontally; the
                // finger's height does not matter.
                held = (0 until n).minByOrNull { abs(px(p[it * 2]) - e.x) }?.takeIf { abs(px(p[it * 2]) - e.x) < 18 * d } ?: -1
                if (held < 0) {
                    // 在曲线上加一个点，按 x 插在中间
                    val at = (0 until n).firstOrNull { p[it * 2] > x } ?: n
                    val q = FloatArray(p.size + 2)
                    p.copyInto(q, 0, 0, at * 2); p.copyInto(q, at * 2 + 2, at * 2)
                    // The new point's y is read off the current spline, so adding it leaves the
                    // curve's shape about where it was until the point is dragged.
                    q[at * 2] = x; q[at * 2 + 1] = Spline(p).at(x).coerceIn(0f, 1f)
                    look.curves[channel] = q; held = at
                    onTick(); onChange(); invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> if (held >= 0) {
                // 中间的点拖出框外就删掉；两端的点永远留着
                if (held in 1 until n - 1 && (rawY < -.15f || rawY > 1.15f)) {
                    look.curves[channel] = p.copyOfRange(0, held * 2) + p.copyOfRange(held * 2 + 2, p.size)
                    held = -1; onTick()
                } else {
                    // Keeps the dragged point at least 0.01 from each neighbour in x so the order
                    // stays sorted. maxOf covers the case where the neighbours are closer than
                    // 0.02 and lo would exceed hi.
                    val lo = if (held > 0) p[held * 2 - 2] + .01f else 0f
                    val hi = if (held < n - 1) p[held * 2 + 2] - .01f else 1f
                    p[held * 2] = x.coerceIn(lo, maxOf(lo, hi)); p[held * 2 + 1] = rawY.coerceIn(0f, 1f)
                }
                onChange(); invalidate()
            }
            // Releasing drops the hold, so the next down starts a fresh hit test.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> held = -1
        }
        return true
    }
}
