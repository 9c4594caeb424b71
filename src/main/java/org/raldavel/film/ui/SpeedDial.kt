package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

class SpeedDial(context: Context) : BodyPart(context) {
    /**
     * Index 0 is the fastest speed. The default index 3 is "125".
     */
    val speeds = listOf("1000", "500", "250", "125", "60", "30", "15", "8", "4", "2", "1")
    var index = 3
        set(value) { field = value; invalidate() }
    var asa = "400"
        set(value) { field = value; invalidate() }
    private var lastX = 0f; private var acc = 0f; private var moved = false
    var onSpeed: (Int) -> Unit = {}; var onAsa: () -> Unit = {}

    init {
        contentDescription = "快门速度盘：左右拖动转动；点中间的 ASA 窗换感光度"
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Claimed at once, so a parent never scrolls while the dial turns.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); lastX = e.x; acc = 0f; moved = false }
            MotionEvent.ACTION_MOVE -> {
                // Every 16·d of horizontal travel is one step. Dragging left raises the index,
                // toward slower speeds.
                acc += -(e.x - lastX) / (16f * d); lastX = e.x
                val n = acc.roundToInt()
                // Only whole steps leave acc, so slow drags accumulate their remainder. onTick
                // gets true when the clamp at an end left the index unchanged.
                if (n != 0) { moved = true; acc -= n; val ni = (index + n).coerceIn(0, speeds.lastIndex)
                    onTick(ni == index); if (ni != index) { index = ni; onSpeed(index) } }
            }
            MotionEvent.ACTION_UP -> {
                val r = min(width, height) / 2f
                // The ASA window is any point within 42% of half the shorter side from the centre.
                // It opens only on a touch that never stepped.
                val inner = hypot(e.x - width / 2f, e.y - height / 2f) < r * 0.42f
                if (!moved && inner) onAsa()
                // Runs on every lift, drags included.
                performClick()
            }
        }
        return true
    }

    override fun performClick() = super.performClick()

    // Smoothed dial rotation (deg) so the ring sweeps to its speed position instead of snapping.
    private var shownDeg = -90f

    override fun onDraw(canvas: Canvas) {
        val r = min(width, height) / 2f - 9f * d
        val cx = width / 2f; val cy = height / 2f - d
        p.shader = null; p.style = Paint.Style.FILL; p.color = 0xFFB5301F.toInt()  // pointer
        path.reset(); path.moveTo(cx - 4 * d, 0f); path.lineTo(cx + 4 * d, 0f); path.lineTo(cx, 7 * d); path.close(); canvas.drawPath(path, p)
        knurl(canvas, cx, cy, r, 120)                             // big chrome shutter knob on top…
        p.shader = paintGrain; canvas.drawCircle(cx, cy, r * 0.84f, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f * d
        p.color = 0x80000000.toInt(); canvas.drawCircle(cx, cy + d * 0.8f, r * 0.84f - d, p)

        // …with numbered tick marks. The dial rotation eases toward the chosen speed (so it SWEEPS
        // into the index position rather than snapping), and marks and numbers rotate together.
        p.style = Paint.Style.FILL
        // There are 12 slots of 30° each: 11 speeds plus "B". For the default index 3 the target
        // is -90°, which equals the initial shownDeg, so the first frame does not sweep.
        val targetDeg = -index * 30f                      // 360 / 12 marks
        // Each frame closes 32% of the remaining gap. A 30° gap drops below 0.2° after about 13
        // frames, and then it snaps exactly.
        shownDeg += (targetDeg - shownDeg) * 0.32f
        if (abs(targetDeg - shownDeg) > 0.2f) postInvalidateOnAnimation() else shownDeg = targetDeg
        val labels = speeds + "B"; val n = labels.size
        val rt = r * 0.84f
        p.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        p.textAlign = Paint.Align.CENTER
        labels.forEachIndexed { i, lbl ->
            canvas.save(); canvas.rotate(i * (360f / n) + shownDeg, cx, cy)
            p.style = Paint.Style.FILL
            // The accent colour follows the "60" label, not the selected index.
            val isIdx = lbl == "60"; p.color = if (isIdx) 0xFFF0705F.toInt() else 0xFFE6E3D9.toInt()
            // tick mark
            p.alpha = 215
            canvas.drawRect(cx - d * 0.6f, cy - rt + d * 1.5f, cx + d * 0.6f, cy - rt + d * 4.5f, p)
            // a small dot halfway between neighbouring marks
            p.alpha = 120
            // Half a slot is 15°.
            canvas.save(); canvas.rotate(360f / n / 2f, cx, cy)   // hop half a slot: space it from its own tick
            canvas.drawCircle(cx, cy - rt + d * 3f, d * 0.8f, p); canvas.restore()
            p.alpha = 255
            // number — slightly smaller + tighter when the label is 4+ chars wide ("1000"), so it doesn't
            // overflow past neighbouring labels; shorter speeds keep their size.
            val wide = lbl.length >= 4
            p.textSize = (if (wide) 9f else 10.5f) * d
            p.textScaleX = if (wide) 0.82f else 0.9f
            val ty = cy - rt + d * 6f + p.textSize * 0.8f
            p.color = 0x99000000.toInt(); canvas.drawText(lbl, cx, ty + d * 0.7f, p)   // shadow
            p.color = if (lbl == "60") 0xFFF0705F.toInt() else if (lbl == "B") 0xFFE3B341.toInt() else 0xFFE6E3D9.toInt()
            canvas.drawText(lbl, cx, ty, p)
            canvas.restore()
        }
        // Only the scale is reset here. The typeface and alignment set above stay on p.
        p.textScaleX = 1f                 // restore for the centre readout
        // Centre: chrome recess with ASA.
        p.color = 0xFF0A0A0B.toInt()
        canvas.drawRoundRect(RectF(cx - r * 0.36f, cy - r * 0.24f, cx + r * 0.36f, cy + r * 0.24f), r * 0.24f, r * 0.24f, p)
        recess(canvas, RectF(cx - r * 0.36f, cy - r * 0.24f, cx + r * 0.36f, cy + r * 0.24f), r * 0.24f)
        text(canvas, "ASA", cx, cy - r * 0.02f, 8.5f, 0xFFC9C5B8.toInt())
        text(canvas, asa, cx, cy + r * 0.20f, 12.5f, 0xFFE6E3D9.toInt())
    }
}
