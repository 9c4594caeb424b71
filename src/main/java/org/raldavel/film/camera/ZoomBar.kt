/*
 * Draws a horizontal focal-length ruler centred on the current zoom, with each doubling of zoom
 * spanning a fixed `octave` of pixels. onDraw paints a dark strip under a readout band, then fine
 * ticks from lo to hi, labelled common focal lengths, the caller's stops, an accent cursor fixed
 * at centre, and a pill showing zoom × mmPerZoom. Ticks fade toward the strip ends. dragged turns
 * a drag into a new zoom that the caller assigns back; the setter clamps to lo..hi, so set lo and
 * hi before zoom.
 */
package org.raldavel.film.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import org.raldavel.film.ui.Style

/**
 * 焦段标尺：以 zoom 为中心的对数刻度条，刻度标成 35mm-等效焦距（mm），
 * 上方药丸显示当前焦段读数。
 */
class ZoomBar(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val box = RectF()
    private val path = Path()

    var lo = 1f
    var hi = 2f
    /** 参考刻度：(zoom, 焦距 mm)（空 = 不画）。 */
    var stops: List<Pair<Float, Int>> = emptyList()
    /** 1x 对应的 35mm-等效焦距（mm）。 */
    var mmPerZoom = 24f
    /**
     * The clamp uses lo and hi as they are at assignment; changing them later neither re-clamps
     * nor redraws, and coerceIn throws if lo > hi.
     */
    var zoom = 1f; set(v) { field = v.coerceIn(lo, hi); invalidate() }

    /** 一档（2 倍 zoom）在标尺上的宽度（px）。 */
    val octave: Float get() = 62f * density

    /**
     * Centre plus log2(z / zoom) octaves: with zoom 2, z = 4 lands exactly one octave right of
     * centre.
     */
    private fun xOf(z: Float) = width / 2f + ln(z / zoom) / ln(2f) * octave

    /**
     * Dragging right (positive dx) lowers zoom, so the ruler follows the finger: from 2 with dx =
     * octave gives 1, then clamped.
     */
    fun dragged(from: Float, dx: Float): Float =
        (from * 2.0.pow((-dx / octave).toDouble()).toFloat()).coerceIn(lo, hi)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // ── 上半端留给焦段读数药丸，下半是刻度条 ──
        val topClear = READOUT * density
        val gh = h - topClear
        box.set(0f, topClear, w, h)
        // A corner radius of half the strip height gives round ends.
        fill.color = 0xB3101010.toInt(); c.drawRoundRect(box, gh / 2f, gh / 2f, fill)
        // Ticks grow upward from this baseline at 80% down the strip.
        val baseY = topClear + (h - topClear) * 0.80f

        tick.strokeWidth = 1.2f * density
        var e = lo
        val f = 2f.pow(1f / 6f)         // 每 1/6 档一个微刻度
        // The 1.001 slack keeps the tick at hi when repeated multiplication by f lands just above
        // it.
        while (e <= hi * 1.001f) {
            val x = xOf(e)
            val ov = fade(w, gh, x)
            if (ov > 0f) { tick.color = white((255 * 0.45f * ov).toInt()); c.drawLine(x, baseY - 6 * density, x, baseY, tick) }
            e *= f
        }

        // 副标尺：常用焦段 28/35/50/85/135/200mm，位置 zoom = mm / mmPerZoom。
        num.textSize = 9.5f * density
        for (mm in intArrayOf(28, 35, 50, 85, 135, 200)) {
            val ze = zoomFor(mm)
            if (ze < lo || ze > hi) continue
            // 已有参考刻度占着的位置 → 不画（不和它抢数字）。
            if (stops.any { abs(ln(it.first / ze)) < 0.18f }) continue
            val x = xOf(ze)
            val ov = fade(w, gh, x)
            if (ov <= 0f) continue
            tick.color = white((255 * 0.7f * ov).toInt()); tick.strokeWidth = 1.4f * density
            c.drawLine(x, baseY - 9 * density, x, baseY, tick)
            num.color = white((255 * 0.55f * ov).toInt())
            c.drawText("$mm", x, baseY - 12 * density, num)
        }

        // 参考刻度：竖线 + 刻度上方的焦距数字。
        num.textSize = 11.5f * density
        for ((ze, mm) in stops) {
            val x = xOf(ze)
            val ov = fade(w, gh, x)
            if (ov <= 0f) continue
            tick.color = white((255 * ov).toInt()); tick.strokeWidth = 2f * density
            c.drawLine(x, baseY - 12 * density, x, baseY, tick)
            num.color = white((255 * 0.95f * ov).toInt())
            c.drawText("$mm", x, baseY - 15 * density, num)
        }

        // 中心游标：细竖线 + 底部三角
        val cx = w / 2f
        tick.color = Style.ACCENT; tick.strokeWidth = 2.4f * density
        c.drawLine(cx, baseY - 16 * density, cx, baseY + 3 * density, tick)
        path.reset(); path.moveTo(cx - 4.5f * density, h - 2.5f * density)
        path.lineTo(cx + 4.5f * density, h - 2.5f * density); path.lineTo(cx, h - 7.5f * density); path.close()
        fill.color = Style.ACCENT; c.drawPath(path, fill)

        // ── 焦段读数 ── 当前 zoom 对应的 35mm-等效焦距。
        val mm = (zoom * mmPerZoom).roundToInt()
        val main = "$mm"
        big.textSize = 15f * density; big.color = Style.ACCENT
        small.textSize = 9f * density; small.color = Style.ACCENT
        val mw = big.measureText(main); val uw = small.measureText("mm")
        // Left edge of the number, a 2 dp gap and "mm", so the whole group is centred on cx.
        val sx = cx - (mw + density * 2 + uw) / 2f
        val readTop = topClear - 6 * density
        // The pill has 10 dp padding each side, is 26 dp tall, and ends 6 dp above the strip.
        box.set(sx - 10 * density, readTop - 26 * density, sx + mw + density * 2 + uw + 10 * density, readTop)
        fill.color = 0xE6121212.toInt(); c.drawRoundRect(box, 13 * density, 13 * density, fill)
        // A small triangle under the pill points down at the strip.
        path.reset(); path.moveTo(cx - 5 * density, readTop - 0.5f * density)
        path.lineTo(cx + 5 * density, readTop - 0.5f * density); path.lineTo(cx, topClear - 1 * density); path.close()
        c.drawPath(path, fill)
        val by = readTop - 8.5f * density
        // big is built centre-aligned; text here is placed from its left edge sx.
        big.textAlign = Paint.Align.LEFT
        c.drawText(main, sx, by, big)
        c.drawText("mm", sx + mw + density * 2, by, small)
    }

    /** 焦距 mm → 相对 1x 的 zoom。 */
    private fun zoomFor(mm: Int) = mm / mmPerZoom
    /**
     * Puts the clamped alpha in the top byte over white RGB.
     */
    private fun white(a: Int) = (a.coerceIn(0, 255) shl 24) or 0xFFFFFF

    companion object {
        /** 上方读数区高度（dp）。 */
        const val READOUT = 36f
        /** 离中心越远越淡（中心处 1，靠近两端降到 0，smoothstep 过渡）。 */
        private fun fade(w: Float, gh: Float, x: Float): Float {
            // t is 1 at centre and reaches 0 at w/2 − 0.35·gh from it, before the rounded ends;
            // for w = 400 and gh = 40, x = 293 gives t = 0.5, and smoothstep gives 0.5.
            val t = 1f - (abs(x - w / 2f) / (w / 2f - gh * 0.35f)).coerceIn(0f, 1f)
            return t * t * (3 - 2 * t)
        }
    }
}
