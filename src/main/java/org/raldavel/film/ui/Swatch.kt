/*
 * Draws a small symbolic swatch for a paper, a scan preset, a LUT or no choice, chosen through
 * show() and painted by onDraw(). Every kind is laid out in one frame of width-to-height ratio
 * 0.78, centred in the view, and one shared Paint and RectF are reset and reused by each branch.
 * Papers take their frame and gradient colours from paperLook() by matching the name. LUT colours
 * are derived from the name's hash, so one name always gives the same bars.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/** A flat, symbolic stand-in for a paper, scan preset or LUT (or for no choice at
 *  all), drawn as a small frame rather than a real photo. */
class Swatch(context: Context) : View(context) {

    enum class Kind { PAPER, SCAN, LUT, NONE }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val density = resources.displayMetrics.density

    private var kind = Kind.NONE
    private var name = ""

    fun show(kind: Kind, name: String = "") {
        // Skips the redraw when neither the kind nor the name changed, so calling show() on every
        // bind costs nothing.
        if (kind == this.kind && name == this.name) return
        this.kind = kind
        this.name = name
        contentDescription = name
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val ar = 0.78f
        // The frame is as large as fits while keeping width = 0.78 × height; for a 100×100 view sw
        // = 78 and sh = 100, for 50×100 sw = 50 and sh ≈ 64.1, centred with top ≈ 17.9.
        val sw = minOf(w, h * ar)
        val sh = sw / ar
        val left = (w - sw) / 2f
        val top = (h - sh) / 2f
        val radius = 3f * density
        // Clears any gradient left on the shared paint by an earlier draw, so the solid colours
        // below are not replaced by it.
        paint.shader = null
        when (kind) {
            Kind.PAPER -> {
                val (base, sky, ground) = paperLook(name)
                paint.color = base
                rect.set(left, top, left + sw, top + sh)
                canvas.drawRoundRect(rect, radius, radius, paint)
                val m = sw * 0.12f
                // The print is inset by m on three sides and by 2.2 m at the bottom, leaving a
                // deeper lower border; with sw = 78, m ≈ 9.4 and the bottom border ≈ 20.6.
                rect.set(left + m, top + m, left + sw - m, top + sh - m * 2.2f)
                paint.shader = LinearGradient(
                    0f, rect.top, 0f, rect.bottom, sky, ground, Shader.TileMode.CLAMP
                )
                canvas.drawRect(rect, paint)
                paint.shader = null
            }
            Kind.SCAN -> {
                paint.color = 0xFFB8662A.toInt()
                rect.set(left, top, left + sw, top + sh)
                canvas.drawRoundRect(rect, radius, radius, paint)
                paint.color = 0xFF3A1D0C.toInt()
                // Sprocket holes start at 8% of the height and step by 13% while below 90%, giving
                // rows at 0.08, 0.21 … 0.86, seven pairs in all.
                var y = top + sh * 0.08f
                while (y < top + sh * 0.9f) {
                    rect.set(left + sw * 0.08f, y, left + sw * 0.2f, y + sh * 0.06f)
                    canvas.drawRoundRect(rect, 1f, 1f, paint)
                    rect.set(left + sw * 0.8f, y, left + sw * 0.92f, y + sh * 0.06f)
                    canvas.drawRoundRect(rect, 1f, 1f, paint)
                    y += sh * 0.13f
                }
                paint.color = 0xFF8A4A20.toInt()
                rect.set(left + sw * 0.27f, top + sh * 0.1f, left + sw * 0.73f, top + sh * 0.9f)
                canvas.drawRect(rect, paint)
            }
            Kind.LUT -> {
                // String.hashCode depends only on the text, so a given LUT name keeps its colours
                // across draws and launches.
                val seed = abs(name.hashCode())
                val gap = sw * 0.06f
                val bar = (sh - 2 * gap) / 3f
                for (i in 0..2) {
                    // Hues step from seed % 360 by 40–89 degrees; for seed 1000 the bars get hues
                    // 280, 320 and 0.
                    val hue = ((seed % 360) + (seed % 50 + 40) * i) % 360
                    paint.color = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.45f + 0.1f * i, 0.85f - 0.12f * i))
                    // Three equal bars fill the frame height with two gaps between them;
                    // saturation rises and brightness falls from top to bottom.
                    rect.set(left, top + i * (bar + gap), left + sw, top + i * (bar + gap) + bar)
                    canvas.drawRoundRect(rect, radius, radius, paint)
                }
            }
            Kind.NONE -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f * density
                paint.color = 0xAAFFFFFF.toInt()
                // sh is always sw / 0.78, so sw is the smaller side and the circle radius is 0.38
                // × sw.
                val r = min(sw, sh) * 0.38f
                canvas.drawCircle(w / 2, h / 2, r, paint)
                canvas.drawLine(w / 2 - r * 0.7f, h / 2 + r * 0.7f, w / 2 + r * 0.7f, h / 2 - r * 0.7f, paint)
                // Puts the style back to FILL, which the other branches rely on when they draw
                // with this same paint.
                paint.style = Paint.Style.FILL
            }
        }
    }

    /** Paper name → frame colour, then the top and bottom colours of the print's
     *  gradient. */
    private fun paperLook(paper: String): Triple<Int, Int, Int> {
        // Matching is case-insensitive and by substring, and the first branch that matches wins,
        // so a name containing both "b/w" and "portra" gets the black-and-white look; unmatched
        // names fall to the default look.
        val p = paper.lowercase()
        return when {
            "b/w" in p || "bw" in p || "black" in p ->
                Triple(0xFFF2F0EC.toInt(), 0xFFC9C9C6.toInt(), 0xFF3B3B3A.toInt())
            "2383" in p || "2393" in p ->
                Triple(0xFF1A1A1A.toInt(), 0xFF2E6F86.toInt(), 0xFFC8762E.toInt())
            "crystal" in p ->
                Triple(0xFFF4F6F6.toInt(), 0xFF7FB0D6.toInt(), 0xFF5F8A5A.toInt())
            "supra" in p ->
                Triple(0xFFF6F3EC.toInt(), 0xFF95B8CF.toInt(), 0xFF8A7A58.toInt())
            "ultra" in p ->
                Triple(0xFFF6F3EC.toInt(), 0xFF3F86C9.toInt(), 0xFFC6532B.toInt())
            "portra" in p ->
                Triple(0xFFF7F1E6.toInt(), 0xFFA9C1CF.toInt(), 0xFFC59A6A.toInt())
            else ->
                Triple(0xFFF7F2E8.toInt(), 0xFF9CBCD2.toInt(), 0xFFB88A52.toInt())
        }
    }
}
