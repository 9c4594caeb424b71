package org.raldavel.film.camera

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import java.util.Random
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Rangefinder viewfinder overlay: a vignette, bright-line frames, a
 * focusing patch and LED readouts.
 *
 * With [eye] set, the finder picture shrinks and shifts with the eye
 * position, and a 3D eyepiece chassis is drawn over it whose planes
 * shift at different rates for parallax.
 */
internal object Rangefinder {

    /** Eyepiece state read by [draw]. */
    var eye = false
    /**
     * These are multiplied by the shift rates times the shorter side, and nothing here clamps
     * them.
     */
    var eyeX = 0f
    var eyeY = 0f

    /** Body drawable shown around the eyepiece, with its origin offset
     *  and size. */
    var body: Drawable? = null
    /**
     * bodyOrigin is subtracted as a translation, and a bodySize width of 0 or less draws no body.
     */
    var bodyOrigin = floatArrayOf(0f, 0f)
    var bodySize = floatArrayOf(0f, 0f)

    /** Picture shrink when looking into the eyepiece. */
    const val IMAGE_SCALE = 0.80f
    /** Picture shift per unit of eyeX/eyeY, as a fraction of the
     *  shorter side. */
    const val IMAGE_SHIFT = 0.13f
    /** Glass plane shift per unit of eyeX/eyeY, as a fraction of the
     *  shorter side. */
    const val TUBE_SHIFT = 0.075f
    /** Glass and step plane sizes, relative to the lip aperture, and
     *  the step plane shift. */
    const val GLASS_SCALE = 0.76f
    const val STEP_SCALE = 0.90f
    const val STEP_SHIFT = 0.04f

    /** Focusing patch size, as a fraction of the shorter side. */
    const val PATCH_SHORT = 0.15f
    const val PATCH_LONG = 0.21f

    /**
     * Each entry is two focal lengths framed together.
     */
    private val pairs = listOf(28 to 90, 35 to 135, 50 to 75)

    /** The frame pair whose one focal length is nearest to [focal]. */
    private fun pairFor(focal: Int): Pair<Int, Int> {
        val all = ArrayList<Pair<Int, Int>>()
        for (p in pairs) {
            all.add(p.first to p.second)
            all.add(p.second to p.first)
        }
        // Both orders of each pair are candidates, so the returned second is the partner of
        // whichever focal length is nearest on a log scale. For focal 40, ln(40/35)=0.13 beats
        // ln(50/40)=0.22, giving (35, 135). Focal is held at 1 or more, so the ratio never divides
        // by zero.
        return all.minByOrNull { abs(ln(it.first.toDouble() / focal.coerceAtLeast(1))) }
            ?: (50 to 75)
    }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.SQUARE
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val seg = Paint(Paint.ANTI_ALIAS_FLAG)

    private val path = Path()
    private val rect = RectF()
    private const val LINE = 0xFFF7F2E6.toInt()   // warm light
    private const val LED = 0xFFFF2B1C.toInt()    // red
    private const val LED_GLOW = 0x99FF2B1C.toInt()

    /** Portrait bounds are rotated so the finder is always drawn
     *  landscape. */
    fun draw(
        c: Canvas, w: Float, h: Float, d: Float,
        focal: Int, seconds: Double?, meterStops: Float?,
    ) {
        // Nothing is drawn for an empty or inverted size.
        if (w <= 0f || h <= 0f) return
        if (h > w) {
            c.save()
            c.rotate(90f, w / 2f, h / 2f)
            // Rotating about the center turns the view into an h-by-w landscape area. This shift
            // moves that area so its center lands on the view center. For w=1080, h=1920 the shift
            // is (-420, 420), and drawLevel gets the sizes swapped.
            c.translate(w / 2f - h / 2f, h / 2f - w / 2f)
            drawLevel(c, h, w, d, focal, seconds, meterStops)
            c.restore()
        } else drawLevel(c, w, h, d, focal, seconds, meterStops)
    }

    private fun drawLevel(
        c: Canvas, w: Float, h: Float, d: Float,
        focal: Int, seconds: Double?, meterStops: Float?,
    ) {
        val f = minOf(w, h)
        if (eye) {
            // Finder image first, shrunk and shifted with the eye.
            c.save()
            // The translate wraps the scale, so the shift is in full-size pixels. With eyeX=1 on a
            // 1080 shorter side the picture moves 140.4 px, while it is drawn at 80% about the
            // center.
            c.translate(eyeX * IMAGE_SHIFT * f, eyeY * IMAGE_SHIFT * f)
            c.scale(IMAGE_SCALE, IMAGE_SCALE, w / 2f, h / 2f)
            finderImage(c, w, h, d, focal, seconds, meterStops, f)
            c.restore()
            // Chassis last — it stands in front of the glass.
            eyepiece3d(c, w, h, d, f)
            return
        }
        finderImage(c, w, h, d, focal, seconds, meterStops, f)
    }

    /** The finder display itself: vignette + frames + patch + readouts. */
    private fun finderImage(
        c: Canvas, w: Float, h: Float, d: Float,
        focal: Int, seconds: Double?, meterStops: Float?, f: Float,
    ) {
        // Line width follows d but never drops below 0.45% of the shorter side: d=3 and f=1080
        // give 4.86, not 4.8.
        val s = (1.6f * d).coerceAtLeast(0.0045f * f)
        val diag = hypot(w / 2.0, h / 2.0).toFloat()
        // Rebuild the vignette when the size or the eye mode changes.
        val key = (w * 10000 + h) * if (eye) -1f else 1f
        if (vignette == null || vignetteFor != key) {
            vignette = if (eye) RadialGradient(
                w / 2f, h / 2f, diag,
                intArrayOf(0x00000000, 0x00000000, 0x40000000, 0xE0000000.toInt()),
                floatArrayOf(0f, 0.55f, 0.80f, 0.97f),
                Shader.TileMode.CLAMP,
            ) else RadialGradient(
                w / 2f, h / 2f, diag,
                intArrayOf(0x00000000, 0x00000000, 0x55000000, 0xB0000000.toInt()),
                floatArrayOf(0f, 0.62f, 0.86f, 1f),
                Shader.TileMode.CLAMP,
            )
            vignetteFor = key
        }
        fill.color = 0xFF000000.toInt()
        fill.shader = vignette
        c.drawRect(0f, 0f, w, h, fill)
        fill.shader = null

        // The main frame sits at a fixed inset, wider in the eyepiece.
        val inset = f * (if (eye) 0.09f else 0.055f)
        val frame = RectF(inset, inset, w - inset, h - inset)
        val wide = pairFor(focal).second
        // Width changed? re-mask the shared glow paint.
        if (glowFor != s) {
            glow.maskFilter = BlurMaskFilter(s * 2.6f, BlurMaskFilter.Blur.NORMAL)
            glowFor = s
        }

        // Main frame, open at the bottom center.
        brightFrame(c, frame, s, full = true)

        // Partner focal-length frame, nested inside as corner brackets
        // when it is smaller.
        val ratio = focal.toFloat() / wide
        // Only a longer partner gives a ratio below 0.97 and so a nested frame. Focal 28 pairs
        // with 90, and the inner frame spans 28/90 ≈ 31% of the main one. Focal 90 pairs with 28
        // and draws none. The ratio uses focal itself, so focal 40 against 135 gives 30%.
        if (ratio < 0.97f) {
            val iw = frame.width() * ratio
            val ih = frame.height() * ratio
            val inner = RectF(w / 2f - iw / 2f, h / 2f - ih / 2f, w / 2f + iw / 2f, h / 2f + ih / 2f)
            brightFrame(c, inner, s * 0.9f, full = false)
        }

        // Focusing patch at the center.
        val pw = f * PATCH_LONG
        val ph = f * PATCH_SHORT
        rect.set(w / 2f - pw / 2f, h / 2f - ph / 2f, w / 2f + pw / 2f, h / 2f + ph / 2f)
        fill.maskFilter = BlurMaskFilter(f * 0.012f, BlurMaskFilter.Blur.NORMAL)
        fill.color = 0x30FFF1C2
        c.drawRoundRect(rect, f * 0.01f, f * 0.01f, fill)
        fill.maskFilter = null
        fill.color = 0x14FFFFFF
        rect.inset(f * 0.008f, f * 0.008f)
        c.drawRoundRect(rect, f * 0.006f, f * 0.006f, fill)

        // Readouts under the frame, bottom-center.
        val digit = f * 0.052f
        // Readouts center on the frame's bottom edge, which brightFrame leaves open in the middle
        // 34%.
        val cy = frame.bottom
        if (meterStops != null) {
            meter(c, w / 2f, cy, digit, meterStops)
        } else if (seconds != null && seconds > 0.0) {
            figures(
                c, w / 2f, cy,
                digit, speedText(seconds),
            )
        }
    }

    /**
     * Eyepiece chassis drawn over the shrunk finder image. The step and
     * glass planes shift with the eye position at different rates, so
     * the chassis shows parallax.
     */
    private fun eyepiece3d(c: Canvas, w: Float, h: Float, d: Float, f: Float) {
        val rx = eyeX
        val ry = eyeY

        // Chassis outline and the lip aperture inside it.
        val cw = w * 0.86f
        // The chassis is never narrower than 1.38:1. For 1920×1080, cw=1651.2 and ch=min(907.2,
        // 1196.5)=907.2.
        val ch = minOf(h * 0.84f, cw / 1.38f)
        outer.set(w / 2f - cw / 2f, h / 2f - ch / 2f, w / 2f + cw / 2f, h / 2f + ch / 2f)
        val lf = f * 0.050f                     // lip width
        front.set(outer); front.inset(lf, lf)   // lip edge
        val dim = f * 0.090f                    // chassis corner radius
        // The lip corner is tighter than the chassis corner: at f=1080, dim=97.2, lf=54 and
        // rf=64.8.
        val rf = dim - lf * 0.6f                // lip corner radius

        // Step and glass planes, each scaled from the lip aperture and
        // shifted by its own rate.
        val plane2f = 0.90f; val kf = 0.04f
        val glassf = 0.76f; val kg = 0.075f
        // Each call reads front, so it must follow the lip setup. The local kf is passed as the
        // shift parameter kg. The glass moves almost twice as far as the step: with eyeX=1 and
        // f=1080, the step center moves 43.2 px and the glass 81 px.
        eyepiece3dDeep(w, rx, f, h, ry, plane2f, kf, step)
        eyepiece3dDeep(w, rx, f, h, ry, glassf, kg, back)
        val rs = rf * plane2f                   // step corner radius
        val rb = rf * glassf                    // glass corner radius

        val mat = matte()

        // ── The ring between the lip and the glass: fill, side light,
        //    shadows and grain, clipped to the ring.
        val ud = f * 0.012f                     // overlap under lip and glass
        rect.set(front); rect.inset(-ud, -ud)
        // An even-odd fill of the enlarged lip and the shrunk glass leaves a ring. The ud overlap
        // puts the ring's anti-aliased edges under the lip and glass drawn later. The shared path
        // is switched back to winding right after the clip.
        path.reset(); path.fillType = Path.FillType.EVEN_ODD
        path.addRoundRect(rect, rf + ud, rf + ud, Path.Direction.CW)
        val glassUnder = RectF(back); glassUnder.inset(ud, ud)
        path.addRoundRect(glassUnder, (rb - ud).coerceAtLeast(0f), (rb - ud).coerceAtLeast(0f), Path.Direction.CW)
        c.save(); c.clipPath(path); path.fillType = Path.FillType.WINDING
        // The paint alpha multiplies a shader's colors, so an opaque color lets the gradient's own
        // alpha through unchanged.
        fill.color = 0xFF000000.toInt()
        // dark vertical gradient, lighter at the top
        fill.shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom,
            intArrayOf(0xFF2C2B29.toInt(), 0xFF1A1918.toInt(), 0xFF0E0E0D.toInt(), 0xFF090909.toInt()),
            floatArrayOf(0f, 0.30f, 0.70f, 1f), Shader.TileMode.CLAMP,
        ); c.drawRect(rect, fill)
        fill.shader = null
        // Side light on the ring, brighter on the side eyeX points to
        // (at most alpha 14).
        val lit = { k: Float -> (k.coerceIn(0f, 1f) * 14).toInt() shl 24 or 0xFFFFFF }
        fill.shader = LinearGradient(
            front.left, 0f, front.right, 0f,
            intArrayOf(lit(-rx), 0xFFFFFF, lit(rx)),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        ); c.drawRect(rect, fill)
        fill.shader = null
        // dark halo around the glass
        glow.maskFilter = BlurMaskFilter(f * 0.05f, BlurMaskFilter.Blur.NORMAL)
        glow.color = 0xD0000000.toInt()
        glow.strokeWidth = f * 0.09f
        c.drawRoundRect(back, rb, rb, glow)
        // soft edge of the step, lit at the top
        glow.maskFilter = BlurMaskFilter(f * 0.012f, BlurMaskFilter.Blur.NORMAL)
        glow.strokeWidth = f * 0.016f
        glow.shader = LinearGradient(
            0f, step.top, 0f, step.bottom,
            intArrayOf(0x22FFFFFF, 0x08FFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.4f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Opaque, so the gradient's alpha is used as is.
        glow.color = 0xFF000000.toInt()
        c.drawRoundRect(step, rs, rs, glow)
        glow.shader = null
        // shadow cast by the lip, dropped slightly downward
        glow.maskFilter = BlurMaskFilter(f * 0.030f, BlurMaskFilter.Blur.NORMAL)
        glow.color = 0xB0000000.toInt()
        glow.strokeWidth = f * 0.050f
        c.drawRoundRect(front.left, front.top + f * 0.010f, front.right,
            front.bottom + f * 0.010f, rf, rf, glow)
        // grain
        fill.shader = mat; fill.alpha = 255
        c.drawRect(rect, fill)
        fill.shader = null
        c.restore()
        glowFor = -1f                           // glow mask changed

        // ── The glass: a dark rim shadow, then a diagonal sheen inside
        //    it that moves with eyeX.
        glow.maskFilter = BlurMaskFilter(f * 0.020f, BlurMaskFilter.Blur.NORMAL)
        glow.color = 0xF0000000.toInt()
        glow.strokeWidth = f * 0.040f
        c.drawRoundRect(back, rb, rb, glow)
        c.save(); tube.reset(); tube.addRoundRect(back, rb, rb, Path.Direction.CW)
        c.clipPath(tube)
        // The sheen band starts 25% into the glass at eyeX=0 and moves left as eyeX grows,
        // reaching -5% at eyeX=1. It is 35% of the glass width and runs diagonally from the top
        // edge to the bottom.
        val lxm = back.left + back.width() * (0.25f - 0.30f * rx)
        val lxr = lxm + back.width() * 0.35f
        fill.color = 0xFF000000.toInt()
        fill.shader = LinearGradient(
            lxm, back.top, lxr, back.bottom,
            intArrayOf(0x00FFFFFF, 0x0BFFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        ); c.drawRect(back, fill)
        fill.shader = null; c.restore()
        // Body and chassis ring on top.
        eyepieceStill(c, w, h, f, dim, rf, lf, mat)
    }

    /** Sets [into] to the lip aperture scaled by [kf], centered off the
     *  view center by [kg] times the eye offset and the shorter side. */
    private fun eyepiece3dDeep(
        w: Float, rx: Float, f: Float, h: Float, ry: Float,
        kf: Float, kg: Float, into: RectF,
    ) {
        val cx = w / 2f + rx * kg * f
        val cy = h / 2f + ry * kg * f
        into.set(cx - front.width() * kf / 2f, cy - front.height() * kf / 2f,
            cx + front.width() * kf / 2f, cy + front.height() * kf / 2f)
    }

    /**
     * This starts at 0, and s is always above 0 once the size guard passes, so the first frame
     * builds the glow mask.
     */
    private var glowFor = 0f
    private var vignette: RadialGradient? = null
    private var vignetteFor = 0f
    private var grainShader: BitmapShader? = null
    fun releaseEye() {}

    // Chassis outline, lip aperture, glass and step planes.
    private val outer = RectF(); private val front = RectF()
    private val back = RectF()
    private val step = RectF()
    private val tube = Path()

    /** Draws the body around the chassis, the chassis' drop shadow and
     *  the chassis ring with its highlights and grain. */
    private fun eyepieceStill(c: android.graphics.Canvas, w: Float, h: Float, f: Float, dim: Float, rf: Float, lf: Float, mat: android.graphics.BitmapShader) {
        // Body everywhere outside the chassis hole.
        val bm = f * 0.015f
        val bi = RectF(outer); bi.inset(bm, bm)
        path.reset(); path.fillType = Path.FillType.EVEN_ODD
        // The outer rectangle reaches one view size past every edge, and the even-odd fill cuts
        // the chassis hole. The hole is inset by bm, so the body edge tucks under the chassis
        // ring.
        path.addRect(-w, -h, 2f * w, 2f * h, Path.Direction.CW)
        path.addRoundRect(bi, dim - bm, dim - bm, Path.Direction.CW)
        c.save(); c.clipPath(path)
        // The body is drawn at its own size with bodyOrigin moved to the canvas origin, then
        // darkened. With no body, or a width of zero or less, a near-black fill is used instead.
        body?.let { b ->
            if (bodySize[0] > 0f) {
                c.save()
                c.translate(-bodyOrigin[0], -bodyOrigin[1])
                b.setBounds(0, 0, bodySize[0].toInt(), bodySize[1].toInt())
                b.draw(c)
                c.restore()
                c.drawColor(0x8A000000.toInt())     // darkening wash
            } else c.drawColor(0xFF0B0B0B.toInt())
        } ?: c.drawColor(0xFF0B0B0B.toInt())
        c.restore()
        // contact shadow: chassis drops onto the body
        path.fillType = Path.FillType.WINDING
        // An OUTER blur keeps the shadow outside the shape, so the chassis face is not darkened.
        // It is dropped by 1.8% of the shorter side.
        fill.maskFilter = BlurMaskFilter(f * 0.04f, BlurMaskFilter.Blur.OUTER)
        fill.color = 0xE0000000.toInt()
        c.drawRoundRect(outer.left, outer.top + f * 0.018f, outer.right,
            outer.bottom + f * 0.018f, dim, dim, fill)
        fill.maskFilter = null
        // chassis ring between the outline and the lip aperture
        path.reset(); path.fillType = android.graphics.Path.FillType.EVEN_ODD
        path.addRoundRect(outer, dim, dim, android.graphics.Path.Direction.CW)
        path.addRoundRect(front, rf, rf, android.graphics.Path.Direction.CW)
        c.save(); c.clipPath(path); path.fillType = android.graphics.Path.FillType.WINDING
        fill.color = 0xFF000000.toInt()
        fill.shader = LinearGradient(
            0f, outer.top, 0f, outer.bottom,
            intArrayOf(0xFF2A2A29.toInt(), 0xFF1B1B1A.toInt(), 0xFF121212.toInt(),
                0xFF0E0E0E.toInt()),
            floatArrayOf(0f, 0.25f, 0.70f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(outer, fill)
        fill.shader = null
        // soft highlight along the top of the ring
        glow.maskFilter = BlurMaskFilter(f * 0.02f, BlurMaskFilter.Blur.NORMAL)
        glow.color = 0xFF000000.toInt()
        glow.shader = LinearGradient(
            0f, outer.top, 0f, outer.top + lf * 2f,
            intArrayOf(0x1CFFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        glow.strokeWidth = lf * 0.6f
        c.drawRoundRect(outer.left + lf * 0.45f, outer.top + lf * 0.45f,
            outer.right - lf * 0.45f, outer.bottom - lf * 0.45f, dim - lf * 0.45f, dim - lf * 0.45f, glow)
        glow.shader = null
        // dark line along the lip edge
        glow.color = 0x80000000.toInt()
        glow.strokeWidth = lf * 0.35f
        glow.maskFilter = BlurMaskFilter(f * 0.01f, BlurMaskFilter.Blur.NORMAL)
        c.drawRoundRect(front, rf, rf, glow)
        // grain on the ring
        fill.shader = mat
        c.drawRect(outer, fill)
        fill.shader = null
        c.restore()
        glowFor = -1f
    }

    private fun matte(): BitmapShader {
        // The tile is built once and cached. The fixed seed makes it the same every time: about
        // 18% faint dark specks, 14% faint light ones, and the rest transparent.
        grainShader?.let { return it }
        // Fixed-seed noise tile: sparse dark and light specks.
        val n = 96
        val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val rnd = Random(23)
        for (y in 0 until n) for (x in 0 until n) {
            val t = rnd.nextFloat()
            val light = when {
                t < 0.18f -> 0x0D000000
                t > 0.86f -> 0x0AFFFFFF
                else -> 0
            }
            b.setPixel(x, y, light)
        }
        return BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            .also { grainShader = it }
    }

    /** A bright-line frame with a glow. [full] draws the whole outline,
     *  open at the bottom center; otherwise only four corner brackets. */
    private fun brightFrame(c: Canvas, r: RectF, s: Float, full: Boolean) {
        path.reset()
        // Corner bracket arms are 14% of the shorter side of r.
        val a = minOf(r.width(), r.height()) * 0.14f
        if (full) {
            // The path starts at the left end of the gap, runs around the frame and stops at the
            // right end without closing, so the gap stays open.
            val gap = r.width() * 0.34f // bottom center stays open
            path.moveTo(r.left + r.width() / 2f - gap / 2f, r.bottom)
            path.lineTo(r.left, r.bottom); path.lineTo(r.left, r.top); path.lineTo(r.right, r.top)
            path.lineTo(r.right, r.bottom); path.lineTo(r.left + r.width() / 2f + gap / 2f, r.bottom)
        } else {
            data class Br(val cx: Float, val cy: Float, val dx: Float, val dy: Float)
            val la = a
            val lb = a
            for (br in listOf(Br(r.left, r.top, 1f, 1f), Br(r.right, r.top, -1f, 1f),
                Br(r.left, r.bottom, 1f, -1f), Br(r.right, r.bottom, -1f, -1f))) {
                path.moveTo(br.cx + br.dx * la, br.cy)
                path.lineTo(br.cx, br.cy)
                path.lineTo(br.cx, br.cy + br.dy * lb)
            }
        }
        glow.color = 0x66FFF4DC
        glow.strokeWidth = s * 2.2f
        c.drawPath(path, glow)
        line.color = LINE
        line.strokeWidth = s
        c.drawPath(path, line)
    }

    /** Exposure seconds → a shutter speed readout: whole seconds print
     *  as "Ns"; shorter times print the denominator, snapped to the
     *  nearest nominal speed when within 0.18 in log terms, otherwise
     *  the rounded exact denominator. */
    fun speedText(seconds: Double): String {
        // From 0.95 s the time prints as whole seconds: 0.95 gives "1s" and 2.4 gives "2s". From
        // 9.5 up the time is rounded to an integer.
        if (seconds >= 0.95) return if (seconds < 9.5) "%.0fs".format(seconds) else "${seconds.roundToInt()}s"
        val den = 1.0 / seconds
        val nominal = intArrayOf(2, 4, 8, 15, 30, 60, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
        val n = nominal.minByOrNull { abs(ln(it / den)) } ?: den.roundToInt()
        // For 1/120 s, den is 120, the nearest nominal is 125, and ln(125/120)=0.04, so the
        // readout is "125". For 0.1 s, den is 10 and the nearest is 8 at 0.22, so the exact "10"
        // prints.
        return if (abs(ln(n / den)) < 0.18) "$n" else "${den.roundToInt()}"
    }

    // ── seven-segment digits ──────────────────────

    /** Draws [text] centered at ([cx], [cy]) as seven-segment LED
     *  digits of height [h]; '.' becomes a small dot. */
    fun figures(c: Canvas, cx: Float, cy: Float, h: Float, text: String) {
        val w = h * 0.56f
        val gap = h * 0.22f
        val dot = h * 0.16f
        var total = 0f
        // A digit takes its width plus a gap, and a dot takes only its own width. The last gap is
        // removed, so "125" at h=10 spans 3 × 7.8 − 2.2 = 21.2.
        for (ch in text) total += if (ch == '.') dot else w + gap
        total -= gap
        var x = cx - total / 2f
        val top = cy - h / 2f
        for (ch in text) {
            if (ch == '.') {
                // The dot sits back in the previous digit's gap, at the baseline.
                ledRect(c, x - gap * 0.6f, top + h - h * 0.11f, h * 0.11f, h * 0.11f)
                x += dot
            } else {
                // An unlisted character leaves a blank cell of full width.
                digit(c, x, top, w, h, glyphs[ch] ?: "")
                x += w + gap
            }
        }
    }

    /**
     * Segments run a top, b upper right, c lower right, d bottom, e lower left, f upper left and g
     * middle. 's' lights the same segments as '5'.
     */
    private val glyphs = mapOf(
        '0' to "abcdef", '1' to "bc", '2' to "abdeg", '3' to "abcdg",
        '4' to "bcfg", '5' to "acdfg", '6' to "acdefg", '7' to "abc",
        '8' to "abcdefg", '9' to "abcdfg", '-' to "g", 's' to "acdfg",
    )

    /** One slanted seven-segment digit; [on] lists the lit segments a–g. */
    private fun digit(c: Canvas, x: Float, y: Float, w: Float, h: Float, on: String) {
        val m = h / 2f
        val k = h * 0.08f     // italic slant: top shifted right by k
        if ('a' in on) bar(c, k, y, h, x, y, x + w, y)
        if ('b' in on) bar(c, k, y, h, x + w, y, x + w, y + m)
        if ('c' in on) bar(c, k, y, h, x + w, y + m, x + w, y + h)
        if ('d' in on) bar(c, k, y, h, x, y + h, x + w, y + h)
        if ('e' in on) bar(c, k, y, h, x, y + m, x, y + h)
        if ('f' in on) bar(c, k, y, h, x, y, x, y + m)
        if ('g' in on) bar(c, k, y, h, x, y + m, x + w, y + m)
    }

    // Slant: shifts a point right by [k] at the digit top, fading to
    // nothing at the bottom. `y` is the digit top, `h` its height.
    private fun digitSx(k: Float, y: Float, h: Float, px: Float, py: Float): Float =
        px + k * (1f - ((py - y) / h))

    /** One bar with pointed ends, horizontal when y0 == y1. */
    private fun bar(
        c: Canvas, k: Float, y: Float, h: Float,
        x0: Float, y0: Float, x1: Float, y1: Float,
    ) {
        val t = h * 0.11f     // bar width
        path.reset()
        // Each bar is a hexagon with pointed tips 0.1 t inside the segment ends and flat sides
        // starting 0.6 t in. Every point is slanted by its own y.
        if (y0 == y1) {
            val e = t * 0.6f
            path.moveTo(digitSx(k, y, h, x0 + e, y0), y0 - t / 2)
            path.lineTo(digitSx(k, y, h, x1 - e, y0), y0 - t / 2)
            path.lineTo(digitSx(k, y, h, x1 - t * 0.1f, y0), y0)
            path.lineTo(digitSx(k, y, h, x1 - e, y0), y0 + t / 2)
            path.lineTo(digitSx(k, y, h, x0 + e, y0), y0 + t / 2)
            path.lineTo(digitSx(k, y, h, x0 + t * 0.1f, y0), y0)
            path.close()
        } else {
            val e = t * 0.6f
            path.moveTo(digitSx(k, y, h, x0 - t / 2, y0 + e), y0 + e)
            path.lineTo(digitSx(k, y, h, x0, y0 + t * 0.1f), y0 + t * 0.1f)
            path.lineTo(digitSx(k, y, h, x0 + t / 2, y0 + e), y0 + e)
            path.lineTo(digitSx(k, y, h, x0 + t / 2, y1 - e), y1 - e)
            path.lineTo(digitSx(k, y, h, x0, y1 - t * 0.1f), y1 - t * 0.1f)
            path.lineTo(digitSx(k, y, h, x0 - t / 2, y1 - e), y1 - e)
            path.close()
        }
        led(c, path, t)
    }

    /** Exposure meter LEDs:
     *
     *    below -0.3 stops → left arrow
     *    within ±0.9      → center dot
     *    above +0.3 stops → right arrow
     *
     *  Near the edges of the dot range an arrow and the dot are lit
     *  together. */
    private fun meter(c: Canvas, cx: Float, cy: Float, digit: Float, stops: Float) {
        val s = digit * 0.62f        // arrowhead size
        val gap = digit * 1.25f      // center of dot → arrow center
        val a = abs(stops)
        // The ranges overlap, so between 0.3 and 0.9 stops an arrow and the dot light together. A
        // reading of 0.5 lights the right arrow and the dot, 1.0 the right arrow only, and 0.2 the
        // dot only. A NaN lights nothing.
        val over = stops > 0.3f
        val centered = a < 0.9f
        val under = stops < -0.3f
        // left arrow, pointing right
        if (under) {
            path.reset()
            path.moveTo(cx - gap - s / 2f, cy - s / 2f)
            path.lineTo(cx - gap + s / 2f, cy)
            path.lineTo(cx - gap - s / 2f, cy + s / 2f)
            path.close()
            led(c, path, s * 0.20f)
        }
        // center dot
        if (centered) {
            path.reset()
            path.addCircle(cx, cy, s * 0.30f, Path.Direction.CW)
            led(c, path, s * 0.20f)
        }
        // right arrow, pointing left
        if (over) {
            path.reset()
            path.moveTo(cx + gap + s / 2f, cy - s / 2f)
            path.lineTo(cx + gap - s / 2f, cy)
            path.lineTo(cx + gap + s / 2f, cy + s / 2f)
            path.close()
            led(c, path, s * 0.20f)
        }
    }

    private fun ledRect(c: Canvas, x: Float, y: Float, w: Float, h: Float) {
        path.reset(); path.addRect(x, y, x + w, y + h, Path.Direction.CW)
        led(c, path, w)
    }

    /** An LED shape: a soft glow blurred by [size], then the solid fill. */
    private fun led(c: Canvas, p: Path, size: Float) {
        seg.style = Paint.Style.FILL
        seg.color = LED_GLOW
        seg.maskFilter = BlurMaskFilter(size * 1.4f, BlurMaskFilter.Blur.NORMAL)
        c.drawPath(p, seg)
        seg.maskFilter = null
        seg.color = LED
        c.drawPath(p, seg)
    }

    /**
     * Small preview of the finder inside [finder]: main frame, a
     * two-thirds sub-frame, the patch and a fixed "125" readout.
     */
    fun drawMini(c: Canvas, finder: RectF, d: Float) {
        val mf = minOf(finder.width(), finder.height())
        val s = mf * 0.10f
        val r = RectF(finder.left + s, finder.top + s, finder.right - s, finder.bottom - s)
        // d sets the stroke width. The inner frame is two-thirds of r, and the patch is a box of
        // 20%.
        brightFrame(c, r, d * 1.1f, true)
        val inner = RectF(
            r.centerX() - r.width() * 0.6666667f / 2f, r.centerY() - r.height() * 0.6666667f / 2f,
            r.centerX() + r.width() * 0.6666667f / 2f, r.centerY() + r.height() * 0.6666667f / 2f,
        )
        brightFrame(c, inner, d * 1.0f, false)
        fill.color = 0x40FFF1C2
        c.drawRect(r.centerX() - r.width() * 0.2f / 2f, r.centerY() - r.height() * 0.2f / 2f,
            r.centerX() + r.width() * 0.2f / 2f, r.centerY() + r.height() * 0.2f / 2f, fill)
        figures(c, r.centerX(), r.bottom, r.height() * 0.14f, "125")
    }
}
