package org.raldavel.film.camera

import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/**
 * Meters preview frames from the pixels on screen: scene key, highlight level and channel
 * clipping, plus an optional histogram of the displayed values.
 *
 * Only every third frame is measured.
 */
class PreviewMeter : ImageAnalysis.Analyzer {

    /** Weighted geometric mean luminance, the scene key: dark frames → low. */
    @Volatile var key: Float = 0f
        private set

    /** Near-maximum linear level (top ~0.5% of the brightest-channel histogram). */
    @Volatile var highlight: Float = 0f
        private set

    /** Fraction of sampled pixels with any channel ≥ 250. */
    @Volatile var clipped: Float = 0f
        private set

    /**
     * Called with each measured frame's histogram of displayed values (after gain and,
     * when one is loaded, the LUT).
     */
    @Volatile var onHistogram: ((Histogram) -> Unit)? = null

    private var counter = 0

    @Volatile private var lut: ByteArray? = null  // size³ × RGBA, R fastest then G then B
    @Volatile private var lutSize = 0

    @Synchronized
    fun setLut(data: ByteArray?, size: Int) {
        lut = data
        // Data shorter than size³ × 4 sets size 0, and measure then skips the LUT because it needs
        // n > 1.
        lutSize = if (data != null && data.size >= size * size * size * 4) size else 0
    }

    // Display transform: exposure gain in linear light, then the sRGB encoding.
    @Volatile var gain: Float = 1f
        set(value) {
            field = value
            // 256-entry gain + sRGB encode table, so the per-pixel path avoids Math.pow.
            val shown = IntArray(256)
            for (i in 0..255) {
                val lin = (linear[i] * value).coerceIn(0f, 1f)
                val s = if (lin <= 0.0031308f) 12.92f * lin else 1.055f * lin.pow(1f / 2.4f) - 0.055f
                shown[i] = (s * 255f + 0.5f).toInt().coerceIn(0, 255)
            }
            // The whole table is swapped in at once, so a reader sees either the old table or the
            // new one.
            shownTable = shown
        }

    // sRGB decode to linear light, one entry per 8-bit code value.
    private val linear = FloatArray(256) { v ->
        val c = v / 255f
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)
    }

    // Gain then the sRGB encode, baked into a 256-entry table. Default is the identity,
    // so a meter with no gain set yet still measures sanely.
    private var shownTable = IntArray(256) { it }

    /**
     * Scratch arrays reused for every sample and every frame.
     */
    private val rgb = IntArray(3)
    private val shown = IntArray(3)

    class Histogram(val r: IntArray, val g: IntArray, val b: IntArray, val luma: IntArray)

    /** Plane 0 is read as RGBA; the frame is closed after metering. */
    override fun analyze(image: ImageProxy) {
        // The skip check runs inside use, so skipped frames are closed too.
        image.use { proxy ->
            if (counter++ % 3 != 0) return
            val plane = proxy.planes[0]
            val buf = plane.buffer
            val stride = plane.rowStride
            measure(proxy.width, proxy.height) { x, y, out ->
                val i = y * stride + x * 4
                // Four bytes per pixel with R, G and B first. The fourth byte is never read.
                out[0] = buf.get(i).toInt() and 0xFF
                out[1] = buf.get(i + 1).toInt() and 0xFF
                out[2] = buf.get(i + 2).toInt() and 0xFF
            }
        }
    }

    /**
     * Reads the camera's YUV planes directly, with no bitmap in between. The caller keeps
     * ownership of [image].
     */
    fun analyzeYuv(image: Image) {
        // Nothing here closes image. The caller still owns it.
        if (counter++ % 3 != 0) return
        val yp = image.planes[0]
        val up = image.planes[1]
        val vp = image.planes[2]
        val yb = yp.buffer
        val ub = up.buffer
        val vb = vp.buffer
        measure(image.width, image.height) { x, y, out ->
            val yv = yb.get(y * yp.rowStride + x * yp.pixelStride).toInt() and 0xFF
            // Chroma is read at half resolution on both axes, one U/V sample per 2 × 2 block of Y.
            val ui = y / 2 * up.rowStride + x / 2 * up.pixelStride
            val u = (ub.get(ui).toInt() and 0xFF) - 128f
            val vi = y / 2 * vp.rowStride + x / 2 * vp.pixelStride
            val v = (vb.get(vi).toInt() and 0xFF) - 128f
            // Full-range BT.601 YUV to RGB, rounded and clamped to 0..255.
            out[0] = (yv + 1.402f * v + 0.5f).toInt().coerceIn(0, 255)
            out[1] = (yv - 0.344136f * u - 0.714136f * v + 0.5f).toInt().coerceIn(0, 255)
            out[2] = (yv + 1.772f * u + 0.5f).toInt().coerceIn(0, 255)
        }
    }

    /**
     * The maths, fed RGB in 0..255 by whichever decoder the frame came in: key from a
     * centre-weighted log mean, highlight from the top ~0.5% of a brightest-channel
     * histogram, plus a count of clipped pixels.
     */
    private fun measure(width: Int, height: Int, pixel: (x: Int, y: Int, out: IntArray) -> Unit) {
        // Read once per frame, so every sample in a frame uses the same gain and table.
        val shownBy = shownTable
        val g = gain

        // Always 128 × 96 = 12288 samples, whatever the frame size.
        val cols = 128
        val rows = 96
        var logSum = 0.0
        var weightSum = 0.0
        var clip = 0
        // The histogram is built from displayed values, only when someone listens.
        val measureHist = onHistogram != null
        val lumaH = IntArray(256)
        val hr = IntArray(BINS)
        val hg = IntArray(BINS)
        val hb = IntArray(BINS)
        val hl = IntArray(BINS)
        // Table and size are read together, so a frame never pairs one table with another's size.
        val (lutTable, n) = synchronized(this) { lut to lutSize }
        for (gy in 0 until rows) {
            val cy = gy * height / rows
            val ny = (gy + 0.5) / rows - 0.5
            for (gx in 0 until cols) {
                val cx = gx * width / cols
                pixel(cx, cy, rgb)
                val top = max(rgb[0], max(rgb[1], rgb[2]))
                if (top >= 250) clip++
                lumaH[top]++

                // Log-average luminance with a Gaussian weight toward the centre.
                // 1e-4 keeps pure-black pixels from contributing -inf.
                val lum = g * (linear[rgb[0]] * 0.2126f + linear[rgb[1]] * 0.7152f + linear[rgb[2]] * 0.0722f)
                // Displayed values: through the LUT when one is loaded.
                var kr = shownBy[rgb[0]]
                var kg = shownBy[rgb[1]]
                var kb = shownBy[rgb[2]]
                if (measureHist) {
                    val t = lutTable
                    if (t != null && n > 1) {
                        lookup(t, n, kr, kg, kb, shown)
                        kr = shown[0]; kg = shown[1]; kb = shown[2]
                    }
                    // Shifting right by 2 maps 0..255 into 64 bins. For luma, weights sum to 256,
                    // so shifting right by 10 is ÷256 then ÷4.
                    hr[kr shr 2]++
                    hg[kg shr 2]++
                    hb[kb shr 2]++
                    hl[(kr * 77 + kg * 150 + kb * 29) shr 10]++
                }
                val dx = (gx + 0.5) / cols - 0.5
                // Weight is about 4 at the centre and about 1 at the corners. 0.0648 = 2 × 0.18²,
                // a Gaussian with σ = 0.18 of the frame.
                val weight = 1.0 + 3.0 * exp(-(dx * dx + ny * ny) / 0.0648)
                logSum += ln(lum + 1e-4) * weight
                weightSum += weight
            }
        }
        // Removing the 1e-4 offset makes an all-black frame report a key near 0.
        key = (exp(logSum / weightSum) - 1e-4).toFloat()

        // 99.5th percentile of the brightest channel, read back in linear light.
        var acc = 0
        // 12288 / 200 = 61 samples. The walk down from 255 stops at the first code where more than
        // 61 samples lie at or above it, or at 0.
        val target = cols * rows / 200
        var b = 255
        while (b > 0 && acc + lumaH[b] <= target) {
            acc += lumaH[b]
            b--
        }
        highlight = linear[b]
        clipped = clip.toFloat() / (cols * rows)
        onHighlights(clipped)

        // Arrays are new every frame, so the listener may keep them.
        if (measureHist) onHistogram?.invoke(Histogram(hr, hg, hb, hl))
    }

    /** Trilinear interpolation over the 8 LUT entries surrounding the colour. */
    private fun lookup(t: ByteArray, n: Int, lr: Int, lg: Int, lb: Int, out: IntArray) {
        // Maps codes 0..255 onto lattice coordinates 0..n-1.
        val sc = (n - 1) / 255f
        val fr = lr * sc
        val fg = lg * sc
        val fb = lb * sc
        // Clamping to n-2 keeps the +1 neighbour inside the LUT. At code 255 the base index is n-2
        // and the fraction is 1.
        val r0 = minOf(fr.toInt(), n - 2)
        val g0 = minOf(fg.toInt(), n - 2)
        val b0 = minOf(fb.toInt(), n - 2)
        val dr = fr - r0
        val dg = fg - g0
        val db = fb - b0
        // Entry index has B slowest and R fastest, at 4 bytes per entry. c picks the channel byte.
        fun c(c: Int, r: Int, g: Int, b: Int) =
            (t[((b0 + b) * n * n + (g0 + g) * n + (r0 + r)) * 4 + c].toInt() and 0xFF).toFloat()
        for (ch in 0..2) {
            val c00 = c(ch, 0, 0, 0) + dr * (c(ch, 1, 0, 0) - c(ch, 0, 0, 0))
            val c10 = c(ch, 0, 1, 0) + dr * (c(ch, 1, 1, 0) - c(ch, 0, 1, 0))
            val c01 = c(ch, 0, 0, 1) + dr * (c(ch, 1, 0, 1) - c(ch, 0, 0, 1))
            val c11 = c(ch, 0, 1, 1) + dr * (c(ch, 1, 1, 1) - c(ch, 0, 1, 1))
            val z0 = c00 + dg * (c10 - c00)
            val z1 = c01 + dg * (c11 - c01)
            out[ch] = (z0 + db * (z1 - z0) + 0.5f).toInt().coerceIn(0, 255)
        }
    }

    @Volatile var onHighlights: (Float) -> Unit = {}

    private companion object {
        const val BINS = 64  // 4 luma steps per bin
    }
}
