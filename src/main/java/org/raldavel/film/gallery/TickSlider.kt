/*
 * Draws a scale that scrolls under a fixed centre needle and turns horizontal drags into a
 * quantized value. A drag moves an unrounded raw position, snaps it to zero when near, and reports
 * haptic-style ticks through onTick. Ticks are strong at zero, at the bounds and on a double-tap
 * reset, and weak at other step crossings. The result then goes to set, which fires onChange only
 * when the rounded value changes. setValueQuiet moves value and raw without callbacks, and onStart
 * and onEnd bracket each gesture.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.raldavel.film.ui.Style
import kotlin.math.roundToInt

class TickSlider(
    context: Context
) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (value != 0f) {
                set(0f)
                onTick?.invoke(true)
            }
            // Returning true tells the detector the double tap was consumed.
            return true
        }
    })

    var min = -100f; var max = 100f
    var step = 5f
    var spacingDp = 8f        
    var majorEvery = 5

    /**
     * The default label rounds to a whole number and prefixes positives with a plus sign, e.g. 4.6
     * shows as +5.
     */
    var format: (Float) -> String = { v -> val r = v.roundToInt(); if (r > 0) "+$r" else "$r" }

    var value = 0f
        private set

    var fine = false
        set(v) { field = v }

    var onChange: ((Float) -> Unit)? = null
    var onStart: (() -> Unit)? = null
    var onTick: ((strong: Boolean) -> Unit)? = null
    var onEnd: (() -> Unit)? = null

    private var lastX = 0f
    private var lastTick = 0
    private var raw = 0f

    /**
     * Pixels per value unit: 8 dp at density 2 with step 5 gives 3.2, so ticks are 16 px apart.
     */
    private fun unit() = spacingDp * density / step

    fun setValueQuiet(v: Float) { value = v.coerceIn(min, max); raw = value; invalidate() }

    private fun set(v: Float) {
        // Rounds to tenths when fine, otherwise to whole numbers, e.g. 12.37 becomes 12.4 or 12.
        val q = if (fine) (v * 10).roundToInt() / 10f else v.roundToInt().toFloat()
        if (q != value) { value = q; onChange?.invoke(q); invalidate() }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The detector sees every event first, so a double tap works alongside dragging.
        taps.onTouchEvent(e)
        when (e.actionMasked) {
            // Stores the starting finger position and tick bucket, and stops the parent from
            // intercepting the drag.
            MotionEvent.ACTION_DOWN -> { lastX = e.x; raw = value; lastTick = kotlin.math.floor(value / step).toInt(); parent.requestDisallowInterceptTouchEvent(true); onStart?.invoke() }
            MotionEvent.ACTION_MOVE -> {
                val before = raw
                // Dragging left raises the value: moving 32 px left at 3.2 px per unit adds 10.
                raw = (raw - (e.x - lastX) / unit()).coerceIn(min, max)
                lastX = e.x
                // Snap to zero when close to it on a two-sided range.
                var v = if (kotlin.math.abs(raw) < step * 0.4f && min < 0f) 0f else raw

                // A strong tick marks entering the zero snap, but only if the finger actually
                // moved.
                if (v == 0f && value != 0f && before != raw) onTick?.invoke(true)
                val tk = (v / step).let { kotlin.math.floor(it).toInt() }
                // tk is the step bucket; crossing into a new one gives a weak tick unless the
                // value is zero, which has its own strong tick.
                if (tk != lastTick) { lastTick = tk; if (v != 0f) onTick?.invoke(false) }
                
                // A strong tick fires while pushing against an end, but only if raw still changed.
                if ((raw <= min || raw >= max) && before != raw) onTick?.invoke(true)
                set(v)
            }
            // onEnd fires for both lift and cancel.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onEnd?.invoke()
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val base = height - 16 * density
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 13 * density
        paint.typeface = Style.medium
        paint.fontFeatureSettings = "tnum"
        paint.color = if (value != 0f) Style.ACCENT else Style.TEXT_2
        c.drawText(format(value), cx, 18 * density, paint)
        val u = unit()
        // Tick indices cover min..max; min -100 with step 5 gives indices -20 to 20.
        val first = kotlin.math.ceil(min / step).toInt()
        val last = kotlin.math.floor(max / step).toInt()
        paint.strokeWidth = 1.2f * density
        for (i in first..last) {
            val v = i * step
            // Ticks shift opposite to value, so the current value sits under the centre.
            val x = cx + (v - value) * u
            if (x < -4 || x > width + 4) continue
            val d = kotlin.math.abs(x - cx) / (width / 2f)
            // Opacity falls off quadratically from the centre: halfway to the edge it is 75%.
            val fade = (1f - d * d).coerceIn(0f, 1f)
            val major = i % majorEvery == 0
            val h = (if (major) 14 else 8) * density
            paint.color = if (major) Style.TEXT_2 else Style.TEXT_3
            paint.alpha = (255 * fade).roundToInt()
            c.drawLine(x, base - h, x, base, paint)
            if (i == 0) {
                paint.color = Style.TEXT
                paint.alpha = (255 * fade).roundToInt()
                c.drawCircle(x, base + 6 * density, 2 * density, paint)
            }
        }
        // On two-sided ranges, a translucent bar spans from the zero mark to the centre to show
        // the offset.
        if (value != 0f && min < 0f) {
            paint.color = Style.ACCENT; paint.alpha = 90; paint.strokeWidth = 3 * density; paint.strokeCap = Paint.Cap.ROUND
            c.drawLine(cx - value * u, base + 1.5f * density, cx, base + 1.5f * density, paint)
            paint.strokeCap = Paint.Cap.BUTT
        }
        paint.alpha = 255; paint.color = Style.ACCENT; paint.strokeWidth = 2f * density; paint.strokeCap = Paint.Cap.ROUND
        // The needle is drawn last so it sits over the ticks.
        c.drawLine(cx, base - 22 * density, cx, base + 2f * density, paint)
        paint.strokeCap = Paint.Cap.BUTT
    }
}
