/*
 * Paints a three-dimensional film cartridge with plain 2D Canvas calls. Each cylinder is cut into
 * thin vertical strips, and each strip is shaded by one fixed light: ambient plus diffuse, with a
 * half-vector specular term. draw derives every height from h and paints back to front: ground
 * shadow, foot, lower band, labelled shell, lip if it faces the viewer, upper band, cap face,
 * knob, film leader. Label bitmaps are cached by film name in a map, and shell reuses two shared
 * rectangles, so this state persists across all calls.
 */
package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 胶卷暗盒的三维着色。
 * 铝壳按法线明暗，金属环带带高光，出片口可露出一截片头。
 * 标签按胶片名上色并缓存。
 */
object Cartridge3D {

    // 光源方向（视线空间）
    private const val LX = -0.55f
    private const val LY = 0.45f
    private const val LZ = 0.7f
    private val L = norm(LX, LY, LZ)
    /**
     * Half-vector between the light and the view axis (0, 0, 1). L ≈ (−0.551, 0.451, 0.702) gives
     * H ≈ (−0.299, 0.244, 0.922).
     */
    private val H = norm(L[0], L[1], L[2] + 1f)   // 半角向量，高光用

    /**
     * A zero vector would divide by zero; only the nonzero constants above reach it.
     */
    private fun norm(x: Float, y: Float, z: Float): FloatArray {
        val n = sqrt(x * x + y * y + z * z)
        return floatArrayOf(x / n, y / n, z / n)
    }

    /**
     * Keyed by the exact film name; entries are never removed.
     */
    private val label = HashMap<String, Bitmap>()

    /** 按胶片名缓存的标签图：压扁图居中，底色铺满，上下各一条色带 */
    private fun labelOf(name: String): Bitmap = label.getOrPut(name) {
        // The bitmap is twice the width of flat, with flat centred in it. Since shell wraps the
        // whole width around the cylinder, flat spans columns 25%–75%. Example: a 200 × 100 flat
        // gives a 400 × 100 bitmap, bands at rows 0–17 and 94–100, and flat at x 100–300.
        val flat = FilmLabel.flatFor(name)
        val v = FilmLabel.of(name)
        val bmp = Bitmap.createBitmap(flat.width * 2, flat.height, Bitmap.Config.ARGB_8888)
        Canvas(bmp).run {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            drawColor(v.base)
            p.color = v.band
            drawRect(0f, 0f, bmp.width.toFloat(), flat.height * 0.17f, p)
            drawRect(0f, flat.height * 0.94f, bmp.width.toFloat(), flat.height.toFloat(), p)
            drawBitmap(flat, flat.width / 2f, 0f, p)
        }
        bmp
    }

    /**
     * 暗盒的三维本体：铝壳 + 底环 + 顶环 + 顶钮。
     * [cx] 中心 x、[base] 底边 y、[h] 总高。
     * [tilt] 俯仰；[yaw] 转角；[leader] 0~1 片头露出多长；[shadow] 投影浓度。
     */
    fun draw(
        c: Canvas, cx: Float, base: Float, h: Float, name: String, tilt: Float = 0f,
        yaw: Float = 0f,
        leader: Float = 0.9f, shadow: Float = 1f,
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val r = h * 0.29f            // 筒身半径
        val cr = r * 1.045f          // 金属环略大于筒身，包住铝壳
        // Tilt clamped to 0..0.4 becomes the squash factor k: a circle of radius r draws as an
        // ellipse with vertical semi-axis r·k.
        val bot = tilt.coerceIn(0f, 0.4f)
        val capH = h * 0.07f
        val baseH = h * 0.075f              // 顶钮高
        // With h = 100 and base = 200: r = 29, baseBot = 197, shellBot = 190, bandTop = 107.5,
        // shellTop = 114.5.
        val footH = h * 0.03f
        val baseBot = base - footH          // 底环下沿
        val shellBot = baseBot - capH       // 铝壳下台口
        val bandTop = base - h + baseH      // 顶环上沿
        val shellTop = bandTop + capH       // 铝壳上台口

        // ── 0. 机身的投影：压扁的深色椭圆 ──
        if (shadow > 0f) {
            // The gradient is defined on a unit circle at the origin; the matrix below stretches
            // it and moves it into place.
            p.shader = RadialGradient(
                0f, 0f, 1f, intArrayOf(
                Color.argb((110 * shadow).toInt(), 0, 0, 0),
                Color.argb((40 * shadow).toInt(), 0, 0, 0), 0,
            ), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
            )
            val shader0 = p.shader
            Matrix().also {
                // The centre moves 0.9·r to the right, opposite the light, whose x component is
                // negative.
                it.setScale(r * 2.6f, r * bot * 2.2f + h * 0.04f); it.postTranslate(cx + r * 0.9f, base)
                shader0.setLocalMatrix(it)
            }
            c.drawRect(cx - 2f * r, base - r * bot * 3f - h * 0.05f, cx + 4f * r, base + r * bot * 3f + h * 0.05f, p)

            // ── 筒底接地的暗斑，按俯仰压扁 ──
            p.shader = RadialGradient(
                cx, base, cr * 1.15f,
                intArrayOf(Color.argb((150 * shadow).toInt(), 0, 0, 0), 0),
                null, Shader.TileMode.CLAMP
            )
            // The y scale is held at 0.08 or more, so the contact shadow stays a flattened ellipse
            // even at zero tilt.
            c.save(); c.scale(1f, bot.coerceAtLeast(0.08f), cx, base)
            c.drawCircle(cx, base, cr * 1.15f, p); c.restore()
            p.shader = null
        }

        // ── 出片口：朝向比正面偏约 62°，转出约 ±86° 就藏到背面 ──
        val lipA = yaw + 1.0821042f
        val lipSeen = lipA < 1.5009831f && lipA > -1.5009831f
        // At yaw 0, lipA ≈ 1.08, so the lip sits at cx + 0.88·r. It is visible for yaw in about
        // (−2.58, 0.42).
        val lipX = cx + r * sin(lipA)
        val lipZ = r * cos(lipA)

        // ── 0.6 底脚 ──
        steelBand(c, p, cx, baseBot, footH, r * 0.42f, bot, dark = true)

        // ── 0.8 底环 ──
        steelBand(c, p, cx, shellBot, capH, cr, bot, crimp = true)

        // ── 1. 铝壳：标签随转角转动 ──
        shell(c, p, cx, shellTop, shellBot, r, bot, labelOf(name), yaw)

        // ── 2. 出片口，转到正面时可见 ──
        if (lipSeen) {
            // Painted after the shell and before the upper band, so the band overlaps the lip's
            // top.
            lip(c, p, cx, shellTop, shellBot, r, bot, lipA)
        }

        // ── 3. 顶环 ──
        steelBand(c, p, cx, bandTop, capH, cr, bot, crimp = true)

        // ── 4. 盖面：金属面上的同心刻纹 ──
        steelFace(c, p, cx, bandTop, cr, bot)

        // ── 5. 顶钮 ──
        val gripR = r * 0.36f
        // The knob sits baseH above the upper band, narrower at 0.36·r; its face is drawn on top
        // afterwards.
        steelBand(c, p, cx, bandTop - baseH, baseH, gripR, bot)
        steelFace(c, p, cx, bandTop - baseH, gripR, bot, knob = true)

        // ── 6. 片头露出（叠在弧面之上，像从侧缝推出来） ──
        if (leader > 0f && lipSeen) {
            // The leader starts 0.2·r right of the lip and is inset 6% of the shell height at the
            // top and the bottom.
            film(c, p, lipX + r * 0.2f, shellTop + (shellBot - shellTop) * 0.06f, shellBot - (shellBot - shellTop) * 0.06f, r, bot, leader, lipZ)
        }
    }

    /** 明暗：漫反射 + 环境光，以及半角向量高光 */
    private fun light(theta: Float, gloss: Float): Pair<Float, Float> {
        // The normal lies in the horizontal plane, so L's y part drops out. Brightness runs from
        // 0.32 to 1. At theta 0: diff = 0.702, brightness ≈ 0.80, and with gloss 26, spec ≈
        // 0.922²⁶ ≈ 0.12.
        val nx = sin(theta); val nz = cos(theta)
        val diff = max(0f, L[0] * nx + L[2] * nz)
        val amb = 0.32f
        val spec = max(0f, H[0] * nx + H[2] * nz).pow(gloss)
        return (amb + 0.68f * diff) to spec
    }

    // shell 逐条采样时复用的矩形
    private val src = Rect()
    private val dst = RectF()

    /** 铝壳：把标签图逐列贴到可见的半个圆柱面上，再叠明暗和高光 */
    private fun shell(
        canvas: Canvas, p: Paint, cx: Float, top: Float, bot: Float, r: Float, k: Float,
        art: Bitmap, yaw: Float,
    ) {
        // 140 strips cover the front half of the cylinder, −π/2 to π/2, each π/140 wide.
        val segs = 140
        val aw = art.width; val ah = art.height
        // 圆周角 → 标签图列号
        fun shellU(t: Float): Int {
            // The angle is measured from yaw and wrapped into [0, 1), with yaw mapped to the
            // middle column. At yaw 0, t = 0 gives u = 0.5 and t = π/2 gives 0.75, so exactly the
            // flat area faces the viewer.
            val u = ((t - yaw) / (2 * PI.toFloat()) + 0.5f).let { (it - floor(it)) }
            return (aw * u).toInt().coerceIn(0, aw - 1)
        }

        for (s in 0 until segs) {
            val t0 = -PI.toFloat() / 2 + s * PI.toFloat() / segs
            val t1 = -PI.toFloat() / 2 + (s + 1) * PI.toFloat() / segs
            val x0 = cx + r * sin(t0); val x1 = cx + r * sin(t1)
            // Near the silhouette a strip is thinner than 0.05 px and is skipped.
            if (x1 - x0 < 0.05f) continue
            val tm = (t0 + t1) / 2
            // Middle strips drop by r·k and edge strips by almost nothing, which bends the rim
            // into an ellipse.
            val yT = top + r * k * cos(tm); val yB = bot + r * k * cos(tm)
            // At the wrap point u1 falls below u0; forcing u0 + 1 still samples one column.
            val u0 = shellU(t0); val u1 = shellU(t1).let { if (it <= u0) u0 + 1 else it }
            src.set(u0, 0, u1.coerceAtMost(aw), ah)
            // A half-pixel overlap on each side hides seams between strips.
            dst.set(x0 - 0.5f, yT, x1 + 0.5f, yB)
            // The overlays below leave their alpha in p, and drawBitmap would inherit it.
            p.shader = null; p.alpha = 255
            canvas.drawBitmap(art, src, dst, p)

            val (diff, spec) = light(tm, 26f)
            // 暗部压暗，接缝处最深（体积感）
            val shadow = ((1f - diff) * 235f).toInt().coerceIn(0, 255)
            p.color = Color.argb(shadow, 8, 6, 4)
            canvas.drawRect(dst, p)
            // 铝的高光是窄而亮
            val hl = (spec * 150f).toInt().coerceIn(0, 255)
            p.color = Color.argb(hl, 255, 252, 244)
            canvas.drawRect(dst, p)
        }
        // 上下沿接缝暗线，机加工的倒角
        p.color = Color.argb(70, 0, 0, 0)
        canvas.drawOval(cx - r, top + r * k - r * k * 0.25f, cx + r, top + r * k + r * k * 0.25f, p)
        // The chamfer colour left alpha 70, which would also fade the gradient.
        p.alpha = 255
        p.shader = LinearGradient(0f, top, 0f, top + (bot - top) * 0.08f, Color.argb(90, 0, 0, 0), 0, Shader.TileMode.CLAMP)
        // Extends r·k below the fade so it also covers the dropped middle strips.
        canvas.drawRect(cx - r, top, cx + r, top + (bot - top) * 0.10f + r * k, p)
        p.shader = LinearGradient(0f, bot + r * k, 0f, bot + r * k - (bot - top) * 0.08f, Color.argb(80, 0, 0, 0), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(cx - r, bot - (bot - top) * 0.10f, cx + r, bot + r * k, p)
        p.shader = null
    }

    /** 金属环带：按法线逐条着色；[crimp] 加压痕，[dark] 用暗色金属 */
    private fun steelBand(
        canvas: Canvas, p: Paint, cx: Float, top: Float, hh: Float, r: Float, k: Float,
        crimp: Boolean = false, dark: Boolean = false,
    ) {
        val segs = 96
        for (s in 0 until segs) {
            val t0 = -PI.toFloat() / 2 + s * PI.toFloat() / segs
            val t1 = -PI.toFloat() / 2 + (s + 1) * PI.toFloat() / segs
            val tm = (t0 + t1) / 2
            val x0 = cx + r * sin(t0); val x1 = cx + r * sin(t1)
            val yT = top + r * k * cos(tm); val yB = top + hh + r * k * cos(tm)
            val (diff, spec) = light(tm, 9f)
            // Uses diffuse with no ambient term. At theta 0 on a light band: 0.62·0.702·255 ≈ 111,
            // plus 150·0.922⁹ ≈ 72, giving 183. The blue is cut to 98%.
            val g = ((if (dark) 0.22f else 0.62f) * diff * 255f + spec * (if (dark) 70 else 150)).toInt().coerceIn(0, 255)
            p.shader = null
            p.color = Color.rgb(g, g, (g * 0.98f).toInt())
            canvas.drawRect(x0, yT, x1 + 0.6f, yB, p)
            // 压痕：一道亮线和两道暗线
            if (crimp) {
                // Crimp lines sit at fixed fractions of the band height hh, following each strip's
                // curve.
                p.color = Color.argb(110, 255, 255, 255); canvas.drawRect(x0, yT + hh * 0.12f, x1 + 0.6f, yT + hh * 0.2f, p)
                p.color = Color.argb(34, 0, 0, 0); canvas.drawRect(x0, yT + hh * 0.22f, x1 + 0.6f, yT + hh * 0.34f, p)
                canvas.drawRect(x0, yB - hh * 0.26f, x1 + 0.6f, yB - hh * 0.14f, p)
            }
        }
    }

    /** 盖面：金属椭圆面和同心刻纹 */
    private fun steelFace(
        canvas: Canvas, p: Paint, cx: Float, y: Float, r: Float, k: Float, knob: Boolean = false,
    ) {
        // A crimped band before it leaves the paint at alpha 34, which would scale the gradients.
        p.alpha = 255
        // Below k 0.05 the face ellipse would be too thin to draw, so only a 0.035·r highlight
        // strip is shown.
        if (k < 0.05f) {
            // 几乎平视：只画一条反光边
            p.shader = LinearGradient(
                cx - r, 0f, cx + r, 0f,
                intArrayOf(0x66FFFFFF, 0xDDFFFFFF.toInt(), 0x55FFFFFF), floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawRect(cx - r, y, cx + r, y + r * 0.035f, p)
            p.shader = null; return
        }
        val face = RectF(cx - r, y - r * k, cx + r, y + r * k)
        p.shader = LinearGradient(
            face.left, face.top, face.right, face.bottom,
            intArrayOf(0xFFE9E8E4.toInt(), 0xFFB4B3AE.toInt(), 0xFF7D7C78.toInt(), 0xFFA9A8A3.toInt()),
            floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawOval(face, p); p.shader = null
        // 同心刻纹
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.02f
        for (i in 1..(if (knob) 2 else 4)) {
            val rr = r * (1f - i * (if (knob) 0.3f else 0.17f))
            p.color = Color.argb(70, 0, 0, 0)
            canvas.drawOval(cx - rr, y - rr * k, cx + rr, y + rr * k, p)
            p.color = Color.argb(60, 255, 255, 255)
            canvas.drawOval(cx - rr, y - rr * k + r * 0.02f, cx + rr, y + rr * k + r * 0.02f, p)
        }
        p.style = Paint.Style.FILL
        if (knob) {
            // 旋钮上的一字条
            p.color = 0xFF2A2927.toInt()
            canvas.drawRoundRect(cx - r * 0.55f, y - r * k * 0.14f, cx + r * 0.55f, y + r * k * 0.14f, r * 0.05f, r * 0.05f, p)
        } else {
            // 盖面边：反光环
            p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.025f
            p.color = Color.argb(150, 255, 255, 255)
            // Starts at the left point and sweeps 120° through the top, on the side that faces the
            // light.
            canvas.drawArc(face, 180f, 120f, false, p)
            p.style = Paint.Style.FILL
        }
    }

    /** 出片口：从筒身侧面伸出的唇板，外缘贴一条绒条 */
    private fun lip(
        canvas: Canvas, p: Paint, cx: Float, top: Float, bot: Float, r: Float, k: Float, yaw: Float,
    ) {
        // yaw here is the lip angle passed in, so the lip base lies on the shell surface and
        // follows the shell's rim curve.
        val bx = cx + r * sin(yaw)
        val yT = top + r * k * cos(yaw); val yB = bot + r * k * cos(yaw)
        val proud = r * 0.32f
        val bx2 = bx + proud
        // The outer edge stands 0.32·r proud and drops by half of r·k, so the plate appears to
        // point toward the viewer.
        val sag = r * k * 0.5f
        val seg = Path().apply {
            moveTo(bx, yT + r * 0.06f); lineTo(bx2, yT + sag + r * 0.06f); lineTo(bx2, yB + sag - r * 0.06f); lineTo(bx, yB - r * 0.06f); close()
        }
        p.shader = LinearGradient(bx, 0f, bx2, 0f, 0xFF8B8A85.toInt(), 0xFF4D4C48.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(seg, p); p.shader = null
        // 绒条
        val tong = Path().apply { moveTo(bx2 - r * 0.06f, yT + sag + r * 0.09f); lineTo(bx2 + r * 0.02f, yT + sag + r * 0.12f); lineTo(bx2 + r * 0.02f, yB + sag - r * 0.12f); lineTo(bx2 - r * 0.06f, yB + sag - r * 0.09f); close() }
        p.color = 0xFF0D0C0E.toInt(); canvas.drawPath(tong, p)
        // 绒条上的细纹
        p.color = Color.argb(40, 255, 255, 255)
        var y = yT + sag + r * 0.15f
        // Lines every 0.05·r, keeping 0.15·r clear at both ends.
        while (y < yB + sag - r * 0.15f) { canvas.drawRect(bx2 - r * 0.04f, y, bx2 + r * 0.01f, y + r * 0.012f, p); y += r * 0.05f }
    }

    /** 露出的片头：从出片口引出的一条下弯带子，带暖色反光线和齿孔 */
    private fun film(
        canvas: Canvas, p: Paint, x0: Float, top: Float, bot: Float, r: Float, k: Float,
        loaded: Float, z: Float,
    ) {
        // Length is 2·r at loaded 1, or 1.8·r at the default 0.9.
        val len = r * 2f * loaded
        val hh = bot - top
        fun pt(t: Float, edge: Float): FloatArray {
            val xx = x0 + len * t
            // 越往外端越往下弯
            val lift = sin(PI.toFloat() * t * 0.5f) * r * k * 0.9f
            return floatArrayOf(xx, edge + lift)
        }
        val path = Path()
        val n = 24
        for (i in 0..n) {
            val q = pt(i.toFloat() / n, top + hh * 0.08f)
            if (i == 0) path.moveTo(q[0], q[1]) else path.lineTo(q[0], q[1])
        }
        val eTop = pt(1f, top + hh * 0.08f); val eBot = pt(1f, bot)
        // Rounds the tip 0.12·r past the end, then the bottom edge is walked back to close the
        // outline.
        path.quadTo(eTop[0] + r * 0.12f, eTop[1], eTop[0] + r * 0.12f, eTop[1] + hh * 0.12f)
        path.lineTo(eBot[0], eBot[1])
        for (i in n downTo 0) {
            val q = pt(i.toFloat() / n, bot)
            path.lineTo(q[0], q[1])
        }
        path.close()
        // 片基：半透明的棕橙渐变
        p.shader = LinearGradient(x0, top, x0, bot, intArrayOf(0xE0704A2C.toInt(), 0xE85A3A20.toInt(), 0xF0402814.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawPath(path, p); p.shader = null
        // 上部一道暖色反光
        p.color = Color.argb(70, 255, 220, 170)
        for (i in 0 until n) {
            val a = pt(i.toFloat() / n, top + hh * 0.2f); val b = pt((i + 1).toFloat() / n, top + hh * 0.2f)
            canvas.drawRect(a[0], a[1], b[0] + 0.5f, a[1] + hh * 0.025f, p)
        }
        // 齿孔
        p.color = 0xFF1A110A.toInt()
        val pitch = hh * 0.135f
        var t = 0.06f
        while (t < 0.95f) {
            val q = pt(t, bot - hh * 0.12f)
            canvas.drawRoundRect(q[0], q[1] - hh * 0.075f, q[0] + pitch * 0.42f, q[1], hh * 0.012f, hh * 0.012f, p)
            // Dividing pitch by len turns a fixed hole spacing into steps of t. Example: len 50
            // and hh 70 give pitch 9.45 and step 0.189, so holes fall at t = 0.06, 0.249, 0.438,
            // 0.627 and 0.816.
            t += pitch / len
        }
    }
}
