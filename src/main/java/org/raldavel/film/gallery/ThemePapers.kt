/*
 * Lays out and decorates a 4:5 portrait paper around a photo in one of five themed styles. plan
 * sizes the paper from the photo and maxLong, fits the photo into a theme or user-placed box,
 * reserves decoration boxes (keep) and picks a caption band above or below the photo. drawUnder
 * paints before the photo and drawOver after it; both read the same Plan, and drawOver indexes
 * keep by position, so all three calls must use one theme. Sizes scale with u, a hundredth of the
 * paper width, and drawUnder's patterns come from a seeded Random, so one seed repeats a design.
 */
package org.raldavel.film.gallery

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Locale
import java.util.Random
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 主题相纸：沿用各皮肤（教堂 / 飞鸟 / 晴空 / 图纸 / 暗盒）的配色与纹样，画成 4:5 竖版相纸。
 * plan 算出照片、文字区和要避开的装饰；drawUnder 画在照片下，drawOver 叠在照片上。
 */
object ThemePapers {
    enum class Theme { SACRED, FATE, ANIME, CAMERA, FILM }

    /** 手动摆放：照片中心（相纸的比例）与大小（占相纸宽高的比例） */
    class Place(val x: Float, val y: Float, val size: Float)

    /**
     * w×h is the paper in pixels; photo is where the photo goes, sheet the inner margin box, text
     * the caption band or null, and keep the theme's decoration boxes in the order drawOver reads
     * them.
     */
    class Plan(val w: Int, val h: Int, val photo: RectF, val sheet: RectF, val text: RectF?, val keep: List<RectF>)

    private const val GOLD = 0xFFA88435.toInt()
    private const val ULTRA = 0xFF1F2BD0.toInt()
    private const val NAVY = 0xFF1B1464.toInt()
    private const val SAKURA = 0xFFFF6FA3.toInt()
    private const val CYAN = 0xFF3FD8F4.toInt()
    private const val AMBER = 0xFFE39A3B.toInt()

    /**
     * Within drawOver only SACRED's labels keep this colour; the other themes set their own.
     */
    fun ink(theme: Theme): Int = when (theme) {
        Theme.SACRED -> 0xFF161514.toInt(); Theme.FATE -> 0xFF121212.toInt(); Theme.ANIME -> NAVY
        Theme.CAMERA -> 0xFFEAF2FF.toInt(); Theme.FILM -> 0xFFE6E3D9.toInt()
    }

    /** 长边不超过 [maxLong]，也不比照片放大到 1.5 倍以上 */
    fun plan(theme: Theme, w: Int, h: Int, maxLong: Int, place: Place?): Plan {
        // Height is the long side: at most maxLong and at most 1.5× the photo's long side; width
        // is 4/5 of it. A 4000×3000 photo with maxLong 3000 gives a 2400×3000 paper.
        val sh = minOf(maxLong, (maxOf(w, h) * 1.5f).roundToInt()).toFloat()
        val sw = (sh * .8f).roundToInt().toFloat()
        fun r(l: Float, t: Float, rr: Float, b: Float) = RectF(l * sw, t * sh, rr * sw, b * sh)
        // A manual box centred at (x, y) with size as a fraction of both width and height, so the
        // box itself is 4:5.
        val box = if (place != null) RectF(place.x * sw - place.size * sw / 2, place.y * sh - place.size * sh / 2,
            place.x * sw + place.size * sw / 2, place.y * sh + place.size * sh / 2)
        else when (theme) {
            Theme.SACRED -> r(.12f, .15f, .88f, .66f); Theme.ANIME -> r(.1f, .16f, .9f, .66f)
            Theme.CAMERA -> r(.1f, .1f, .9f, .62f); else -> r(.08f, .08f, .92f, .64f)
        }
        // Fit the photo inside the box keeping its aspect. SACRED's default box on a 2400×3000
        // paper is 1824×1530; a 4000×3000 photo scales by min(0.456, 0.51) to 1824×1368, centred
        // vertically.
        val k = minOf(box.width() / w, box.height() / h)
        val photo = RectF(box.centerX() - w * k / 2, box.centerY() - h * k / 2, box.centerX() + w * k / 2, box.centerY() + h * k / 2)
        // SACRED's keep[0] holds the numeral medallion and keep[1] the date; each other theme has
        // a single box.
        val keep = when (theme) {
            Theme.SACRED -> listOf(r(.42f, .02f, .58f, .1f), r(.3f, .9f, .7f, .96f))
            Theme.FATE -> listOf(r(.08f, .9f, .92f, .96f))
            Theme.ANIME -> listOf(r(0f, .87f, 1f, 1f))
            Theme.CAMERA -> listOf(r(.62f, .76f, .92f, .93f))
            Theme.FILM -> listOf(r(.08f, .9f, .92f, .97f))
        }
        val sheet = r(.06f, .04f, .94f, .96f)
        // 文字放在照片下方（放不下就上方）的一条
        val floor = keep.filter { it.top > photo.bottom }.minOfOrNull { it.top }
        // Below wins when the room under the photo is at least the room between the sheet top and
        // the photo.
        val below = (floor ?: sh) - photo.bottom >= photo.top - sheet.top
        // The band starts 3% of the height away from the photo and is at most 20% tall, cut at the
        // floor or the sheet edge; a photo placed near an edge can leave it zero or negative in
        // height.
        val text = if (below) RectF(sheet.left, photo.bottom + sh * .03f, sheet.right, minOf(photo.bottom + sh * .2f, floor ?: sheet.bottom))
            else RectF(sheet.left, maxOf(sheet.top, photo.top - sh * .2f), sheet.right, photo.top - sh * .03f)
        // Bands of 1 px or less, inverted ones included, become null, so drawUnder skips the
        // caption rule.
        return Plan(sw.toInt(), sh.toInt(), photo, sheet, text.takeIf { it.height() > 1f }, keep)
    }

    /**
     * Fills the whole paper with the theme's ground and pattern; only SACRED and ANIME use the
     * photo rect, and text decides whether SACRED rules the top of the caption band.
     */
    fun drawUnder(c: Canvas, theme: Theme, plan: Plan, seed: Int, text: Boolean) {
        val w = plan.w.toFloat(); val h = plan.h.toFloat(); val u = w / 100
        val r = Random(seed.toLong())
        val p = Paint(Paint.ANTI_ALIAS_FLAG); val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val ph = plan.photo
        when (theme) {
            Theme.SACRED -> {
                c.drawColor(0xFFDEDAD0.toInt())
                // The glow and the three beams share a source above the paper at (0.1w, −0.08h).
                p.shader = RadialGradient(w * .1f, -h * .08f, h, intArrayOf(0x70FFF4D6, 0x26F3DEB0, 0), floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, h, p); p.shader = null
                // 三道光束
                for (i in 0 until 3) {
                    // Beam directions spread over about 0.45–0.94 rad with a little jitter; each
                    // wedge is 0.1 rad wide and 1.6h long, so it runs off the paper.
                    val a = .45f + i * .22f + r.nextFloat() * .05f
                    p.color = Color.argb(26, 243, 210, 150)
                    c.drawPath(Path().apply { moveTo(w * .1f, -h * .08f); lineTo(w * .1f + h * 1.6f * cos(a - .05f), h * 1.6f * sin(a - .05f) - h * .08f)
                        lineTo(w * .1f + h * 1.6f * cos(a + .05f), h * 1.6f * sin(a + .05f) - h * .08f); close() }, p)
                }
                line.color = GOLD; line.strokeWidth = u * .35f
                c.drawRect(u * 3, u * 3, w - u * 3, h - u * 3, line); c.drawRect(u * 4.2f, u * 4.2f, w - u * 4.2f, h - u * 4.2f, line)
                // 尖拱框住照片
                val arch = ph.width() * .22f
                c.drawPath(Path().apply { moveTo(ph.left - u * 2, ph.bottom + u * 2); lineTo(ph.left - u * 2, ph.top)
                    quadTo(ph.left - u * 2, ph.top - arch, ph.centerX(), ph.top - arch * 1.2f); quadTo(ph.right + u * 2, ph.top - arch, ph.right + u * 2, ph.top)
                    lineTo(ph.right + u * 2, ph.bottom + u * 2) }, line)
                if (text) plan.text?.let { c.drawLine(it.centerX() - u * 10, it.top, it.centerX() + u * 10, it.top, line) }
            }
            Theme.FATE -> {
                c.drawColor(0xFFD9D7CF.toInt())
                line.strokeCap = Paint.Cap.ROUND
                for (i in 0 until 7) {
                    // Seven dashed sine lines at random heights; i % 3 cycles amplitude (1–3u),
                    // colour, alpha and width together.
                    val y0 = h * (.06f + .88f * r.nextFloat()); val amp = u * (1 + i % 3)
                    // 31 samples across the width covering seven radians of phase, shifted by i so
                    // the lines don't line up.
                    val path = Path(); for (s in 0..30) { val x = w * s / 30; val y = y0 + amp * sin(x / w * 7 + i).toFloat()
                        if (s == 0) path.moveTo(x, y) else path.lineTo(x, y) }
                    line.color = if (i % 3 == 0) ULTRA else 0xFF121212.toInt(); line.alpha = 40 + i % 3 * 22; line.strokeWidth = u * (.2f + i % 3 * .15f)
                    // Dash and gap lengths grow with i, and the phase offset staggers where the
                    // dashes start.
                    line.pathEffect = DashPathEffect(floatArrayOf(u * (8 + i * 2), u * (12 + i * 3)), u * i * 5); c.drawPath(path, line)
                }
                line.pathEffect = null; line.alpha = 255
                // 飞鸟
                for (i in 0 until 9) {
                    // Nine birds in a strip near the top right: x in 50–95% of the width, y in
                    // 2–7% of the height.
                    val bx = w * (.5f + .45f * r.nextFloat()); val by = h * (.02f + .05f * r.nextFloat()); val s = u * (1.4f + r.nextFloat() * 1.6f)
                    line.color = if (i % 4 == 0) 0xFF121212.toInt() else ULTRA; line.strokeWidth = u * .3f
                    c.drawPath(Path().apply { moveTo(bx - s, by - s * .4f); quadTo(bx - s * .4f, by - s * .5f, bx, by); quadTo(bx + s * .4f, by - s * .5f, bx + s, by - s * .4f) }, line)
                }
            }
            Theme.ANIME -> {
                p.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(0xFF7EC8F5.toInt(), 0xFFBFE6FB.toInt(), 0xFFFFF7FB.toInt()), null, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, h, p); p.shader = null
                p.color = Color.WHITE
                // Four clouds in the upper sky, each four overlapping circles: the two ends
                // smaller and lower, the middle two larger and raised.
                for (i in 0 until 4) { val cx = w * r.nextFloat(); val cy = h * (.05f + .5f * r.nextFloat()); val s = u * (5 + 5 * r.nextFloat())
                    for (j in 0 until 4) c.drawCircle(cx + (j - 1.5f) * s * .8f, cy - (if (j % 3 == 0) 0f else s * .4f), s * (if (j % 3 == 0) .6f else .8f), p) }
                p.color = SAKURA
                // Pink slanted band across the top, 4% deep at the right and 10% at the left.
                c.drawPath(Path().apply { moveTo(0f, 0f); lineTo(w, 0f); lineTo(w, h * .04f); lineTo(0f, h * .1f); close() }, p)
                // White mat 2u around the photo; drawOver strokes its outline at the same inset.
                p.color = Color.WHITE; c.drawRect(RectF(ph).apply { inset(-u * 2, -u * 2) }, p)
            }
            Theme.CAMERA -> {
                c.drawColor(0xFF1D3F73.toInt())
                line.color = Color.WHITE
                var i = 0; var x = 0f
                // Grid every 2u; every fifth line is brighter and thicker.
                while (x <= w) { line.alpha = if (i % 5 == 0) 60 else 24; line.strokeWidth = u * (if (i % 5 == 0) .15f else .08f)
                    c.drawLine(x, 0f, x, h, line); x += u * 2; i++ }
                i = 0; var y = 0f
                while (y <= h) { line.alpha = if (i % 5 == 0) 60 else 24; line.strokeWidth = u * (if (i % 5 == 0) .15f else .08f)
                    c.drawLine(0f, y, w, y, line); y += u * 2; i++ }
                line.alpha = 255
            }
            Theme.FILM -> {
                c.drawColor(0xFF1A1714.toInt())
                p.shader = RadialGradient(w / 2, h * .35f, h * .8f, intArrayOf(0x22FFE0B0, 0), null, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, h, p); p.shader = null
            }
        }
    }

    /**
     * Draws frame marks and captions above the photo: outlines around plan.photo, plus frame
     * number and date in the theme's keep boxes, so keep must come from a plan for the same theme
     * (SACRED reads keep[1]).
     */
    fun drawOver(c: Canvas, theme: Theme, plan: Plan, seed: Int, date: String, frame: Int, filmKey: String) {
        val w = plan.w.toFloat(); val u = w / 100; val ph = plan.photo
        val p = Paint(Paint.ANTI_ALIAS_FLAG); val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = u * 2.2f; color = ink(theme) }
        // Centres text on the box; shifting the baseline by 0.36 of the text size puts the glyphs
        // roughly at mid-height.
        fun label(s: String, box: RectF) = c.drawText(s, box.centerX(), box.centerY() + t.textSize * .36f, t)
        val keep = plan.keep
        when (theme) {
            Theme.SACRED -> {
                line.color = GOLD; line.strokeWidth = u * .3f; c.drawRect(ph, line)
                c.drawCircle(keep[0].centerX(), keep[0].centerY(), keep[0].height() / 2, line)
                t.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC); t.textSize = u * 3.4f; label(roman(frame), keep[0])
                t.typeface = Typeface.SERIF; t.textSize = u * 2f; t.letterSpacing = .2f; label(date, keep[1])
            }
            Theme.FATE -> {
                line.color = ULTRA; line.strokeWidth = u * .5f; val a = u * 5
                // Corner brackets: each starts u outside its corner and runs 5u along both edges
                // back toward the photo; sx and sy flip the direction per corner, so top-right
                // runs left and down.
                for ((x, y) in listOf(ph.left to ph.top, ph.right to ph.top, ph.left to ph.bottom, ph.right to ph.bottom)) {
                    val sx = if (x == ph.left) 1 else -1; val sy = if (y == ph.top) 1 else -1
                    c.drawLine(x - sx * u, y - sy * u, x - sx * u + sx * a, y - sy * u, line); c.drawLine(x - sx * u, y - sy * u, x - sx * u, y - sy * u + sy * a, line)
                }
                t.color = ULTRA; t.typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC); t.letterSpacing = .15f; label("No.$frame   $date", keep[0])
            }
            Theme.ANIME -> {
                line.color = NAVY; line.strokeWidth = u * .6f; c.drawRect(RectF(ph).apply { inset(-u * 2, -u * 2) }, line)
                val k = keep[0]
                // Cyan band filling keep[0] with a slanted top, rising from 40% of its height at
                // the left to its top at the right; the label then sits in the band's lower 70%.
                p.color = CYAN; c.drawPath(Path().apply { moveTo(0f, k.top + k.height() * .4f); lineTo(w, k.top); lineTo(w, k.bottom); lineTo(0f, k.bottom); close() }, p)
                // 贴纸星星
                val sx = ph.right; val sy = ph.top; val s = u * 5
                // Eight-point outline alternating radius s and 0.38s every 45° from straight up,
                // centred on the photo's top-right corner; filled yellow, then stroked with the
                // navy line.
                val star = Path(); for (i in 0 until 8) { val a = i * Math.PI / 4; val rr = if (i % 2 == 0) s else s * .38f
                    val x = sx + (rr * sin(a)).toFloat(); val y = sy - (rr * cos(a)).toFloat(); if (i == 0) star.moveTo(x, y) else star.lineTo(x, y) }
                star.close(); p.color = 0xFFFFE14A.toInt(); c.drawPath(star, p); c.drawPath(star, line)
                t.color = Color.WHITE; t.typeface = Typeface.create("sans-serif-black", Typeface.ITALIC); label("#$frame  $date", RectF(k.left, k.top + k.height() * .3f, k.right, k.bottom))
            }
            Theme.CAMERA -> {
                line.color = Color.WHITE; line.strokeWidth = u * .25f; c.drawRect(ph, line)
                // 尺寸线
                val y = ph.top - u * 3; val x = ph.left - u * 3
                c.drawLine(ph.left, y, ph.right, y, line); c.drawLine(x, ph.top, x, ph.bottom, line)
                for (e in listOf(ph.left, ph.right)) c.drawLine(e, y - u, e, y + u, line)
                for (e in listOf(ph.top, ph.bottom)) c.drawLine(x - u, e, x + u, e, line)
                t.color = Color.WHITE; t.typeface = Typeface.MONOSPACE; t.textSize = u * 1.8f
                // The label shows the drawn aspect to two decimals in US format, e.g. 1824×1368 →
                // "1.33".
                val ratio = ph.width() / ph.height()
                c.drawText("%.2f".format(Locale.US, ratio), ph.centerX(), y - u * 1.2f, t)
                // 标题栏
                val k = keep[0]; c.drawRect(k, line); c.drawLine(k.left, k.centerY(), k.right, k.centerY(), line)
                // The title block splits in half: film name on top, frame number and the date's
                // text before its first space below.
                label(Frames.edgeName(filmKey), RectF(k.left, k.top, k.right, k.centerY())); label("No.$frame  ${date.substringBefore(' ')}", RectF(k.left, k.centerY(), k.right, k.bottom))
            }
            Theme.FILM -> {
                // 照片上下两排齿孔，像压在片带上
                p.color = 0xFFF2EEE6.toInt(); val hole = u * 1.6f
                // Rows of 1.6u holes every 3u, from 1.8u to 3u outside the top and bottom edges; a
                // hole that would pass the right edge is not drawn.
                var x = ph.left; while (x + hole <= ph.right) { c.drawRoundRect(x, ph.top - u * 3, x + hole, ph.top - u * 1.8f, u * .3f, u * .3f, p)
                    c.drawRoundRect(x, ph.bottom + u * 1.8f, x + hole, ph.bottom + u * 3, u * .3f, u * .3f, p); x += u * 3 }
                t.color = AMBER; t.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); t.letterSpacing = .12f
                label("${Frames.edgeName(filmKey)}   $frame  \u25b8${frame}A", keep[0])
            }
        }
    }

    /**
     * Greedy subtraction over paired symbols: 14 takes X, then IV, giving XIV. Values are clamped
     * to 1..3999, so frame 0 prints I.
     */
    private fun roman(n: Int): String {
        var v = n.coerceIn(1, 3999); val sb = StringBuilder()
        for ((k, s) in listOf(1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC", 50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I"))
            while (v >= k) { sb.append(s); v -= k }
        return sb.toString()
    }
}
