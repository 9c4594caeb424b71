/*
 * Builds, from a Look, everything needed to recolour ARGB pixels in one pass: a 256-entry lookup
 * per channel and, when any colour adjustment is set, a 33×33×33 RGB cube sampled by the nested
 * Colour class. The constructor does all the computing once; apply only reads the lookups and the
 * cube and never changes them. Each pixel's channels go first through their lookup (white balance,
 * exposure, tone, contrast, fade, then curves), and the results index the cube by trilinear
 * interpolation. Vignette is not handled here, and alpha is kept.
 */
package org.raldavel.film.gallery

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The adjustments baked for a per-pixel pass: tone work and curves into
 * 256-entry per-channel lookups, the colour work (saturation, vibrance, HSL
 * mixer, split tone) folded into one 33³ LUT.
 */
internal class Grade(look: Look) {

    /**
     * Each array is indexed by an input 8-bit channel value and holds that channel's 0..255 output
     * after the tone work and, when edited, the curves.
     */
    private val lookupRed = IntArray(256)
    private val lookupGreen = IntArray(256)
    private val lookupBlue = IntArray(256)

    /** True when no adjustment other than vignette is set and curves, mixer and wheels are untouched. */
    val identity: Boolean = EditActivity.Adjust.entries.all {
        it == EditActivity.Adjust.VIGNETTE || look.v[it.ordinal] == 0f
    } && !look.curvesEdited && !look.hslEdited && !look.wheelsEdited

    /** The colour block's 33³ RGB cube, or null when the colour work is identity. */
    private val cube: FloatArray?

    init {
        val adjusts = look.v

        // Slider values are divided by 100, so ±100 maps to ±1; exposure is doubled to span ±2
        // stops, e.g. 50 gives 1 stop and a gain of 2.
        val exposure = adjusts[EditActivity.Adjust.EXPOSURE.ordinal] / 100f * 2f
        val warmth = adjusts[EditActivity.Adjust.WARMTH.ordinal] / 100f
        val tint = adjusts[EditActivity.Adjust.TINT.ordinal] / 100f
        // Warmth trades red against blue, and tint pulls green against red and blue; warmth 100
        // with no tint gives (1.16, 1, 0.84).
        val balance = floatArrayOf(1f + 0.16f * warmth + 0.05f * tint, 1f - 0.10f * tint, 1f - 0.16f * warmth + 0.05f * tint)
        // Dividing by the multipliers' own luma leaves a grey's brightness unchanged: for (1.16,
        // 1, 0.84) that luma is about 1.0225, so each factor shrinks by it.
        val lum = luma(balance[0], balance[1], balance[2])
        balance[0] /= lum
        balance[1] /= lum
        balance[2] /= lum

        val gain = 2f.pow(exposure)
        // The brightest scaled channel's overshoot past 1, doubled and clamped, sets how strongly
        // highlights roll off: neutral balance at gain 1 gives 0 (no shoulder), and gain 1.5 or
        // more gives 1.
        val roll = ((balance.max() * gain - 1f) * 2f).coerceIn(0f, 1f)

        val contrast = adjusts[EditActivity.Adjust.CONTRAST.ordinal] / 100f
        val highs = adjusts[EditActivity.Adjust.HIGHLIGHTS.ordinal] / 100f
        val shadows = adjusts[EditActivity.Adjust.SHADOWS.ordinal] / 100f
        val whites = adjusts[EditActivity.Adjust.WHITES.ordinal] / 100f
        val blacks = adjusts[EditActivity.Adjust.BLACKS.ordinal] / 100f
        val fade = adjusts[EditActivity.Adjust.FADE.ordinal] / 100f
        // Positive contrast raises the S-curve's power; negative contrast uses the reciprocal, so
        // −50 gives 1/1.65 ≈ 0.61, which flattens the curve rather than inverting it.
        val slope = if (contrast >= 0f) 1f + contrast * 1.3f else 1f / (1f - contrast * 1.3f)

        // Each level is decoded to linear light first, so balance and gain scale light rather than
        // encoded values.
        for (level in 0..255) {
            val source = level / 255f
            val linear = source.toLin()

            fun through(lin: Float): Int {
                var v = lin
                // Above 0.6, values bend toward an exponential shoulder approaching 1 (about 0.853
                // at v = 1), and roll blends between the raw value and that shoulder.
                if (roll > 0f && v > 0.6f) {
                    val shoulder = 0.6f + 0.4f * (1f - exp(-(v - 0.6f) / 0.4f))
                    v += (shoulder - v) * roll
                }
                // Anything still above 1 is clipped before re-encoding; the remaining tone terms
                // work on sRGB values.
                var s = v.coerceIn(0f, 1f).toSrgb()
                // Each term is zero at 0 and 1, so the end points stay fixed: shadows acts most in
                // the darks, highlights in the brights, whites grows as s³ and blacks as (1−s)³.
                s += 0.45f * shadows * 2.25f * s * (1f - s) * (1f - s)
                s += 0.45f * highs * 2.25f * s * s * (1f - s)
                s += 0.15f * whites * s * s * s
                s += 0.12f * blacks * (1f - s) * (1f - s) * (1f - s)
                s = s.coerceIn(0f, 1f)
                if (contrast != 0f) {
                    // S-curve symmetric about 0.5: with slope 1.65, 0.25 becomes about 0.159, 0.75
                    // about 0.841, and 0.5 stays put.
                    s = if (s < 0.5f) 0.5f * (2f * s).pow(slope) else 1f - 0.5f * (2f * (1f - s)).pow(slope)
                }
                if (fade != 0f) {
                    // Fade lifts black and lowers white: at fade 1, 0 maps to 0.16 and 1 maps to
                    // 0.95.
                    s = 0.16f * fade + s * (1f - 0.21f * fade)
                }
                return (s * 255f).roundToInt().coerceIn(0, 255)
            }

            lookupRed[level] = through(linear * balance[0] * gain)
            lookupGreen[level] = through(linear * balance[1] * gain)
            lookupBlue[level] = through(linear * balance[2] * gain)
        }

        // Each tone output passes first through the master table and then through that channel's
        // table, so both tables must accept indexes 0..255.
        if (look.curvesEdited) {
            val master = Spline(look.curves[0]).table()
            val red = Spline(look.curves[1]).table()
            val green = Spline(look.curves[2]).table()
            val blue = Spline(look.curves[3]).table()
            for (i in 0..255) {
                lookupRed[i] = red[master[lookupRed[i]]]
                lookupGreen[i] = green[master[lookupGreen[i]]]
                lookupBlue[i] = blue[master[lookupBlue[i]]]
            }
        }

        val saturation = adjusts[EditActivity.Adjust.SATURATION.ordinal] / 100f + 1f
        val vibrance = adjusts[EditActivity.Adjust.VIBRANCE.ordinal] / 100f
        // With saturation, vibrance, mixer and wheels all neutral there is no cube, and apply uses
        // the lookups alone.
        cube = if (saturation == 1f && vibrance == 0f && !look.hslEdited && !look.wheelsEdited) null
        else Colour(saturation, vibrance, look.hsl, look.wheels).cube()
    }

    /** Grades px[from until to] in place; [px] holds ARGB pixels. */
    fun apply(px: IntArray, from: Int, to: Int) {
        val cube = this.cube
        val n = 33
        // Scales a 0..255 channel to a cube coordinate 0..32.
        val k = (n - 1) / 255f

        for (i in from until to) {
            val argb = px[i]
            val r0 = lookupRed[argb shr 16 and 0xff]
            val g0 = lookupGreen[argb shr 8 and 0xff]
            val b0 = lookupBlue[argb and 0xff]

            val r: Int
            val g: Int
            val b: Int
            if (cube == null) {
                r = r0
                g = g0
                b = b0
            } else {
                // Trilinear through the 33³ cube.
                val rf = r0 * k
                val gf = g0 * k
                val bf = b0 * k
                // Capping the cell at 31 keeps the +1 corner inside the cube: 255 gives 32.0, cell
                // 31 and fraction 1, landing exactly on the last grid point; 128 gives about
                // 16.06, cell 16, fraction 0.06.
                val r1 = rf.toInt().coerceAtMost(n - 2)
                val g1 = gf.toInt().coerceAtMost(n - 2)
                val b1 = bf.toInt().coerceAtMost(n - 2)
                val r2 = rf - r1
                val g2 = gf - g1
                val b2 = bf - b1
                // Matches the order Colour.cube writes: blue outermost, red innermost, three
                // floats per entry.
                fun at(b: Int, g: Int, r: Int) = (b * n * n + g * n + r) * 3
                val i000 = at(b1, g1, r1)
                val i100 = at(b1, g1, r1 + 1)
                val i010 = at(b1, g1 + 1, r1)
                val i110 = at(b1, g1 + 1, r1 + 1)
                val i001 = at(b1 + 1, g1, r1)
                val i101 = at(b1 + 1, g1, r1 + 1)
                val i011 = at(b1 + 1, g1 + 1, r1)
                val i111 = at(b1 + 1, g1 + 1, r1 + 1)
                val w000 = (1f - r2) * (1f - g2) * (1f - b2)
                val w100 = r2 * (1f - g2) * (1f - b2)
                val w010 = (1f - r2) * g2 * (1f - b2)
                val w110 = r2 * g2 * (1f - b2)
                val w001 = (1f - r2) * (1f - g2) * b2
                val w101 = r2 * (1f - g2) * b2
                val w011 = (1f - r2) * g2 * b2
                val w111 = r2 * g2 * b2
                fun channel(o: Int) = cube[i000 + o] * w000 + cube[i100 + o] * w100 +
                        cube[i010 + o] * w010 + cube[i110 + o] * w110 +
                        cube[i001 + o] * w001 + cube[i101 + o] * w101 +
                        cube[i011 + o] * w011 + cube[i111 + o] * w111
                r = (channel(0) * 255f + 0.5f).toInt().coerceIn(0, 255)
                g = (channel(1) * 255f + 0.5f).toInt().coerceIn(0, 255)
                b = (channel(2) * 255f + 0.5f).toInt().coerceIn(0, 255)
            }
            // Keeps the alpha byte and replaces the three colour bytes.
            px[i] = argb and 0xffffff.inv() or (r shl 16) or (g shl 8) or b
        }
    }

    /** Saturation, vibrance, HSL mixer and split tone, sampled into the cube. */
    private class Colour(
        val sat: Float,
        val vib: Float,
        val hsl: FloatArray,
        val wheels: FloatArray,
    ) {
        private val mixer = hsl.any { it != 0f }
        private val grading = !wheels.contentEquals(Look.WHEELS_DEFAULT)
        private val centres = Look.BANDS.map { it.hue }
        /**
         * One entry per wheel: the first three values are the wheel hue's colour minus its own
         * luma, scaled by the wheel's amount, so they shift hue with little change in luma; the
         * fourth is a lightness offset added to every channel.
         */
        private val push = Array(3) { c ->
            val tint = hueRgb(wheels[c * 3])
            val hueLum = luma(tint[0], tint[1], tint[2])
            val power = wheels[c * 3 + 1] / 100f * 0.22f
            floatArrayOf((tint[0] - hueLum) * power, (tint[1] - hueLum) * power,
                (tint[2] - hueLum) * power, wheels[c * 3 + 2] / 100f * 0.12f)
        }
        /**
         * With wheels[10] and wheels[9] at 0, the zones centre on luma 0.5 with width 0.12.
         */
        private val mid = 0.5f - wheels[10] * 0.22f / 100f
        private val width = 0.12f + wheels[9] * 0.33f / 100f

        fun cube(): FloatArray {
            val out = FloatArray(33 * 33 * 33 * 3)
            val rgb = FloatArray(3)
            var o = 0
            // Each channel steps by 1/32 from 0 to 1, giving 35937 sample colours and 107811
            // floats.
            for (b in 0 until 33) for (g in 0 until 33) for (r in 0 until 33) {
                rgb[0] = r / 32f
                rgb[1] = g / 32f
                rgb[2] = b / 32f
                at(rgb)
                out[o++] = rgb[0]
                out[o++] = rgb[1]
                out[o++] = rgb[2]
            }
            return out
        }

        /**
         * Transforms one colour in place through saturation and vibrance, then the mixer, then the
         * wheels; c must hold at least three values in 0..1.
         */
        fun at(c: FloatArray) {
            var r = c[0]
            var g = c[1]
            var b = c[2]

            if (sat != 1f || vib != 0f) {
                val l = luma(r, g, b)
                // Vibrance boosts low-spread colours most: at vib 1 a grey's factor is 2 and a
                // fully saturated colour's is 1; negative vibrance is damped by 0.9.
                val s = sat * if (vib == 0f) 1f else 1f + vib * (1f - (maxOf(r, g, b) - minOf(r, g, b))) *
                        if (vib > 0f) 1f else 0.9f
                r = (l + (r - l) * s).coerceIn(0f, 1f)
                g = (l + (g - l) * s).coerceIn(0f, 1f)
                b = (l + (b - l) * s).coerceIn(0f, 1f)
            }

            if (mixer) {
                val mx = maxOf(r, g, b)
                val mn = minOf(r, g, b)
                val lightness = (mx + mn) / 2f
                val delta = mx - mn
                // Greys have no defined hue, so the mixer leaves them unchanged.
                if (delta > 1e-4f) {
                    val s = delta / if (lightness > 0.5f) 2f - mx - mn else mx + mn
                    // Hue in degrees, taken from whichever channel is largest; ties favour red,
                    // then green.
                    val h6 = when (mx) {
                        r -> ((g - b) / delta).let { if (it < 0f) it + 6f else it }
                        g -> (b - r) / delta + 2f
                        else -> (r - g) / delta + 4f
                    } * 60f

                    // Picks the last band centre at or below the hue; a hue below every centre
                    // falls to the last band, and the following band wraps to index 0.
                    var i = centres.size - 1
                    for (k in centres.indices) if (h6 >= centres[k]) i = k
                    val j = (i + 1) % centres.size
                    val a = centres[i]
                    val bb = if (j == 0) 360f else centres[j]
                    // On a wrapped span, the hue is moved up by 360 so that t still measures
                    // distance from the lower centre.
                    val hh = if (h6 < a) h6 + 360f else h6
                    val t = ((hh - a) / (bb - a)).coerceIn(0f, 1f)
                    // Smoothstep easing (t 0.25 gives about 0.156, 0.5 gives 0.5), so settings of
                    // neighbouring bands blend without a kink.
                    val eased = t * t * (3 - 2 * t)
                    // Setting k (0 hue, 1 saturation, 2 lightness) of band i eased toward band j,
                    // divided by 100.
                    fun mix(k: Int) = (hsl[i * 3 + k] + (hsl[j * 3 + k] - hsl[i * 3 + k]) * eased) / 100f
                    val dh = mix(0)
                    val ds = mix(1)
                    val dl = mix(2)

                    // Near-neutral colours have no hue to push: fade the mixer
                    // in with distance from grey.
                    val hueWeight = (s * 2.5f).coerceAtMost(1f) * (delta * 4f).coerceAtMost(1f)
                    // A full hue setting shifts the hue by up to 30 degrees, scaled by hueWeight
                    // (s 0.2 with delta 0.1 gives 0.2); adding 360 keeps the modulo result
                    // positive.
                    val h = (h6 + dh * 30f * hueWeight + 360f) % 360f
                    val s2 = (s * (1f + ds * hueWeight)).coerceIn(0f, 1f)
                    // Positive lightness moves toward white by up to 45% of the remaining
                    // headroom; negative lightness scales toward black by up to 50%.
                    val l2 = (if (dl >= 0f) lightness + (1f - lightness) * dl * 0.45f * hueWeight
                    else lightness * (1f + dl * 0.5f * hueWeight)).coerceIn(0f, 1f)

                    // The result is written into c and read back, so the wheel stage continues
                    // from it.
                    hslToRgb(h, s2, l2, c)
                    r = c[0]
                    g = c[1]
                    b = c[2]
                }
            }

            if (grading) {
                val l = luma(r, g, b)
                // Three zones (shadows, midtones, highlights), blended softly
                // in luma around the balance and width.
                val sw = ((1f - l / (mid + width)).coerceIn(0f, 1f)).let { it * it }
                // At default mid 0.5 and width 0.12, shadow weight falls from 1 at black to 0 at
                // luma 0.62 (0.25 at 0.31), and highlight weight rises from 0 at 0.38 to 1 at
                // white (0.25 at 0.69).
                val hw = (((l - (mid - width)) / (1f - (mid - width))).coerceIn(0f, 1f)).let { it * it }
                val d = abs(l - mid) / (width + 0.30f)
                // The midtone weight is a smooth bump, 1 at mid and 0 once d reaches 1; at
                // defaults, luma 0.71 gives d 0.5 and a weight of about 0.56.
                val mw = if (d < 1f) (1f - d * d) * (1f - d * d) else 0f

                // The zones overlap, so one luma can take pushes from two or three wheels at once.
                for ((weight, wheel) in listOf(sw to push[0], mw to push[1], hw to push[2])) {
                    if (weight > 0f) {
                        r += (wheel[0] + wheel[3]) * weight
                        g += (wheel[1] + wheel[3]) * weight
                        b += (wheel[2] + wheel[3]) * weight
                    }
                }
            }

            c[0] = r.coerceIn(0f, 1f)
            c[1] = g.coerceIn(0f, 1f)
            c[2] = b.coerceIn(0f, 1f)
        }
    }

    companion object {
        private const val N = 33

        /**
         * Rec. 709 luma weights, applied to whatever values are passed in, whether linear or
         * encoded.
         */
        fun luma(r: Float, g: Float, b: Float) = r * 0.2126f + g * 0.7152f + b * 0.0722f

        fun hueRgb(h: Float): FloatArray {
            val out = FloatArray(3)
            // Wraps any hue into 0..360, so −30 becomes 330, and returns that hue at full
            // saturation and half lightness.
            hslToRgb(((h % 360f) + 360f) % 360f, 1f, 0.5f, out)
            return out
        }

        fun hslToRgb(h: Float, s: Float, l: Float, out: FloatArray) {
            // Standard HSL conversion: q and p are the upper and lower channel levels for this
            // lightness and saturation.
            val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
            val p = 2 * l - q
            fun channel(t0: Float): Float {
                var t = t0
                if (t < 0f) t += 1f
                if (t > 1f) t -= 1f
                return when {
                    t < 1f / 6f -> p + (q - p) * 6 * t
                    t < 1f / 2f -> q
                    t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6
                    else -> p
                }
            }
            // The hue becomes a fraction of a turn; red and blue are offset by a third of a turn,
            // and channel wraps t back into 0..1.
            val hh = h / 360f
            out[0] = channel(hh + 1f / 3f)
            out[1] = channel(hh)
            out[2] = channel(hh - 1f / 3f)
        }

        /**
         * The sRGB transfer functions, decoding to linear light and encoding back, each with a
         * linear segment near zero.
         */
        private fun Float.toLin() = if (this <= 0.04045f) this / 12.92f else ((this + 0.055f) / 1.055f).pow(2.4f)
        private fun Float.toSrgb() = if (this <= 0.0031308f) 12.92f * this else 1.055f * this.pow(1f / 2.4f) - 0.055f
    }
}
