/*
 * Draws a lens barrel as a stack of horizontal bands shaded like a cylinder, and turns horizontal
 * drags into focus and aperture changes. getBands splits the view height into band edges that both
 * onTouchEvent and onDraw read, so the touch zones follow the drawn rings at any size. A drag on
 * the upper rings moves the fractional focus position, and a drag on the lower part steps the
 * integer aperture index. Each setter invalidates, and the onFocus, onAperture and onTick
 * callbacks report the changes. onDraw paints the bands top to bottom; around places marks on a
 * turning cylinder, and label squeezes each mark by how much it faces the viewer.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 镜头：对焦环与光圈环，左右拖动调节。
 * 对焦距离（AF ∞ 10 5 3 2 1.5 1 0.7 0.5）、米/尺同列；每过一档滴答一次。
 */
class LensBarrel(context: Context) : BodyPart(context) {

    /**
     * Index 0 is the AF end stop, and the entries pair one to one with feet, so both lists must
     * keep the same length.
     */
    val distances = listOf("AF", "∞", "10", "5", "3", "2", "1.5", "1", "0.7", "0.5")
    /**
     * An empty entry draws no feet label under that distance.
     */
    private val feet = listOf("", "∞", "30", "15", "10", "7", "5", "3.3", "2.3", "1.7")

    /**
     * aperture indexes into this list and is clamped to 0..lastIndex while dragging.
     */
    val stops = listOf("1.4", "2", "2.8", "4", "5.6", "8", "11", "16")

    /** 对焦档位（浮点，跟手丝滑），整数部分对应 [distances] 下标 */
    var focus = 0f
        set(v) { field = v; invalidate() }
    /**
     * The default 4 selects 5.6.
     */
    var aperture = 4
        set(v) { field = v; invalidate() }

    var onFocus: (Float) -> Unit = {}
    var onAperture: (Int) -> Unit = {}

    private var dragging = 0 // 1=对焦环 2=光圈环
    private var lastX = 0f
    /**
     * Holds the fractional aperture steps left over from earlier move events.
     */
    private var acc = 0f

    init { contentDescription = "镜头：对焦环与光圈环，左右拖动" }

    /** 纵向分区下沿：过渡区、铭文环、对焦环、景深刻度带、光圈环、筒口 */
    private fun getBands(): FloatArray {
        // Example with h = 1000: the edges are 120, 220, 540, 670, 940 and 1000.
        val h = height.toFloat()
        val rim = 0.12f * h
        val engraved = 0.1f * h
        val grip = 0.32f * h
        val dof = 0.13f * h
        return floatArrayOf(
            rim, rim + engraved, rim + engraved + grip, rim + engraved + grip + dof,
            h - 0.06f * h, h
        )
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val b = getBands()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops parents from taking over the horizontal drag once it starts.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The focus zone spans the engraved ring and the focus ring (b[0] up to b[2]), and
                // the aperture zone runs from b[3] to the bottom, mouth included; a touch on the
                // depth-of-field band or the top transition drags nothing.
                dragging = when {
                    e.y >= b[0] && e.y < b[2] -> 1
                    e.y >= b[3] -> 2
                    else -> 0
                }
                lastX = e.x; acc = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - lastX; lastX = e.x
                // One step of finger travel moves focus by one index, and dragging right lowers
                // focus toward AF.
                val step = 46f * d
                if (dragging == 1) {
                    val before = focus
                    focus = (focus - dx / step).coerceIn(0f, (distances.size - 1).toFloat())
                    // 端位 AF（focus<0.5）与首档 ∞（>0.5）之间也给一次滴答
                    if (before.toInt() != focus.toInt() || (before > 0.5f) != (focus > 0.5f)) {
                        // Example: going from 0.4 to 0.6 keeps integer part 0 but crosses 0.5, so
                        // it ticks, and going from 1.9 to 2.1 ticks on the integer change; the
                        // argument is true only when focus lands in the AF half.
                        onTick(focus < 0.5f)
                    }
                    onFocus(focus)
                } else if (dragging == 2) {
                    // Rounding fires a stop after half a step of travel: acc 0.6 gives steps 1 and
                    // leaves -0.4, so the remainder holds back the next stop.
                    acc -= dx / (40f * d)
                    val steps = acc.roundToInt()
                    if (steps != 0) {
                        acc -= steps
                        // A fast move can jump several stops at once but still sends only one
                        // tick.
                        val next = (aperture + steps).coerceIn(0, stops.lastIndex)
                        onTick(next == aperture) // 碰到端位给边界感
                        if (next != aperture) { aperture = next; onAperture(next) }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 松手时停在 AF 段内则落到 AF
                if (dragging == 1 && focus < 0.5f && focus > 0f) {
                    focus = 0f
                    onFocus(0f)
                }
                dragging = 0
                // Every release or cancel ends the drag and reports a click, whichever zone was
                // touched.
                performClick()
            }
        }
        // Each event is consumed, so the view keeps the whole gesture after ACTION_DOWN, even when
        // the touch started outside both zones.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * Painting goes back to front; each band's shade pass comes last, so its gradient also darkens
     * the labels and ridges drawn on that band.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val b = getBands()
        val cx = w / 2f

        // 整筒黑底（带投影）
        p.style = Paint.Style.FILL; p.shader = null
        p.color = 0xFF000000.toInt(); lift(8f, 6f)
        canvas.drawRect(w * 0.02f, b[0], w * 0.98f, b[4], p); land()

        // 过渡区
        ring(w, canvas, 0f, b[0], 0.07f, 0xFF151516.toInt())
        // 细刻纹，越靠侧面越淡
        p.color = 0xFF2C2C2E.toInt()
        around(w, cx, 60, 6f, 0f, 0.07f) { i, x, ray ->
            p.alpha = (255 * ray).toInt()
            canvas.drawRect(x - d * 0.5f, 1 * d, x + d * 0.5f, b[0] - 2 * d, p)
        }
        p.alpha = 255
        shade(w, canvas, 0f, b[0], 0.07f)

        // 铭文环
        ring(w, canvas, b[0], b[1], 0.03f, 0xFF1A1A1B.toInt())
        label(canvas, "PHOTO ALL  MC 1:1.4  50mm", cx, b[1] - (b[1] - b[0]) * 0.22f, 10f, 0xFFD9D6CC.toInt(), 1f)
        shade(w, canvas, b[0], b[1], 0.03f)

        // 对焦环：防滑纹随对焦转动，占上约 1/3，下方为距离刻度
        val fy = b[1] + (b[2] - b[1]) * 0.32f
        ring(w, canvas, b[1], b[2], 0f, 0xFF111112.toInt())
        p.color = 0xFF2E2E30.toInt()
        // The center moves 5.2 ridges per focus step at 5° each, which is 26° against the labels'
        // 24°, so the grip turns slightly faster than the scale.
        around(w, cx, 72, 5f, focus * 5.2f, 0f) { _, x, ray ->
            canvas.drawRect(x - d * 1.2f * ray, b[1] + d * 1.5f, x + d * 1.2f * ray, fy - d * 1.5f, p)
        }

        // 距离刻度：米与英尺两行，AF 用醒目色
        around(w, cx, distances.size, 24f, focus, 0f) { i, x, ray ->
            label(canvas, distances[i], x, fy + (b[2] - fy) * 0.52f, 16f,
                if (i == 0) 0xFFE3B341.toInt() else 0xFFE6E3D9.toInt(), ray)
            if (feet[i].isNotEmpty()) {
                label(canvas, feet[i], x, b[2] - 2 * d, 11f, 0xFFE08A2E.toInt(), ray)
            }
        }
        shade(w, canvas, b[1], b[2], 0f)

        // 景深刻度带：中央指示线
        ring(w, canvas, b[2], b[3], 0.04f, 0xFFA5A49F.toInt(), aluGrain)
        p.color = 0xFFB5301F.toInt(); canvas.drawRect(cx - d, b[2], cx + d, b[2] + (b[3] - b[2]) * 0.45f, p)
        // 景深标记 4 / 8 / 16，左右对称
        for ((m, c) in listOf(0xFF1D1D1B.toInt(), 0xFF8E1F12.toInt(), 0xFF173E8E.toInt()).withIndex()) {
            for (s in listOf(-1, 1)) {
                // The marks sit at ±9°, ±18° and ±27° on a 0.46 w radius, and each label narrows
                // with the cosine of its angle.
                val rad = Math.toRadians(((9 + m * 9) * s).toDouble())
                val x = cx + 0.46f * w * sin(rad).toFloat()
                p.color = c; canvas.drawRect(x - d * 0.65f, b[2], x + d * 0.65f, b[2] + (b[3] - b[2]) * 0.4f, p)
                label(canvas, arrayOf("4", "8", "16")[m], x, b[3] - d * 2, 8.5f, c, cos(rad).toFloat())
            }
        }
        shade(w, canvas, b[2], b[3], 0.04f)

        // 光圈环
        val ay = b[3] + (b[4] - b[3]) * 0.55f
        ring(w, canvas, b[3], b[4], 0.01f, 0xFF141415.toInt())
        // 当前光圈用醒目色
        around(w, cx, stops.size, 22f, aperture.toFloat(), 0.01f) { i, x, ray ->
            label(canvas, stops[i], x, ay, 15f, if (i == aperture) 0xFFFF8A7E.toInt() else 0xFFE6E3D9.toInt(), ray)
        }
        p.color = 0xFF2E2E30.toInt()
        // aperture × 5.5 ridges at 4° each gives 22° per stop, the same spacing as the numbers, so
        // the ridges and the figures turn together.
        around(w, cx, 90, 4f, aperture * 5.5f, 0.01f) { _, x, ray ->
            canvas.drawRect(x - d * 0.8f * ray, ay + 3 * d, x + d * 0.8f * ray, b[4] - d * 1.5f, p)
        }
        shade(w, canvas, b[3], b[4], 0.01f)

        // 筒口
        ring(w, canvas, b[4], b[5], -0.01f, 0xFFA5A49F.toInt(), aluGrain)
        p.color = 0xFFB5301F.toInt(); canvas.drawCircle(cx, (b[4] + b[5]) / 2, d * 1.8f, p)
        shade(w, canvas, b[4], b[5], -0.01f)
    }

    /** 底色 + 底部暗线、顶部亮线 */
    private fun ring(w: Float, canvas: Canvas, t: Float, b: Float, rx: Float, base: Int, shader: Shader? = null) {
        // rx insets both sides by that fraction of the width; a negative rx, as used for the
        // mouth, widens the ring past the view edges.
        val r = RectF(w * rx, t, w * (1 - rx), b)
        p.style = Paint.Style.FILL; p.shader = shader; p.color = base; canvas.drawRect(r, p)
        // The shader is cleared so the edge lines draw in flat color.
        p.shader = null
        p.color = 0xCC000000.toInt(); canvas.drawRect(r.left, b - d * 1.2f, r.right, b, p)
        p.color = 0x22FFFFFF; canvas.drawRect(r.left, t, r.right, t + d * 0.8f, p)
    }

    /** 圆柱明暗：横向渐变，两侧压暗、中间留高光 */
    private fun shade(w: Float, canvas: Canvas, t: Float, b: Float, rx: Float) {
        val l = w * rx; val r = w * (1 - rx)
        p.style = Paint.Style.FILL
        // Dark stops at both edges and clear between 0.24 and 0.5, with a faint light peak at
        // 0.34, place the highlight left of center.
        p.shader = LinearGradient(l, 0f, r, 0f, intArrayOf(
            0xD9000000.toInt(), 0x59000000, 0, 0x14FFFFFF, 0, 0x4D000000, 0xE6000000.toInt()
        ), floatArrayOf(0f, 0.1f, 0.24f, 0.34f, 0.5f, 0.78f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(l, t, r, b, p); p.shader = null
    }

    /** 沿圆柱表面排布 count 个刻度：按转角投影出 x，并传入朝向余弦；转到侧面以外的不画 */
    private fun around(
        w: Float, cx: Float, count: Int, stepDeg: Float, center: Float, rx: Float,
        draw: (i: Int, x: Float, ray: Float) -> Unit
    ) {
        val r = (0.5f - rx) * w
        for (i in 0 until count) {
            // The item at index center lands at angle 0, right on cx, and a fractional center
            // slides every item smoothly.
            val rad = Math.toRadians(((i - center) * stepDeg).toDouble())
            if (abs(rad) > 1.5236724369910497) continue
            // Example: with r = 0.5 w, a 24° step, center 1 and i = 3, the angle is 48°, so x ≈ cx
            // + 0.74 r and ray ≈ 0.67.
            draw(i, cx + sin(rad).toFloat() * r, cos(rad).toFloat())
        }
    }

    /** 带余弦塌缩的标签：ray≈0 时压成细刃 */
    private fun label(c: Canvas, s: String, x: Float, y: Float, sp: Float, color: Int, ray: Float) {
        // The scale is clamped to at least 0.15 so labels near the sides never vanish, and
        // save/restore keeps the squeeze from affecting later draws.
        c.save(); c.scale(ray.coerceAtLeast(0.15f), 1f, x, y)
        // Alpha is reset so the draws that follow start opaque.
        text(c, s, x, y, sp, color); c.restore(); p.alpha = 255
    }
}
