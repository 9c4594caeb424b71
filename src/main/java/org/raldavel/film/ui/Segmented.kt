/*
 * A horizontal segmented picker drawn entirely on a canvas, with one equal-width cell per option,
 * a sliding indicator whose float position animates between cells, and labels whose color fades
 * with distance from that indicator. A tap is resolved on finger-up into a cell index and then
 * sent either to onBlocked for a disabled cell or to select plus onPick for a new cell. select
 * keeps selected, position and the content description in step, and onDraw reads all of them on
 * each frame.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.RadioGroup
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 分段选择控件：点击切换档位，滑块带动画（pill 样式走回弹）；
 * 不可用档位文字置灰，点击只触发 onBlocked。
 */
class Segmented(
    context: Context,
    private val options: List<String>,
) : View(context) {

    /**
     * Only select changes this, and it clamps the value into the option range.
     */
    var selected = 0
        private set
    /** 每档可点性：false 时文字置灰，点击只触发 onBlocked。 */
    var enabled: (Int) -> Boolean = { true }
    var onPick: (Int) -> Unit = {}
    /** 点击置灰档时的回调。 */
    var onBlocked: (Int) -> Unit = {}
    var pill = false
    var trackColor = Style.BG
    var indicatorColor = Style.SURFACE_2
    /** 选中/未选文字色，null 时用 Style 默认色。 */
    var onText: Int? = null
    var offText: Int? = null

    private val density = resources.displayMetrics.density
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val pad = 3 * density

    /** 滑块位置（档位浮点，动画中间值）。 */
    private var position = 0f
    /**
     * Kept so that a new select can cancel a running slide, which then restarts from the current
     * in-between position.
     */
    private var animator: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
    }

    fun select(index: Int, animate: Boolean = true) {
        // Out-of-range indices are clamped, e.g. 7 with three options becomes 2.
        selected = index.coerceIn(0, options.lastIndex)
        contentDescription = options[selected]
        animator?.cancel()
        // With no window or measured width there is nothing to animate, so the indicator jumps
        // straight to the cell.
        if (!animate || !isAttachedToWindow || width == 0) {
            position = selected.toFloat()
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(position, selected.toFloat()).apply {
            duration = if (pill) 380L else 220L
            interpolator = if (pill) OvershootInterpolator(1.15f) else DecelerateInterpolator(2f)
            addUpdateListener {
                position = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = text.fontMetrics
        // Height is the text line height plus 18dp, never less than 40dp, while width follows the
        // parent's spec.
        val h = maxOf(40 * density, fm.descent - fm.ascent + 18 * density)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), h.roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = if (pill) h / 2 else 11 * density

        // 轨道
        fill.color = trackColor
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, r, r, fill)

        // 滑块
        val cell = (w - 2 * pad) / options.size
        fill.color = indicatorColor
        // Indicator spans pad + position*cell; e.g. width 306px, pad 3px and three options give
        // cell 100, so position 1.5 mid-slide draws it from 153 to 253.
        rect.set(pad + position * cell, pad, pad + (position + 1) * cell, h - pad)
        if (pill) fill.setShadowLayer(4 * density, 0f, 1.5f * density, 0x33000000)
        canvas.drawRoundRect(rect, r - pad, r - pad, fill)
        // Cleared so the next frame's track fill does not inherit the shadow.
        fill.clearShadowLayer()
        if (pill) {
            // 滑块渐变描边
            fill.style = Paint.Style.STROKE
            fill.strokeWidth = 1 * density
            fill.shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                intArrayOf(0x80FFFFFF.toInt(), 0x14FFFFFF, 0x33FFFFFF),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRoundRect(rect, r - pad, r - pad, fill)
            // Reset so the next frame's track is drawn as a plain solid fill.
            fill.shader = null
            fill.style = Paint.Style.FILL
        }

        // 文字：颜色随滑块位置插值；超宽时按比例缩小字号
        val base = 14 * resources.displayMetrics.scaledDensity
        for (i in options.indices) {
            text.textSize = base
            val room = cell - 10 * density
            val wide = text.measureText(options[i])
            // textSize is reset to base on each pass, so only labels wider than the cell minus
            // 10dp shrink, in proportion.
            if (wide > room) text.textSize = base * room / wide
            // 1 on the indicator's cell, falling to 0 one cell away, e.g. position 0.3 gives
            // option 0 a value of 0.7 and option 1 a value of 0.3.
            val near = (1 - abs(position - i)).coerceIn(0f, 1f)
            text.color = if (!enabled(i)) Style.TEXT_3
                else blend(offText ?: Style.TEXT_2, onText ?: Style.TEXT, near)
            text.typeface = if (i == selected) Style.medium else Style.regular
            val fm = text.fontMetrics
            canvas.drawText(
                options[i], pad + (i + 0.5f) * cell,
                h / 2 - (fm.ascent + fm.descent) / 2, text,
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val cell = (width - 2 * pad) / options.size
            // Touches in the padding or past either edge are clamped to the first or last cell.
            val i = ((event.x - pad) / cell).toInt().coerceIn(0, options.lastIndex)
            if (!enabled(i)) onBlocked(i)
            else if (i != selected) {
                select(i)
                onPick(i)
            }
            // Runs on every finger-up, including blocked taps and taps on the current cell.
            performClick()
        }
        // Consuming every event keeps the gesture coming so that ACTION_UP arrives.
        return true
    }

    override fun performClick(): Boolean = super.performClick()   // 由 onTouchEvent 调用，保持无障碍点击可用

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = RadioGroup::class.java.name
        // Spoken text lists all options, then names the current one.
        info.text = options.joinToString("、") + "，当前：" + options[selected]
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(shift: Int): Int {
            val x = (a shr shift) and 0xFF
            val y = (b shr shift) and 0xFF
            return (x + (y - x) * t).roundToInt()
        }
        // Each RGB channel is interpolated linearly and alpha is forced opaque, e.g. a channel
        // going from 0x40 to 0xC0 at t=0.5 gives 0x80.
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
}
