/*
 * Renders one of a fixed set of line-art glyphs as a Drawable, designed in a 24-unit square and
 * scaled to the shorter side of the bounds, centred within them. The constructor fixes the glyph
 * kind, the colour, the stroke width and the filled flag. Each draw call reuses one Paint, Path
 * and RectF and picks the glyph in a single when branch. Branches that switch the paint's style or
 * colour put it back before returning, so the next draw starts again from a stroked paint in the
 * original colour. setAlpha and setColorFilter change that same paint, so they stay in effect for
 * every later draw.
 */
package org.raldavel.film.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Thin-stroke glyphs drawn with Canvas (1.6 stroke by default, round caps). */
class Icon(
    private val kind: Kind,
    color: Int,
    private val stroke: Float = 1.6f,
    private val filled: Boolean = false, // solid variant for heart and check, rays for lamp
) : Drawable() {

    /**
     * Each constant picks one branch in draw. FLASH and FLASH_OFF share the bolt outline, and the
     * filled flag is read only by HEART, CHECK and LAMP.
     */
    enum class Kind {
        FLASH, FLASH_OFF, HISTOGRAM, TUNE, GRID, CHEVRON, BACK, FLIP, HEART, SHARE, INFO, TRASH, OPEN,
        CHECK, FRAME, ROTATE, LOUPE, CROSS, PLAY, PAUSE, LAMP, LIGHTBOX, SPREAD, GATHER, EDIT, MIRROR,
    }

    /**
     * Shared by all glyphs; the round caps and joins are what make the very short strokes in INFO
     * and FRAME show up as dots.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = color
    }
    /**
     * Scratch objects reused on every draw so that drawing allocates nothing; path must be reset
     * before each use.
     */
    private val path = Path()
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // For 48x32 bounds, size is 32 and k is about 1.33, so the 32-unit square is offset 8 px
        // from the left edge to centre it horizontally.
        val size = minOf(b.width(), b.height()).toFloat()
        val k = size / 24f // scale from the 24-unit viewbox
        // Paired with restore at the end so the translate and scale never leak into the caller's
        // canvas.
        canvas.save()
        canvas.translate(b.exactCenterX() - size / 2f, b.exactCenterY() - size / 2f)
        canvas.scale(k, k)
        // Set in viewbox units, so the canvas scale applies to it too: 1.6 at k = 1.33 draws about
        // 2.1 px wide.
        paint.strokeWidth = stroke

        // Without this reset, segments from earlier draw calls would pile up in the path and be
        // drawn again.
        path.reset()
        when (kind) {
            Kind.FLASH, Kind.FLASH_OFF -> {
                path.moveTo(13f, 2f); path.lineTo(4f, 14f); path.lineTo(11f, 14f)
                // close joins (12,10) back to (13,2), which completes the zig-zag outline of the
                // bolt.
                path.lineTo(10f, 22f); path.lineTo(19f, 10f); path.lineTo(12f, 10f); path.close()
                canvas.drawPath(path, paint)
                if (kind == Kind.FLASH_OFF) canvas.drawLine(3f, 3f, 21f, 21f, paint)
            }
            Kind.HISTOGRAM -> {
                canvas.drawLine(3f, 20f, 21f, 20f, paint)
                canvas.drawLine(6f, 20f, 6f, 15f, paint); canvas.drawLine(10f, 20f, 10f, 9f, paint)
                canvas.drawLine(14f, 20f, 14f, 13f, paint); canvas.drawLine(18f, 20f, 18f, 6f, paint)
            }
            Kind.TUNE -> { // two settings sliders
                // line / line / knob per row, the gap between the lines holds the knob
                fun row(y: Float, knobX: Float) {
                    // The gap between the two line ends is 4 units, the same as the knob's
                    // diameter, so the line meets the circle instead of crossing it.
                    canvas.drawLine(4f, y, knobX - 2f, y, paint); canvas.drawLine(knobX + 2f, y, 20f, y, paint)
                    canvas.drawCircle(knobX, y, 2f, paint)
                }
                row(7f, 16f); row(17f, 10f)
            }
            // Four 6.5-unit squares with a 3-unit gutter, spanning 4 to 20 on each axis.
            Kind.GRID -> listOf(4f to 4f, 13.5f to 4f, 4f to 13.5f, 13.5f to 13.5f).forEach { (x, y) ->
                rect.set(x, y, x + 6.5f, y + 6.5f); canvas.drawRoundRect(rect, 1.5f, 1.5f, paint)
            }
            Kind.CHEVRON -> {
                path.moveTo(9f, 6f); path.lineTo(15f, 12f); path.lineTo(9f, 18f); canvas.drawPath(path, paint)
            }
            Kind.BACK -> {
                path.moveTo(15f, 6f); path.lineTo(9f, 12f); path.lineTo(15f, 18f); canvas.drawPath(path, paint)
            }
            Kind.FLIP -> { // refresh arrows
                rect.set(5f, 5f, 19f, 19f)
                // Android measures angles clockwise from the +x axis, so these 140° arcs leave 40°
                // gaps at the right and left where the arrowheads sit.
                canvas.drawArc(rect, 200f, 140f, false, paint); canvas.drawArc(rect, 20f, 140f, false, paint)
                path.moveTo(16.5f, 4.5f); path.lineTo(18.6f, 8.4f); path.lineTo(14.4f, 8.6f)
                path.moveTo(7.5f, 19.5f); path.lineTo(5.4f, 15.6f); path.lineTo(9.6f, 15.4f)
                canvas.drawPath(path, paint)
            }
            Kind.HEART -> {
                path.moveTo(12f, 20f)
                path.cubicTo(8f, 17.5f, 5f, 14.5f, 5f, 10f)
                path.cubicTo(5f, 6.5f, 9.5f, 5.2f, 12f, 7.6f)
                path.cubicTo(14.5f, 5.2f, 19f, 6.5f, 19f, 10f)
                path.cubicTo(19f, 14.5f, 16f, 17.5f, 12f, 20f)
                path.close()
                if (filled) {
                    // FILL_AND_STROKE keeps the solid shape the same outer size as the outline
                    // variant, and the style is put back to STROKE straight after.
                    paint.style = Paint.Style.FILL_AND_STROKE
                    canvas.drawPath(path, paint)
                    paint.style = Paint.Style.STROKE
                } else canvas.drawPath(path, paint)
            }
            Kind.SHARE -> {
                canvas.drawLine(12f, 3f, 12f, 15f, paint)
                path.moveTo(7f, 8f); path.lineTo(12f, 3f); path.lineTo(17f, 8f)
                path.moveTo(5f, 14f); path.lineTo(5f, 20f); path.lineTo(19f, 20f); path.lineTo(19f, 14f)
                canvas.drawPath(path, paint)
            }
            Kind.INFO -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                // The second segment is only 0.5 units long, so with round caps it appears as the
                // dot above the stem.
                canvas.drawLine(12f, 11f, 12f, 17f, paint); canvas.drawLine(12f, 7.5f, 12f, 8f, paint)
            }
            Kind.TRASH -> {
                canvas.drawLine(4f, 7f, 20f, 7f, paint)
                path.moveTo(9f, 7f); path.lineTo(9f, 4f); path.lineTo(15f, 4f); path.lineTo(15f, 7f)
                path.moveTo(6f, 7f); path.lineTo(7f, 20f); path.lineTo(17f, 20f); path.lineTo(18f, 7f)
                canvas.drawPath(path, paint)
            }
            Kind.OPEN -> {
                path.moveTo(11f, 5f); path.lineTo(5f, 5f); path.lineTo(5f, 19f); path.lineTo(19f, 19f)
                path.lineTo(19f, 13f)
                path.moveTo(14f, 4f); path.lineTo(20f, 4f); path.lineTo(20f, 10f)
                canvas.drawPath(path, paint); canvas.drawLine(20f, 4f, 11f, 13f, paint)
            }
            // The disc is filled in the paint's colour. The colour is then swapped for the check
            // mark and restored, so the shared paint keeps its own colour.
            Kind.CHECK -> if (filled) { // solid disc with a check mark in the on-accent colour
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 12f, 10f, paint)
                paint.style = Paint.Style.STROKE
                val fill = paint.color
                paint.color = Style.ON_ACCENT
                path.moveTo(7.5f, 12.5f); path.lineTo(10.5f, 15.5f); path.lineTo(16.5f, 9f)
                canvas.drawPath(path, paint)
                paint.color = fill
            } else canvas.drawCircle(12f, 12f, 10f, paint)
            Kind.FRAME -> { // film frame with sprocket holes
                rect.set(3f, 3f, 21f, 21f); canvas.drawRoundRect(rect, 1.5f, 1.5f, paint)
                rect.set(7f, 6f, 17f, 18f); canvas.drawRect(rect, paint) // picture area
                // Each perforation is a 0.8-unit stroke, which round caps turn into a short
                // rounded dash.
                for (y in listOf(6f, 10f, 14f, 18f)) { // perforations on both edges
                    canvas.drawLine(4.6f, y, 5.4f, y, paint); canvas.drawLine(18.6f, y, 19.4f, y, paint)
                }
            }
            Kind.ROTATE -> { // open arc with arrowhead around a small square
                // A 250° sweep starting at 160° leaves the top-right open for the arrowhead drawn
                // next.
                rect.set(4.5f, 6f, 17.5f, 19f); canvas.drawArc(rect, 160f, 250f, false, paint)
                path.moveTo(14.2f, 3.6f); path.lineTo(17.4f, 6.4f); path.lineTo(13.6f, 8.4f) // arrow
                canvas.drawPath(path, paint)
                rect.set(9f, 10.5f, 13f, 14.5f); canvas.drawRoundRect(rect, 0.8f, 0.8f, paint)
            }
            Kind.LOUPE -> { // magnifier
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint)
                rect.set(6.6f, 6.6f, 14.4f, 14.4f); canvas.drawArc(rect, 200f, 60f, false, paint) // highlight
                canvas.drawLine(15.3f, 15.3f, 20f, 20f, paint)
            }
            Kind.CROSS -> {
                canvas.drawLine(6f, 6f, 18f, 18f, paint); canvas.drawLine(18f, 6f, 6f, 18f, paint)
            }
            Kind.PLAY -> { path.moveTo(8f, 5f); path.lineTo(19f, 12f); path.lineTo(8f, 19f); path.close(); canvas.drawPath(path, paint) }
            Kind.PAUSE -> { canvas.drawLine(9f, 6f, 9f, 18f, paint); canvas.drawLine(15f, 6f, 15f, 18f, paint) }
            Kind.LAMP -> { // lamp bar over a base
                rect.set(4f, 5f, 20f, 9f); canvas.drawRoundRect(rect, 2f, 2f, paint)
                if (filled) {
                    // The rays sit in the gap between the bar, which ends at y 9, and the base,
                    // which starts at y 16.
                    for (x in listOf(7f, 12f, 17f)) canvas.drawLine(x, 12f, x, 14f, paint) // rays when lit
                }
                rect.set(9f, 16f, 15f, 20f); canvas.drawRoundRect(rect, 1.5f, 1.5f, paint)
            }
            Kind.LIGHTBOX -> { // screen showing two frames, on a stand
                rect.set(3f, 4f, 21f, 17f); canvas.drawRoundRect(rect, 1.5f, 1.5f, paint)
                rect.set(6f, 7f, 11f, 13.5f); canvas.drawRect(rect, paint)
                rect.set(13f, 7.5f, 18f, 14f); canvas.drawRect(rect, paint)
                canvas.drawLine(8f, 20f, 16f, 20f, paint)
            }
            // Six 3.5x5.5 frames in two rows of three, with x at 4, 10.5 and 17, so they are 3
            // units apart.
            Kind.SPREAD -> listOf(4f to 5f, 10.5f to 5f, 17f to 5f, 4f to 13.5f, 10.5f to 13.5f, 17f to 13.5f).forEach { (x, y) ->
                rect.set(x, y, x + 3.5f, y + 5.5f); canvas.drawRect(rect, paint)
            }
            Kind.GATHER -> { // corner arrows pointing in at a centre frame
                rect.set(9f, 9.5f, 15f, 14.5f); canvas.drawRect(rect, paint)
                for ((sx, sy) in listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)) {
                    // For the top-left corner (sx = -1, sy = -1), the arrow tip is (7.4, 7.6), the
                    // shaft starts at (2.5, 3) and the two arms run back out to (4.4, 7.6) and
                    // (7.4, 4.6).
                    val cx = 12f + 4.6f * sx; val cy = 12f + 4.4f * sy
                    canvas.drawLine(12f + 9.5f * sx, 12f + 9f * sy, cx, cy, paint)
                    canvas.drawLine(cx, cy, cx + 3f * sx, cy, paint)
                    canvas.drawLine(cx, cy, cx, cy + 3f * sy, paint)
                }
            }
            Kind.EDIT -> { // three vertical sliders
                for ((x, knobY) in listOf(6f to 9f, 12f to 15.5f, 18f to 7.5f)) {
                    // The slider line stops 2.4 units either side of the knob centre, matching its
                    // radius, so the line never passes through the circle.
                    canvas.drawLine(x, 3.5f, x, knobY - 2.4f, paint)
                    canvas.drawCircle(x, knobY, 2.4f, paint)
                    canvas.drawLine(x, knobY + 2.4f, x, 20.5f, paint)
                }
            }
            // Draws a dashed centre line of five 2-unit strokes and an outlined left triangle. It
            // then resets the path and fills the mirrored right triangle whatever the filled flag
            // says, and restores the stroke style.
            Kind.MIRROR -> { for (y in listOf(3f, 7f, 11f, 15f, 19f)) canvas.drawLine(12f, y, 12f, y + 2f, paint); path.moveTo(9.5f, 6f); path.lineTo(9.5f, 18f); path.lineTo(3f, 18f); path.close(); canvas.drawPath(path, paint); path.reset(); path.moveTo(14.5f, 6f); path.lineTo(14.5f, 18f); path.lineTo(21f, 18f); path.close(); paint.style = Paint.Style.FILL_AND_STROKE; canvas.drawPath(path, paint); paint.style = Paint.Style.STROKE }
        }
        canvas.restore()
    }

    /**
     * These go onto the shared paint, so they apply to every glyph drawn after the call.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as translucent whatever the alpha, since a glyph covers only part of its bounds.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
