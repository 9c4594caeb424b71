package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Simple custom-drawn slider. Tap or drag anywhere on the bar; taps are forwarded as clicks; and so
 * the parent can still scroll, it only claims the gesture once the finger clearly moves
 * HORIZONTALLY past the touch slop, handing vertical drags over to the parent.
 */
class Slider(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Style.HAIRLINE; strokeWidth = 2f * density; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Style.TEXT; strokeWidth = 2f * density; strokeCap = Paint.Cap.ROUND
    }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Style.TEXT }
    private val radius = 8f * density
    private val pad get() = paddingLeft + radius
    /**
     * The thumb radius is taken off both ends, so at 0 and at max the whole thumb stays inside the
     * padding.
     */
    private val span get() = width - paddingLeft - paddingRight - radius * 2

    var max: Int = 1000
        set(v) { field = kotlin.math.max(1, v); if (progress > field) progress = field; invalidate() }
    var progress: Int = 0
        set(v) { field = v.coerceIn(0, max); invalidate() }
    var onChange: (Int) -> Unit = {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (32 * density).roundToInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        // Scales progress onto the track; with span 300 px, progress 250 and max 1000 the thumb
        // sits 75 px past pad.
        val x = pad + span * progress / max
        canvas.drawLine(pad, cy, pad + span, cy, track)
        canvas.drawLine(pad, cy, x, cy, fill)
        canvas.drawCircle(x, cy, radius * (if (dragging) 1.15f else 1f), thumb)
    }

    private fun setFrom(xx: Float) {
        // Clamped so a finger past either end pins to 0 or max; with max 1000 a fraction of 0.4996
        // rounds to 500.
        val frac = ((xx - pad) / span).coerceIn(0f, 1f)
        val p = (frac * max).roundToInt()
        // onChange fires only when the rounded value moves, so jitter within one step never
        // re-notifies. Setting progress directly never calls it.
        if (p != progress) { progress = p; onChange(p) }
    }

    private var dragging = false
    private var undecided = false    // not yet known whether this is a horizontal drag or a scroll
    private var downX = 0f
    private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled slider claims nothing, so the parent gets every touch.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Tap position isn't committed here — only once we know it's a horizontal drag (move)
                // or a tap (up). A vertical drag is never claimed, so the parent can scroll.
                downX = event.x; downY = event.y; undecided = true; dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (undecided) {
                    val dx = abs(event.x - downX); val dy = abs(event.y - downY)
                    // Once this clears undecided, later moves return false and never set the
                    // progress.
                    if (dy > slop && dy > dx) { undecided = false; return false }   // vertical → let the parent scroll
                    // Stops a scrolling parent from intercepting the rest of the drag once it is
                    // known to be horizontal.
                    if (dx > slop) { undecided = false; dragging = true; parent?.requestDisallowInterceptTouchEvent(true) }
                }
                if (dragging) setFrom(event.x)
                // Moves are still consumed while undecided, so the gesture is not lost before the
                // direction is known.
                return dragging || undecided
            }
            MotionEvent.ACTION_UP -> {
                // A vertical handoff has already cleared undecided, so only a real tap moves the
                // value here.
                if (undecided) setFrom(event.x)          // a tap → jump to the position
                val wasDrag = dragging; dragging = false; undecided = false; invalidate()
                // A drag never counts as a click.
                if (!wasDrag) performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> { dragging = false; undecided = false; invalidate() }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
