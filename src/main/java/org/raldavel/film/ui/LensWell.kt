/*
 * A horizontal slider view with detents. It draws a well with one dot per stop and a round key
 * that rests at a fractional stop position, labelled with a value and "mm". show() supplies the
 * stop labels, the confirmed index and the text for the key. Touch drags the key freely. On
 * release the key rounds to the nearest stop, animates there with overshoot, and calls onSelect
 * only if the index changed. The knob field is shared by the touch handling, the animator and
 * onDraw, and x() and index() convert between stop positions and pixels.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.roundToInt

class LensWell(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private var stops = emptyList<String>()
    private val well = Well(density)
    private val key = SoftKey(density, depth = 4f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL) }
    private var knob = 0f          // 浮点格位（0..n-1），拖动时跟手
    private var dragging = false
    private var animator: ValueAnimator? = null
    private var knobLabel = ""     // 拨钮处标着的数值
    private var current = 0        // 已确认值（回调只在变化时触发）
    var onSelect: ((Int) -> Unit) = {}

    init { isClickable = true }

    fun show(labels: List<String>, selected: Int, shown: String) {
        stops = labels
        knobLabel = shown
        // While a drag is in progress show() leaves knob alone, so an outside update cannot pull
        // the key away from the finger. A changed index animates the key, and an unchanged one
        // places it directly.
        if (!dragging && selected != current) moveTo(selected) else if (!dragging) knob = selected.toFloat()
        current = selected
        invalidate()
    }

    /**
     * Both ends are inset by half the height, so the key never leaves the view. Example: width
     * 300, height 40 and 5 stops give p=20, and stop 2 maps to 20+260*2/4=150. A single stop sits
     * in the centre.
     */
    private fun x(i: Float): Float {
        val p = height * 0.5f
        return if (stops.size <= 1) width / 2f else p + (width - 2 * p) * i / (stops.size - 1)
    }
    /**
     * This is the inverse of x(), clamped to 0..n-1 so dragging past either end pins the key
     * there. For example, px 150 with the sizes above gives 130/260*4=2.
     */
    private fun index(px: Float): Float {
        val p = height * 0.5f
        return if (stops.size > 1) ((px - p) / (width - 2 * p) * (stops.size - 1)).coerceIn(0f, (stops.size - 1).toFloat()) else 0f
    }

    /**
     * Cancelling first stops two animators from writing knob at once. Starting from the current
     * fractional knob lets an interrupted move continue smoothly.
     */
    private fun moveTo(i: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(knob, i.toFloat()).apply {
            duration = 300
            interpolator = OvershootInterpolator(1.4f)
            addUpdateListener { knob = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (stops.isEmpty()) return false
        when (e.actionMasked) {
            // The parent is asked not to intercept, so a scrolling container cannot steal the
            // horizontal drag. The running animation is cancelled so it cannot overwrite the
            // finger position.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); animator?.cancel(); dragging = true; knob = index(e.x); invalidate() }
            MotionEvent.ACTION_MOVE -> { knob = index(e.x); invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // The fractional position rounds to the nearest stop, so knob 2.6 becomes stop 3.
                val t = knob.roundToInt().coerceIn(0, stops.lastIndex)
                moveTo(t)
                // current is updated before the callback, so a show() call with the same index
                // made from inside onSelect does not start a second animation.
                if (t != current) { current = t; onSelect(t) }
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (stops.isEmpty()) return
        val midY = height / 2f
        well.setBounds(0, 0, width, height)
        well.draw(canvas)

        // 刻度：每一格一个小点
        paint.color = Toy.INK2
        paint.alpha = 140
        for (i in stops.indices) canvas.drawCircle(x(i.toFloat()), midY, 2.2f * density, paint)
        paint.alpha = 255

        // 拨钮：停在当前浮点格位上
        val kr = height / 2f - 2f * density
        val kx = x(knob)
        key.setBounds((kx - kr).roundToInt(), (2f * density).roundToInt(), (kx + kr).roundToInt(), (height - 1f * density).roundToInt())
        key.draw(canvas)
        text.textSize = 12f * density
        text.color = Toy.INK
        // During a drag the label follows the stop under the rounded knob. Otherwise it shows the
        // caller's text, which can differ from stops[current].
        val label = if (dragging) stops[knob.roundToInt().coerceIn(0, stops.lastIndex)] else knobLabel
        canvas.drawText(label, kx, midY + 1f * density, text)
        text.textSize = 7f * density
        text.color = Toy.INK2
        canvas.drawText("mm", kx, midY + 9f * density, text)
    }
}
