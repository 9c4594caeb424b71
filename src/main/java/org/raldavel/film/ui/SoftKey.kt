package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

/**
 * A key with a convex top face over a soft, blurred drop shadow. Pressed: the shadow sits closer,
 * tighter and lighter. [radius] < 0 ⇒ the corner radius is half the shorter side (a pill, or a
 * circle for a square rect); else a fixed radius in dp.
 */
class SoftKey(
    private val density: Float,
    private val radius: Float = -1f,
    private val depth: Float = 5f,
    /** Colours of the convex top-face radial gradient. */
    private val face: IntArray = Toy.keyFace(),
    private val side: Int = 0
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var pressed = false
    private var keyAlpha = 255

    override fun isStateful() = true
    override fun onStateChange(state: IntArray): Boolean {
        // Returning false when nothing changed avoids a redundant redraw.
        val p = state.any { it == android.R.attr.state_pressed }
        if (p == pressed) return false
        pressed = p; invalidateSelf(); return true
    }

    override fun draw(canvas: Canvas) {
        val d = depth * density
        // At rest the shadow drops 0.7·d (7 px when d is 10), and when pressed it drops 0.25·d
        // (2.5 px).
        val lift = if (pressed) d * 0.25f else d * 0.7f
        // Sides and bottom are inset by 0.6·d and the top by only 0.4·d, which leaves room below
        // for the shadow offset. With depth 5 and density 2, d is 10, so the insets are 6 px and 4
        // px.
        rect.set(bounds.left + d * 0.6f, bounds.top + d * 0.4f, bounds.right - d * 0.6f, bounds.bottom - d * 0.6f)
        val h = rect.height()
        val r = if (radius < 0) min(rect.width(), h) / 2f else radius * density

        // Soft ground shadow beneath the key.
        paint.shader = null
        paint.maskFilter = Toy.blur(d * (if (pressed) 0.5f else 0.9f))
        // When pressed the shadow keeps its RGB and scales its alpha to three quarters, so 0x80
        // becomes 0x60. ushr keeps the top bit from sign-extending.
        paint.color = if (pressed) (Toy.SHADOW and 0x00FFFFFF) or (((Toy.SHADOW ushr 24) * 3 / 4) shl 24) else Toy.SHADOW
        paint.alpha = paint.alpha * keyAlpha / 255
        canvas.drawRoundRect(rect.left + d * 0.15f, rect.top + lift, rect.right - d * 0.15f, rect.bottom + lift, r, r, paint)
        // Cleared so the face layers below are drawn sharp, not blurred.
        paint.maskFilter = null

        // Key body: a radial gradient centred high on the face, so it reads as convex rather than a
        // flat fill. All within the rounded rect, so it never floods the area beneath.
        paint.color = Color.WHITE
        paint.alpha = keyAlpha
        // Three stops are given, so face must hold exactly three colours. The highlight centre
        // sits at 32% of the face height.
        paint.shader = RadialGradient(rect.centerX(), rect.top + h * 0.32f, max(rect.width(), h) * 0.78f,
            face, floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)

        // Bottom darkening from 55% of the face height down to the bottom edge, so the lower curve
        // reads as turned away from the light.
        paint.shader = LinearGradient(0f, rect.top + h * 0.55f, 0f, rect.bottom,
            Color.TRANSPARENT, Color.argb(0x55, 0, 0, 0), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)

        // Rim highlight: a top-edge gleam fading downward over the upper quarter of the face.
        paint.shader = LinearGradient(0f, rect.top, 0f, rect.top + h * 0.25f,
            0x18FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, r, r, paint)
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) { keyAlpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
