/*
 * Draws and runs a two-state toggle. The whole view is clickable, and a click flips on, animates
 * the knob and then calls onToggle with the new state. pos carries the knob from 0 to 1, and
 * onDraw derives the knob bounds and the lamp brightness from it on each frame, over a Well that
 * spans the whole view.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.roundToInt

/**
 * HDR 滑动开关：点一下切换，滑键在凹槽内带过冲滑动，右端琥珀灯随开态点亮。
 *
 * 整块区域都是热区。复用 Well（凹槽）和 SoftKey（滑键）。
 */
class SlideSwitch(context: Context) : View(context) {

    var on = false
        private set
    /**
     * Called only from the click path; set() does not call it, so setting the state from code does
     * not echo back.
     */
    var onToggle: (Boolean) -> Unit = {}

    private val density = resources.displayMetrics.density
    private val well = Well(density)
    private val key = SoftKey(density, depth = 3f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pos = 0f   // 滑键位置，0 关 / 1 开

    init {
        isClickable = true
        // on is updated before onToggle runs, so the callback receives the new state.
        setOnClickListener { set(!on, true); onToggle(on) }
    }

    /** 设定状态；animate 为 true 时带过冲滑动。 */
    fun set(value: Boolean, animate: Boolean = false) {
        on = value
        contentDescription = if (on) "HDR 开" else "HDR 关"
        val target = if (on) 1f else 0f
        if (!animate) { pos = target; invalidate(); return }
        // Overshoot can push pos slightly past the target during the animation; the knob follows
        // it, and the lamp clamps it.
        ValueAnimator.ofFloat(pos, target).apply {
            duration = 260
            interpolator = OvershootInterpolator(1.8f)   // 带一点过冲
            addUpdateListener { pos = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        well.setBounds(0, 0, width, height)
        well.draw(canvas)

        val pad = height / 2f
        // 滑键：在槽内由 0 滑到 1
        val kr = pad - 2f * density
        // For example, with height 32px, density 2 and width 100, kr is 12 and the knob centre
        // travels from 16 to 84, leaving a 2dp gap at each end.
        val kcx = 2f * density + kr + (width - 2f * kr - 4f * density) * pos
        key.setBounds(
            (kcx - kr).roundToInt(), (2f * density).roundToInt(),
            (kcx + kr).roundToInt(), (height - 1f * density).roundToInt(),
        )
        key.draw(canvas)

        // 右端小灯：关态很暗，开态点亮，画在滑键之上
        val lampR = 2.4f * density
        val slotR = width - pad
        // When on, the lamp sits at the knob's centre, which is why it is drawn after the knob.
        val lampX = slotR
        paint.color = Toy.AMBER
        val lit = pos.coerceIn(0f, 1f)
        if (lit > 0.05f) {
            // 开态外圈光晕
            paint.alpha = (200 * lit).toInt()
            paint.maskFilter = Toy.blur(4f * density)
            canvas.drawCircle(lampX, pad, 4.5f * density, paint)
            paint.maskFilter = null
        }
        // The lamp's alpha rises from 70 when off to 255 when fully on.
        paint.alpha = (70 + 185 * lit).toInt()
        canvas.drawCircle(lampX, pad, lampR, paint)
        paint.alpha = 255

    }
}
