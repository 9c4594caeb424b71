/*
 * Renders a photo into a mock film carrier: a negative strip with sprocket holes, a slide mount, a
 * notched sheet, or a filed-out negative carrier whose window follows the photo's own aspect.
 * render first works in millimetres, decides whether the strip must turn, cuts a source crop of
 * the window's aspect, then scales everything by one pixels-per-millimetre factor k. Decoration is
 * drawn in strip coordinates on a canvas turned 90° when needed, while the photo is
 * counter-rotated so it stays upright. Grain and a seeded light leak go on last, and the photo's
 * final rectangle is handed back through picture.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.roundToInt
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.grain

/**
 * 胶片画幅相框：照片裁成该画幅的比例，画进片带 / 幻灯框 / 页片 / 底片夹里。
 * 尺寸按毫米（片带横放）：画面 [w]×[h]，整张 [sw]×[sh]；FILED 的画面沿用照片比例。
 */
object Frames {
    /**
     * Sizes in millimetres with the strip lying horizontally: w×h is the picture window and sw×sh
     * the whole piece; holes adds the two sprocket rows. render never reads FILED's sizes and
     * derives them from the photo's aspect instead.
     */
    enum class Kind(val w: Float, val h: Float, val sw: Float, val sh: Float, val holes: Boolean = false) {
        NEG135(36f, 24f, 44f, 35f, true), SLIDE135(34f, 22.5f, 50f, 50f), HALF135(17f, 24f, 22f, 35f, true),
        XPAN(65f, 24f, 72f, 35f, true), MEDIUM645(41.5f, 56f, 47f, 61f), MEDIUM120(56f, 56f, 62f, 61f),
        MEDIUM67(70f, 56f, 76f, 61f), MEDIUM69(84f, 56f, 90f, 61f), SHEET45(118f, 93f, 131f, 106f), FILED(0f, 0f, 0f, 0f),
    }

    /**
     * edge and frame are printed on the rebate; a filmKey containing "fuji" switches the ink
     * colour; grain and leak at 0 skip those passes; seed makes the filed edge and the leak
     * repeatable; cropX/cropY, clamped to 0..1, place the crop along the photo's spare width or
     * height.
     */
    class Options(
        val edge: String, val frame: Int, val filmKey: String, val grain: Float, val leak: Float,
        val seed: Int, val cropX: Float, val cropY: Float,
    )

    /**
     * Dark fill for the film base, the sheet body and the filed carrier's edge.
     */
    private const val BASE = 0xFF14110F.toInt()
    /**
     * Light fill behind sheet and filed frames, and the colour of punched holes and notches.
     */
    private const val LIGHT = 0xFFF2EEE6.toInt()

    /** 描述里的配方一行：胶片名换成显示名（同看图页的配方条），去掉「已编辑」 */
    fun recipeText(context: Context, description: String): String? =
        description.split(" · ").map { it.trim() }.filter { it.isNotEmpty() && it != "已编辑" }
            .joinToString(" · ") { if (it.startsWith("kodak") || it.startsWith("fuji")) CanisterView.displayName(it) else it }
            .ifEmpty { null }

    /** 数码戳的日期 "'24 03 15"：只用数字、空格和撇号（LED 与点阵字体只有这些） */
    fun dateText(takenMs: Long): String = SimpleDateFormat("''yy MM dd", Locale.US).format(Date(takenMs))

    /** 片边印字，和看图页的片边一致：无胶片为 DIGITAL */
    fun edgeName(film: String): String =
        (film.takeUnless { it == "\u76f4\u51fa" || it.isEmpty() }?.let { CanisterView.displayName(it) } ?: "DIGITAL").uppercase()

    /**
     * 照片按 [turn]（奇数换横竖）和画幅裁好，画进相框；[picture] 填成照片在返回图里的位置。
     * 画面方向和照片不一致时整个片带转 90°，照片始终正着。
     */
    fun render(src: Bitmap, kind: Kind, o: Options, maxLong: Int, turn: Int, picture: RectF): Bitmap {
        val filed = kind == Kind.FILED
        val sa = src.width.toFloat() / src.height
        // The FILED window keeps the photo's aspect with its short side at 100 units: a 4000×3000
        // photo gives 133.3×100, a margin m of 10, and a 153.3×120 sheet.
        val w = if (filed) 100f * maxOf(sa, 1f) else kind.w
        val h = if (filed) 100f * maxOf(1f / sa, 1f) else kind.h
        val m = minOf(w, h) * .1f
        val sw = if (filed) w + 2 * m else kind.sw
        val sh = if (filed) h + 2 * m else kind.sh
        // rot is true when the window's orientation differs from the wanted picture's, which is
        // the photo's orientation flipped by an odd turn. NEG135 (36×24) with a portrait photo and
        // turn 0 gives true != (false != false), so rot; a landscape photo with turn 1 also
        // rotates.
        val rot = !filed && (w >= h) != ((src.width >= src.height) != (turn % 2 == 1))
        // 源图裁切：输出画面的比例，中心按 cropX/cropY 在可移动范围里取
        val target = if (rot) h / w else w / h
        // Crop to the target aspect, sliding along the spare axis. A 4000×3000 photo into 36×24
        // (1.5) is too tall: crop height 4000/1.5 = 2667, top = 333 × cropY, so 0.5 centres it at
        // 167.
        val crop = if (sa > target) {
            val cw = src.height * target; val l = (src.width - cw) * o.cropX.coerceIn(0f, 1f)
            Rect(l.roundToInt(), 0, (l + cw).roundToInt(), src.height)
        } else {
            val ch = src.width / target; val t = (src.height - ch) * o.cropY.coerceIn(0f, 1f)
            Rect(0, t.roundToInt(), src.width, (t + ch).roundToInt())
        }
        // Pixels per millimetre: the whole piece fits maxLong, and the window never gets more
        // pixels than the crop has. NEG135, maxLong 2000, crop 4000 wide: min(2000/44, 4000/36) =
        // 45.45, giving a 2000×1591 output.
        val k = minOf(maxLong / maxOf(sw, sh), maxOf(crop.width(), crop.height()) / maxOf(w, h))
        val cw = (sw * k).roundToInt(); val chh = (sh * k).roundToInt()
        val out = if (rot) Bitmap.createBitmap(chh, cw, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(cw, chh, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // The bitmap is tall when rotated; translate-then-rotate maps strip point (x, y) to (chh −
        // y, x), so all later drawing still uses cw×chh strip coordinates.
        if (rot) { c.translate(chh.toFloat(), 0f); c.rotate(90f) }
        val win = RectF((cw - w * k) / 2, (chh - h * k) / 2, (cw + w * k) / 2, (chh + h * k) / 2)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val ink = if ("fuji" in o.filmKey.lowercase()) 0xFF9BD88E.toInt() else 0xFFE39A3B.toInt()
        // Edge text is 1.5 mm tall; the slide and sheet branches change size, colour and alignment
        // on this same paint.
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); textSize = 1.5f * k; color = ink; letterSpacing = .08f
        }
        val number = "${o.frame}  \u25b8${o.frame}A"
        when {
            filed -> c.drawColor(LIGHT)
            kind == Kind.SLIDE135 -> {
                c.drawColor(0xFFE9E6DF.toInt())
                // Dark lip 0.6 mm around the window; the edge text goes centred in the top margin
                // and the number in the bottom margin.
                p.color = 0xFF2A2724.toInt(); c.drawRoundRect(RectF(win).apply { inset(-.6f * k, -.6f * k) }, k, k, p)
                text.color = 0xFF6E6A63.toInt(); text.textAlign = Paint.Align.CENTER; text.textSize = 2.4f * k
                c.drawText(o.edge, cw / 2f, win.top / 2 + text.textSize / 2, text)
                c.drawText("No. ${o.frame}", cw / 2f, (win.bottom + chh) / 2 + text.textSize / 2, text)
            }
            kind == Kind.SHEET45 -> {
                c.drawColor(LIGHT)
                p.color = BASE; c.drawRoundRect(2 * k, 2 * k, cw - 2 * k, chh - 2 * k, 1.5f * k, 1.5f * k, p)
                // 缺口码：右上边一 V 一 U
                p.color = LIGHT
                // V notch cut into the right edge 6–9 mm from the top, then a rounded U notch
                // below it, both filled with LIGHT.
                c.drawPath(Path().apply { moveTo(cw - 2 * k, 6 * k); lineTo(cw - 4 * k, 7.5f * k); lineTo(cw - 2 * k, 9 * k); close() }, p)
                c.drawRoundRect(cw - 3.6f * k, 11 * k, cw - 1f * k, 13.4f * k, 1.2f * k, 1.2f * k, p)
                text.textSize = 2.2f * k; c.drawText(o.edge, win.left, win.top - 1.2f * k, text)
                c.drawText(number, win.left, win.bottom + 3.2f * k, text)
            }
            else -> {
                c.drawColor(BASE)
                if (kind.holes) {
                    p.color = LIGHT
                    // Holes every 4.75 mm, 2.8×2 mm, rows 1 mm in from each long edge, with the
                    // run centred: NEG135 gives n = 9 and x0 = (44 − 38 − 2.8)/2 = 1.6 mm.
                    val n = (sw / 4.75f).toInt(); val x0 = (sw - (n - 1) * 4.75f - 2.8f) / 2
                    for (i in 0 until n) for (y in floatArrayOf(1f, sh - 3f)) {
                        val x = (x0 + i * 4.75f) * k
                        c.drawRoundRect(x, y * k, x + 2.8f * k, (y + 2f) * k, .4f * k, .4f * k, p)
                    }
                }
                // With holes the baseline sits just inside the hole row at 4.6 mm; otherwise it is
                // centred in the top margin. The bottom line mirrors it, pushed down by 0.7 of the
                // text size.
                val top = if (kind.holes) 4.6f * k else win.top / 2 + text.textSize / 2
                c.drawText(o.edge, win.left, top, text)
                c.drawText(number, win.left, chh - top + text.textSize * .7f, text)
            }
        }
        // 照片：转过的片带里逆转回来画，始终正着
        c.save()
        // Undo the strip's rotation around the window centre and draw into the window with width
        // and height swapped, so the photo comes out upright over the same area.
        if (rot) c.rotate(-90f, win.centerX(), win.centerY())
        val shown = if (rot) RectF(win.centerX() - win.height() / 2, win.centerY() - win.width() / 2,
            win.centerX() + win.height() / 2, win.centerY() + win.width() / 2) else win
        c.drawBitmap(src, crop, shown, p)
        c.restore()
        if (filed) {
            // 底片夹锉出来的毛边：外沿和内沿都不规则
            val r = Random(o.seed.toLong())
            // Closed outline of 25 points per side walking clockwise, each pushed inward by up to
            // j; both calls share r, so keeping outer-then-inner order is what makes a seed
            // repeat.
            fun ragged(box: RectF, j: Float) = Path().apply {
                val pts = ArrayList<Pair<Float, Float>>()
                for (i in 0..24) pts += box.left + box.width() * i / 24 to box.top + r.nextFloat() * j
                for (i in 0..24) pts += box.right - r.nextFloat() * j to box.top + box.height() * i / 24
                for (i in 24 downTo 0) pts += box.left + box.width() * i / 24 to box.bottom - r.nextFloat() * j
                for (i in 24 downTo 0) pts += box.left + r.nextFloat() * j to box.top + box.height() * i / 24
                pts.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x, y) else lineTo(x, y) }; close()
            }
            val edge = ragged(RectF(win).apply { inset(-m * .45f * k, -m * .45f * k) }, m * .12f * k)
            edge.addPath(ragged(RectF(win).apply { inset(m * .06f * k, m * .06f * k) }, m * .08f * k))
            // Even-odd fill covers only the band between the outer ring (0.45m outside the window)
            // and the inner ring (0.06m inside), so the base colour bites into the photo's edges
            // with a rough line.
            edge.fillType = Path.FillType.EVEN_ODD
            p.color = BASE; c.drawPath(edge, p)
        }
        // 雾感：提亮暗部 + 颗粒
        if (o.grain > 0f) {
            // A warm white wash at alpha 40×grain lifts the shadows, then the grain shader goes
            // over at 255×grain; shader and alpha are reset because p is reused by the leak.
            p.color = Color.argb((40 * o.grain).toInt(), 255, 250, 240); c.drawRect(win, p)
            p.color = Color.BLACK; p.shader = grain(0, 0x30FFFFFF, 0x38000000); p.alpha = (255 * o.grain).toInt().coerceIn(0, 255)
            c.drawRect(win, p); p.shader = null; p.alpha = 255
        }
        // 漏光：从片带一侧渗进来的橙红光斑，位置由种子定
        if (o.leak > 0f) {
            // A separately derived seed, so the leak's side, height and size do not continue the
            // filed edge's random stream.
            val r = Random(o.seed.toLong() * 31 + 7)
            // Left or right of the window in strip coordinates, which becomes top or bottom in the
            // output when rot.
            val x = if (r.nextBoolean()) win.left else win.right
            val y = win.top + win.height() * r.nextFloat()
            // Strength 0..1 maps to peak alpha 0..230; the gradient fades to transparent at 0.5–1
            // window height and SCREEN only lightens, so filling the whole canvas only changes the
            // spot.
            val a = (o.leak.coerceIn(0f, 1f) * 230).toInt()
            p.shader = RadialGradient(x, y, win.height() * (.5f + .5f * r.nextFloat()),
                intArrayOf(Color.argb(a, 255, 190, 90), Color.argb(a * 2 / 3, 255, 80, 30), 0), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
            c.drawRect(0f, 0f, cw.toFloat(), chh.toFloat(), p); p.shader = null; p.xfermode = null
        }
        // The window mapped through (x, y) → (chh − y, x) when rotated, giving the photo's
        // rectangle in the returned bitmap.
        picture.set(if (rot) RectF(chh - win.bottom, win.left, chh - win.top, win.right) else win)
        return out
    }
}
