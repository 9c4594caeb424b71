/*
 * Draws a quarter-circle overlay anchored at the view's bottom-left corner: a phone icon that
 * turns between portrait and landscape, a breathing radial glow and an inner arc that counts down.
 * appear() starts three animators whose update listeners write turn, remaining and breath and
 * invalidate, and onDraw reads those fields on every frame. dismiss() cancels the animators and
 * shrinks the view toward the same corner before hiding it. Attach and detach pause and resume the
 * animators, which are kept in one list. A touch that goes down outside the arc radius is not
 * consumed.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import kotlin.math.hypot

/**
 * 旋转提示：以左下角为圆心的四分之一扇形浮层。
 *
 * - 扇里一只手机图标在横竖之间转过去（弹过头再回位）；
 * - 扇形是径向渐变（圆心最亮、向外渐暗），整块在呼吸；
 * - 外弧内圈有条随时间消减的进度；
 * - 文字下有影子托着；
 * - 出现/退场都是围绕左下角的缩放。
 *
 * 扇里的内容整体按 [contentRotation] 转过去。
 */
class RotateHint(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        maskFilter = BlurMaskFilter(7 * density, BlurMaskFilter.Blur.NORMAL)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11 * density
        isFakeBoldText = true
    }
    // 扇面的磨砂：一张随机噪点贴图平铺在渐变扇上。
    private val grain = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Each of the 64×64 pixels gets a random grey level at alpha 18 of 255 (about 7%), so the
        // tiled texture only faintly speckles the fill beneath it; the pattern is generated once
        // per instance.
        val s = 64
        val px = IntArray(s * s) {
            val v = (Math.random() * 255).toInt()
            android.graphics.Color.argb(18, v, v, v)
        }
        // REPEAT tiling in both directions lets the small bitmap cover a sector of any size.
        shader = android.graphics.BitmapShader(
            android.graphics.Bitmap.createBitmap(px, s, s, android.graphics.Bitmap.Config.ARGB_8888),
            android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT)
    }
    private val rect = RectF()
    private val path = Path()
    private val sector = Path()

    /** 按钮要说出「切到哪个方向」。 */
    var label: String = ""
        set(value) { field = value; contentDescription = "切换到$value"; invalidate() }
    /** 切的是不是「变成横拍」——决定手机图标从哪个方向转过去。 */
    var toLandscape: Boolean = true
    /** 扇里的内容整体要转多少度。 */
    var contentRotation: Float = 0f
        set(value) { field = value; invalidate() }

    /** 0→1：手机转过去。 */
    private var turn = 0f
    /** 1→0：倒计时消散（内弧进度）。 */
    private var remaining = 1f
    /** 光的呼吸。 */
    private var breath = 1f
    /**
     * Holds only the animators started by appear, so they can be cancelled, paused and resumed
     * together; the alpha and scale animation from animate() is not in this list.
     */
    private val animators = mutableListOf<ValueAnimator>()

    init {
        isClickable = true  // 接住扇内的触摸
        visibility = GONE
        // Renders into an offscreen hardware layer, so the alpha and scale set by appear and
        // dismiss apply to the view as a whole.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /** 显示提示；内弧进度在 [millis] 毫秒内走完。 */
    fun appear(millis: Long) {
        // Cancelling and clearing any run from an earlier appear stops repeated calls from
        // stacking several animators that write the same fields.
        animators.forEach { it.cancel() }
        animators.clear()
        visibility = VISIBLE
        // Scaling pivots on the bottom-left corner. Before the first layout the height is still 0,
        // so a 96dp fallback stands in for the bottom edge.
        pivotX = 0f; pivotY = if (height > 0) height.toFloat() else 96 * density
        alpha = 0f; scaleX = 0.4f; scaleY = 0.4f
        animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(340).setInterpolator(OvershootInterpolator(1.4f)).start()

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 560
            startDelay = 180                       // 先显现，再转过去
            interpolator = OvershootInterpolator(1.6f)     // 回位时过头一点点再弹回
            addUpdateListener { turn = it.animatedValue as Float; invalidate() }
            start()
        }.also { animators += it }
        // The inner arc's sweep is remaining × 90°, so halfway through millis it spans 45°, and at
        // the end it spans 0°.
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = millis; interpolator = LinearInterpolator()
            addUpdateListener { remaining = it.animatedValue as Float; invalidate() }
            start()
        }.also { animators += it }
        // breath runs 0.7→1→0.7 with 900 ms per leg until it is cancelled; both the gradient
        // centre and the glow take their alpha from it.
        ValueAnimator.ofFloat(0.7f, 1f).apply {
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { breath = it.animatedValue as Float; invalidate() }
            start()
        }.also { animators += it }
    }

    /** 收回去：缩向左下角并淡出，结束后隐藏。 */
    fun dismiss() {
        // Returns at once when the view is GONE, either because it was never shown or because an
        // earlier dismiss finished.
        if (visibility != VISIBLE) return
        // Cancelling freezes turn, remaining and breath at their current values, so the last drawn
        // frame is the one that shrinks away.
        animators.forEach { it.cancel() }
        pivotX = 0f; pivotY = height.toFloat()
        animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(180)
            .withEndAction { visibility = GONE }.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the pause in onDetachedFromWindow; resume has no effect on an animator that
        // is not paused.
        animators.forEach { it.resume() }
    }

    override fun onDetachedFromWindow() {
        animators.forEach { it.pause() }
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 只在扇形圆弧以内响应按下。
        if (event.actionMasked == MotionEvent.ACTION_DOWN &&
            hypot(event.x, height - event.y) > radius()) return false
        return super.onTouchEvent(event)
    }

    /**
     * Sector radius is the shorter side minus 6dp. For example, a 120×100 px view at density 2
     * gives 100 - 12 = 88 px.
     */
    private fun radius() = minOf(width, height) - 6 * density

    override fun onDraw(canvas: Canvas) {
        val r = radius()
        // 轴心在左下角。
        val pivotX = 0f
        val pivotY = height.toFloat()
        val accent = Style.ACCENT

        // 扇形打底：以左下角为圆心的四分之一圆。
        sector.reset()
        sector.moveTo(pivotX, pivotY)
        rect.set(pivotX - r, pivotY - r, pivotX + r, pivotY + r)
        // The arc starts at -90° (straight up) and sweeps 90° clockwise to 0° (right). Together
        // with moveTo at the corner and close, this makes the upper-right quarter of the circle,
        // the only quarter inside the view.
        sector.arcTo(rect, -90f, 90f, false)
        sector.close()

        // 底子：径向渐变，圆心最亮（随呼吸）、向外渐暗。
        paint.style = Paint.Style.FILL
        val lit = lighten(accent, 0.25f)
        // The gradient is rebuilt every frame because the centre alpha is 0.8 × breath, which
        // ranges from 0.56 to 0.8. The accent then fades to 52% alpha at 45% of the radius and to
        // 28% at 80%, and ends on a dark tone at the rim.
        paint.shader = RadialGradient(
            pivotX, pivotY, r,
            intArrayOf(withAlpha(lit, breath * 0.8f), withAlpha(accent, 0.52f), withAlpha(accent, 0.28f),
                withAlpha(0xFF121214.toInt(), 0.4f)),
            floatArrayOf(0f, 0.45f, 0.8f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawPath(sector, paint)
        // 再压一层约 14% 的白雾。
        paint.shader = null
        paint.color = 0x24FFFFFF
        canvas.drawPath(sector, paint)
        // 磨砂毛面。
        canvas.drawPath(sector, grain)

        // 外弧：细发光边（呼吸）。
        glow.color = withAlpha(lighten(accent, 0.35f), breath)
        glow.strokeWidth = 7 * density
        rect.set(pivotX - r, pivotY - r, pivotX + r, pivotY + r)
        canvas.drawArc(rect, -90f, 90f, false, glow)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = 0x80FFFFFF.toInt()
        canvas.drawArc(rect, -90f, 90f, false, paint)

        // 内圈进度：随 remaining 消减。
        paint.strokeWidth = 2.5f * density
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = 0xFFF2F0EA.toInt()
        val inset = 5 * density
        // The 5dp inset runs the progress just inside the outer arc. It always starts at the top,
        // so as remaining falls its right-hand end recedes upward.
        rect.set(pivotX - r + inset, pivotY - r + inset, pivotX + r - inset, pivotY + r - inset)
        canvas.drawArc(rect, -90f, remaining * 90f, false, paint)

        // 内容中心。
        val cx = r * 0.4f
        val cy = pivotY - r * 0.44f
        canvas.save()
        canvas.rotate(contentRotation, cx, cy)
        val s = r * 0.3f
        // 手机：圆角竖框 + 底部小圆点，随 turn 在横竖之间转过去。
        canvas.save()
        val from = if (toLandscape) 0f else 90f
        // With toLandscape the icon turns from 0° to 90°, otherwise from 90° to 0°. The overshoot
        // interpolator pushes turn briefly past 1, so the angle passes the target and settles
        // back.
        canvas.rotate(from + (if (toLandscape) 90f else -90f) * turn, cx, cy - 4 * density)
        run {
            // Half-extents of 0.36s and 0.58s give a portrait frame of about 0.72s × 1.16s,
            // centred on the rotation pivot so the frame turns in place.
            val w = s * 0.36f
            val hh = s * 0.58f
            val left = cx - w; val top = cy - 4 * density - hh
            val right = cx + w; val bottom = cy - 4 * density + hh
            rect.set(left, top, right, bottom)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.8f * density
            paint.color = 0xFFF2F0EA.toInt()
            canvas.drawRoundRect(rect, 4 * density, 4 * density, paint)
            paint.style = Paint.Style.FILL
            // The dot sits 3.5dp above the frame's bottom edge. It lines up with the frame because
            // the canvas is rotated, not the rect.
            canvas.drawCircle(cx, rect.bottom - 3.5f * density, 1.1f * density, paint)
        }
        canvas.restore()

        // 旋转箭头：手机上方一段弧，末端（正上方）画箭头。
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * density
        paint.color = 0xCCF2F0EA.toInt()
        val ar = s * 0.9f
        rect.set(cx - ar, cy - 4 * density - ar, cx + ar, cy - 4 * density + ar)
        // The arc of radius 0.9s around the icon's pivot runs from 200° to 270°, ending at the top
        // of the circle where the arrowhead is drawn.
        canvas.drawArc(rect, 200f, 70f, false, paint)
        val ax = cx
        val ay = cy - 4 * density - ar
        path.reset()
        // A chevron with its tip at the arc's end, opening to the left so it points right along
        // the arc.
        path.moveTo(ax - 4 * density, ay - 3 * density)
        path.lineTo(ax, ay)
        path.lineTo(ax - 4 * density, ay + 3 * density)
        canvas.drawPath(path, paint)

        // 字下托一道影子。
        text.color = 0xFFF2F0EA.toInt()
        text.setShadowLayer(3 * density, 0f, 0f, 0x99000000.toInt())
        // The label sits below the frame: half the frame height plus 12dp under the centre.
        canvas.drawText(label, cx, cy + s * 0.58f + 12 * density, text)
        canvas.restore()
    }

    private fun lighten(c: Int, k: Float): Int {
        // Each channel moves toward 255 by the fraction k. For example, v = 100 and k = 0.25 give
        // 100 + 155 × 0.25 = 138. Color.rgb returns the result fully opaque.
        fun ch(v: Int) = (v + (255 - v) * k).toInt().coerceIn(0, 255)
        return Color.rgb(ch(Color.red(c)), ch(Color.green(c)), ch(Color.blue(c)))
    }
    /**
     * Replaces the alpha byte with a clamped 0–1 fraction × 255; for example, 0.52 becomes 132.
     */
    private fun withAlpha(c: Int, a: Float) =
        (c and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)
}
