/*
 * Draws a round chrome shutter button inside the largest circle that fits its bounds. It paints
 * the layers in order: an offset shadow, a dark ring, a radial-gradient face, faint grooves, a
 * top-left highlight arc and a centre hole. A single Paint is reused, and its shader, style and
 * colour are reset between layers. When pressed, the face and hole colours are scaled by 0.8 and
 * the face shifts down by one density unit. Alpha is applied once to the whole composite through a
 * saved layer.
 */
package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/**
 * 镀铬金属快门键：投影 + 斜向渐变暗环 + 径向渐变镜面键面 + 同心刻纹 + 顶部内沿高光 +
 * 中心孔洞，按下时键面下移、整体压暗。全程 Canvas 径向/线性渐变绘制。
 */
class ChromeShutter(private val density: Float) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pressed = false
    private var alphaValue = 255

    override fun isStateful(): Boolean = true

    /**
     * Only the pressed flag is tracked. It returns true and redraws only when that flag actually
     * flips.
     */
    override fun onStateChange(state: IntArray): Boolean {
        val p = state.contains(android.R.attr.state_pressed)
        if (p == pressed) return false
        pressed = p
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        val r0 = bounds
        val cx = r0.exactCenterX()
        val cy = r0.exactCenterY()
        // R is half the shorter side, so 100×80 bounds give R = 40.
        val R = minOf(r0.width(), r0.height()) / 2f
        // Drawing into an alpha layer fades the whole button evenly, so overlapping layers do not
        // show through each other. paint.alpha stays fully opaque within the layer.
        val saved = canvas.saveLayerAlpha(null, alphaValue)
        paint.alpha = 255

        // 投影
        paint.shader = RadialGradient(
            cx + R * 0.08f, cy + R * 0.12f, R,
            intArrayOf(0x88000000.toInt(), 0x00000000),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx + R * 0.06f, cy + R * 0.10f, R, paint)

        // 暗环（斜向线性渐变）
        paint.shader = LinearGradient(
            cx - R, cy - R, cx + R, cy + R,
            intArrayOf(0xFF4A4A49.toInt(), 0xFF141414.toInt(), 0xFF2C2C2C.toInt()),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, R * 0.94f, paint)

        // 镜面键面：左上亮、右下暗（按下整体压暗）
        val m = if (pressed) 0.80f else 1.0f
        // Each RGB channel is scaled by m and alpha is forced to 0xFF. When pressed, a channel of
        // 0xF4 (244) × 0.8 = 195.2 rounds to 195.
        fun c(argb: Int): Int {
            fun ch(shift: Int): Int =
                (((argb shr shift) and 0xFF) * m).roundToInt().coerceIn(0, 255)
            return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
        // The face radius is 74% of R, so R = 40 gives 29.6.
        val rf = R * 0.74f
        // The gradient centre sits up and to the left, with a radius of 1.5 × rf, so the face runs
        // from bright at top-left to dark at bottom-right.
        paint.shader = RadialGradient(
            cx - rf * 0.35f, cy - rf * 0.40f, rf * 1.5f,
            intArrayOf(
                c(0xFFF4F2EE.toInt()), c(0xFFB9B7B2.toInt()), c(0xFF6D6B67.toInt()), c(0xFF3A3937.toInt())
            ),
            floatArrayOf(0f, 0.35f, 0.75f, 1f), Shader.TileMode.CLAMP
        )
        val press = if (pressed) density else 0f
        canvas.drawCircle(cx, cy + press, rf, paint)

        // 同心环（拉丝刻纹的示意）
        paint.shader = null
        // The shader is cleared first, because a set shader would override paint.color for the
        // strokes.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 0.7f
        for (f in listOf(0.58f, 0.44f)) {
            paint.color = 0x22000000
            canvas.drawCircle(cx, cy, rf * f, paint)
        }
        // 顶部内沿高光
        paint.strokeWidth = density * 1.2f
        paint.color = 0x88FFFFFF.toInt()
        // Angles run clockwise from three o'clock, so 200° to 290° traces the upper-left edge of
        // the face.
        canvas.drawArc(cx - rf, cy - rf, cx + rf, cy + rf, 200f, 90f, false, paint)

        // 中心孔洞
        paint.style = Paint.Style.FILL
        paint.color = c(0xFF2A2928.toInt())
        canvas.drawCircle(cx, cy, rf * 0.20f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 0.8f
        paint.color = 0x66FFFFFF
        canvas.drawCircle(cx, cy, rf * 0.20f, paint)
        // The style goes back to FILL, because the next draw starts with filled circles and
        // expects that.
        paint.style = Paint.Style.FILL
        canvas.restoreToCount(saved)
    }

    /**
     * The stored alpha is only read on the next draw, and no redraw is requested here.
     */
    override fun setAlpha(alpha: Int) { alphaValue = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
