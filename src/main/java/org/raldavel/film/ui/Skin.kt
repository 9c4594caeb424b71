/*
 * Draws the themed look of a camera-style Android UI onto canvases. The global kind selects one of
 * five styles, or none for Classic, and every drawable reads it each time it draws. The UI layer
 * writes tiltX, tiltY and time; draw code turns them into parallax shifts and looping motion, so
 * nothing moves unless something keeps redrawing. Textures come from fixed random seeds and are
 * built once, then tiled through BitmapShaders; the Sacred engraving is cached as one bitmap.
 * Backdrop fills the screen, and Key and Shutter are pressed-aware button drawables. ShotFx is an
 * overlay view that fire() animates for 760 ms, while Shutter's own shot effects compare time with
 * shotAt.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Theme skins: palettes, figure fonts and the per-theme drawables (backdrop, keys, shutter, shot flash).
 * Kind 0 (Classic) draws nothing extra.
 */
object Skin {
    // ===== Kinds (0 = Classic) =====
    const val CLASSIC = 0
    /**
     * SACRED through RANGEFINDER run 1..5 with no gaps. load() clamps into CLASSIC..RANGEFINDER,
     * so any new kind has to extend that range and the clamp bound.
     */
    const val SACRED = 1
    const val CAMERA = 2
    const val ANIME = 3
    const val FATE = 4
    const val RANGEFINDER = 5

    // ===== Shared colours =====
    private const val BONE = 0xFFDEDAD0.toInt()
    private const val BONE_2 = 0xFFEFEBE1.toInt()
    private const val CYAN = 0xFF3FD8F4.toInt()
    private const val GOLD = 0xFFA88435.toInt()
    private const val INK = 0xFF161514.toInt()
    private const val NAVY = 0xFF1B1464.toInt()
    private const val PAPER = 0xFFD9D7CF.toInt()
    private const val PENCIL = 0xFF5E5A52.toInt()
    private const val RUBRIC = 0xFFB23A25.toInt()
    private const val SAKURA = 0xFFFF6FA3.toInt()
    private const val ULTRA = 0xFF1F2BD0.toInt()
    private const val ULTRA_SHADOW = 0xFF8E93C8.toInt()
    private const val YELLOW = 0xFFFFE14A.toInt()

    /**
     * Labels indexed by the kind constants, one per kind 0..5, so their order must follow the
     * constants above.
     */
    val names = listOf("", "光", "经典", "漫", "风", "旁轴")

    // ===== Palettes (Classic has none) =====
    private val palettes = mapOf(
        SACRED to Palette(
            "神圣", BONE, BONE_2, 0xFFE6E1D4.toInt(), 0xFFB9B3A5.toInt(), INK,
            0xFF4A463F.toInt(), 0xFF8E8778.toInt(), GOLD, INK, 0xD9161514.toInt(), true
        ),
        CAMERA to Palette(
            "相机拟物", 0xFF151414.toInt(), 0xFF1C1C1D.toInt(), 0xFF262628.toInt(), 0xFF3A3A3C.toInt(),
            0xFFE6E3D9.toInt(), 0xFFA9A59B.toInt(), 0xFF5F5D58.toInt(), 0xFFE3B341.toInt(),
            0xFF141414.toInt(), 0xD90B0B0C.toInt()
        ),
        ANIME to Palette(
            "二次元", 0xFFFFF7FB.toInt(), 0xFFFFFFFF.toInt(), YELLOW, NAVY, NAVY,
            0xFF4A438C.toInt(), 0xFFA9A5CC.toInt(), SAKURA, NAVY, 0xD91B1464.toInt(), true
        ),
        FATE to Palette(
            "宿命", PAPER, 0xFFEFEDE6.toInt(), 0xFFE4E2DA.toInt(), 0xFFB5B3AB.toInt(), 0xFF121212.toInt(),
            0xFF4A4944.toInt(), 0xFF8A8983.toInt(), ULTRA, 0xFFFFFFFF.toInt(), 0xD9121212.toInt(), true
        ),
        RANGEFINDER to Palette(
            "旁轴", 0xFF111111.toInt(), 0xFF1A1A1A.toInt(), 0xFF252525.toInt(), 0xFF383838.toInt(),
            0xFFECEAE4.toInt(), 0xFFA9A69F.toInt(), 0xFF5C5A56.toInt(), 0xFFE0362A.toInt(),
            0xFFFFFFFF.toInt(), 0xD90A0A0A.toInt()
        )
    )

    /** Current theme. */
    var kind = CLASSIC
        /**
         * Only load() and preview() change it. load() sets it until the next call, and preview()
         * swaps it for the length of one block.
         */
        private set

    /**
     * Reads the live kind, so inside preview() it reports the previewed kind, not the loaded one.
     */
    val rangefinder get() = kind == RANGEFINDER
    /**
     * False only for Classic, whose drawables draw nothing because no when-branch matches kind 0.
     */
    val active get() = kind != CLASSIC

    // ===== Time & tilt (written by the UI layer to drive motion) =====
    @Volatile var tiltX = 0f
    /**
     * Volatile because the UI layer writes these and draw calls read them, possibly on another
     * thread. Tilt values act as parallax factors: tiltX 0.5 at density 3 shifts the backdrop by
     * -0.5 × 10 × 3 = -15 px.
     */
    @Volatile var tiltY = 0f
    /**
     * Treated as seconds by the per-second rates below. It is only read here, and every motion is
     * a function of it.
     */
    @Volatile var time = 0f
    /**
     * Checked only at the start of capture(); while it is set, lastFrame keeps whatever it held
     * before.
     */
    @Volatile var calm = false // suppresses frame capture

    /** Last captured frame (half size). */
    var lastFrame: Bitmap? = null
    var lastFinder: Bitmap? = null

    /** Captures the view at half size into [lastFrame]. */
    fun capture(v: View) {
        // A view that has not been laid out has zero size and is skipped. Halving uses integer
        // division, so odd sizes round down: 1081×2341 gives 540×1170, and the 0.5 scale fits the
        // whole view into that.
        if (calm || v.width == 0 || v.height == 0) return
        val w = v.width / 2
        val h = v.height / 2
        // An IllegalArgumentException from creating the bitmap or from drawing the view moves to
        // the Picture path below; any other exception propagates to the caller.
        lastFrame = try {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            c.scale(0.5f, 0.5f)
            v.draw(c)
            b
        } catch (e: IllegalArgumentException) {
            // Fallback: record into a Picture and rasterise that into a mutable copy
            runCatching {
                // Records the same half-scale draw into a Picture. Any failure on this path sets
                // lastFrame to null instead of keeping the old frame.
                val picture = Picture()
                val c = picture.beginRecording(w, h)
                c.scale(0.5f, 0.5f)
                v.draw(c)
                picture.endRecording()
                // Bitmap.createBitmap(Picture) can return an immutable bitmap, so it is copied
                // into a mutable ARGB_8888 one. The raw bitmap is recycled only when copy()
                // returned a different object, so the returned bitmap is never recycled.
                val raw = Bitmap.createBitmap(picture)
                val copy = raw.copy(Bitmap.Config.ARGB_8888, true)
                if (copy !== raw) raw.recycle()
                copy
            }.getOrNull()
        }
    }

    /** Runs [block] with the kind temporarily switched to [k]. */
    fun <T> preview(k: Int, block: () -> T): T {
        // Restores the old kind in finally, so it comes back even when block throws, and nested
        // calls unwind in order. A Backdrop built inside block picks its shaders from the
        // previewed kind, because it chooses them at construction.
        val prev = this.kind
        this.kind = k
        return try { block() } finally { this.kind = prev }
    }

    fun load(index: Int): Palette? {
        // Out-of-range indices are clamped: load(9) selects RANGEFINDER and load(-3) selects
        // CLASSIC. kind stays set even when the result is null, which happens only for CLASSIC
        // because it has no palette entry.
        kind = index.coerceIn(CLASSIC, RANGEFINDER)
        return palettes[kind]
    }

    // ===== Figure fonts =====
    fun figures(): Typeface = when (kind) {
        // Each theme picks a typeface by family name or base family. Any kind not listed, which
        // means CLASSIC, falls through to monospace bold.
        SACRED, FATE -> Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)      // serif bold italic
        CAMERA -> Typeface.create("sans-serif-condensed", Typeface.BOLD)           // condensed bold
        ANIME -> Typeface.create("sans-serif-black", Typeface.ITALIC)              // black italic
        RANGEFINDER -> Typeface.create("sans-serif-light", Typeface.NORMAL)        // light
        else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)                 // monospace bold
    }

    // ===== Texture builders =====
    /** Vulcanite seamless BitmapShader: black rubber with raised pebbles (rangefinder backdrop). */
    private fun vulcanite(size: Int, density: Float): BitmapShader {
        // Square tile that is later repeated in both directions. The fixed seed 11 makes the
        // pattern identical every time it is built at a given size.
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(0xFF121212.toInt())
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val rnd = Random(11)
        // Draws about one pebble per 12 pixels. A 132 px tile (44 dp at density 3) gets 132 × 132
        // / 12 = 1452 pebbles, each with a radius of 0.55 to 1.35 times density.
        repeat(size * size / 12) {
            val cx = rnd.nextFloat() * size
            val cy = rnd.nextFloat() * size
            val r = (rnd.nextFloat() * 0.8f + 0.55f) * density
            // Wrap-draw pebbles near edges (3x3 anchors; off-bitmap ones skipped) → seamless tile; lower-right shade / body / upper-left highlight.
            for (ox in intArrayOf(-size, 0, size)) for (oy in intArrayOf(-size, 0, size)) {
                // Each pebble is also drawn shifted by ±size on each axis, so a part cut off at
                // one edge reappears at the opposite edge. Copies more than 3r outside the tile
                // cannot reach it and are skipped.
                val x = cx + ox; val y = cy + oy
                if (x < -3 * r || x > size + 3 * r || y < -3 * r || y > size + 3 * r) continue
                // Three discs per pebble, each covering the last: a dark one offset down-right as
                // shadow, the body, then a faint translucent white one offset up-left as
                // highlight.
                p.color = 0xFF070707.toInt(); c.drawCircle(x + r * 0.4f, y + r * 0.4f, r, p)
                p.color = 0xFF1C1C1C.toInt(); c.drawCircle(x, y, r, p)
                p.color = 0x1EFFFFFF; c.drawCircle(x - r * 0.3f, y - r * 0.3f, r * 0.45f, p)
            }
        }
        return BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    /** Ink stipple strip: dense at the top, thinning toward the bottom. */
    private fun stipple(size: Int, ink: Int): Bitmap {
        // Pixels are written directly. Pixels that are never set stay transparent, so only the
        // kept dots show.
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val rnd = Random(7)
        // Drops the alpha byte so every kept dot is fully opaque, whatever alpha ink carries.
        val rgb = ink and 0xFFFFFF
        for (y in 0 until size) for (x in 0 until size) {
            // Density falls off quadratically from top to bottom.
            val f = (1f - y / size.toFloat()); val keep = f * f
            // The keep probability is (1 - y/size)²: 1 on the top row, 0.25 at half height, about
            // 0.01 at 90%. One random draw per pixel in row order keeps the pattern fixed for a
            // given size.
            if (rnd.nextFloat() < keep) b.setPixel(x, y, (0xFF shl 24) or rgb)
        }
        return b
    }

    /** Grain BitmapShader: base colour with sparse light and dark specks. */
    private fun grain(size: Int, base: Int, light: Int, dark: Int): BitmapShader {
        // Draws one random number per pixel. Below 0.08 the pixel gets light, above 0.9 it gets
        // dark, otherwise base: about 8% light, 10% dark and 82% base. Seed 3 makes equal inputs
        // produce identical tiles.
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val rnd = Random(3)
        for (y in 0 until size) for (x in 0 until size) {
            val r = rnd.nextFloat()
            b.setPixel(x, y, if (r < 0.08f) light else if (r > 0.9f) dark else base)
        }
        return BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    /** Flying bird in one colour: two flapping wings, then body with forked tail. */
    private fun flyingBird(
        c: Canvas, p: Paint, path: Path, x: Float, y: Float, s: Float, up: Float, body: Int
    ) {
        // Draws through the caller's shared path and paint. Afterwards the paint is left in FILL
        // with the body colour, and the path holds the body shape.
        p.style = Paint.Style.FILL
        p.color = body
        // up scales how high the wings lift. With s 40 and up 1, rise is 12.8 and each wing tip
        // ends 1.4 × 12.8 - 1.6 ≈ 16.3 above y.
        val rise = up * s * 0.32f
        // sgn -1 draws the left wing and +1 the right. Each wing is a closed two-curve lobe from
        // (x, y) out to ±0.5 s.
        for (sgn in listOf(-1f, 1f)) {
            path.reset()
            path.moveTo(x, y)
            path.quadTo(x + sgn * s * 0.28f, y - rise - s * 0.10f, x + sgn * s * 0.50f, y - rise * 1.4f + s * 0.04f)
            path.quadTo(x + sgn * s * 0.26f, y - rise * 0.4f + s * 0.08f, x + sgn * s * 0.06f, y + s * 0.06f)
            path.close()
            c.drawPath(path, p)
        }
        // Body (facing right + forked tail)
        path.reset()
        // The oval body spans x - 0.05 s to x + 0.13 s, and a tail polygon reaches back to x - 0.2
        // s. Both shapes sit in one path and are filled together.
        path.addOval(x - s * 0.05f, y - s * 0.04f, x + s * 0.13f, y + s * 0.08f, Path.Direction.CW)
        path.moveTo(x - s * 0.04f, y + s * 0.02f)
        path.lineTo(x - s * 0.20f, y - s * 0.02f)
        path.lineTo(x - s * 0.13f, y + s * 0.03f)
        path.lineTo(x - s * 0.20f, y + s * 0.09f)
        path.close()
        c.drawPath(path, p)
    }

    /** Small bird silhouette in a 30-unit box, starting at (x, y). */
    private fun bird(path: Path, x: Float, y: Float, s: Float) {
        // k scales the 30-unit design box to s, so s 60 gives k 2 and a silhouette 60 wide. The
        // function only appends to path and never resets it, so several birds can be collected and
        // drawn in one call.
        val k = s / 30f
        path.moveTo(x, y + 9 * k)
        path.cubicTo(x + 6 * k, y + 3 * k, x + 10 * k, y + 3 * k, x + 14 * k, y + 8 * k)
        path.cubicTo(x + 18 * k, y + 3 * k, x + 24 * k, y + 1 * k, x + 30 * k, y + 4 * k)
        path.cubicTo(x + 24 * k, y + 5 * k, x + 20 * k, y + 9 * k, x + 17 * k, y + 13 * k)
        path.lineTo(x + 14 * k, y + 10 * k)
        path.lineTo(x + 11 * k, y + 13 * k)
        path.cubicTo(x + 9 * k, y + 10 * k, x + 5 * k, y + 8 * k, x, y + 9 * k)
        path.close()
    }

    // Cached engraving for the sacred backdrop, keyed by size and orientation
    private var engraved: Bitmap? = null
    /**
     * Stores the size and orientation the cached plate was rendered for, as "WxH@landscape". A
     * different key makes Backdrop.draw render the plate again.
     */
    private var engravedKey = ""

    /**
     * Engraved plate for the sacred backdrop, rendered at half resolution: hatching, corner stipple,
     * double frame with scrolled corners, edge medallions and a centre rosette around (cx, cy).
     */
    private fun engraving(w: Int, h: Int, density: Float, cx: Float, cy: Float): Bitmap {
        // Renders into a bitmap half the screen size but scales the canvas by k, so every
        // coordinate below is in full-size pixels; Backdrop stretches the result back up. Each
        // side is at least 1 pixel, so tiny bounds still give a valid bitmap.
        val k = 0.5f
        val b = Bitmap.createBitmap((w * k).toInt().coerceAtLeast(1), (h * k).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.scale(k, k)
        val d = density
        // gold copies ink's stroke style and round cap and changes only the colour. Both paints
        // are reconfigured throughout, so each section sets its own width and alpha before
        // drawing.
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = INK; strokeCap = Paint.Cap.ROUND }
        val gold = Paint(ink).apply { color = GOLD }
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path()
        val dia = w.toFloat(); val dib = h.toFloat()

        // 1) Faint diagonal hatching
        ink.strokeWidth = 0.5f * d; ink.alpha = 14
        // Each line runs from (t, 0) to (t + 0.55 h, h). Starting t at -h also draws lines whose
        // top end is left of the bitmap but whose lower end reaches in; t then steps 3.2 dp until
        // it passes the width.
        var t = -dib
        while (t < dia) { c.drawLine(t, 0f, t + 0.55f * dib, dib, ink); t += 3.2f * d }

        // 2) Stipple, dense toward the corners
        val rnd = Random(11)
        // Tries 9000 random points; each is kept with probability 0.9 × e².
        dot.color = INK
        repeat(9000) {
            val x = rnd.nextFloat() * dia; val y = rnd.nextFloat() * dib
            // nx and ny measure the distance to the nearest vertical and horizontal edge, scaled
            // so 0 is the edge and 1 is the centre line.
            val nx = (min(x, dia - x)) / (dia * 0.5f); val ny = (min(y, dib - y)) / (dib * 0.5f)
            // e is 1 at a corner and reaches 0 once hypot(nx, ny) hits 0.55, so dots appear only
            // near corners. For nx = ny = 0.2: hypot ≈ 0.283, e ≈ 0.49, keep chance ≈ 0.21, alpha
            // ≈ 118, radius ≈ 0.69 dp.
            val e = 1f - minOf(1f, hypot(nx, ny) / 0.55f)
            if (rnd.nextFloat() < e * e * 0.9f) {
                dot.alpha = (60 + 120 * e).toInt()
                c.drawCircle(x, y, (0.45f + e * 0.5f) * d, dot)
            }
        }

        // 3) Frame: ink line, inner gold line, scrolled corners
        val ins = 10f * d
        // Outer rectangle in ink, inset 10 dp; a gold rectangle follows 3 dp further in.
        ink.alpha = 150; ink.strokeWidth = 0.9f * d
        c.drawRect(ins, ins, dia - ins, dib - ins, ink)
        gold.alpha = 190; gold.strokeWidth = 0.6f * d
        c.drawRect(ins + 3 * d, ins + 3 * d, dia - ins - 3 * d, dib - ins - 3 * d, gold)
        // Each (sx, sy) pair places one ornament, designed to point into the frame from its
        // corner. The sign of each scale flips it horizontally and/or vertically to fit the other
        // corners.
        for ((sx, sy) in listOf(1f to 1f, -1f to 1f, 1f to -1f, -1f to -1f)) {
            val cornerX = if (sx > 0) ins else dia - ins
            val cornerY = if (sy > 0) ins else dib - ins
            // The canvas now scales by ±density, so every number until restore() is in dp. The 0.8
            // stroke width and the dot radii below are scaled by density as well.
            c.save(); c.translate(cornerX, cornerY); c.scale(sx * d, sy * d)
            path.reset()
            path.moveTo(0f, 34f); path.cubicTo(0f, 12f, 12f, 0f, 34f, 0f)        // corner curve
            path.moveTo(6f, 30f); path.cubicTo(6f, 16f, 16f, 6f, 30f, 6f)        // inner curve line
            // Spiral
            path.moveTo(18f + 9f, 18f); run {
                // Spiral around (18, 18): each step turns 0.25 rad and shrinks the radius by 3.5%,
                // stopping below 1.2. From r 9 that takes 57 steps, about 14.25 rad or 2.3 turns.
                var a = 0f; var r = 9f
                while (r > 1.2f) { a += 0.25f; r *= 0.965f; path.lineTo(18f + cos(a) * r, 18f + sin(a) * r) }
            }
            // Two leaf lobes sprout from the two ends of the corner curve, at (34, 0) and (0, 34).
            // They mirror each other across the diagonal.
            path.moveTo(34f, 0f); path.cubicTo(44f, 2f, 50f, 8f, 52f, 16f); path.cubicTo(46f, 12f, 40f, 10f, 34f, 12f)  // leaf
            path.moveTo(0f, 34f); path.cubicTo(2f, 44f, 8f, 50f, 16f, 52f); path.cubicTo(12f, 46f, 10f, 40f, 12f, 34f) // second leaf
            ink.strokeWidth = 0.8f; ink.alpha = 170; c.drawPath(path, ink)
            dot.color = GOLD; dot.alpha = 230
            // Gold dots mark the corner point and the two leaf tips at (52, 16) and (16, 52).
            c.drawCircle(0f, 0f, 2.6f, dot); c.drawCircle(52f, 16f, 1.2f, dot); c.drawCircle(16f, 52f, 1.2f, dot)
            c.restore()
        }

        // 4) Edge medallions: bone diamond with gold outline and a red dot
        for ((mx, my) in arrayOf(dia / 2 to ins, dia / 2 to dib - ins, ins to dib / 2, dia - ins to dib / 2)) {
            // Diamond with 6 dp half-diagonals on the midpoint of each outer frame side. The bone
            // fill covers the frame line under it; the gold outline and a red centre dot go on
            // top.
            path.reset()
            path.moveTo(mx, my - 6 * d); path.lineTo(mx + 6 * d, my); path.lineTo(mx, my + 6 * d); path.lineTo(mx - 6 * d, my); path.close()
            dot.color = BONE; dot.alpha = 255; c.drawPath(path, dot)
            gold.strokeWidth = 0.7f * d; gold.alpha = 230; c.drawPath(path, gold)
            dot.color = RUBRIC; c.drawCircle(mx, my, 1.4f * d, dot)
        }

        // 5) Centre rosette: gold spokes alternating with wavy ink laces, then three rose-curve bands
        val r = 70f * d
        // Draws 96 radial lines at 3.75° steps, starting 70 dp from (cx, cy). Even indices are
        // gold spokes reaching 210 dp further, or 235.2 dp for every eighth. Odd indices are wavy
        // ink laces reaching 140 dp further.
        for (i in 0 until 96) {
            val a = (i * 6.283185307179586 / 96).toFloat()
            val kk = i % 2 == 0; val r2 = r + (if (kk) 210f else 140f) * d * (if (i % 8 == 0) 1.12f else 1f)
            if (kk) {                                             // gold spokes, every eighth longer and stronger
                gold.strokeWidth = (if (i % 8 == 0) 0.9f else 0.6f) * d
                gold.alpha = if (i % 8 == 0) 150 else 95
                c.drawLine(cx + cos(a) * r, cy + sin(a) * r, cx + cos(a) * r2, cy + sin(a) * r2, gold)
            } else {                                              // wavy ink lace
                path.reset()
                val seg = 28
                var st = 0
                // Samples each lace at 29 points (st 0..28) from radius r to r2. The break comes
                // after the st == seg point is added, so the outer end is included.
                while (true) {
                    val u = st.toFloat() / seg; val rr = r + (r2 - r) * u
                    // Angular offset in radians: at most 0.012, shrinking linearly to 0 at the
                    // outer end and swinging through 18 radians of sine along the lace.
                    val sw = sin(u * 18f) * 0.012f * (1f - u)         // waviness, fading outward
                    val x = cx + cos(a + sw) * rr; val y = cy + sin(a + sw) * rr
                    if (st == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    if (st == seg) break; st++
                }
                ink.strokeWidth = 0.5f * d; ink.alpha = 70; c.drawPath(path, ink)
            }
        }
        // Draws three strands of a closed rose curve whose radius swings ring ± amp dp, with lobes
        // peaks per turn. Each strand is shifted by a third of a lobe, so the three braid. 721
        // samples close the loop, because sample 720 lands back on angle 2π.
        fun koi(ring: Float, amp: Float, lobes: Int) {             // three phase-shifted rose-curve strands
            for (j in 0 until 3) {
                path.reset()
                val off = j * 2.0943952f / lobes
                for (st in 0..720) {
                    val a = (st * 6.283185307179586 / 720).toFloat()
                    val rr = (ring + amp * sin(lobes * (a + off))) * d
                    val x = cx + cos(a) * rr; val y = cy + sin(a) * rr
                    if (st == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // The paint is chosen by the ring value itself: only the 132 dp band is gold at
                // alpha 170; the 104 and 158 dp bands are ink at alpha 85.
                val p: Paint = if (ring == 132f) gold else ink
                p.strokeWidth = 0.55f * d; p.alpha = if (ring == 132f) 170 else 85
                c.drawPath(path, p)
            }
        }
        // Bands of 40, 48 and 56 lobes, which keeps the lobe width roughly even as the radius
        // grows (about 2.6 to 2.8 dp of radius per lobe).
        koi(104f, 3.4f, 40); koi(132f, 4.2f, 48); koi(158f, 3f, 56)
        return b
    }

    /** Viewfinder frame: single outline per theme; Sacred adds an inner gold line and ink corner brackets. */
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * edgePaint is one shared field, reconfigured on every call, so its colour and width are
     * always set here before use.
     */
    fun drawFinderFrame(canvas: Canvas, w: Float, h: Float, density: Float, around: Int) {
        // Stroke width is 3 dp for ANIME and 1.2 dp otherwise. CLASSIC takes the ink colour branch
        // and still gets an outline.
        edgePaint.strokeWidth = (if (kind == ANIME) 3f else 1.2f) * density
        edgePaint.color = when (kind) {
            CAMERA, RANGEFINDER -> Color.BLACK
            ANIME -> NAVY
            else -> INK
        }
        // A stroke is centred on its rectangle, so insetting by half the width keeps the whole
        // line inside w×h.
        val hair = edgePaint.strokeWidth / 2
        canvas.drawRect(hair, hair, w - hair, h - hair, edgePaint)  // outer frame
        // Sacred adds a gold rectangle 3.2 dp inside, then L-shaped ink brackets with 14 dp arms
        // and their corner 6 dp in. sx and sy point both arms into the frame.
        if (kind == SACRED) {
            val ins = density * 3.2f
            edgePaint.color = GOLD
            edgePaint.strokeWidth = 0.7f * density
            canvas.drawRect(ins, ins, w - ins, h - ins, edgePaint)
            edgePaint.color = INK
            edgePaint.strokeWidth = 1.8f * density
            val l = 14f * density; val o = 6f * density
            for ((x, y, sx, sy) in listOf(
                floatArrayOf(o, o, 1f, 1f), floatArrayOf(w - o, o, -1f, 1f),
                floatArrayOf(o, h - o, 1f, -1f), floatArrayOf(w - o, h - o, -1f, -1f)
            )) { canvas.drawLine(x, y, x + sx * l, y, edgePaint); canvas.drawLine(x, y, x, y + sy * l, edgePaint) }
        }
    }

    // ===== Backdrop: per-theme full-screen background =====
    class Backdrop(private val density: Float, private val landscape: Boolean) : Drawable() {
        /**
         * Full-screen background. landscape moves the engraving and dial focus and changes the
         * slash and flock heights. band and texture are chosen from kind when the object is built,
         * while draw() switches on kind on every call, so a Backdrop built under one kind holds
         * null textures for the others.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Bitmap filtering smooths the half-resolution engraving when drawBitmap stretches it to
         * full size.
         */
        private val bp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Numerals are centred on their x position, so they sit symmetrically on the dial once
         * rotated.
         */
        private val nums = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; alpha = 150; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL); letterSpacing = 0.08f }
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val path = Path()
        private val band = when (kind) {
            // REPEAT across and CLAMP down: the strip tiles horizontally, and everything below one
            // tile repeats its last, almost empty row.
            SACRED, FATE -> BitmapShader(stipple((40 * density).toInt(), INK), Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
            else -> null
        }
        /**
         * Only CAMERA, ANIME and RANGEFINDER get a tiled texture; the other kinds keep null.
         */
        private val texture: BitmapShader? = when (kind) {
            CAMERA -> grain(64, 0xFF1C1C1D.toInt(), 0xFF252526.toInt(), 0xFF121213.toInt())
            ANIME -> {
                // Polka dots
                val s = (14 * density).toInt()
                // One pink dot of radius 2 dp centred in a 14 dp cell, repeated both ways, forms
                // the polka grid.
                BitmapShader(Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).drawCircle(s / 2f, s / 2f, 2 * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC2DA.toInt() })
                }, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            }
            // Tile size is 44 dp but at least 32 px, so low densities still leave room for
            // pebbles.
            RANGEFINDER -> vulcanite((44 * density).toInt().coerceAtLeast(32), density)
            else -> null
        }

        override fun draw(c: Canvas) {
            val w = bounds.width().toFloat(); val h = bounds.height().toFloat(); val d = density
            // Tilt parallax offsets
            val shx = -tiltX * 10f * d
            // shx moves against tiltX and shy moves with tiltY, 10 dp per unit of tilt. Each layer
            // multiplies these to place itself at its own depth.
            val shy = tiltY * 10f * d
            // CLASSIC matches no branch, so draw() leaves the canvas untouched.
            when (kind) {
                SACRED -> {
                    c.drawColor(BONE)
                    // Warm light source above the upper-left edge, drifting with tilt
                    val gx = w * 0.10f + tiltX * 30 * d; val gy = -h * 0.08f
                    // The light source sits above the top edge at y = -0.08 h and slides 30 dp per
                    // unit of tiltX. The glow's radius is 0.95 of the longer side, fading to
                    // clear. p's shader is cleared after each use because every branch shares p.
                    p.shader = RadialGradient(gx, gy, maxOf(w, h) * 0.95f,
                        intArrayOf(0x70FFF4D6, 0x26F3DEB0, 0x00F3DEB0), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                    c.drawRect(0f, 0f, w, h, p); p.shader = null
                    // Engraving plate, cached by size and orientation; focus on the right in landscape, bottom centre otherwise.
                    val ex = if (landscape) w * 0.88f else w / 2; val ey = if (landscape) h / 2 else h * 0.9f
                    // The plate is rebuilt only when the size or orientation changes or nothing is
                    // cached, and the old bitmap is recycled first. The cache lives on Skin, so
                    // all Backdrops share it, and density is not part of the key.
                    val key = "${w.toInt()}x${h.toInt()}@$landscape"
                    if (engravedKey != key || engraved == null) {
                        engraved?.recycle()
                        engraved = engraving(w.toInt(), h.toInt(), d, ex, ey); engravedKey = key
                    }
                    engraved?.let {
                        // The plate moves by only 0.35 of the parallax shift, a third of what the
                        // dial does, so it reads as deeper.
                        c.save(); c.translate(shx * 0.35f, shy * 0.35f)
                        c.drawBitmap(it, null, RectF(0f, 0f, w, h), bp); c.restore()
                    }
                    // Four drifting light shafts from the source, each in three stacked layers
                    val reach = hypot(w, h) * 1.15f
                    // Ray angles are kept for the motes below, which check whether they sit inside
                    // a shaft.
                    val rayA = FloatArray(4)
                    for (i in 0 until 4) {
                        // Base angles are 0.4, 0.61, 0.82 and 1.03 rad, pointing down-right since
                        // y grows downward. Each wobbles ±0.07 rad over time and turns 0.12 rad
                        // per unit of tiltX.
                        val a = i * 0.21f + 0.4f + sin(time * 0.11f + i * 1.7f) * 0.07f + tiltX * 0.12f
                        rayA[i] = a
                        // The half-width of each wedge wanders between 0.03 and 0.07 rad.
                        val half = sin(time * 0.17f + i * 2.3f) * 0.02f + 0.05f
                        val strength = sin(time * 0.09f + i * 2.9f) * 0.5f + 0.5f   // intensity wander
                        // Three wedges at 100%, 70% and 40% of the half-width are stacked, so each
                        // shaft is brightest along its centre line.
                        for (layer in 0 until 3) {
                            val hw = (1f - layer * 0.3f) * half
                            path.reset(); path.moveTo(gx, gy)
                            path.lineTo(gx + cos(a - hw) * reach, gy + sin(a - hw) * reach)
                            path.lineTo(gx + cos(a + hw) * reach, gy + sin(a + hw) * reach)
                            path.close()
                            // Alpha runs from 10 to 26 per layer with strength and goes into the
                            // top byte of both opaque stops. The gradient then fades to clear
                            // along the reach, 1.15 × the screen diagonal.
                            val alpha = (16 * strength + 10).toInt()
                            val ex2 = gx + cos(a) * reach; val ey2 = gy + sin(a) * reach
                            p.shader = LinearGradient(gx, gy, ex2, ey2,
                                intArrayOf((alpha shl 24) or 0xFFF3D2, (alpha shl 24) or 0xF0D79A, 0x00F0D79A),
                                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
                            c.drawPath(path, p)
                        }
                    }
                    p.shader = null
                    // Rising motes with depth parallax; brighter inside a shaft
                    for (i in 0 until 34) {
                        // neo is a depth factor in 0.3..1.0, spread by the golden-ratio step.
                        // Larger values rise faster, shift more with tilt and are drawn bigger.
                        val neo = ((i * 0.618034f) % 1f) * 0.7f + 0.3f
                        // fall loops 0→1 at a per-mote speed and offset. my goes from 1.05 h at
                        // fall 0 to -0.05 h at fall 1, so motes enter and leave off-screen.
                        val fall = (time * (0.02f * neo + 0.008f) + i * 0.137f) % 1f
                        val mx = (((i * 0.371f) % 1f + sin(time * 0.2f + i) * 0.05f) % 1f) * w - tiltX * 18 * neo * d
                        val my = (1.05f - fall * 1.1f) * h + tiltY * 12 * neo * d
                        val am = atan2(my - gy, mx - gx)
                        var lit = 0f
                        // lit is a Gaussian of the angular distance to the nearest ray, with a
                        // 0.07 rad scale. On a ray lit is 1; 0.07 rad off it is e⁻¹ ≈ 0.37, below
                        // the 0.4 threshold, so that mote keeps plain gold.
                        for (a in rayA) { val da = (am - a) / 0.07f; lit = maxOf(lit, exp(-da * da)) }
                        p.color = if (lit > 0.4f) 0xFFE2C06A.toInt() else GOLD
                        // sin(fall·π) fades each mote in and out over its climb. A mote on a ray
                        // at mid-climb gets alpha 226 and 1.5× its radius of (1.8 neo + 0.8) dp.
                        p.alpha = ((36 + 190 * lit) * sin(fall * 3.1415927f)).toInt().coerceIn(0, 255)
                        c.drawCircle(mx, my, (1.8f * neo + 0.8f) * (lit * 0.5f + 1f) * d, p)
                    }
                    p.alpha = 255
                    // Clock dial around the engraving focus, shifted with tilt
                    val gcx = (if (landscape) w * 0.88f else w / 2) + shx; val gcy = (if (landscape) h / 2 else h * 0.9f) + shy
                    // The dial centre is the engraving focus plus the full parallax shift, so it
                    // moves about three times as far as the plate.
                    line.color = INK; line.strokeWidth = d * 0.7f
                    // Rings at 96, 128 and 164 dp, with alphas 110, 70 and 46. The middle one has
                    // a 400 dp dash with a 0.01 gap and looks solid. The dash phase moves 5 dp per
                    // second, reversed on the middle ring, so the outer dashes crawl.
                    listOf(96f, 128f, 164f).forEachIndexed { i, rr ->
                        line.alpha = listOf(110, 70, 46)[i]
                        // middle ring near-solid, inner and outer rings dashed and drifting
                        line.pathEffect = DashPathEffect(
                            if (i == 1) floatArrayOf(400f * d, 0.01f) else floatArrayOf((i * 5 + 1) * d, (i + 5) * d),
                            time * 5 * d * (if (i == 1) -1 else 1))
                        c.drawCircle(gcx, gcy, rr * d, line)
                    }
                    // The path effect has to be cleared because line is shared with the other
                    // branches.
                    line.pathEffect = null; line.alpha = 255
                    // Turns -2.4° per second about the dial centre, rotating ticks and numerals
                    // together until the matching restore after the block.
                    c.save(); c.rotate(-time * 2.4f, gcx, gcy)            // slow dial rotation
                    run {
                        val rr = 128f * d
                        line.strokeWidth = d * 0.6f
                        // 60 ticks point inward from the 128 dp ring. Every fifth is 7 dp long at
                        // alpha 150, the rest 3.2 dp at 90; every fifteenth, the quarter marks, is
                        // gold.
                        repeat(60) { i ->
                            val a = (i * 6.283185307179586 / 60).toFloat()
                            val len = if (i % 5 == 0) 7f * d else 3.2f * d
                            line.color = if (i % 15 == 0) GOLD else INK
                            line.alpha = if (i % 5 == 0) 150 else 90
                            c.drawLine(cos(a) * rr + gcx, sin(a) * rr + gcy, (rr - len) * cos(a) + gcx, (rr - len) * sin(a) + gcy, line)
                        }
                        // Roman numerals XII-XI
                        nums.textSize = d * 7.5f
                        // Each numeral is drawn upright at the top of the dial, 16 dp inside the
                        // ring, then rotated into place by i × 30°. The text therefore follows the
                        // circle with its tops facing outward.
                        listOf("XII","I","II","III","IIII","V","VI","VII","VIII","IX","X","XI").forEachIndexed { i, s ->
                            val a = (i * 6.283185307179586 / 12 - Math.PI / 2).toFloat()   // 0 starts at twelve
                            c.save(); c.rotate(i * 30f, gcx, gcy)
                            c.drawText(s, gcx, gcy - rr + 16f * d, nums)
                            c.restore()
                        }
                    }
                    c.restore()
                    line.alpha = 255
                }
                CAMERA -> {
                    // Grain is tiled across the screen, then a vertical gradient from clear to
                    // about 35% black darkens toward the bottom.
                    p.shader = texture; c.drawRect(0f, 0f, w, h, p)
                    p.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(0x00000000, 0x59000000), null, Shader.TileMode.CLAMP)
                    c.drawRect(0f, 0f, w, h, p); p.shader = null
                }
                ANIME -> {
                    // The base colour goes down first because the polka tile is transparent around
                    // its dots.
                    c.drawColor(0xFFFFF7FB.toInt())
                    p.shader = texture; c.drawRect(0f, 0f, w, h, p); p.shader = null
                    // Sakura slash at the top, cyan slash at the bottom, spinning stars between
                    val slash = (if (landscape) 0.22f else 0.09f) * h
                    // slash is 9% of the height in portrait and 22% in landscape. The top pink
                    // band slopes from 1.9 slash deep on the left to 0.7 slash on the right and
                    // moves down with shy.
                    p.color = SAKURA
                    path.reset(); path.moveTo(0f, 0f); path.lineTo(w, 0f); path.lineTo(w, slash * 0.7f + shy); path.lineTo(0f, slash * 1.9f + shy); path.close()
                    c.drawPath(path, p)
                    p.color = CYAN
                    // The bottom cyan band's top edge runs from h - 0.9 slash on the left to h -
                    // 2.2 slash on the right; it moves against shy.
                    path.reset(); path.moveTo(0f, h - slash * 0.9f - shy); path.lineTo(w, h - slash * 2.2f - shy); path.lineTo(w, h); path.lineTo(0f, h); path.close()
                    c.drawPath(path, p)
                    for (i in 0 until 5) {
                        // Star positions are spread by fractional multiples over 12–90% of the
                        // width and 14–74% of the height. They take 1.6× the parallax, so they
                        // read as nearest.
                        val fx = (((i * 0.43f + 0.2f) % 1f) * 0.78f + 0.12f) * w + 1.6f * shx
                        val fy = (((i * 0.57f + 0.4f) % 1f) * 0.6f + 0.14f) * h + 1.6f * shy
                        // Size pulses between 6 and 11 dp. Each star spins at 40° per second,
                        // offset 30° per index.
                        val s = (6 + 5 * (sin(time * 2.4f + i * 2.1f) * 0.5f + 0.5f)) * d
                        c.save(); c.rotate(time * 40f + i * 30f, fx, fy)
                        path.reset()
                        // Eight vertices 45° apart, starting straight up. Even vertices sit at s
                        // and odd ones at 0.38 s, giving four long and four short points.
                        for (k in 0 until 8) {                         // 8-point star: long and short rays alternate
                            val ang = k * 3.1415927f / 4
                            val rr = if (k % 2 == 0) s else s * 0.38f
                            val px = fx + sin(ang) * rr; val py = fy - cos(ang) * rr
                            if (k == 0) path.moveTo(px, py) else path.lineTo(px, py)
                        }
                        path.close()
                        // Even stars are yellow and odd ones white. The navy stroke outlines the
                        // fill, and restore() also undoes the star's rotation.
                        p.color = if (i % 2 == 0) YELLOW else 0xFFFFFFFF.toInt()
                        c.drawPath(path, p)
                        // Navy outline over the fill
                        line.color = NAVY; line.strokeWidth = 1.8f * d; line.strokeJoin = Paint.Join.ROUND
                        c.drawPath(path, line); c.restore()
                    }
                    // Yellow stripe along the top of the cyan slash
                    p.color = YELLOW
                    // Drawn after the stars, so it covers any star near it. The stripe is 0.3
                    // slash tall and rests exactly on the cyan band's top edge (h - 0.9 slash at
                    // left, h - 2.2 slash at right).
                    path.reset(); path.moveTo(0f, h - 1.2f * slash - shy); path.lineTo(w, h - 2.5f * slash - shy); path.lineTo(w, h - 2.2f * slash - shy); path.lineTo(0f, h - 0.9f * slash - shy); path.close()
                    c.drawPath(path, p)
                }
                FATE -> {
                    c.drawColor(PAPER)
                    // Round caps for the wind lines and birds. They are reset to BUTT at the end
                    // of this branch because line is shared.
                    line.strokeCap = Paint.Cap.ROUND
                    // Drifting dashed wind lines
                    for (i in 0 until 9) {
                        // Nine baselines spread over 6–94% of the height by the golden-ratio step.
                        // Parallax grows with i % 3: 0.5, 1.5 or 2.5 × shy.
                        val y0 = (((i * 0.618034f) % 1f) * 0.88f + 0.06f) * h + (i % 3 + 0.5f) * shy
                        val amp = (i % 4 * 9 + 10) * d
                        // k fits 1.2, 1.7 or 2.2 full waves across the width. A second sine at
                        // 2.3× the frequency and 40% amplitude, moving the other way, breaks up
                        // the regularity.
                        val k = (i % 3 * 0.5f + 1.2f) * 2 * 3.1415927f / w
                        val ph = time * (i % 5 * 0.06f + 0.25f) + i * 1.3f
                        path.reset()
                        for (st in 0 until 37) {
                            // 37 samples from 20 dp left of the screen to 20 dp past the right
                            // edge, so the line ends never show.
                            val x = -20 * d + (40 * d + w) * st / 36f
                            val y = y0 + sin(k * x + ph) * amp + sin(2.3f * k * x - ph * 0.7f) * (amp * 0.4f)
                            if (st == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        // Every third line is ultramarine. Alpha is 38, 60 or 82 and the width
                        // 0.7, 1.2 or 1.7 dp, by i % 3.
                        line.color = if (i % 3 == 0) ULTRA else 0xFF121212.toInt()
                        line.alpha = i % 3 * 22 + 38
                        line.strokeWidth = (i % 3 * 0.5f + 0.7f) * d
                        // Dash and gap lengths grow with i. The phase moves back (i·7 + 26) dp per
                        // second, so the dashes travel along each line.
                        line.pathEffect = DashPathEffect(floatArrayOf((i * 9 + 30) * d, (i * 13 + 50) * d), -time * (i * 7 + 26) * d)
                        c.drawPath(path, line)
                    }
                    line.pathEffect = null
                    // Flock of stroked birds drifting left to right along a wavy track, wings flapping
                    val ride = h * (if (landscape) 0.34f else 0.44f)
                    // The track runs from 10% left of the screen to 10% past the right edge,
                    // climbs 0.14 h along its length and undulates ±22 dp. ride is its starting
                    // height: 34% in landscape, 44% in portrait.
                    fun fx(u: Float) = -0.1f * w + 1.2f * w * u
                    fun fy(u: Float) = ride - 0.14f * h * u + 22 * d * sin(7f * u + time * 0.5f) + shy
                    for (i in 0 until 17) {
                        // u advances 0.045 per second, so a bird crosses in about 22 s. Birds are
                        // spaced 0.023 apart plus a small fixed jitter, spread over three lanes 15
                        // dp apart, and bob 6 dp.
                        val u = (time * 0.045f + i * 0.023f + sin(i * 12.9898f) * 0.012f) % 1f
                        val bx = fx(u)
                        val by = fy(u) + (i % 3 - 1) * 15 * d + 6 * d * sin(time * 1.3f + i)
                        // The heading comes from a finite difference 0.01 further along the track,
                        // so the wings align with the direction of travel.
                        val ang = atan2(fy(0.01f + u) - fy(u), fx(0.01f + u) - fx(u))
                        // env is 0 at both track ends and 1 in the middle. It fades alpha to 0 and
                        // shrinks the bird to 40% near the ends.
                        val env = sin(u * 3.1415927f)                           // fade in/out at track ends
                        val s = (9 + i % 5 * 2.4f) * d * (env * 0.6f + 0.4f)
                        // Wing spread
                        val v = sin(time * (i % 4 + 8f) + i * 2.1f) * 0.38f + 0.55f
                        // v is the wing spread in radians, between 0.17 and 0.93, flapping at 8–11
                        // rad per second depending on the index.
                        line.color = if (i % 4 == 0) 0xFF121212.toInt() else ULTRA
                        line.alpha = (230 * env).toInt().coerceIn(0, 255)
                        line.strokeWidth = (i % 3 * 0.4f + 1.1f) * d
                        for (sgn in listOf(-1f, 1f)) {
                            // Wings point backward from the heading (+π) and open by ±v. Each wing
                            // is one curved stroke of length s, bent by a control point 0.35 rad
                            // inward.
                            val wa = ang + 3.1415927f + sgn * v
                            path.reset(); path.moveTo(bx, by)
                            path.quadTo(bx + s * 0.6f * cos(wa - sgn * 0.35f), sin(wa - sgn * 0.35f) * (s * 0.6f) + by,
                                bx + cos(wa) * s, by + sin(wa) * s)
                            c.drawPath(path, line)
                        }
                    }
                    // Clock rings with rotating arc marks
                    val hcx = (if (landscape) w * 0.88f else w / 2) + shx; val hcy = (if (landscape) h / 2 else h * 0.9f) + shy
                    // The rings use the Sacred dial's radii and centre. Each ring carries two
                    // ultramarine arcs 180° apart, turning at 14, -9 and 5 degrees per second,
                    // with sweeps shortening outward: 16°, 13°, 10°.
                    listOf(96f, 128f, 164f).forEachIndexed { i, rr ->
                        val r = RectF(hcx - rr * d, hcy - rr * d, rr * d + hcx, rr * d + hcy)
                        line.color = 0xFF121212.toInt(); line.alpha = listOf(90, 60, 40)[i]
                        line.strokeWidth = d * 0.7f
                        c.drawCircle(hcx, hcy, rr * d, line)
                        line.color = ULTRA; line.alpha = 255
                        line.strokeWidth = 2.0f * d
                        val spd = listOf(14f, -9f, 5f)[i]
                        repeat(2) { k ->            // two opposite arcs per ring
                            c.drawArc(r, time * spd + k * 180f + i * 40f, 16f - i * 3f, false, line)
                        }
                    }
                    line.strokeCap = Paint.Cap.BUTT
                }
                RANGEFINDER -> {
                    // Vulcanite rubber, a soft sheen from the upper left and a metal rim along the top edge
                    p.shader = texture; c.drawRect(0f, 0f, w, h, p)
                    // The sheen centre sits above the upper-left and moves with 3× the parallax
                    // shift. The last stop, 40% black, darkens the far edges.
                    p.shader = RadialGradient(w * 0.2f + shx * 3f, -h * 0.1f + 3f * shy, maxOf(w, h) * 1.1f,
                        intArrayOf(0x1AFFFFFF, 0x08FFFFFF, 0x00000000, 0x66000000),
                        floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP)
                    c.drawRect(0f, 0f, w, h, p); p.shader = null
                    // This local band shadows the field of the same name. Here it is the 3.2 dp
                    // height of a metallic strip along the top, graded light to dark.
                    val band = 3.2f * d
                    p.shader = LinearGradient(0f, 0f, 0f, band, intArrayOf(0xFFD9D8D2.toInt(), 0xFF8E8D88.toInt(), 0xFF3A3A38.toInt()), null, Shader.TileMode.CLAMP)
                    c.drawRect(0f, 0f, w, band, p); p.shader = null
                }
            }
        }

        /**
         * Alpha and colour filters are ignored, and getOpacity reports OPAQUE for every kind.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.OPAQUE
    }

    // ===== Key: per-theme button background =====
    class Key(private val density: Float, private val radiusDp: Float = -1f) : Drawable() {
        /**
         * Themed button background. A negative radiusDp gives fully rounded ends; otherwise it is
         * the corner radius in dp. The pressed look is driven by the drawable state the host view
         * passes in.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private var pressed = false
        override fun isStateful() = true
        /**
         * Returns true only when the pressed flag flips, which tells the framework the drawable
         * changed; invalidateSelf schedules the redraw.
         */
        override fun onStateChange(state: IntArray): Boolean {
            val s = state.contains(android.R.attr.state_pressed)
            if (s == pressed) return false; pressed = s; invalidateSelf(); return true
        }
        override fun draw(c: Canvas) {
            val d = density
            // The face is inset 2 dp, or 3 dp for ANIME, so a shadow or base drawn off by the same
            // amount stays within bounds.
            val off = d * (if (kind == ANIME) 3f else 2f)
            rect.set(bounds); rect.inset(off, off)
            // Negative radius = fully rounded
            val r = if (radiusDp < 0) minOf(rect.width(), rect.height()) / 2 else radiusDp * d
            // Each draw starts in FILL because the branches end in STROKE. For 120×48 px bounds at
            // density 2, rect is 116×44 and a pill radius is 22 px; with radiusDp 6 it is 12 px.
            p.style = Paint.Style.FILL
            // CLASSIC matches no branch and draws nothing.
            when (kind) {
                // Sacred and Fate share the pale face and ink outline; pressing swaps in a
                // slightly darker face tone.
                SACRED, FATE -> {
                    // Pale key with an ink outline
                    p.color = if (kind == SACRED) { if (pressed) 0xFFE6E1D4.toInt() else BONE_2 }
                              else { if (pressed) 0xFFE4E2DA.toInt() else 0xFFEFEDE6.toInt() }
                    c.drawRoundRect(rect, r, r, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
                    p.color = INK
                    c.drawRoundRect(rect, r, r, p)
                    if (kind == SACRED) {
                        // Inner gold line; round keys get four gold studs
                        val g = 2.6f * d
                        p.strokeWidth = 0.6f * d; p.color = GOLD
                        c.drawRoundRect(rect.left + g, rect.top + g, rect.right - g, rect.bottom - g, (r - g).coerceAtLeast(0f), (r - g).coerceAtLeast(0f), p)
                        // Studs appear only on fully rounded keys. They sit at 0°, 90°, 180° and
                        // 270°, 2.6 dp inside half the shorter side, which puts them on the gold
                        // line of a circular key.
                        if (radiusDp < 0) {
                            p.style = Paint.Style.FILL
                            val rr = minOf(rect.width(), rect.height()) / 2 - g
                            for (i in 0 until 4) { val a = (i * PI / 2).toFloat(); c.drawCircle(rect.centerX() + cos(a) * rr, rect.centerY() + sin(a) * rr, 1.1f * d, p) }
                        }
                    }
                }
                CAMERA -> {
                    // Dark key on a darker base; pressing sinks it toward the base
                    p.color = 0xFF050505.toInt()
                    // The base is drawn a full offset below the face. Pressing moves the face down
                    // 70% of that, so 30% of the base still shows.
                    c.drawRoundRect(rect.left, rect.top + off, rect.right, rect.bottom + off, r, r, p)
                    if (pressed) rect.offset(0f, off * 0.7f)
                    p.color = 0xFF232324.toInt()
                    c.drawRoundRect(rect, r, r, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
                    p.color = 0xFF55554F.toInt()
                    c.drawRoundRect(rect, r, r, p)
                }
                ANIME -> {
                    // White key with a hard navy drop shadow; pressed moves onto the shadow
                    p.color = NAVY
                    // Unpressed, a navy copy offset down-right acts as a hard shadow. Pressed, the
                    // shadow is skipped and the face moves onto its spot, so the key looks pushed
                    // in.
                    if (!pressed) c.drawRoundRect(rect.left + off, rect.top + off, rect.right + off, rect.bottom + off, r, r, p)
                    else rect.offset(off, off)
                    p.color = 0xFFFFFFFF.toInt()
                    c.drawRoundRect(rect, r, r, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2.6f * d
                    p.color = NAVY
                    c.drawRoundRect(rect, r, r, p)
                }
                RANGEFINDER -> {
                    // Black base, dark gradient face and a metallic gradient rim
                    p.color = 0xFF000000.toInt()
                    // Same base and press movement as CAMERA. The gradients are built from rect
                    // after the offset, so they follow the moved face.
                    c.drawRoundRect(rect.left, rect.top + off, rect.right, rect.bottom + off, r, r, p)
                    if (pressed) rect.offset(0f, off * 0.7f)
                    p.shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
                        intArrayOf(0xFF202020.toInt(), 0xFF0E0E0E.toInt()), null, Shader.TileMode.CLAMP)
                    c.drawRoundRect(rect, r, r, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.3f * d
                    // The rim gradient runs light, dark, light from top to bottom. The shader is
                    // cleared last because p persists between draws.
                    p.shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
                        intArrayOf(0xFFEEEDE8.toInt(), 0xFF77766F.toInt(), 0xFFB9B8B2.toInt()), null, Shader.TileMode.CLAMP)
                    c.drawRoundRect(rect, r, r, p)
                    p.shader = null
                }
            }
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        /**
         * TRANSLUCENT because the rounded, inset keys leave pixels at the corners and edges
         * uncovered.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    // ===== ShotFx: full-screen flash on shot (sacred, anime, fate) =====
    class ShotFx(context: Context) : View(context) {
        /**
         * d converts dp to pixels for this overlay. t is the animation progress and starts at 1,
         * so nothing is drawn before the first fire().
         */
        private val d = resources.displayMetrics.density
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private var t = 1f
        // Shot animation: t runs 0 → 1 over 760 ms
        private val run = ValueAnimator.ofFloat(0f, 1f).apply {
            // Each update stores the fraction and invalidates, so onDraw runs once per frame. When
            // the animation ends t is 1 and onDraw draws nothing.
            duration = 760
            addUpdateListener { t = it.animatedValue as Float; invalidate() }
        }
        /**
         * Not clickable and hidden from accessibility, so the view acts only as a visual layer.
         */
        init { isClickable = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
        // Called on every fire(), whatever the theme.
        var onFire: () -> Unit = {}
        /**
         * onFire runs for every kind before the theme check. cancel() followed by start() restarts
         * from t 0 when a shot lands mid-flash.
         */
        fun fire() {
            onFire()
            if (kind != SACRED && kind != ANIME && kind != FATE) return
            run.cancel(); run.start()
        }
        override fun onDraw(c: Canvas) {
            // At t ≥ 1 nothing is drawn and the view stays transparent.
            if (t >= 1f) return
            val w = width.toFloat(); val h = height.toFloat()
            val k = t
            // The envelope rises linearly over the first 25% (190 ms) and falls over the remaining
            // 75%: t 0.1 gives 0.4, t 0.25 gives 1, t 0.625 gives 0.5.
            val fade = if (k < 0.25f) k / 0.25f else 1f - (k - 0.25f) / 0.75f
            when (kind) {
                SACRED -> {
                    // Warm radial glow centred at 30% of the height, peaking at alpha 217 × fade.
                    // A paint's alpha also scales the colours its shader produces.
                    p.shader = RadialGradient(w / 2f, h * 0.3f, maxOf(w, h) * 0.85f,
                        intArrayOf(0xFFFFFBEF.toInt(), 0xB3E8CE8C.toInt(), 0x00E8CE8C),
                        floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
                    p.alpha = (217 * fade).toInt(); c.drawRect(0f, 0f, w, h, p); p.shader = null
                    // Radiating light rays, long and short alternating, growing with the animation
                    val cx = w / 2f; val cy = h * 0.3f
                    // Ray length grows from 0.35 to 0.95 of the longer side over the animation,
                    // and the whole burst turns 0.2 rad.
                    val reach = maxOf(w, h) * (0.35f + 0.6f * k)
                    // Colour is set before alpha because setColor replaces the alpha as well.
                    p.color = 0xFFFFF6DC.toInt(); p.alpha = (150 * fade).toInt()
                    path.reset()
                    // 48 thin wedges start 8% of the shorter side from the centre. Even wedges
                    // have twice the angular width and full reach; odd ones reach 70%. All of them
                    // go into one path that is filled once.
                    val n = 48
                    repeat(n) { i ->
                        val a = (i * 2 * PI / n).toFloat() + k * 0.2f
                        val half = if (i % 2 == 0) 0.012f else 0.006f
                        val r2 = minOf(w, h) * 0.08f
                        val er = if (i % 2 == 0) reach else reach * 0.7f
                        path.moveTo(cx + r2 * cos(a), cy + r2 * sin(a))
                        path.lineTo(cx + er * cos(a - half), cy + er * sin(a - half))
                        path.lineTo(cx + er * cos(a + half), cy + er * sin(a + half))
                        path.close()
                    }
                    // Alpha is restored to full because p persists between frames.
                    c.drawPath(path, p); p.alpha = 255
                }
                ANIME -> {
                    p.color = 0xFFFFFFFF.toInt(); p.alpha = (255 * fade).toInt()
                    // The burst is centred a little above mid-height, white at 255 × fade.
                    val cx = w / 2f; val cy = h * 0.45f
                    val reach = maxOf(w, h)
                    // The open core grows from 26% to 36% of the shorter side. Each line starts 1
                    // to 1.48 times the core radius out (by i % 5), and its half-width is
                    // 0.018–0.036 rad (by i % 4), so the lines vary.
                    val core = minOf(w, h) * (0.26f + 0.1f * k)
                    // Speed-line burst around an open centre
                    path.reset()
                    val n = 40
                    repeat(n) { i ->
                        val a = i * 6.2831855f / n + i % 3 * 0.04f
                        val half = 0.018f + (i % 4) * 0.006f
                        val inner = core * (1f + (i % 5) * 0.12f)
                        path.moveTo(cx + cos(a) * inner, cy + sin(a) * inner)
                        path.lineTo(cx + cos(a - half) * reach, cy + sin(a - half) * reach)
                        path.lineTo(cx + cos(a + half) * reach, cy + sin(a + half) * reach)
                        path.close()
                    }
                    c.drawPath(path, p)
                }
                FATE -> {
                    // Dark flash
                    p.color = 0xFF121212.toInt(); p.alpha = (235 * fade).toInt()
                    // Near-black overlay across the whole view, up to alpha 235.
                    c.drawRect(0f, 0f, w, h, p)
                }
            }
        }
    }

    // ===== Shutter: per-theme shutter button =====
    class Shutter(private val density: Float) : Drawable() {
        /**
         * Pressed state is tracked the same way as in Key, and pressing also shrinks r to 95% of
         * r0.
         */
        private var pressed = false
        override fun isStateful() = true
        override fun onStateChange(state: IntArray): Boolean {
            val s = state.contains(android.R.attr.state_pressed)
            if (s == pressed) return false; pressed = s; invalidateSelf(); return true
        }
        // Value of [time] at the last shot; drives the shot animations.
        var shotAt = -10f
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        /**
         * Grain tiles built once per Shutter: gold leaf for SACRED and blasted metal for CAMERA.
         */
        private val leaf = grain(48, GOLD, 0xFFBF9A48.toInt(), 0xFF8C6C28.toInt()) // gold leaf (sacred)
        private val blasted = grain(48, 0xFFA5A49F.toInt(), 0xFFB2B1AC.toInt(), 0xFF95948F.toInt()) // blasted metal (camera)
        override fun draw(c: Canvas) {
            val d = density
            val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY()
            val r0 = minOf(bounds.width(), bounds.height()) / 2f
            // r0 is half the shorter side of the bounds.
            val r = r0 * (if (pressed) 0.95f else 1f)
            // With the default shotAt of -10, ts is already past every shot window (the longest is
            // 0.9 s). A negative ts, when time is behind shotAt, also misses every window.
            val ts = time - shotAt                  // seconds since the last shot
            // Reset on every draw because the branches leave stroke style or shaders set.
            p.style = Paint.Style.FILL; p.shader = null
            when (kind) {
                SACRED -> {
                    // Gold-leaf dial: contact shadow, grained leaf disc, beaded rim and minute ticks
                    p.color = 0xFF8E8778.toInt()
                    // A contact-shadow disc offset 4 dp down-left in a muted tone, then the leaf
                    // disc at 92% on top of it.
                    c.drawCircle(cx - 4f * d, cy + 4f * d, r * 0.92f, p)
                    p.shader = leaf
                    c.drawCircle(cx, cy, r * 0.92f, p)
                    p.shader = null
                    // 40 beads on a circle at 95% of r. Each is a dark dot with a smaller pale dot
                    // shifted up-left as its highlight.
                    repeat(40) { i ->            // beaded rim
                        val ang = (i * 2 * PI / 40).toFloat()
                        val nx = cx + r * 0.95f * cos(ang); val ny = cy + r * 0.95f * sin(ang)
                        p.color = 0xFF8C6C28.toInt(); c.drawCircle(nx, ny, r * 0.034f, p)
                        p.color = 0xFFE9D49A.toInt(); c.drawCircle(nx - r * 0.01f, ny - r * 0.01f, r * 0.018f, p)
                    }
                    p.style = Paint.Style.STROKE; p.color = INK; p.strokeWidth = 0.6f * d
                    // 60 ink ticks pointing in from 88% of r: every fifth reaches 79%, the others
                    // 84%.
                    repeat(60) { i ->
                        val a = (i * 2 * PI / 60).toFloat(); val inCut = if (i % 5 == 0) 0.79f else 0.84f
                        c.drawLine(cx + r * 0.88f * cos(a), cy + r * 0.88f * sin(a), cx + r * inCut * cos(a), cy + r * inCut * sin(a), p)
                    }
                    // Rotating rosette: slow spin plus an eased 30° turn on each shot
                    p.style = Paint.Style.FILL; c.save()
                    // Rotation is 6° per second plus an eased shot offset of 30 × (1 - (1 - u)²)
                    // with u = ts / 0.9: 0° at the shot, 22.5° at 0.45 s, 30° from 0.9 s on,
                    // including at start since ts begins large. A negative ts adds 0.
                    c.rotate(time * 6f + (if (ts in 0f..0.9f) (1f - (1f - ts / 0.9f) * (1f - ts / 0.9f)) * 30f else if (ts > 0.9f) 30f else 0f), cx, cy)
                    p.style = Paint.Style.STROKE; p.color = INK; p.strokeWidth = 0.9f * d
                    // Ink rings at 78% and 24% of r. 24 spokes run from 26% out to 40% (even) or
                    // 32% (odd).
                    c.drawCircle(cx, cy, r * 0.78f, p); c.drawCircle(cx, cy, r * 0.24f, p)
                    p.strokeWidth = 0.5f * d
                    repeat(24) { i -> val a = (i * 2 * PI / 24).toFloat(); val r1 = r * 0.26f; val r2 = r * (if (i % 2 == 0) 0.40f else 0.32f); c.drawLine(cx + r1 * cos(a), cy + r1 * sin(a), cx + r2 * cos(a), cy + r2 * sin(a), p) }
                    p.strokeWidth = 0.9f * d
                    // Twelve petals at 30° steps, each a two-curve lobe from 26% out to 72% of r.
                    // bloom stretches the tip by up to 12%, peaking 0.45 s after a shot.
                    repeat(12) { i ->            // petals, stretched briefly on a shot
                        c.save(); c.rotate(i * 30f, cx, cy)
                        path.reset()
                        val bloom = if (ts in 0f..0.9f) sin(ts / 0.9f * 3.1415927f) * 0.12f + 1f else 1f
                        val top = cy - r * 0.72f * bloom
                        path.moveTo(cx, cy - r * 0.26f)
                        path.cubicTo(cx - r * 0.12f, cy - r * 0.42f, cx - r * 0.12f, r * 0.1f + top, cx, top)
                        path.cubicTo(r * 0.12f + cx, 0.1f * r + top, r * 0.12f + cx, cy - 0.42f * r, cx, cy - r * 0.26f)
                        c.drawPath(path, p); c.restore()
                    }
                    c.restore()
                    // After a shot the ring grows from 15% to 90% of r over 0.9 s, while its width
                    // drops from 3 to 1 dp and its alpha from 255 to 0.
                    if (ts in 0f..0.9f) {          // expanding, fading ring after a shot
                        val u = ts / 0.9f; p.style = Paint.Style.STROKE; p.strokeWidth = (3 - 2 * u) * d
                        p.color = 0xFFFFFBEF.toInt(); p.alpha = (255 * (1 - u)).toInt()
                        c.drawCircle(cx, cy, r * (0.75f * u + 0.15f), p); p.alpha = 255
                    }
                    // Red core, pulsing briefly on a shot
                    p.style = Paint.Style.FILL
                    // The core radius is 11% of r, swelling to 16% 0.2 s after a shot and back by
                    // 0.4 s.
                    p.color = RUBRIC
                    c.drawCircle(cx, cy, r * ((if (ts in 0f..0.4f) sin(ts / 0.4f * 3.1415927f) * 0.05f else 0f) + 0.11f), p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f * d; p.color = 0xFFE9D49A.toInt()
                    c.drawCircle(cx, cy, r * 0.16f, p)            // highlight ring
                    p.style = Paint.Style.FILL
                }
                CAMERA -> {
                    // Metal dial: stepped side wall, knurled chamfer, grained face with tilt-following sheen, sensor core
                    val wallH = 0f; val wx = 0f
                    // Everything up to restore() is drawn at 84% around the centre, which leaves
                    // room for the drop shadow.
                    c.save()
                    c.scale(0.84f, 0.84f, cx, cy)
                    c.translate(0f, -wallH * 0.6f)
                    p.color = 0xFF000000.toInt()
                    // Black disc with a shadow offset 5 dp down and 4 dp against tiltX. The shadow
                    // layer is cleared at once so later discs cast none.
                    p.setShadowLayer(9f * d, -tiltX * 4 * d, 5f * d, 0xC0000000.toInt()); c.drawCircle(cx + wx, cy + wallH, r, p); p.clearShadowLayer()
                    // Steps k from 14 down to 1, drawing discs in greys from 38 (f = 1) to 101 (f
                    // = 1/14), each displaced by wx·f and wallH·f. The later, lighter discs cover
                    // the earlier ones.
                    for (k in 14 downTo 1) {            // side wall, darker toward the bottom
                        val f = k / 14f
                        val v = (106 - 68 * f).toInt(); p.color = Color.rgb(v, v, v - 4)
                        c.drawCircle(wx * f + cx, wallH * f + cy, r, p)
                    }
                    // A dark rim and then a lighter disc at 97% form the bevel edge.
                    p.color = 0xFF2A2A2B.toInt(); c.drawCircle(cx, cy, r, p)
                    p.color = 0xFF6A6964.toInt(); c.drawCircle(cx, cy, r * 0.97f, p)
                    // Knurled chamfer
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.1f * d; p.color = 0xFF4A4945.toInt()
                    // 90 radial knurl lines, one every 4°, between 82% and 96% of r.
                    repeat(90) { i -> val a = i * 4f * 3.1415927f / 180f; c.drawLine(cx + r * 0.82f * cos(a), cy + r * 0.82f * sin(a), cx + r * 0.96f * cos(a), cy + r * 0.96f * sin(a), p) }
                    p.style = Paint.Style.FILL
                    p.shader = blasted; c.drawCircle(cx, cy, r * 0.80f, p)
                    // Sweep sheen rotating with tilt
                    val sb = SweepGradient(cx, cy, intArrayOf(
                        0x00FFFFFF, 0x30FFFFFF, 0x00FFFFFF,
                        0x24000000, 0x00FFFFFF, 0x30FFFFFF,
                        0x00FFFFFF, 0x24000000, 0x00FFFFFF), null)
                    // The nine colours are spaced evenly around the sweep and alternate clear,
                    // white and dark, giving two glints and two shadows. The local matrix rotates
                    // the sweep by tiltX·55 + tiltY·25 - 38 degrees, so the sheen follows tilt.
                    sb.setLocalMatrix(Matrix().apply { setRotate(tiltX * 55f + -38f + tiltY * 25f, cx, cy) })
                    p.shader = sb; c.drawCircle(cx, cy, r * 0.80f, p); p.shader = null
                    p.color = 0xFF2A2A2B.toInt()
                    // A dark ring at 60%, then the grained inner face at 55%, leaving a 5% groove
                    // between them.
                    c.drawCircle(cx, cy, r * 0.60f, p)
                    val cliffUp = 0f
                    p.color = 0xFF55554F.toInt(); c.drawCircle(cx, cy, r * 0.55f, p)
                    p.shader = blasted; c.drawCircle(cx, cy - cliffUp, r * 0.55f, p); p.shader = null
                    c.translate(0f, -cliffUp)
                    // Sensor core: a dark disc at 20% of r with outline rings at 13% and 7%.
                    p.color = 0xFF161617.toInt(); c.drawCircle(cx, cy, r * 0.2f, p)                 // sensor core
                    p.style = Paint.Style.STROKE; p.strokeWidth = d * 0.9f; p.color = 0xFF3A3A3C.toInt()
                    c.drawCircle(cx, cy, r * 0.13f, p)
                    c.drawCircle(cx, cy, r * 0.07f, p)
                    p.style = Paint.Style.FILL
                    c.restore()
                }
                ANIME -> {
                    // Candy button: jelly squash on a shot, spinning scalloped rim
                    val sq = if (ts in 0f..0.5f) 1f + 0.14f * sin((ts / 0.5f) * 3.1415927f * 3) * (1 - ts / 0.5f) else 1f
                    // Jelly squash for 0.5 s after a shot: sq = 1 + 0.14·sin(3πu)·(1 - u) with u =
                    // ts / 0.5, three dying wobbles. x scales by sq and y by 2 - sq, so u = 1/6
                    // gives 1.117 by 0.883.
                    c.save(); c.scale(sq, 2 - sq, cx, cy)
                    val sw = 3.5f * d
                    // Scalloped rim of 24 vertices alternating r and 80% of r, rotating 0.8 rad
                    // per second.
                    path.reset(); repeat(24) { i ->
                        val ang = i * 3.1415927f / 12 + time * 0.8f
                        val rr = if (i % 2 == 0) r else r * 0.8f
                        val x = cx + sin(ang) * rr; val y = cy - cos(ang) * rr
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    path.close()
                    p.color = SAKURA; c.drawPath(path, p)
                    // A navy disc offset 3.5 dp down-right under the yellow face acts as a hard
                    // shadow. The faces use (r - 3.5 dp) × 0.84 and × 0.52.
                    p.color = NAVY; c.drawCircle(cx + sw, cy + sw, (r - sw) * 0.84f, p)   // hard drop shadow
                    p.color = YELLOW; c.drawCircle(cx, cy, (r - sw) * 0.84f, p)
                    p.color = SAKURA; c.drawCircle(cx, cy, (r - sw) * 0.52f, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 3 * d; p.color = NAVY
                    c.drawCircle(cx, cy, (r - sw) * 0.84f, p); c.drawCircle(cx, cy, (r - sw) * 0.52f, p)
                    p.style = Paint.Style.FILL
                    c.restore()
                }
                FATE -> {
                    // Eye: idle blink every 4.3 s, squeezes shut on a shot; pupil follows tilt
                    val disc = r * 0.92f
                    // A pale blue shadow disc offset 3 dp down-left, then the ultramarine disc.
                    p.color = ULTRA_SHADOW; c.drawCircle(cx - 3f * d, cy + 3f * d, disc, p)
                    p.color = ULTRA; c.drawCircle(cx, cy, disc, p)
                    // The idle blink takes the first 0.16 s of every 4.3 s cycle.
                    val phase = time % 4.3f
                    val u = if (phase < 0.16f) phase / 0.16f else 1f
                    // The shot curve closes the eye linearly over 0.14 s, keeps it shut until 0.26
                    // s and reopens it by 0.6 s; ts 0.43 gives 0.5.
                    val shot = if (ts in 0f..0.6f) {
                        when { ts < 0.14f -> 1f - ts / 0.14f; ts < 0.26f -> 0f; else -> (ts - 0.26f) / 0.34f }
                    } else 1f
                    // |2u - 1| drops to 0 at the middle of the blink and rises back to 1.
                    val blink = if (phase < 0.16f) (abs(2 * u - 1)).coerceAtLeast(0f) else 1f
                    // The smaller of blink and shot wins. The 0.02 floor keeps the eye a thin
                    // sliver instead of a flat line.
                    val opn = minOf(blink, shot).coerceIn(0.02f, 1f)
                    val rx = disc * 0.78f
                    // Quadratics with control points 2 ry from the centre line peak at ry, so the
                    // open eye is 2 ry = 0.88 × disc tall.
                    val ry = 0.44f * disc * opn
                    path.reset()
                    path.moveTo(cx - rx, cy)
                    path.quadTo(cx, cy - 2f * ry, cx + rx, cy)
                    path.quadTo(cx, cy + 2f * ry, cx - rx, cy)
                    path.close()
                    p.color = 0xFFEDEBE2.toInt(); c.drawPath(path, p)   // sclera
                    // Clipping to the eye shape keeps the iris, fibres and pupil inside the lids
                    // as they close.
                    c.save(); c.clipPath(path)
                    // The pupil centre follows tilt, up to 35% of rx sideways and 50% of ry
                    // vertically per unit of tilt.
                    val cxp = cx + tiltX * rx * 0.35f
                    val cyp = cy - tiltY * ry * 0.5f
                    // Pupil narrows for a moment after a shot
                    val pupil = disc * (if (ts in 0f..0.8f) 0.13f else 0.2f)
                    // The pupil scale is 0.13 of disc for 0.8 s after a shot and 0.2 otherwise;
                    // the iris is a fixed 33% disc.
                    p.color = 0xFF0E1660.toInt(); c.drawCircle(cxp, cyp, disc * 0.33f, p)   // iris
                    p.style = Paint.Style.STROKE; p.strokeWidth = d * 0.9f
                    p.color = 0x80D9D7CF.toInt()
                    // 16 fibres run from 1.2 × pupil out to 30% of disc and turn 0.2 rad per
                    // second.
                    repeat(16) { i ->                                   // slowly turning iris fibres
                        val a = time * 0.2f + i * 6.2831855f / 16
                        c.drawLine(cxp + pupil * 1.2f * cos(a), cyp + sin(a) * (pupil * 1.2f), cos(a) * (disc * 0.3f) + cxp, disc * 0.3f * sin(a) + cyp, p)
                    }
                    p.style = Paint.Style.FILL
                    p.color = 0xFF050508.toInt()
                    // A vertical slit pupil 0.84 × pupil wide and 2.5 × pupil tall.
                    c.drawRoundRect(cxp - pupil * 0.42f, cyp - pupil * 1.25f, cxp + pupil * 0.42f, cyp + pupil * 1.25f, pupil * 0.4f, pupil * 0.4f, p)
                    p.color = 0xCCFFFFFF.toInt()   // catch light
                    c.drawCircle(cxp - disc * 0.12f, cyp - disc * 0.12f, disc * 0.045f, p)
                    // The outline is drawn after restore(), so it is not clipped and covers the
                    // lid edge.
                    c.restore()
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f * d; p.color = 0xFF121212.toInt()
                    c.drawPath(path, p)
                    p.style = Paint.Style.FILL
                }
                RANGEFINDER -> {
                    // Knurled rubber ring around a domed metal button with concentric rings
                    c.save(); c.scale(0.86f, 0.86f, cx, cy)
                    // Scaled to 86%. The black disc casts a tilt-following shadow, then the dark
                    // rubber ring goes on top at 98%.
                    p.color = 0xFF000000.toInt()
                    p.setShadowLayer(8f * d, -tiltX * 4 * d, 5f * d, 0xC0000000.toInt())
                    c.drawCircle(cx, cy, r, p)
                    p.clearShadowLayer()
                    p.color = 0xFF1A1A1A.toInt(); c.drawCircle(cx, cy, 0.98f * r, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = d * 1f; p.color = 0xFF303030.toInt()
                    // 72 knurl lines, one every 5°, between 86% and 97% of r.
                    repeat(72) { i -> val a = i * 5f * 3.1415927f / 180f; c.drawLine(cx + r * 0.86f * cos(a), cy + r * 0.86f * sin(a), cx + r * 0.97f * cos(a), cy + r * 0.97f * sin(a), p) }
                    p.style = Paint.Style.FILL
                    // press compounds with the 0.95 already in r: a pressed dome is 0.74 × 0.95 ×
                    // 0.95 ≈ 0.67 of r0, against 0.74 unpressed.
                    val press = if (pressed) 0.95f else 1f
                    val rb = 0.74f * r * press
                    // Dome highlight follows tilt
                    val lx = cx - (0.3f - tiltX * 0.25f) * rb
                    // The highlight starts up-left of centre at (-0.3, -0.35) × rb. It shifts
                    // right by 0.25 rb per unit of tiltX and down by 0.2 rb per unit of tiltY.
                    val ly = cy - (0.35f - tiltY * 0.2f) * rb
                    // A dark ring 4% wider than the dome outlines it.
                    p.color = 0xFF2A2A29.toInt(); c.drawCircle(cx, cy, 1.04f * rb, p)
                    p.shader = RadialGradient(lx, ly, rb * 1.5f,
                        intArrayOf(0xFFFFFFFF.toInt(), 0xFFE3E2DC.toInt(), 0xFF9A9993.toInt(), 0xFF53524E.toInt()),
                        floatArrayOf(0f, 0.18f, 0.62f, 1f), Shader.TileMode.CLAMP)
                    c.drawCircle(cx, cy, rb, p); p.shader = null
                    // Pressing adds a faint dark veil over the dome.
                    if (pressed) { p.color = 0x22000000; c.drawCircle(cx, cy, rb, p) }
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d; p.color = 0x99FFFFFF.toInt()
                    // Pale arc from 190° to 270°, the upper-left quarter, since canvas angles run
                    // clockwise from the right.
                    c.drawArc(cx - rb, cy - rb, cx + rb, cy + rb, 190f, 80f, false, p)
                    p.style = Paint.Style.FILL
                    p.color = 0xFF1C1C1B.toInt(); c.drawCircle(cx, cy, 0.24f * rb, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = d * 0.8f; p.color = 0xFF5A5955.toInt()
                    // Three thin rings at 11.5%, 17% and 22.5% of rb, inside the 24% centre disc.
                    for (k in 1 until 4) c.drawCircle(cx, cy, rb * (k * 0.055f + 0.06f), p)
                    p.style = Paint.Style.FILL
                    c.restore()
                }
            }
        }
        /**
         * Alpha and colour filters are ignored here as well.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

}
