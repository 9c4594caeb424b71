/*
 * Draws a black overlay whose opacity follows dark, from 0 (clear) to 1 (black). close jumps to
 * black at once and arms a 4-second failsafe, open cancels the failsafe and fades back over 150
 * ms, and fire chains the two. Each newer call cancels the running animation, so the last call
 * decides the end state.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * 全屏黑帘：close() 立即全黑，open() 淡出，fire() 先黑再开。
 *
 * 安全超时：close 后 4 秒仍未打开则自动打开，避免遮罩一直挡着。
 */
class ShutterCurtain(context: Context) : View(context) {

    private var dark = 0f
    private var running: ValueAnimator? = null

    private val paint = Paint().apply { color = Color.BLACK }

    init {
        // 不可点、不抢焦点，无障碍树也别把黑块报上去。
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private val failsafe = Runnable { if (dark > 0f) open() }

    private val reopen = Runnable { open() }

    private fun animateTo(target: Float, ms: Long) {
        running?.cancel()
        // Starting from the current dark lets an interrupted fade carry on from where it stopped.
        running = ValueAnimator.ofFloat(dark, target).apply {
            duration = ms
            interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener {
                dark = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** 立即全黑；4 秒后兜底自动打开。 */
    fun close() {
        removeCallbacks(failsafe)
        removeCallbacks(reopen)
        postDelayed(failsafe, 4000)
        running?.cancel()
        dark = 1f
        invalidate()
    }

    fun open() {
        removeCallbacks(failsafe)
        animateTo(0f, 150)
    }

    /** 黑一下：关上，120ms 后再打开。 */
    fun fire() {
        close()
        // This delayed open is tracked, so a close() within 120 ms cancels it.
        postDelayed(reopen, 120)
    }

    override fun onDraw(canvas: Canvas) {
        if (dark <= 0f) return
        // For example, dark 0.5 gives alpha 127, and the clamp keeps the value within 0..255.
        paint.alpha = (255f * dark).toInt().coerceIn(0, 255)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
