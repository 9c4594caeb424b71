/*
 * Turns a bitmap into exposure scope data and draws it as a small overlay. The companion's measure
 * builds a Scope of 64-bucket channel and luma histograms plus a 160×64 waveform grid. show stores
 * that Scope and triggers a redraw. onDraw then renders filled histogram curves or waveform cells
 * according to mode. Each tap advances mode, and because mode changes the view's measured size,
 * the setter asks for a new layout as well as a redraw.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.ln
import kotlin.math.max

/**
 * Exposure scopes: RGB/luma histogram plus a two-dimensional Waveform
 * (x = horizontal position, y = Rec.709 luma, cell intensity = pixel count).
 * Measurement scales the bitmap down to a fixed 160px width so cost is
 * independent of image size. Tapping the scope switches modes.
 */
@SuppressLint("ViewConstructor")
class ScopeView(context: Context, private val compact: Boolean = false) : View(context) {

    /**
     * Declaration order sets the tap cycle, and each label is drawn as the on-screen caption.
     */
    enum class Mode(val label: String) { HISTOGRAM("直方图"), WAVEFORM("波形"), OFF("示波") }

    /**
     * r, g, b and luma each hold 64 buckets of four 8-bit levels. wave holds 160 columns of 64
     * luma rows, indexed x * 64 + row, the layout onDraw reads back.
     */
    class Scope(val r: IntArray, val g: IntArray, val b: IntArray, val luma: IntArray, val wave: IntArray)

    /**
     * requestLayout is needed as well as invalidate because onMeasure returns a different size for
     * OFF.
     */
    var mode = Mode.HISTOGRAM
        set(v) { field = v; requestLayout(); invalidate() }

    var onModeChanged: (Mode) -> Unit = {}

    private var scope: Scope? = null
    private val d = resources.displayMetrics.density
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3000000.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() }
    private val path = Path()
    private val rect = RectF()

    init {
        isClickable = true
        contentDescription = "直方图与波形：点按切换"
        setOnClickListener {
            // Wraps around the cycle: from OFF (ordinal 2), (2 + 1) % 3 = 0 gives HISTOGRAM.
            mode = Mode.entries[(mode.ordinal + 1) % Mode.entries.size]
            onModeChanged(mode)
        }
    }

    fun show(s: Scope?) {
        scope = s
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mode == Mode.OFF) {
            // A label-only chip when the scopes are switched off.
            setMeasuredDimension((44 * d).toInt(), ((if (compact) 28 else 24) * d).toInt())
            return
        }
        if (compact) {
            // Compact scopes: a slim strip.
            setMeasuredDimension((104 * d).toInt(), (36 * d).toInt())
            return
        }
        setMeasuredDimension((168 * d).toInt(), (92 * d).toInt())
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        rect.set(0f, 0f, w, h)
        c.drawRoundRect(rect, 8 * d, 8 * d, box)
        text.textSize = 9.5f * d
        if (mode == Mode.OFF) {
            text.textAlign = Paint.Align.CENTER
            c.drawText(Mode.OFF.label, w / 2, h / 2 + 3.5f * d, text)
            return
        }
        // With no data yet, only the background box is drawn.
        val s = scope ?: return
        val pad = (if (compact) 4 else 6) * d
        val top = pad
        val bottom = h - pad - (if (compact) 0f else 10 * d)   // leave room for the mode label
        val left = pad
        val right = w - pad

        if (mode == Mode.HISTOGRAM) {
            // Trim the end buckets so clipped shadows and highlights don't flatten the curves.
            val peak = max(
                1,
                listOf(s.r, s.g, s.b).maxOf { it.drop(1).dropLast(1).maxOrNull() ?: 1 },
            )
            // The peak skips buckets 0 and 63. If bucket 0 holds 5000 and the interior maximum is
            // 300, the peak is 300 and the clipped bucket is capped at full height in drawCurve.
            drawCurve(left, bottom, right, top, peak, c, s.r, 0x66FF3B30, filled = true)
            drawCurve(left, bottom, right, top, peak, c, s.g, 0x6634C759, filled = true)
            drawCurve(left, bottom, right, top, peak, c, s.b, 0x660A84FF, filled = true)
            // Luma goes last as an unfilled stroke so it sits above the translucent channel fills.
            drawCurve(left, bottom, right, top, peak, c, s.luma, 0xDDFFFFFF.toInt(), filled = false)
        } else {
            // x = horizontal pixel position, y = Rec.709 luma (top = white),
            // cell alpha = log-scaled pixel count -> brightness.
            val cols = 160
            val rows = 64
            val peak = max(1, s.wave.maxOrNull() ?: 1)
            val cw = (right - left) / cols
            val rh = (bottom - top) / rows
            for (x in 0 until cols) {
                for (y in 0 until rows) {
                    // Reads the column-major layout written by measure, one column of 64 rows per
                    // x.
                    val v = s.wave[x * rows + y]
                    if (v == 0) continue
                    // Log scaling keeps sparse cells visible. With peak 99 and v = 9, a = ln 10 /
                    // ln 100 = 0.5.
                    val a = (ln((1f + v)) / ln((1f + peak).toFloat())).coerceIn(0f, 1f)
                    // Alpha runs from 40 to 255 over a fixed RGB, so a = 0.5 gives alpha 147.
                    fill.color = ((40 + 215 * a).toInt() shl 24) or 0x9CF0B4
                    // The extra 0.5 px on the right and bottom edges overlaps neighbouring cells
                    // so no gaps show between them.
                    c.drawRect(
                        left + x * cw, bottom - (y + 1) * rh,
                        left + (x + 1) * cw + 0.5f, bottom - y * rh + 0.5f, fill,
                    )
                }
            }
            line.color = 0x33FFFFFF
            line.strokeWidth = 0.6f * d
            // Guide lines mark 10%, 50% and 90% of the luma range.
            for (frac in floatArrayOf(0.1f, 0.5f, 0.9f)) {
                val ly = bottom - (bottom - top) * frac
                c.drawLine(left, ly, right, ly, line)
            }
        }

        if (compact) return            // compact: no mode label
        text.textAlign = Paint.Align.LEFT
        c.drawText(mode.label, left, h - pad + 1 * d, text)
    }

    private fun drawCurve(
        left: Float, bottom: Float, right: Float, top: Float, peak: Int,
        c: Canvas, values: IntArray, colour: Int, filled: Boolean,
    ) {
        path.reset()
        path.moveTo(left, bottom)
        for (i in values.indices) {
            // Maps index 0 to left and the last index to right. With 64 buckets, i = 63 lands
            // exactly on right.
            val x = (right - left) * i / (values.size - 1) + left
            val y = bottom - (bottom - top) * (values[i].toFloat() / peak).coerceAtMost(1f)
            path.lineTo(x, y)
        }
        // Returning to the baseline closes the shape so it can be filled. The stroked luma path
        // also draws this baseline.
        path.lineTo(right, bottom)
        path.close()
        if (filled) {
            fill.color = colour
            c.drawPath(path, fill)
        } else {
            line.color = colour
            line.strokeWidth = 1.2f * d
            c.drawPath(path, line)
        }
    }

    companion object {
        /** Bitmap -> scope data at a fixed 160px analysis width. */
        fun measure(b: Bitmap): Scope {
            val sw = 160
            // Keeps the aspect ratio: a 4000×3000 bitmap becomes 160×120. The max calls keep both
            // the divisor and the height at least 1.
            val sh = max(1, b.height * sw / max(1, b.width))
            val small = Bitmap.createScaledBitmap(
                if (b.config == Bitmap.Config.HARDWARE) b.copy(Bitmap.Config.ARGB_8888, false) else b,
                sw, sh, true,
            )
            val px = IntArray(sw * sh)
            small.getPixels(px, 0, sw, 0, 0, sw, sh)
            // Only a newly created scaled bitmap is recycled, never the caller's bitmap.
            if (small !== b) small.recycle()
            val r = IntArray(64)
            val g = IntArray(64)
            val b2 = IntArray(64)
            val l = IntArray(64)
            val wave = IntArray(sw * 64)
            for (y in 0 until sh) {
                for (x in 0 until sw) {
                    val p = px[y * sw + x]
                    val pr = (p shr 16) and 255
                    val pg = (p shr 8) and 255
                    val pb = p and 255
                    // The weights add up to 256, so white (255, 255, 255) gives (255 × 256) >> 8 =
                    // 255.
                    val y8 = (pr * 54 + pg * 183 + pb * 19) shr 8   // Rec.709 luma 0..255
                    // shr 2 folds 0..255 into 64 buckets: level 200 falls in bucket 50.
                    r[pr shr 2]++
                    g[pg shr 2]++
                    b2[pb shr 2]++
                    l[y8 shr 2]++
                    wave[x * 64 + (y8 shr 2)]++
                }
            }
            return Scope(r, g, b2, l, wave)
        }
    }
}
