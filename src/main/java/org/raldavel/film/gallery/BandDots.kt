/*
 * Draws a row of coloured dots, one per entry of Look.BANDS, each in an equal-width cell with its
 * label underneath, and turns touches into band indices. A single tap reports the band under the
 * finger through onPick, and a long press reports it through onReset. The view redraws only when
 * chosen is set, so the caller must assign chosen after a pick to move the highlight. The chosen
 * band gets a larger dot, a ring and a brighter label, and look.bandEdited adds a small accent dot
 * to a band.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.raldavel.film.ui.Style

/** 混色的八个色段圆点：点选一段，长按把这段归零；改过的段下面带一个小点 */
@SuppressLint("ViewConstructor")
class BandDots(
    context: Context,
    private val look: Look,
    private val onPick: (Int) -> Unit,
    private val onReset: (Int) -> Unit,
) : View(context) {
    var chosen = 0
        set(v) { field = v; invalidate() }

    private val d = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Maps a touch x to its cell. With eight bands and width 800, x = 350 gives 3.5, which
     * truncates to band 3. An x at or past the right edge gives 8, which the clamp pulls back to
     * the last index.
     */
    private fun at(x: Float) = (x / width * Look.BANDS.size).toInt().coerceIn(0, Look.BANDS.lastIndex)
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector keep receiving the sequence, so it can fire a
        // tap or a long press later.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean { onPick(at(e.x)); return true }
        override fun onLongPress(e: MotionEvent) { onReset(at(e.x)) }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent) = taps.onTouchEvent(e)

    override fun onDraw(c: Canvas) {
        val cell = width / Look.BANDS.size.toFloat()
        val cy = 22 * d
        for ((i, b) in Look.BANDS.withIndex()) {
            val cx = cell * (i + .5f)
            paint.style = Paint.Style.FILL; paint.color = hueColour(b.hue, .75f, .55f)
            c.drawCircle(cx, cy, (if (i == chosen) 12 else 10) * d, paint)
            if (i == chosen) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * d; paint.color = Style.TEXT
                c.drawCircle(cx, cy, 16 * d, paint)
            }
            paint.style = Paint.Style.FILL
            if (look.bandEdited(i)) { paint.color = Style.ACCENT; c.drawCircle(cx, cy, 3 * d, paint) }
            paint.color = if (i == chosen) Style.TEXT else Style.TEXT_2
            paint.textSize = 11 * d; paint.typeface = if (i == chosen) Style.medium else Style.regular
            c.drawText(b.label, cx, 54 * d, paint)
        }
    }
}
