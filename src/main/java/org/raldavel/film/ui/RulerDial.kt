/*
 * Turns horizontal finger drags into ±1 step callbacks, one for every 18dp of travel; the owner
 * keeps the shown position in thirds. onTouchEvent accumulates drag, emits onStep and discards the
 * remainder on release. onDraw lays out the ticks relative to thirds and shifts them by half the
 * leftover drag. A GestureDetector fed every event reports double taps. A posted Runnable plus
 * holdFrom provides the optional hold, whose progress bar onDraw keeps redrawing while holdFrom is
 * set.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.math.roundToInt

/**
 * 刻度尺拨盘：手指横向拖动，每拖过一格间距回调一次 [onStep]。
 *
 * 刻度以三分之一档为单位（[thirds]）；尺只画 [thirds]、回 ±1，不改它。朝一端刷到 [range]
 * 尽头时只多回调一次，下次按下后重置。双击回调 [onReset]；设置了 [onHold] 时，按住不动
 * 3 秒回调它。
 */
class RulerDial(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val spacing = 18 * density  // 三分之一格的间距
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density; strokeCap = Paint.Cap.ROUND }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2.5f * density; strokeCap = Paint.Cap.ROUND }
    // 长按进度线。
    private val holdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * density; textAlign = Paint.Align.CENTER; typeface = android.graphics.Typeface.MONOSPACE }
    private val fadePaint = Paint()

    /** 某三分之一刻度位的长刻度标签（null=短刻度）。默认每 3 格标一个带符号的整数。 */
    var labelOf: (stop: Int) -> String? = { t -> if (t % 3 == 0) (t / 3).let { if (it == 0) "0" else "%+d".format(it) } else null }

    private var lastX = 0f
    /**
     * Leftward travel in px that has not yet become a step; positive means the finger moved left.
     */
    private var drag = 0f
    private var pushedEnd = false  // 出端只触发一次，按下时重置

    /** 当前刻度（三分之一档为单位）。 */
    var thirds = 0
        set(value) { field = value; invalidate() }

    /** 可刷到的范围（三分之一档为单位）。 */
    var range: IntRange = -9..9

    /** 刷一格：手指向左拖为 +1，向右拖为 -1。 */
    var onStep: (delta: Int) -> Unit = {}

    /** 双击时回调。 */
    var onReset: () -> Unit = {}

    /** 按住 3 秒（未拖动）时回调；为 null 时不计长按。 */
    var onHold: (() -> Unit)? = null

    private var downX = 0f
    private var holdFrom = 0L
    /**
     * Fires 3 s after a down unless movement or release removes it. Clearing holdFrom first ends
     * the progress bar's redraw loop before onHold runs.
     */
    private val holding = Runnable {
        holdFrom = 0
        invalidate()
        onHold?.invoke()
    }
    private val gestures = android.view.GestureDetector(context, object : android.view.GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: android.view.MotionEvent) = true
        override fun onDoubleTap(e: android.view.MotionEvent): Boolean { onReset(); return true }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // 两端渐隐：两侧各 18% 从底色过渡到透明。
        fadePaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f,
            intArrayOf(Style.SURFACE, Style.SURFACE and 0x00FFFFFF, Style.SURFACE and 0x00FFFFFF, Style.SURFACE),
            floatArrayOf(0f, 0.18f, 0.82f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // Keeps the parent from intercepting the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x; downX = event.x; drag = 0f; pushedEnd = false
                // The down time feeds the progress bar, and postInvalidateOnAnimation starts the
                // redraw loop that onDraw keeps going.
                if (onHold != null) { holdFrom = android.os.SystemClock.uptimeMillis(); postDelayed(holding, 3000); postInvalidateOnAnimation() }
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                // Moving more than 8dp from the down point cancels the hold; smaller jitter does
                // not.
                if (holdFrom != 0L && kotlin.math.abs(event.x - downX) > 8 * density) {
                    holdFrom = 0; removeCallbacks(holding)  // 刷动了：长按作废
                }
                drag += lastX - event.x; lastX = event.x
                // One step is emitted per full spacing. At density 2 (spacing 36 px), a 40 px move
                // gives one step and leaves 4 px. The check uses thirds as the owner has set it. A
                // step past either end of range is sent only once per press.
                while (drag >= spacing || drag <= -spacing) {
                    val dir = if (drag > 0) 1 else -1
                    drag -= dir * spacing
                    val t = thirds + dir
                    if (t in range) onStep(dir)
                    else if (!pushedEnd) { pushedEnd = true; onStep(dir) }
                }
                invalidate()
            }
            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                // The leftover is discarded, so the ruler snaps back to thirds.
                drag = 0f
                holdFrom = 0
                removeCallbacks(holding)
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val baseY = height * 0.6f
        // 拖动中未满一格的余量：尺跟着手指挪一半。
        val drag = -this.drag.coerceIn(-spacing, spacing) * 0.5f
        var t = range.first
        while (t <= range.last) {
            // The stop equal to thirds sits under the centre needle; stops outside the width plus
            // one spacing on either side are skipped.
            val x = centerX + (t - thirds) * spacing + drag
            if (x in -spacing..width + spacing) {
                val long = labelOf(t)
                tick.color = if (long != null) Style.TEXT_2 else Style.TEXT_3
                canvas.drawLine(x, baseY - (if (long != null) 14 else 8) * density, x, baseY, tick)
                if (long != null) {
                    label.color = Style.TEXT_2
                    canvas.drawText(long, x, baseY + 13 * density, label)
                }
            }
            t++
        }
        // 两端淡入淡出。
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
        // 长按进度线：贴着底边从中间向两侧展开。
        if (holdFrom != 0L) {
            val held = android.os.SystemClock.uptimeMillis() - holdFrom
            if (held > 500) {  // 按住超过 500ms 才开始画
                // The bar waits 500 ms, then fills over the remaining 2500 ms, so it is full when
                // the 3000 ms runnable fires. At 1750 ms, frac is 0.5 and the bar spans 40% of the
                // width.
                val frac = ((held - 500) / 2500f).coerceIn(0f, 1f)
                holdPaint.color = Style.ACCENT
                holdPaint.strokeWidth = 2.5f * density
                val y = height - 3 * density
                val half = width * 0.4f * frac
                canvas.drawLine(width / 2f - half, y, width / 2f + half, y, holdPaint)
            }
            // Keeps requesting frames until the runnable or a release clears holdFrom.
            postInvalidateOnAnimation()
        }
        // 中心针：固定不动（尺在它下面溜）。
        mark.color = Style.ACCENT
        canvas.drawLine(centerX, baseY - 20 * density, centerX, baseY + 2 * density, mark)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always 40dp, whatever the spec; the width follows default sizing.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), (40 * density).roundToInt())
    }

    companion object {
        const val HOLD_MS = 3000L  // 长按判定时长
    }
}
