/*
 * A FrameLayout that paints its own frame: a vertically graded rounded outline, a near-black inner
 * panel inset by 2.5dp, and a shadow that fades out over the top 8dp of that panel.
 * setWillNotDraw(false) is needed for onDraw to run on a ViewGroup. The 6dp padding keeps children
 * inside the painted border.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.FrameLayout
import kotlin.math.roundToInt

/** 带渐变边框的圆角卡片容器。 */
class MemoFrame(context: Context) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        setWillNotDraw(false)
        val p = (6 * density).roundToInt()
        setPadding(p, p, p, p)
    }

    override fun onDraw(canvas: Canvas) {
        val r = 16 * density
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // A new gradient is built on each draw, so it always spans the current height.
        paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
            intArrayOf(0xFF8D8A84.toInt(), 0xFF4A4845.toInt(), 0xFF2A2928.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)   // 外框：竖向渐变
        paint.shader = null
        rect.inset(2.5f * density, 2.5f * density)
        paint.color = 0xFF0C0C0C.toInt()
        // The inner radius is 2dp smaller, so its corners roughly follow the outer curve inside
        // the 2.5dp border.
        canvas.drawRoundRect(rect, r - 2 * density, r - 2 * density, paint)
        // 内框顶部一道渐变暗影
        paint.shader = LinearGradient(0f, rect.top, 0f, rect.top + 8 * density,
            0x99000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
        // CLAMP keeps the end colour, which is transparent, below 8dp, so only the top edge of the
        // inner panel is darkened.
        canvas.drawRoundRect(rect, r - 2 * density, r - 2 * density, paint)
        paint.shader = null
    }
}
