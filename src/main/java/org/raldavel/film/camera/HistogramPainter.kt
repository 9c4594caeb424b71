package org.raldavel.film.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * RGB + luminance histogram painter. Bins are square-rooted so small counts in the
 * shadows still read as shapes instead of vanishing next to a tall peak, and the luminance
 * curve is drawn as a filled silhouette with the three channel lines over it.
 */
class HistogramPainter(private val density: Float) {

    private val back = Paint().apply { color = 0x66000000 }
    private val lumaFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt() }
    private val channelLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    /** Draws [h] into the given panel over a translucent backdrop. */
    fun draw(canvas: Canvas, h: PreviewMeter.Histogram, left: Float, top: Float, w: Float, ht: Float) {
        val bottom = top + ht
        canvas.drawRect(left, top, left + w, bottom, back)

        // Floor of 1 keeps the sqrt scale finite when every bin is empty. All four series count,
        // so the tallest of any of them fits the panel.
        val max = Math.max(1, (0 until h.luma.size).maxOf { i ->
            maxOf(h.luma[i], h.r[i], h.g[i], h.b[i])
        })
        // Sqrt scale, with the peak fitted to the panel height.
        val scale = ht / Math.sqrt(max.toDouble()).toFloat()
        // Example: 64 bins in a 320 px panel gives 5 px per bin.
        val step = w / h.luma.size

        // Luminance: a filled silhouette, flat across each bin.
        val fill = Path().apply {
            moveTo(left, bottom)
            for (i in h.luma.indices) {
                val y = bottom - Math.sqrt(h.luma[i].toDouble()).toFloat() * scale
                lineTo(left + i * step, y)
                lineTo(left + (i + 1) * step, y)
            }
            lineTo(left + w, bottom)
            close()
        }
        canvas.drawPath(fill, lumaFill)

        // Channel lines on top, one density-pixel wide and translucent.
        channelLine.strokeWidth = density
        for ((bins, colour) in listOf(h.r to 0xCCFF5050.toInt(), h.g to 0xCC50E070.toInt(), h.b to 0xCC5090FF.toInt())) {
            channelLine.color = colour
            var prevX = left
            // The first point sits at the panel's left edge. Later points sit at bin centres, (i +
            // 0.5) × step.
            var prevY = bottom - Math.sqrt(bins[0].toDouble()).toFloat() * scale
            for (i in 1 until h.luma.size) {
                val x = left + (i + 0.5f) * step
                val y = bottom - Math.sqrt(bins[i].toDouble()).toFloat() * scale
                canvas.drawLine(prevX, prevY, x, y, channelLine)
                prevX = x
                prevY = y
            }
        }
    }

    companion object {
        /** Buckets a bitmap the way [PreviewMeter.Histogram] is bucketed. */
        fun of(bitmap: Bitmap, bins: Int = 64, grid: Int = 256): PreviewMeter.Histogram {
            val r = IntArray(bins)
            val g = IntArray(bins)
            val b = IntArray(bins)
            val luma = IntArray(bins)
            // Example: 64 bins gives 256 / 64 = 4, so shift is 2 and codes 0..255 land in 0..63.
            // Indices stay in range only when bins is a power of two no larger than 256.
            val shift = (256 / bins).countTrailingZeroBits()
            val w = minOf(grid, bitmap.width)
            val hgt = minOf(grid, bitmap.height)
            val row = IntArray(bitmap.width)
            for (y in 0 until hgt) {
                // Rows are spread evenly over the full height. The grid caps sampling at 256 × 256
                // whatever the bitmap size.
                bitmap.getPixels(row, 0, bitmap.width, 0, y * bitmap.height / hgt, bitmap.width, 1)
                for (x in 0 until w) {
                    val pix = row[x * bitmap.width / w]
                    val pr = android.graphics.Color.red(pix)
                    val pg = android.graphics.Color.green(pix)
                    val pb = android.graphics.Color.blue(pix)
                    // Luma weights 77 + 150 + 29 = 256, so the sum shifted right by 8 stays in
                    // 0..255 before binning.
                    r[pr shr shift]++
                    g[pg shr shift]++
                    b[pb shr shift]++
                    luma[(pr * 77 + pg * 150 + pb * 29 shr 8) shr shift]++
                }
            }
            return PreviewMeter.Histogram(r, g, b, luma)
        }
    }
}
