/*
 * Draws a round focal-length button whose look blends between an idle state and an in-use state as
 * progress runs from 0 to 1. show sets the number, and only when the in-use flag flips does it
 * start a 200 ms animation that drives progress. onDraw reads progress to size the disc and to
 * color the disc and text, blending the colors channel by channel through mix.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.min
import kotlin.math.roundToInt

/** 焦段按钮：圆形，毫米数字居中；使用中时圆底变亮、略微放大，数字转深色。 */
class LensButton(context: Context) : View(context) {

    private var mm = ""
    private var active = false
    /**
     * 0 is the idle look and 1 the in-use look; only the animator writes it.
     */
    private var progress = 0f
    private var animator: ValueAnimator? = null

    /** 字号随系统字体缩放联动，封顶 1.15 倍 */
    private val fontScale = min(resources.configuration.fontScale, 1.15f)
    private val number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textSize = 12.5f * context.resources.displayMetrics.density * fontScale
    }
    private val unit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 7.5f * context.resources.displayMetrics.density * fontScale
    }
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density

    init {
        isClickable = true
        isFocusable = true
        Style.pressable(this)
    }

    fun show(focalMm: Int, inUse: Boolean) {
        val numStr = focalMm.toString()
        // Redraws only when the number changes, while the description is refreshed on every call.
        if (numStr != mm) { mm = numStr; invalidate() }
        contentDescription = "$focalMm 毫米" + if (inUse) "，使用中" else ""
        // Repeated calls with the same state leave a running animation untouched.
        if (inUse == active) return
        active = inUse
        animator?.cancel()
        // Starting from the current progress lets a reversal halfway through carry on from that
        // point instead of jumping.
        animator = ValueAnimator.ofFloat(progress, if (inUse) 1f else 0f).apply {
            duration = 200
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private companion object {
        const val ACTIVE_DIM = 0x80151515.toInt()  // 圆底：静置
        const val ACTIVE_BRIGHT = 0xF2E6E4DC.toInt() // 圆底：使用中
        const val DIM_TEXT = 0xFFF2F0EA.toInt()        // 数字与单位：静置
        const val BRIGHT_TEXT = 0xFF1C1C1A.toInt()     // 数字与单位：使用中
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The radius grows from 0.86 to 1.0 of half the shorter side.
        val r = min(width, height) / 2f * (0.86f + progress * 0.14f) // 选中态微张
        disc.color = mix(ACTIVE_DIM, ACTIVE_BRIGHT, progress)
        canvas.drawCircle(cx, cy, r, disc)
        val tone = mix(DIM_TEXT, BRIGHT_TEXT, progress)
        number.color = tone; unit.color = tone
        // 数字+单位整组垂直居中在圆内
        val numH = number.descent() - number.ascent()
        val unitH = unit.descent() - unit.ascent()
        // The number and unit lines are stacked and centered as one block, then moved 1.5 dp down;
        // the unit baseline is raised 2.5 dp to close the gap.
        val top = cy - (numH + unitH) / 2 + 1.5f * density
        canvas.drawText(mm, cx, top - number.ascent(), number)
        canvas.drawText("mm", cx, top + numH - unit.ascent() - 2.5f * density, unit)
    }

    private fun mixCh(c1: Int, c2: Int, t: Float, shift: Int): Int {
        val a = (c1 ushr shift) and 0xff; val b = (c2 ushr shift) and 0xff
        // Example: a = 0x80, b = 0xF2 and t = 0.5 give 128 + 57 = 185.
        return (a + (b - a) * t).roundToInt()
    }

    /**
     * All four channels, alpha included, are interpolated separately, so the disc changes in
     * opacity as well as in color.
     */
    private fun mix(c1: Int, c2: Int, t: Float) =
        (mixCh(c1, c2, t, 24) shl 24) or (mixCh(c1, c2, t, 16) shl 16) or
            (mixCh(c1, c2, t, 8) shl 8) or mixCh(c1, c2, t, 0)
}
