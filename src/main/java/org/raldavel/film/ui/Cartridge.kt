/*
 * Shows the loaded film cartridge inside a dark rounded cavity, prints the frame count below it
 * and passes taps to onTap. Setting frame or film redraws the view. wind() animates pull from 0 to
 * 1, and onDraw turns that value into a small rock of the cartridge sprite that settles back
 * level. onDraw paints in a fixed order: cavity, clipped and rotated sprite, wall shading,
 * outline, then label.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.animation.DecelerateInterpolator
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** 胶片仓：点按换胶片 */
class Cartridge(context: Context) : BodyPart(context) {

    /**
     * The click listener reads this on every click, so it can be reassigned at any time.
     */
    var onTap: () -> Unit = {}

    /** 当前张数，显示在仓下方 */
    var frame = 1
        set(value) { field = value; invalidate() }

    /** 当前装的胶卷名 */
    var film = "Kodak Portra 400"
        set(value) { field = value; invalidate() }

    init {
        contentDescription = "胶片仓：点按换胶片"
        setOnClickListener { onTap() }
    }

    /**
     * Wind progress from 0 to 1. Only the animator in wind() writes it; onDraw reads it.
     */
    private var pull = 0f
    fun wind() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600; interpolator = DecelerateInterpolator()
            addUpdateListener { pull = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** 当前胶片包的基色，及其压暗后的颜色 */
    private fun tint(): Pair<Int, Int> {
        val base = FilmLabel.of(film).base
        val hsv = FloatArray(3).also { Color.colorToHSV(base, it) }
        hsv[2] *= 0.6f
        return base to Color.HSVToColor(hsv)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        // Keeps the bottom 14·d free for the frame label, which is drawn at height − 2·d.
        val h = height - 14f * d
        val pad = 3f * d
        val body = RectF(pad, 2f * d, w - pad, h - pad)
        val r = 6f * d

        // 暗腔（卡带槽）
        p.shader = null; p.style = Paint.Style.FILL; p.color = 0xFF0E0E0F.toInt()
        lift(5f, 3f)
        canvas.drawRoundRect(body, r, r, p)
        land()

        // 卡带顶视：剪进去画，盒子范围外不溢出
        canvas.save(); canvas.clipRect(body)
        val c = body.centerX(); val cy = body.centerY()
        // 按腔体内能装下的最大尺寸放
        val u = min(body.width() * 0.96f, body.height() * 0.96f / 0.62f)
        canvas.translate(c, cy)
        // Sway is 3·sin(pull·π) degrees: 0 at pull 0, 3° at 0.5 and 0 again at 1.
        canvas.rotate(-90f + 3f * sin(pull * PI.toFloat()))

        // Draws at the translated origin, so the sprite sits at the cavity centre.
        CartridgeSprites.draw(
            canvas, 0f, u / 2f, u, film.lowercase(), 0.12f,
            shade = 0f,
            onReady = {
                // 图就绪后重画
                invalidate()
            },
        )
        canvas.restore()

        // 仓壁落阴影
        recess(canvas, body, r)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * d
        p.color = 0xFF55544F.toInt()
        canvas.drawRoundRect(body, r, r, p); p.style = Paint.Style.FILL

        // 张数标签
        text(canvas, "第 $frame 张", w / 2f, height - 2f * d, 11f, 0xFFE6E3D9.toInt())
    }
}
