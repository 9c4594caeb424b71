/*
 * Re-renders an Android Bitmap as if shot on one of the catalogued consumer cameras. apply looks
 * up a Camera by key and first hands the image, the raw LUT bytes and a 32-float parameter block
 * to FilmNative.digicam. It runs applyKotlin only if that call returns false or throws.
 * applyKotlin splits the image into bands of cell rows and processes them on up to four threads.
 * Each band moves scene values into raw space, adds tile noise, renders through the 37³ LUT, then
 * applies bloom, fringe, 4:2:0 chroma, luma denoise and sharpening before upscaling its rows into
 * one shared output bitmap. The LUT cache and the noise tile are shared across calls and threads.
 */
package org.raldavel.film.engine

import android.content.Context
import android.graphics.Bitmap
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Digicam — sensor-specific digicam emulation.
 *
 * Models the pipeline of a consumer camera:
 *   1. Scene (sRGB-linear)  →  RAW sensor response
 *   2. RAW  +  noise  →  in-camera reproduction LUT  →  sRGB
 * followed by highlight bloom and fringe, 4:2:0 chroma, denoise and sharpening.
 */
object Digicam {

    /**
     * Per-model parameters, read both by the native parameter block and by applyKotlin. In the
     * 3-channel entries the fourth sceneToRaw row and the fourth rawToScene column are all zero,
     * and applyKotlin skips that channel whenever channels is not 4. megapixels sets the
     * processing cell size, and the remaining scalars scale the later stages.
     */
    class Camera(
        val key: String,
        val channels: Int,                 // 3 or 4 sensor channels
        val sceneToRaw: Array<FloatArray>, // 4x3, scene-linear sRGB -> raw
        val rawToScene: Array<FloatArray>, // 3x4, raw -> scene-linear sRGB
        val megapixels: Float,
        val fullWell: Float,               // saturation, at ISO 100
        val sharpen: Float,                // unsharp-mask amount
        val sharpenRadius: Float,          // unsharp-mask radius (px)
        val nr: Float,                     // denoise aggressiveness
        val bloom: Float,                  // highlight bloom strength
        val fringe: Float,                 // purple/blue fringe strength
    )

    // -------- catalog (keys name the .lut assets under luts/digicam/) --------

    val cameras: List<Camera> = listOf(
        Camera(
            "pocket2002", 4,
            m(r(0.26813940f,0.48243560f,0.06881833f),r(0.05107910f,0.47030500f,0.39828640f),
              r(0.25595200f,0.17881520f,0.36417400f),r(0.04741007f,0.43644330f,0.11390550f)),
            m(r(3.02299000f,-1.06516700f,1.47732000f,-2.78147800f),
              r(1.54600300f,1.52747100f,-1.86895800f,-0.29843380f),
              r(-2.82232800f,0.07415707f,2.57268900f,1.99198600f)),
            2.0f, 23120f, 1.20f, 1.0f, 0.30f, 0.80f, 0.60f,
        ),
        Camera(
            "prosumer2003", 4,
            m(r(0.20321160f,0.36561780f,0.05215454f),r(0.03871072f,0.35642460f,0.30184460f),
              r(0.19397530f,0.13551660f,0.27599230f),r(0.03593012f,0.33076220f,0.08632422f)),
            m(r(3.98886000f,-1.40549600f,1.94933600f,-3.67018200f),
              r(2.03996300f,2.01551000f,-2.46610400f,-0.39378570f),
              r(-3.72408400f,0.09785084f,3.39468400f,2.62844100f)),
            5.0f, 23120f, 0.80f, 1.0f, 0.30f, 0.50f, 0.40f,
        ),
        Camera(
            "compact2004", 3,
            m(r(0.25860470f,0.08965540f,0.03346004f),r(0.06545519f,0.48912800f,0.13661150f),
              r(0.009587193f,0.16010100f,0.26381750f),r(0f,0f,0f)),
            m(r(4.04104400f,-0.67489430f,-0.14761480f,0f),
              r(-0.60555990f,2.56418300f,-1.25695300f,0f),
              r(0.19338690f,-1.52176400f,4.52536800f,0f)),
            5.0f, 14580f, 1.00f, 1.0f, 0.40f, 0.45f, 0.50f,
        ),
        Camera(
            "compact2005", 3,
            m(r(0.34543220f,0.08063106f,0.04020123f),r(0.06932979f,0.59084130f,0.13492000f),
              r(0.01085235f,0.15437810f,0.30889000f),r(0f,0f,0f)),
            m(r(2.96100200f,-0.32823770f,-0.22114640f,0f),
              r(-0.36766220f,1.95249000f,-0.80809680f,0f),
              r(0.05928090f,-0.96029390f,3.62427500f,0f)),
            7.0f, 10580f, 1.40f, 0.90f, 0.50f, 0.45f, 0.60f,
        ),
        Camera(
            "compact2006", 3,
            m(r(0.24425750f,0.05701477f,0.02842656f),r(0.04902357f,0.41778790f,0.09540282f),
              r(0.007673771f,0.10916180f,0.21841820f),r(0f,0f,0f)),
            m(r(4.18748900f,-0.46419820f,-0.31274830f,0f),
              r(-0.51995280f,2.76123800f,-1.14282200f,0f),
              r(0.08383586f,-1.35806100f,5.12549800f,0f)),
            6.0f, 15680f, 0.90f, 1.00f, 0.50f, 0.40f, 0.40f,
        ),
        Camera(
            "compact2007", 3,
            m(r(0.32229970f,0.07523143f,0.03750907f),r(0.06468698f,0.55127440f,0.12588480f),
              r(0.01012560f,0.14403990f,0.28820460f),r(0f,0f,0f)),
            m(r(3.17352300f,-0.35179640f,-0.23701890f,0f),
              r(-0.39405050f,2.09262700f,-0.86609670f,0f),
              r(0.06353570f,-1.02921700f,3.88440100f,0f)),
            8.0f, 9680f, 1.10f, 1.00f, 0.60f, 0.40f, 0.50f,
        ),
        Camera(
            "ultracompact2008", 3,
            m(r(0.41541750f,0.05935017f,0.04470716f),r(0.07207680f,0.65614560f,0.12519470f),
              r(0.01169924f,0.13200850f,0.33122990f),r(0f,0f,0f)),
            m(r(2.42890400f,-0.15046580f,-0.24165030f,0f),
              r(-0.27263840f,1.66750500f,-0.59545770f,0f),
              r(0.007622561f,-0.65875110f,3.24717800f,0f)),
            10.0f, 6125f, 1.50f, 0.90f, 1.00f, 0.35f, 1.00f,
        ),
        Camera(
            "prosumer2009", 3,
            m(r(0.29374450f,0.04196691f,0.03161274f),r(0.05096600f,0.46396500f,0.08852605f),
              r(0.00827261f,0.09334414f,0.23421490f),r(0f,0f,0f)),
            m(r(3.43498900f,-0.21279070f,-0.34174510f,0f),
              r(-0.38556890f,2.35820800f,-0.84210440f,0f),
              r(0.01077993f,-0.93161470f,4.59220400f,0f)),
            10.0f, 8000f, 0.80f, 1.00f, 0.50f, 0.30f, 0.40f,
        ),
    )

    /**
     * Each LUT entry is an RGB triple, so a table file must hold 37 * 37 * 37 * 3 = 151959 values,
     * which is 303918 bytes at two bytes each.
     */
    private const val N = 37          // sensor reproduction LUT resolution (37³ entries)
    /**
     * Float strides: red varies fastest (3), then green (111), then blue (4107), so grid point (i,
     * j, k) starts at i * DR + j * DG + k * DB.
     */
    private const val DR = 3
    private const val DG = N * DR
    private const val DB = N * N * DR
    /**
     * Must stay a power of two, because tile offsets wrap with and (NT - 1) and NT2 must equal its
     * log2. The tile holds NT * NT cells of four signed bytes each.
     */
    private const val NT = 1024       // noise tile size
    /**
     * applyKotlin divides this by gain and later multiplies the read deviation by gain, so this
     * term adds a fixed 10 / fullWell in raw units while the 2.5 term grows with ISO.
     */
    private const val READ_NOISE = 10f

    // cached LUT data (same source files the JNI reads)
    private val luts = HashMap<String, FloatArray>()
    /**
     * Synchronized so concurrent callers never load the same key twice or mutate the map at the
     * same time; entries are never evicted.
     */
    @Synchronized
    private fun lut(context: Context, key: String): FloatArray {
        luts[key]?.let { return it }
        val bytes = context.assets.open("luts/digicam/$key.lut").use { it.readBytes() }
        // Each value is a little-endian unsigned 16-bit integer scaled to 0..1; for example, bytes
        // 0xFF, 0x7F give 32767 / 65535 ≈ 0.5. An odd trailing byte is dropped by the integer
        // division.
        return FloatArray(bytes.size / 2) { i ->
            val u = (bytes[2 * i].toInt() and 0xFF) or ((bytes[2 * i + 1].toInt() and 0xFF) shl 8)
            u / 65535f
        }.also { luts[key] = it }
    }

    /**
     * Volatile so the unsynchronized fast read in noiseTile sees a fully built array. The lock is
     * taken only while the tile is still null, and the second null check inside it stops two
     * threads from building it.
     */
    @Volatile
    private var tile: ByteArray? = null
    private fun noiseTile(): ByteArray = tile ?: synchronized(this) {
        // Fixed seed, so the tile is identical on every run; the seed passed to apply only changes
        // where the tile is read. Gaussian samples are scaled by 32 and clamped to ±127, about ±4
        // deviations, and noiseAmp in applyKotlin scales them back to unit deviation.
        tile ?: Random(0x5EED1EL).let { rng ->
            ByteArray(NT * NT * 4) { (rng.nextGaussian() * 32).roundToInt().coerceIn(-127, 127).toByte() }
                .also { tile = it }
        }
    }

    private fun m(vararg rows: FloatArray): Array<FloatArray> = arrayOf(*rows)
    private fun r(vararg v: Float): FloatArray = v

    /**
     * Linear search by exact key; returns null for unknown keys.
     */
    fun camera(key: String): Camera? = cameras.firstOrNull { it.key == key }

    // -------- engine --------

    /**
     * [iso] sets the noise gain (iso / 100, clamped to 1..16). [strength] is the
     * final-mix opacity 0..1. [seed] picks the noise tile offset.
     */
    fun apply(context: Context, src: Bitmap, key: String, iso: Int, strength: Float, seed: Int): Bitmap {
        // An unknown key returns the input bitmap itself, not a copy.
        val cam = camera(key) ?: return src

        // C++ fast path: single multithreaded call, handed to the native side as
        // ARGB_8888; any failure falls through to the Kotlin path.
        runCatching {
            // The native side receives the raw 16-bit asset bytes, read again on every call, not
            // the decoded floats cached by lut.
            val buf = context.assets.open("luts/digicam/$key.lut").use { it.readBytes() }
            // Configs other than ARGB_8888 get a temporary copy, which is recycled below once the
            // native call returns.
            val argb = if (src.config == Bitmap.Config.ARGB_8888) src
            else src.copy(Bitmap.Config.ARGB_8888, false)
            val outArgb = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            // Layout: p[0] is the channel count, p[1..12] holds sceneToRaw row-major
            // (sceneToRaw[2][1] lands in p[8]), p[13..24] holds rawToScene row-major
            // (rawToScene[1][3] lands in p[20]), and p[25..31] holds the seven scalar fields in
            // constructor order.
            val params = FloatArray(32).also { p ->
                p[0] = cam.channels.toFloat()
                for (i in 0..3) for (j in 0..2) p[1 + i * 3 + j] = cam.sceneToRaw[i][j]
                for (i in 0..2) for (j in 0..3) p[13 + i * 4 + j] = cam.rawToScene[i][j]
                p[25] = cam.megapixels; p[26] = cam.fullWell; p[27] = cam.sharpen
                p[28] = cam.sharpenRadius; p[29] = cam.nr; p[30] = cam.bloom; p[31] = cam.fringe
            }
            // Any throwable from the native call counts as failure, the same as a false result.
            val ok = try { FilmNative.digicam(argb, outArgb, buf, params, iso, strength, seed) } catch (e: Throwable) { false }
            if (argb !== src) argb.recycle()
            // runCatching is inline, so this return leaves apply itself. On failure the unused
            // output is recycled and execution reaches the Kotlin path.
            if (ok) return outArgb
            outArgb.recycle()
        }

        // Also reached when runCatching swallowed an exception from asset reading or bitmap
        // creation above.
        return applyKotlin(context, src, cam, iso, strength, seed)
    }

    // -------- shaper: sRGB-linear scene value -> LUT coordinate 0..36 --------
    private val LOG2_018 = (Math.log(0.18) / Math.log(2.0)).toFloat()   // log2(0.18)

    private val LN2 = ln(2.0)

    // decode/encode as 4096-entry tables with linear interpolation.
    private val LUTN = 4096
    /**
     * 4097 samples of the sRGB decode taken at i / 4096, so decode can read entry i + 1 when i is
     * 4095.
     */
    private val decTab = FloatArray(LUTN + 1) { i -> val v = i / 4096.0f; if (v <= 0.04045f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat() }
    // encode's table is indexed by sqrt(v), for finer steps near black.
    private val encTab = FloatArray(LUTN + 1) { i -> val v = (i / 4096.0f); val sq = v * v; if (sq <= 0.0031308f) sq * 12.92f else (1.055 * Math.pow(sq.toDouble(), 1.0 / 2.4) - 0.055).toFloat() }
    private val invLn2 = (1.0 / LN2).toFloat()
    /**
     * Shaper window in stops relative to 0.18. It spreads 13 stops over 36 grid steps, about 2.77
     * steps per stop, so 0.18 itself lands at 8 / 13 * 36 ≈ 22.15.
     */
    private const val STOPS_LO = -8f
    private const val STOPS_HI = 5f

    /** Shaper table: 256 steps per stop from 2^-11 up, mapping log2(v) - log2(0.18)
     *  over [STOPS_LO, STOPS_HI] onto 0..36. */
    private val shTab = FloatArray(3585) { i ->
        val e = i / 256 - 11
        // Entry i stands for 2^e * (1 + (i mod 256) / 256), so the 3585 entries cover 2^-11 up to
        // 2^3 = 8, and sc is the exact log2 of that value. At 2^-11 the result is below 0 and near
        // 8 it is above 36, which is why shaper clamps.
        val sc = (e + Math.log(1.0 + (i % 256) / 256.0) / LN2).toFloat()
        (((sc - LOG2_018) - STOPS_LO) / (STOPS_HI - STOPS_LO)) * 36f
    }

    /** Linear interpolation inside the 4096-entry tables, [v] in [0,1]. */
    private fun decode(v: Float): Float {
        // Scaling by 4096 and capping the index at 4095 lets v = 1 use fraction 1 on the last
        // interval and return decTab[4096]. Example: v = 0.5 gives p = 2048 with fraction 0, so
        // the result is decTab[2048] ≈ 0.214.
        val p = v.coerceIn(0f, 1f) * LUTN
        val i = min(p.toInt(), LUTN - 1)
        return decTab[i] + (decTab[i + 1] - decTab[i]) * (p - i)
    }

    private fun encode(v: Float): Float {
        // Entry i holds the encode of (i / 4096)², so the lookup position is sqrt(v) * 4096.
        // Example: v = 0.25 gives p = 2048 and encTab[2048] ≈ 0.537, while values near black get
        // much finer steps than a linear index would give.
        val p = sqrt(v.coerceIn(0f, 1f)) * LUTN
        val i = min(p.toInt(), LUTN - 1)
        return encTab[i] + (encTab[i + 1] - encTab[i]) * (p - i)
    }

    /**
     * The 1e-30 floor keeps zero or negative input from giving -Infinity or NaN; applyKotlin calls
     * this only for values above 1.
     */
    private fun log2(v: Float): Float = ln(max(v, 1e-30f)) * invLn2

    /** Shaper lookup via the float's exponent and top mantissa bits,
     *  linearly interpolated in shTab. */
    private fun shaper(v: Float): Float {
        // The value is positive after the max, so the sign bit is 0. bits ushr 15 is then the
        // biased exponent times 256 plus the top 8 mantissa bits, which matches shTab's 256 steps
        // per octave.
        val bits = max(v, 1e-30f).toRawBits()
        // Subtracting (127 - 11) * 256 = 29696 moves exponent -11 to index 0.
        val idx = (bits ushr 15) - (127 - 11) * 256   // (e + 11) * 256 + top-8 mantissa bits
        val y = when {
            // Below 2^-11 the value sits at the bottom of the grid; at 8 or above (idx 3584) it
            // sits at the top.
            idx < 0 -> 0f
            idx >= 3584 -> 36f
            else -> {
                // The low 15 mantissa bits times 2^-15 give the position between entries idx and
                // idx + 1.
                val x = (bits and 0x7fff) * 3.0517578e-05f
                shTab[idx] + (shTab[idx + 1] - shTab[idx]) * x
            }
        }
        return y.coerceIn(0f, 36f)
    }

    /** Apply the rendering LUT to a linear RGB value, writing RGB to [out]. */
    private fun render(lut: FloatArray, pr0: Float, pg0: Float, pb0: Float, out: FloatArray) {
        // Each channel is shaped on its own, so the grid is indexed in per-channel log exposure.
        val pr = shaper(pr0); val pg = shaper(pg0); val pb = shaper(pb0)   // in 0..36
        // Capping at 35 keeps the +1 neighbours inside the 37-point grid; a coordinate of exactly
        // 36 uses cell 35 with fraction 1.
        val i0 = min(pr.toInt(), 35); val j0 = min(pg.toInt(), 35); val k0 = min(pb.toInt(), 35)
        val fr = pr - i0; val fg = pg - j0; val fb = pb - k0              // in 0..1
        // Tetrahedral interpolation: one of 6 tetrahedra, keyed on the ordering
        // of the fractionals.
        val s0: Int; val s1: Int; val w1: Float; val w2: Float; val w3: Float
        // The branch walks from the base corner along the axis with the largest fraction, then the
        // second, then to the far corner; s0 and s1 are the offsets of the two middle vertices.
        // Example fr = 0.6, fg = 0.3, fb = 0.1: s0 = DR, s1 = DR + DG, w1 = 0.3, w2 = 0.2, w3 =
        // 0.1 and w0 = 0.4, summing to 1.
        when {
            fr > fg -> when {
                fg > fb -> { s0 = DR; s1 = DR + DG; w1 = fr - fg; w2 = fg - fb; w3 = fb }
                fr > fb -> { s0 = DR; s1 = DR + DB; w1 = fr - fb; w2 = fb - fg; w3 = fg }
                else -> { s0 = DB; s1 = DB + DR; w1 = fb - fr; w2 = fr - fg; w3 = fg }
            }
            fb > fg -> { s0 = DB; s1 = DB + DG; w1 = fb - fg; w2 = fg - fr; w3 = fr }
            fb > fr -> { s0 = DG; s1 = DG + DB; w1 = fg - fb; w2 = fb - fr; w3 = fr }
            else -> { s0 = DG; s1 = DG + DR; w1 = fg - fr; w2 = fr - fb; w3 = fb }
        }
        val w0 = 1f - (w1 + w2 + w3)
        val base = i0 * DR + j0 * DG + k0 * DB
        // c01 is the opposite corner (i0 + 1, j0 + 1, k0 + 1). The four weights are barycentric,
        // so a point on a grid node returns that node's stored triple.
        val c00 = base; val c10 = base + s0; val c11 = base + s1; val c01 = base + DR + DG + DB
        for (c in 0..2) {
            out[c] = w0 * lut[c00 + c] + w1 * lut[c10 + c] + w2 * lut[c11 + c] + w3 * lut[c01 + c]
        }
    }

    // -------- corrections --------

    /** Running-sum box blur along [n] samples of each of [lines] strided lines. */
    private fun boxPass(src: FloatArray, sBase: Int, dst: FloatArray, dBase: Int,
                        lines: Int, n: Int, lineStep: Int, stride: Int, rad: Int) {
        // The window holds 2 * rad + 1 samples, with indices past either end clamped to the end
        // sample. Example rad = 1 on [a, b, c, d]: the first output is (a + a + b) / 3, then c is
        // added and a removed to give (a + b + c) / 3. The cost per output does not depend on the
        // radius. src and dst must be distinct, since samples already passed are read again when
        // subtracted.
        val inv = 1f / (2 * rad + 1)
        val hi = n - 1
        for (l in 0 until lines) {
            val s = sBase + l * lineStep
            val d = dBase + l * lineStep
            var sum = 0f
            for (x in 0..2 * rad) sum += src[s + min(max(x - rad, 0), hi) * stride]
            for (x in 0 until n) {
                dst[d + x * stride] = sum * inv
                sum += src[s + min(x + rad + 1, hi) * stride] - src[s + max(x - rad, 0) * stride]
            }
        }
    }

    /** Blur a w x h rectangle starting at [aBase] of a plane with row [pitch], in place. */
    private fun blurRect(a: FloatArray, aBase: Int, tmp: FloatArray, tBase: Int,
                         pitch: Int, w: Int, h: Int, rad: Int) {
        // A zero radius or an empty rectangle leaves the data unchanged.
        if (rad == 0 || w <= 0 || h <= 0) return
        // Each round blurs rows into tmp, then columns back into a, so tmp must cover the same
        // offsets as the rectangle. Only samples inside the rectangle are read.
        repeat(2) {   // two running-sum passes (horizontal, then vertical)
            boxPass(a, aBase, tmp, tBase, h, w, pitch, 1, rad)
            boxPass(tmp, tBase, a, aBase, w, h, 1, pitch, rad)
        }
    }

    /** 4:2:0 chroma in place: 2x2-average downsample to half res, blur the
     *  half-res planes, then bilinear-upsample back. */
    private fun chromaHalf(ch1: FloatArray, ch2: FloatArray, half1: FloatArray,
                           half2: FloatArray, tmp: FloatArray, cw: Int, ch: Int, rad: Int) {
        // Half sizes round up. With an odd width the last half column averages the last full
        // column with itself, so cw = 5 gives hw = 3.
        val hw = (cw + 1) / 2; val hh = (ch + 1) / 2
        for (y in 0 until hh) {
            val y0 = min(y * 2, ch - 1); val y1 = min(y * 2 + 1, ch - 1)
            for (x in 0 until hw) {
                val x0 = min(x * 2, cw - 1); val x1 = min(x * 2 + 1, cw - 1)
                val i = y0 * cw + x0; val j = y0 * cw + x1
                val k = y1 * cw + x0; val m = y1 * cw + x1
                half1[y * hw + x] = 0.25f * (ch1[i] + ch1[j] + ch1[k] + ch1[m])
                half2[y * hw + x] = 0.25f * (ch2[i] + ch2[j] + ch2[k] + ch2[m])
            }
        }
        // halfTmp can serve both blurs because each blur ends with its data back in its own half
        // plane.
        blurRect(half1, 0, tmp, 0, hw, hw, hh, rad)
        blurRect(half2, 0, tmp, 0, hw, hw, hh, rad)
        for (y in 0 until ch) {
            // Maps full-resolution centres onto half-resolution centres. For example, y = 3 gives
            // sy = 1.25, which blends half rows 1 and 2 with weight 0.25; y = 0 clamps to row 0.
            val sy = max(0f, (y - 0.5f) * 0.5f)
            val y0 = sy.toInt(); var y1 = y0 + 1; val ty: Float
            // At the last half row the lower neighbour is clamped and its weight is set to 0.
            if (y1 < hh) ty = sy - y0 else { y1 = hh - 1; ty = 0f }
            for (x in 0 until cw) {
                val sx = max(0f, (x - 0.5f) * 0.5f)
                val x0 = sx.toInt(); var x1 = x0 + 1; val tx: Float
                if (x1 < hw) tx = sx - x0 else { x1 = hw - 1; tx = 0f }
                val i = y0 * hw + x0; val j = y0 * hw + x1
                val k = y1 * hw + x0; val m = y1 * hw + x1
                val top1 = half1[i] + (half1[j] - half1[i]) * tx
                val bot1 = half1[k] + (half1[m] - half1[k]) * tx
                ch1[y * cw + x] = top1 + (bot1 - top1) * ty
                val top2 = half2[i] + (half2[j] - half2[i]) * tx
                val bot2 = half2[k] + (half2[m] - half2[k]) * tx
                ch2[y * cw + x] = top2 + (bot2 - top2) * ty
            }
        }
    }

    /**
     * Integer hash of the seed, so nearby seeds give unrelated tile offsets; Int multiplication
     * wraps on overflow.
     */
    private fun mix(v: Int): Int {
        var h = v * -0x61c88647 xor -0x7a143595   // 0x9e3779b9, 0x85ebca6b
        h = (h xor (h ushr 13)) * -0x3d4d51cb     // 0xc2b2ae35
        return (h ushr 16) xor h
    }

    private fun applyKotlin(context: Context, src: Bitmap, cam: Camera,
                            iso: Int, strength: Float, seed: Int): Bitmap {
        val key: String = cam.key
        val W = src.width; val H = src.height
        // ISO 50 gives gain 1, ISO 400 gives 4, and anything above 1600 gives 16. Denoise grows
        // with the square root of gain, so ultracompact2008 at ISO 400 gets nrAmt = 1.0 * 2 = 2.
        val gain = (iso / 100f).coerceIn(1f, 16f)
        val nrAmt = cam.nr * sqrt(gain)
        val sharpAmt = cam.sharpen
        val bloomSt = cam.bloom
        val fringeSt = cam.fringe
        val strength = strength.coerceIn(0f, 1f)

        // processing resolution: about one cell per sensor pixel
        val S = (sqrt(W.toFloat() * H / (cam.megapixels * 1e6f)) + 0.5f).toInt().coerceIn(1, 4)
        val cw = (W + S - 1) / S; val ch = (H + S - 1) / S

        val lut = lut(context, key)
        val tile = noiseTile()
        // floorMod keeps negative hashes in 0..1023.
        val oxBase = Math.floorMod(mix(seed), NT)
        val oyBase = Math.floorMod(mix(seed xor 0x5bd1e995), NT)
        // shot-noise variance per unit raw signal
        val noiseVar = gain / cam.fullWell
        val readNoise = READ_NOISE / gain
        val readStd = sqrt(2.5f * 2.5f + readNoise * readNoise) * gain / cam.fullWell
        val readVar = readStd * readStd
        val noiseAmp = 0.03125f   // 1/32: undoes the tile's int8 scale

        // Hoisted loop invariants (the inner loop runs once per cell).
        val s2r = cam.sceneToRaw; val r2s = cam.rawToScene
        val c0r = r2s[0][0]; val c0g = r2s[0][1]; val c0b = r2s[0][2]; val c0e = r2s[0][3]
        val c1r = r2s[1][0]; val c1g = r2s[1][1]; val c1b = r2s[1][2]; val c1e = r2s[1][3]
        val c2r = r2s[2][0]; val c2g = r2s[2][1]; val c2b = r2s[2][2]; val c2e = r2s[2][3]
        // Any channel count other than 4 takes the 3-channel path, where the fourth raw channel
        // and its noise are zero.
        val rgbCam = cam.channels != 4
        // This is about 0.1845. Fringe adds it to Y and adds 0.85 or 0.45 minus it to the
        // difference planes, so each unit converts back to the colour (0.45, -0.08, 0.85).
        val fringeY = 0.45f * 0.299f + (-0.08f) * 0.587f + 0.85f * 0.114f   // BT.601 luma of (0.45,-0.08,0.85)

        // band overlap in cells (even)
        val ovl = ((ceil(16f / S).toInt() + 1) / 2) * 2
        val CW = cw; val CH = ch
        val SCL = S

        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val threads = min(4, Runtime.getRuntime().availableProcessors()).coerceAtLeast(1)
        val pool = Executors.newFixedThreadPool(threads)
        val bands = (0 until ch step BAND).toList()
        // Workers catch everything themselves, so get() below only waits. The first recorded error
        // is rethrown after shutdown, and the partly written output is dropped.
        val firstErr = AtomicReference<Throwable?>(null)
        bands.map { y0 ->
            pool.submit(Runnable {
        try {
            val rgbOut = FloatArray(3)
            // The band reads ovl extra cell rows above and below so blurs, bloom and chroma near
            // its edges see real neighbours. Only rows y0 until y1 are written out.
            val yLo = max(0, y0 - ovl)
            val y1 = min(CH, y0 + BAND)
            val yHi = min(CH, y1 + ovl)
            val bh = yHi - yLo
            val n = CW * bh
            val lh = FloatArray(n)                              // highlight log2
            // hot and the min/max bounds, kept in band coordinates, confine bloom and fringe to
            // the highlight area; maxMy stays -1 when the band has none.
            val hot = BooleanArray(CW)                          // columns holding highlights
            // Y, b - Y, r - Y; R, G, B after the final conversion
            val pr = FloatArray(n); val pg = FloatArray(n); val pb = FloatArray(n)
            var minMx = CW; var maxMx = -1; var minMy = bh; var maxMy = -1

            // box-downsample the band's source rows (with overlap) to cells
            val sy0 = yLo * SCL
            // Source rows for cells yLo until yHi, clipped at the image bottom. The same pixels
            // are reused later for the strength blend.
            val sy1 = min(H, yHi * SCL)
            val nsrc = sy1 - sy0
            val argbSrc = IntArray(nsrc * W)
            src.getPixels(argbSrc, 0, W, 0, sy0, W, nsrc)
            val lin0 = FloatArray(n); val lin1 = FloatArray(n); val lin2 = FloatArray(n)
            // fraction of clipped source pixels per cell
            val clipFrac = FloatArray(n)
            val cnt = FloatArray(n)
            for (sy in 0 until nsrc) {
                // Each source pixel adds to exactly one cell of the band.
                val yc = (sy0 + sy) / SCL - yLo
                val rowBase = yc * CW; val srcRow = sy * W
                for (sx in 0 until W) {
                    val c = argbSrc[srcRow + sx]
                    val xc = rowBase + sx / SCL
                    val ri = (c shr 16) and 0xFF; val gi = (c shr 8) and 0xFF; val bi = c and 0xFF
                    lin0[xc] += ri / 255f; lin1[xc] += gi / 255f; lin2[xc] += bi / 255f
                    if (ri >= 255 || gi >= 255 || bi >= 255) clipFrac[xc] += 1f
                    cnt[xc] += 1f
                }
            }
            for (xc in 0 until n) {              // average of sRGB codes, then decode to linear
                val inv = 1f / max(cnt[xc], 1f)
                lin0[xc] = decode(lin0[xc] * inv)
                lin1[xc] = decode(lin1[xc] * inv)
                lin2[xc] = decode(lin2[xc] * inv)
                // After this step clipFrac is the share of the cell's pixels in which any channel
                // reached 255.
                clipFrac[xc] *= inv
            }

            for (dy in 0 until bh) {
                val gy = yLo + dy
                val dyO = dy * CW
                // Tile row from the global cell row gy, times 4096 bytes per tile row (1024 cells
                // of 4 bytes). Using gy rather than dy gives the overlapping rows of neighbouring
                // bands identical noise.
                val noiseRow = ((gy + oyBase) and (NT - 1)) shl (NT2 + 2)
                for (dx in 0 until CW) {
                    val i = dyO + dx
                    val lr = lin0[i]; val lg = lin1[i]; val lb = lin2[i]
                    // scene -> raw
                    var r0 = s2r[0][0] * lr + s2r[0][1] * lg + s2r[0][2] * lb
                    var r1 = s2r[1][0] * lr + s2r[1][1] * lg + s2r[1][2] * lb
                    var r2 = s2r[2][0] * lr + s2r[2][1] * lg + s2r[2][2] * lb
                    val r3 = if (rgbCam) 0f else s2r[3][0] * lr + s2r[3][1] * lg + s2r[3][2] * lb
                    var mx = max(r0, max(r1, r2))
                    if (!rgbCam && r3 > mx) mx = r3
                    // mostly clipped cell: treat as at least 2x saturation
                    if (clipFrac[i] >= 0.5f && 2.0f > mx) mx = 2.0f
                    // lh is log2 of the peak raw channel above saturation, so raw 4 gives 2; cells
                    // at or below 1 keep 0.
                    if (mx > 1f) {     // above saturation: record highlight
                        lh[i] = log2(mx)
                        hot[dx] = true
                        if (dx < minMx) minMx = dx; if (dx > maxMx) maxMx = dx
                        if (dy < minMy) minMy = dy; if (dy > maxMy) maxMy = dy
                    }
                    // per-channel raw noise: tile * amp * sqrt(var_shot * raw_c + var_read)
                    val ni = noiseRow + (((dx + oxBase) and (NT - 1)) shl 2)
                    // Raw values are clamped to 0..1 for the variance, so channels past saturation
                    // get no more noise than saturated ones. The noise is mapped back with
                    // rawToScene and added to the original scene value.
                    val d0 = tile[ni] * noiseAmp * sqrt(noiseVar * r0.coerceIn(0f, 1f) + readVar)
                    val d1 = tile[ni + 1] * noiseAmp * sqrt(noiseVar * r1.coerceIn(0f, 1f) + readVar)
                    val d2 = tile[ni + 2] * noiseAmp * sqrt(noiseVar * r2.coerceIn(0f, 1f) + readVar)
                    val d3 = if (rgbCam) 0f else tile[ni + 3] * noiseAmp * sqrt(noiseVar * r3.coerceIn(0f, 1f) + readVar)
                    val mr = lr + (c0r * d0 + c0g * d1 + c0b * d2 + c0e * d3)
                    val mg = lg + (c1r * d0 + c1g * d1 + c1b * d2 + c1e * d3)
                    val mb = lb + (c2r * d0 + c2g * d1 + c2b * d2 + c2e * d3)
                    // reproduction LUT -> Y / color differences
                    render(lut, max(mr, 0f), max(mg, 0f), max(mb, 0f), rgbOut)
                    val r = rgbOut[0]; val g = rgbOut[1]; val b = rgbOut[2]
                    val y = 0.299f * r + 0.587f * g + 0.114f * b
                    pr[dyO + dx] = y; pg[dyO + dx] = b - y; pb[dyO + dx] = r - y
                }
            }

            // --- clipped-highlight bloom ---
            // Vertical exponential spread (down and up) of the highlight log2,
            // pulling Y toward white and desaturating.
            val blurBuf = FloatArray(n + (CW + bh) * 2 + 8)
            val bloomTmp = FloatArray(n + (CW + bh) * 2 + 8)
            if (maxMy >= 0) {
                if (bloomSt > 0f) {
                    // Example bloom 0.8 at S = 2: span = 2.7, alen = 1.35 cells, amt = 0.16 * 0.8
                    // * 2.7 / 1.35 = 0.256 and adecay ≈ 0.26. When alen is 1, adecay is 0 and only
                    // the cell's own value counts.
                    val span = min(bloomSt * 1.5f + 1.5f, 3.5f)
                    val alen = max(span / SCL, 1f)
                    val amt = 0.16f * bloomSt * span / alen
                    val adecay = 1f - 1f / alen
                    var c = minMx
                    while (c <= maxMx) {
                        if (hot[c]) {
                            var run = 0f
                            // A downward pass stores decaying sums in blurBuf. The upward pass
                            // adds its own sums, and subtracting lh[i] removes the centre counted
                            // twice. A lone cell with lh = 1 and adecay 0.26 yields sp = 1 there,
                            // 0.26 one row away and about 0.068 two rows away.
                            for (yy in 0 until bh) { run = run * adecay + lh[yy * CW + c]; blurBuf[yy * CW + c] = run }
                            var run2 = 0f
                            for (yy in bh - 1 downTo 0) {
                                val i = yy * CW + c
                                run2 = run2 * adecay + lh[i]
                                val sp = blurBuf[i] + run2 - lh[i]
                                // k is capped at 1, which sets Y to 1 and both differences to 0,
                                // i.e. full white.
                                val k = min(amt * sp, 1f)
                                pr[i] += (1f - pr[i]) * k; pg[i] *= (1f - k); pb[i] *= (1f - k)
                            }
                        }
                        c++
                    }
                }
                // --- highlight fringe ---
                // Where the blurred clip mask exceeds the local mask, add a
                // purple (0.45, -0.08, 0.85) tint.
                if (fringeSt > 0f) {
                    // The six-cell margin lets the blurred mask spread past the highlight box
                    // before the clamp at the band edges.
                    val off = 6     // margin around the highlight box
                    val cLo = max(0, minMx - off); val cHi = min(CW - 1, maxMx + off)
                    val rLo = max(0, minMy - off); val rHi = min(bh - 1, maxMy + off)
                    // Rewriting the box is needed because blurBuf still holds bloom sums in hot
                    // columns. The mask is the highlight log2 capped at 1.
                    for (yy in rLo..rHi) for (c in cLo..cHi) {
                        blurBuf[yy * CW + c] = min(lh[yy * CW + c], 1f)
                    }
                    // The blur radius is 2 cells at S = 1 and 1 cell otherwise.
                    blurRect(blurBuf, rLo * CW + cLo, bloomTmp, rLo * CW + cLo, CW,
                        cHi - cLo + 1, rHi - rLo + 1, if (SCL == 1) 2 else 1)
                    for (yy in rLo..rHi) for (c in cLo..cHi) {
                        val i = yy * CW + c
                        // diff is positive only where nearby highlights outweigh the cell's own
                        // mask, i.e. in a ring just outside clipped areas. Example fringe 0.6 with
                        // diff 0.5: f = 0.27, which adds about 0.05 to Y.
                        val diff = blurBuf[i] - min(lh[i], 1f)
                        if (diff > 0f) {
                            val f = diff * fringeSt * 0.9f
                            pr[i] += f * fringeY; pg[i] += (0.85f - fringeY) * f; pb[i] += (0.45f - fringeY) * f
                        }
                    }
                }
            }

            // chroma blur radius, capped so it stays inside the band overlap
            val nrRad = min((1.25f * nrAmt + 0.5f).toInt(), 6)
            val satRad = (nrRad.toFloat() / SCL + 0.5f).toInt()
            val segRad = min(satRad, max(0, ovl - 4) / 4)
            val sw = (CW + 1) / 2; val sh = (bh + 1) / 2
            val halfN = sw * sh
            val chHalf1 = FloatArray(halfN); val chHalf2 = FloatArray(halfN)
            val halfTmp = FloatArray(halfN)
            chromaHalf(pg, pb, chHalf1, chHalf2, halfTmp, cw = CW, ch = bh, rad = segRad)
            // Share by which luma moves toward its blur: nrAmt = 2 gives 0.49, nrAmt at or below
            // 0.6 gives 0, and 0.75 is the ceiling.
            var chromaKeep = ((nrAmt - 0.6f) * 0.35f).coerceIn(0f, 0.75f)

            // luma denoise (mix toward the blur), then thresholded unsharp mask
            if (chromaKeep > 0f || sharpAmt > 0f) {
                // Radius is in cells, rounded and at least 1. The copy is needed because blurRect
                // works in place.
                val sharpRad = max(1, (cam.sharpenRadius + 0.5f).toInt())
                System.arraycopy(pr, 0, blurBuf, 0, n)
                blurRect(blurBuf, 0, bloomTmp, 0, CW, CW, bh, sharpRad)
                val gain_ = 1.6f * sharpAmt
                for (y in 0 until bh) for (x in 0 until CW) {
                    val i = y * CW + x
                    val y0 = pr[i]                                        // luma
                    val sbv = blurBuf[i]
                    val kept = y0 + (sbv - y0) * chromaKeep
                    val diff = kept - sbv
                    val softd = if (diff > 0.004f) diff - 0.004f else if (diff < -0.004f) diff + 0.004f else 0f
                    pr[i] = kept + gain_ * softd
                }
            }

            // Y / color differences back to R, G, B
            for (i in 0 until n) {
                val yv = pr[i]
                val r = pb[i] + yv; val b = pg[i] + yv
                val g = (yv - 0.299f * r - 0.114f * b) / 0.587f
                pr[i] = r; pg[i] = g; pb[i] = b
            }

            // bilinear upscale of this band's own rows -> out
            val rowBuf = IntArray(W)
            // Only the band's own rows are written, so every output row comes from exactly one
            // band.
            val oy0s = y0 * SCL; val oy1s = min(H, y1 * SCL)
            val invS = 1f / SCL
            for (oy in oy0s until oy1s) {
                // Pixel centres map to cell coordinates relative to yLo. For example, S = 2, oy =
                // 5 and yLo = 0 give 2.25, blending cell rows 2 and 3 with weight 0.25. The
                // overlap keeps cy1 inside the band except at the image bottom, where both rows
                // clamp to the last one.
                val syF = max(0f, (oy + 0.5f) * invS - 0.5f - yLo)
                var cy0 = syF.toInt(); var cy1 = cy0 + 1; val wy: Float
                if (cy1 < bh) wy = syF - cy0 else { cy1 = bh - 1; cy0 = bh - 1; wy = 0f }
                val rowS = (oy - sy0) * W
                for (ox in 0 until W) {
                    val sxF = max(0f, (ox + 0.5f) * invS - 0.5f)
                    var cx0 = sxF.toInt(); var cx1 = cx0 + 1; val wx: Float
                    if (cx1 < CW) wx = sxF - cx0 else { cx1 = CW - 1; cx0 = CW - 1; wx = 0f }
                    val i0 = cy0 * CW + cx0; val i1 = cy0 * CW + cx1
                    val j0 = cy1 * CW + cx0; val j1 = cy1 * CW + cx1
                    var iy = pr[i0] + (pr[i1] - pr[i0]) * wx; var iy1 = pr[j0] + (pr[j1] - pr[j0]) * wx
                    var rr = iy + (iy1 - iy) * wy
                    iy = pg[i0] + (pg[i1] - pg[i0]) * wx; iy1 = pg[j0] + (pg[j1] - pg[j0]) * wx
                    var gg = iy + (iy1 - iy) * wy
                    iy = pb[i0] + (pb[i1] - pb[i0]) * wx; iy1 = pb[j0] + (pb[j1] - pb[j0]) * wx
                    var bb = iy + (iy1 - iy) * wy
                    // blend with the original in linear light
                    val orig = argbSrc[rowS + ox]
                    // Below full strength the result is mixed with the source in linear light. The
                    // source byte goes through the dec8 table, the result through decode, and the
                    // mix is re-encoded; at strength 1 this step is skipped.
                    if (strength < 1f) {
                        rr = encode(dec8[(orig shr 16) and 0xFF] + (decode(rr) - dec8[(orig shr 16) and 0xFF]) * strength)
                        gg = encode(dec8[(orig shr 8) and 0xFF] + (decode(gg) - dec8[(orig shr 8) and 0xFF]) * strength)
                        bb = encode(dec8[orig and 0xFF] + (decode(bb) - dec8[orig and 0xFF]) * strength)
                    }
                    // round-to-nearest float→u8
                    rowBuf[ox] = (0xFF shl 24) or
                        ((rr.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 16) or
                        ((gg.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 8) or
                        (bb.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
                }
                // Rows from different bands never overlap, but setPixels calls on the shared
                // bitmap are serialized.
                synchronized(out) { out.setPixels(rowBuf, 0, W, 0, oy, W, 1) }
            }
        } catch (t: Throwable) { firstErr.compareAndSet(null, t) }
            })
        }.forEach { it.get() }
        // Called only after every band has finished, so no worker is still writing when out is
        // returned or the error is rethrown.
        pool.shutdown()
        firstErr.get()?.let { throw it }
        return out
    }

    /**
     * Kept even, so band starts stay even for the chroma alignment that ovl relies on.
     */
    private const val BAND = 192   // cell rows per worker band
    /**
     * Must equal log2(NT); noiseRow shifts by NT2 + 2 because each tile cell holds four bytes.
     */
    private const val NT2 = 10     // log2(NT)

    /** sRGB decode of 8-bit values for the strength blend. */
    private val dec8 = FloatArray(256) { i -> val v = i / 255f; if (v <= 0.04045f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat() }
}
