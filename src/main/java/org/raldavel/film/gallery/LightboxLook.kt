/*
 * Builds the lightbox's per-skin look from the current Skin.kind: colours, corner sizes, typefaces
 * and drawables for controls, cards and the backdrop. Every getter and factory reads Skin.kind at
 * call time, so a caller that keeps a value has to ask again after the skin changes. Requests for
 * a control face or card go through glass and card, which hand back a skin-specific Panel or
 * Housing, or the classic Glass for kind 2 or when no skin is active. Backdrop mirrors a source
 * view behind a blur, a wash and ornaments drawn once into a cached bitmap. The vulcanite grain is
 * a shared lazy tile that the ornaments and panels both use.
 */
package org.raldavel.film.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import java.util.Random

import kotlin.math.cos
import kotlin.math.sin

import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.Style

/**
 * Per-skin colours, faces and drawables for the lightbox.
 */
object LightboxLook {
    private const val CHROME_INK = 0xFFE8E6DF.toInt()

    /**
     * These capsule and classic colours have no visibility modifier, so they are public and other
     * lightbox code can read them; the palette below them is private to this object.
     */
    const val CAPSULE_INK = 0xFF1C1C1E.toInt()
    const val CAPSULE_ON = 0xFFB4690E.toInt()
    const val CLASSIC_CARD = 0xFF1C1C1E.toInt()
    const val CLASSIC_FILL = 0xFF2C2C2E.toInt()
    const val CLASSIC_FILL_ON = 0xFFF2F2F7.toInt()
    const val CLASSIC_GOLD = 0xFFFFB340.toInt()
    const val CLASSIC_SOFT = 0xFFC7C7CC.toInt()

    /**
     * The selectable skins, id to label. Skin 2 is the default.
     */
    val SKINS = listOf(2 to "经典", 1 to "光", 3 to "漫", 4 to "风", 5 to "旁轴")
    private const val PINK = 0xFFFF3D86.toInt()
    private const val INK = 0xFF161514.toInt()
    private const val PAPER = 0xFFEFEDE6.toInt()
    private const val BONE = 0xFFE6E1D4.toInt()
    private const val ULTRA = 0xFF1F2BD0.toInt()
    private const val NAVY = 0xFF1B1464.toInt()
    private const val RUBRIC = 0xFFB23A25.toInt()
    private const val GOLD = 0xFFA88435.toInt()
    private const val SIGNAL = 0xFFE0362A.toInt()

    /** The stored skin, or 2 when none or an unknown one is stored. */
    fun skin(context: Context): Int =
        context.getSharedPreferences("lightbox", Context.MODE_PRIVATE)
            .getInt("skin", 2).let { if (it in SKINS.map { p -> p.first }) it else 2 }

    /** Index in the combined theme row: palettes first, then skins. */
    fun theme(context: Context) =
        Style.palettes.size + skin(context) - 1

    /** True whenever any skin is showing on the lightbox. */
    val skinned get() = Skin.active

    /**
     * This getter returns true in every case.
     */
    val capsule: Boolean get() = true

    // ── THEMED INK ────────────────────────────────────────────────
    // Skins carry their own text and accent colours; anything else
    // falls back to the classic look.
    val ink get() = when (Skin.kind) {
        // Skins 1 and 4 share the dark ink, and kind 2 falls through to near-white at alpha 0xF2;
        // the four getters below switch on Skin.kind the same way.
        1, 4 -> INK
        3 -> NAVY
        5 -> CHROME_INK
        else -> 0xF2FFFFFF.toInt()
    }
    val inkSoft get() = when (Skin.kind) {
        1, 4 -> 0x9E161514.toInt()
        3 -> 0xA61B1464.toInt()
        5 -> 0xA3E8E6DF.toInt()
        else -> 0xB3FFFFFF.toInt()
    }
    val accent get() = when (Skin.kind) {
        1 -> RUBRIC
        3 -> PINK
        4 -> ULTRA
        5 -> SIGNAL
        else -> CLASSIC_GOLD
    }
    /**
     * -1 is opaque white as an ARGB int, so the classic look and skin 3 draw chosen text in white.
     */
    val chosenInk get() = when (Skin.kind) {
        1 -> BONE
        4 -> PAPER
        5 -> INK
        else -> -1
    }
    val indicator get() = when (Skin.kind) {
        1 -> INK
        3 -> PINK
        4 -> ULTRA
        5 -> 0xFFD2D0C9.toInt()
        else -> 0x47FFFFFF
    }

    /** Corner radius per skin. */
    val tableCornerDp get() = when (Skin.kind) {
        1 -> 2f
        3 -> 12f
        4 -> 0f
        5 -> 5f
        else -> 16f
    }
    val cardPadDp get() = when (Skin.kind) {
        1, 3 -> 9
        4 -> 8
        else -> 6
    }

    /**
     * A control face: the skin's panel where a skin draws its own,
     * glass otherwise. A tint with alpha 64 or more reads as chosen.
     */
    fun glass(d: Float, tint: Int = 0x1FFFFFFF, radiusDp: Float = -1f, shadow: Boolean = true): Drawable =
        if (Skin.kind != 2 && skinned) Panel(Skin.kind, d, tint ushr 24 >= 64, radiusDp, shadow)
        else Glass(d, tint, radiusDp, shadow)

    /** A card body: the skin's housing, or a faint glass card. */
    fun card(d: Float): Drawable =
        if (Skin.kind != 2 && skinned) Housing(Skin.kind, d, tableCornerDp + cardPadDp)
        else Glass(d, 0x14FFFFFF, 22f)

    /** The capsule's light, fully rounded track. */
    fun capsuleTrack(density: Float): Drawable =
        GradientDrawable().apply {
            setColor(0xFFE4E4E9.toInt())
            // Setting a radius of 100 dp, far above the track's half height, makes the ends fully
            // round.
            cornerRadius = 100 * density
        }

    /**
     * The capsule "off" segment colour per skin, else [fallback].
     */
    fun offDefault(fallback: Int) = when (Skin.kind) {
        1 -> 0xFFE2DCCB.toInt(); 4 -> 0xFFD9D7CF.toInt(); 3 -> 0xFFFFE6F0.toInt()
        // Kind 2 has its own entry here, so fallback is used only for kinds outside 1 to 5.
        5 -> 0xFF1D1D1D.toInt(); 2 -> 0xFF272C2E.toInt()
        else -> fallback
    }

    /** The pencil colour per skin, else [fallback]. */
    fun pencil(fallback: Int) = when (Skin.kind) {
        2 -> 0xFFE3B341.toInt(); 5 -> SIGNAL; 3 -> PINK; 4 -> ULTRA
        1 -> RUBRIC
        else -> fallback
    }

    /** Title face per skin, else [fallback]. */
    fun titleFace(fallback: Typeface) = when (Skin.kind) {
        1, 4 -> Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        // The named families are resolved by Typeface.create, so each call builds or looks up a
        // face.
        2 -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        3 -> Typeface.create("sans-serif-black", Typeface.ITALIC)
        5 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        else -> fallback
    }

    /** Label face per skin, plain weight, else [fallback]. */
    fun labelFace(fallback: Typeface) = when (Skin.kind) {
        1, 4 -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        2 -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        3 -> Typeface.create("sans-serif-black", Typeface.NORMAL)
        5 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        else -> fallback
    }

    /** A blurred mirror of [source] under the per-skin wash and ornaments. */
    @SuppressLint("ViewConstructor")
    class Backdrop(context: android.content.Context, private val source: View) :
        View(context) {

        /**
         * It is kept as a field so poke can cancel the same Runnable it posted earlier.
         */
        private val again = Runnable { invalidate() }

        /** Whether the live mirror is available this build (API 31). */
        val live = android.os.Build.VERSION.SDK_INT >= 31

        init {
            // The RenderEffect blurs everything this view draws with a 48 dp radius, so the wash
            // and ornaments are blurred along with the mirrored source.
            if (live) {
                setRenderEffect(
                    android.graphics.RenderEffect.createBlurEffect(
                        48f * resources.displayMetrics.density,
                        48f * resources.displayMetrics.density,
                        android.graphics.Shader.TileMode.CLAMP
                    )
                )
            }
        }

        override fun onDraw(c: Canvas) {
            // The background goes down first so the uncovered edges, or the whole view when
            // nothing is mirrored, never show through.
            c.drawColor(Style.BG)
            when {
                // The source scaled to cover, then the wash over it.
                live && source.width != 0 && source.height != 0 -> {
                    // The time of this draw is what poke measures its 66 ms gap from.
                    last = android.os.SystemClock.uptimeMillis()
                    // While the source is drawn into this canvas, poke ignores requests, so
                    // redraws triggered during the mirror are not queued again.
                    mirroring = true
                    try {
                        // The larger ratio makes the source cover the view, and the translate
                        // centres the overflow. For example, a 1080×1920 view over a 540×1200
                        // source gives k = max(2, 1.6) = 2, a 1080×2400 image shifted up by 240.
                        val k = maxOf(width.toFloat() / source.width,
                            height.toFloat() / source.height)
                        c.save()
                        c.translate((width - source.width * k) / 2f,
                            (height - source.height * k) / 2f)
                        c.scale(k, k)
                        source.draw(c)
                        c.restore()
                    } finally {
                        // In finally, so the flag is cleared even if drawing the source throws.
                        mirroring = false
                    }
                    c.drawColor(wash)
                    ornament(c)
                }
                // With the mirror unavailable, the classic kind 2 shows only the background
                // colour.
                Skin.kind != 2 -> {
                    // Without the mirror an opaque wash stands in.
                    c.drawColor(-0x1000000 or wash)
                    ornament(c)
                }
            }
        }

        private fun ornament(c: Canvas) {
            if (Skin.kind == 2 || width == 0 || height == 0) return
            // The ornament bitmap is rebuilt only when the view size no longer matches it, so
            // later frames just blit the cached bitmap.
            if (ornaments == null || ornaments!!.width != width || ornaments!!.height != height) {
                val b = android.graphics.Bitmap.createBitmap(width, height,
                    android.graphics.Bitmap.Config.ARGB_8888)
                drawOrnaments(Canvas(b), width.toFloat(), height.toFloat(),
                    resources.displayMetrics.density)
                ornaments = b
            }
            c.drawBitmap(ornaments!!, 0f, 0f, null)
        }
        /**
         * This holds the cached ornament layer at view size, created on first need by ornament.
         */
        private var ornaments: android.graphics.Bitmap? = null

        /**
         * Coalesced redraw of the mirror, at most ~15 fps.
         */
        fun poke() {
            // Without the live mirror nothing changes between frames, so there is nothing to
            // redraw.
            if (!live || mirroring) return
            val now = android.os.SystemClock.uptimeMillis()
            // Removing the callback first keeps at most one delayed redraw pending.
            removeCallbacks(again)
            // The 66 ms gap is what limits redraws to about 15 per second. For example, with last
            // = 1000 and now = 1030 the redraw is posted 36 ms later, and at now = 1070 it runs at
            // once.
            if (now - last >= 66) invalidate() else postDelayed(again, 66 - (now - last))
        }

        private var mirroring = false
        private var last = 0L
    }

    /**
     * Draws the skin's fixed decoration once at full view size into the bitmap cached by Backdrop.
     * w and h are in pixels and d is the display density; kind 2 and unknown kinds draw nothing.
     */
    private fun drawOrnaments(c: Canvas, w: Float, h: Float, d: Float) {
        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        when (Skin.kind) {
            // ① rays fanned down from just above the top edge, and two
            // inset rules.
            1 -> {
                p.style = android.graphics.Paint.Style.STROKE
                // The centre sits 4% of the height above the top edge, so the rays enter the view
                // already fanned.
                val cx = w / 2f; val cy = -h * 0.04f
                for (i in 0..71) {
                    // The 72 rays sweep evenly from 0.06π to 0.94π. Since sin is positive over
                    // that range, every ray points down into the view.
                    val a = Math.PI * (0.06 + 0.88 * i / 71.0)   // sweep below the top
                    val len = h * (if (i % 2 == 0) 0.34f else 0.24f)
                    p.strokeWidth = if (i % 2 == 0) d * 0.9f else d * 0.6f
                    // Each ray's gradient runs from 0x4D gold at the centre to transparent at its
                    // tip, so it fades out along its length.
                    p.shader = LinearGradient(cx, cy, cx + (cos(a) * len).toFloat(),
                        cy + (sin(a) * len).toFloat(), 0x4DA88435, 0x00A88435,
                        Shader.TileMode.CLAMP)
                    c.drawLine(cx, cy, cx + (cos(a) * len).toFloat(),
                        cy + (sin(a) * len).toFloat(), p)
                }
                // The shader is cleared so the two rules below draw in their plain colours.
                p.shader = null
                // two inset rules, ink then gold
                p.color = 0x66161514; p.strokeWidth = d * 0.8f
                c.drawRect(5 * d, 5 * d, w - 5 * d, h - 5 * d, p)
                p.color = 0x99A88435.toInt(); p.strokeWidth = d * 0.6f
                c.drawRect(8 * d, 8 * d, w - 8 * d, h - 8 * d, p)
            }
            // ③ a halftone dot field growing from the top-left and
            // bottom-right corners, pink above and navy below.
            3 -> {
                // Rows are step × 0.866 apart (√3/2), and alternate rows shift by half a step,
                // giving a hexagonal dot grid.
                val step = 9 * d
                var y = 0f
                while (y < h) {
                    var x = 0f
                    while (x < w) {
                        // l is 1 at the top-left corner and falls to 0 at a normalised distance of
                        // 1, with y measured against 0.55 of the height so the field stays in the
                        // upper half; r does the same from the bottom-right.
                        val l = 1f - kotlin.math.hypot((x / w).toDouble(), (y / (h * 0.55f)).toDouble()).toFloat().coerceAtMost(1f)
                        val r = 1f - kotlin.math.hypot(((w - x) / w).toDouble(), ((h - y) / (h * 0.55f)).toDouble()).toFloat().coerceAtMost(1f)
                        val k = maxOf(l, r)
                        // Dots whose weight is at or below 0.05 are skipped. At the very corner k
                        // = 1, so a dot has radius 3.2 dp.
                        if (k > 0.05f) {
                            p.color = if (l > r) 0x40FF3D86 else 0x2E1B1464
                            // every other row shifts by half a step
                            c.drawCircle((if (Math.round(y / (step * 0.866f)) % 2 == 0) 0f else step / 2) + x, y,
                                3.2f * d * k, p)
                        }
                        x += step
                    }
                    y += step * 0.866f
                }
                // four-point sparkles
                p.color = 0xCCFF3D86.toInt()
                for ((fx, fy, s) in listOf(Triple(0.86f, 0.05f, 9f),
                                           Triple(0.93f, 0.085f, 5f),
                                           Triple(0.08f, 0.93f, 7f))) {
                    val x = w * fx; val y2 = h * fy; val k = s * d
                    val path = android.graphics.Path().apply {
                        // Each quad curve bends through the centre, so the four arms curve inward
                        // into a four-point star.
                        moveTo(x, y2 - k); quadTo(x, y2, x + k, y2)
                        quadTo(x, y2, x, y2 + k); quadTo(x, y2, x - k, y2)
                        quadTo(x, y2, x, y2 - k)
                        close()
                    }
                    c.drawPath(path, p)
                }
            }
            // ⑤ a faint vulcanite grain.
            5 -> {
                p.shader = vulcanite
                // The grain is drawn at alpha 150 of 255, so part of the wash beneath shows
                // through.
                p.alpha = 150
                c.drawRect(0f, 0f, w, h, p)
            }
            // ④ rows of scallop arcs fading up from the bottom edge, and
            // paired margin rules.
            4 -> {
                p.style = android.graphics.Paint.Style.STROKE
                p.strokeWidth = 0.9f * d
                val r = 18 * d
                // The scallops fill only the bottom 22% of the height.
                val band = h * 0.22f
                var row = 0
                // The first row starts a little below the bottom edge, and each row moves up by
                // half the arc radius.
                var y = h + r * 0.2f
                while (y > h - band) {
                    val fade = ((y - (h - band)) / band).coerceIn(0f, 1f)
                    // Alpha scales from about 64 at the bottom edge down to 0 at the top of the
                    // band. For example, with h = 1000 a row at y = 890 gets fade (890 − 780) /
                    // 220 = 0.5, so alpha 32, over the blue RGB.
                    p.color = (((64 * fade).toInt()) shl 24) or 0x1F2BD0
                    // Odd rows start one radius in, so their arcs sit between those of the row
                    // below.
                    var x = if (row % 2 == 0) 0f else r
                    while (x < w + r) {
                        for (k in 1..3) {
                            // A start of 180° with a sweep of 180° draws the upper half circle.
                            // Each scallop is three concentric arcs at r/3, 2r/3 and r.
                            c.drawArc(x - r * k / 3f, y - r * k / 3f,
                                x + r * k / 3f, y + r * k / 3f, 180f, 180f, false, p)
                        }
                        x += r * 2f
                    }
                    y -= r * 0.5f; row++
                }
                // margin rules
                p.color = 0x59161514; p.strokeWidth = 0.7f * d
                c.drawLine(7 * d, 0f, 7 * d, h, p)
                c.drawLine(w - 7 * d, 0f, w - 7 * d, h, p)
                p.color = 0x731F2BD0; p.strokeWidth = 0.6f * d
                c.drawLine(10 * d, 0f, 10 * d, h, p)
                c.drawLine(w - 10 * d, 0f, w - 10 * d, h, p)
            }
        }
    }

    /** The per-skin wash laid over the backdrop. */
    val wash: Int get() = when (Skin.kind) {
        // Each wash is partly transparent so the blurred mirror shows through. Backdrop forces
        // these to opaque when there is no mirror.
        1 -> 0xDBE6E1D4.toInt()
        3 -> 0xD1FFF1F6.toInt()
        5 -> 0xBF0D0D0E.toInt(); 4 -> 0xDBEFEDE6.toInt()
        else -> 0x99000000.toInt()
    }

    // ── FLOORS ────────────────────────────────────────────────────
    // The vulcanite grain, baked once and shared.
    private val vulcanite by lazy {
        val s = 48
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        // The fixed seed 5 gives the same grain on every run.
        val rnd = Random(5)
        for (y in 0 until s) for (x in 0 until s) {
            val n = rnd.nextFloat()
            // About 12% of the pixels are light, about 14% are dark, and the rest are the mid
            // tone.
            b.setPixel(x, y, when { n < 0.12f -> 0xFF2A2A2B.toInt(); n > 0.86f -> 0xFF101011.toInt(); else -> 0xFF1B1B1C.toInt() })
        }
        BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    // ── KEY FACE + HOUSING ────────────────────────────────────────

    /** The skin's key face, or null with no skin. */
    fun key(density: Float, radiusDp: Float = -1f): Drawable? =
        if (skinned) Skin.Key(density, radiusDp) else null

    /** The skin's frame, or null with no skin. */
    fun housing(density: Float): Drawable? =
        if (skinned) Housing(Skin.kind, density) else null

    /**
     * Draws a card or frame body for one skin kind. cornerDp below zero means each kind's own
     * default radius; card passes tableCornerDp + cardPadDp.
     */
    private class Housing(private val kind: Int, private val d: Float,
                          private val cornerDp: Float = -1f) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        /**
         * Only kinds 2 and 5 draw an inlay, so only they build this seeded 48-pixel grain tile,
         * the same pattern as vulcanite.
         */
        private val leather: BitmapShader? = if (kind == 2 || kind == 5) {
            val s = 48
            val b = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
            val rnd = java.util.Random(5)
            for (y in 0 until s) for (x in 0 until s) {
                val n = rnd.nextFloat()
                b.setPixel(x, y, when {
                    n < 0.12f -> 0xFF2A2A2B.toInt(); n > 0.86f -> 0xFF101011.toInt(); else -> 0xFF1B1B1C.toInt() }) }
            BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        } else null
        override fun draw(c: Canvas) {
            // b is the same RectF as r, so the insets below shrink it step by step; resetting it
            // from bounds on each draw undoes them. The shader and style are reset because the
            // previous draw may have left them set.
            r.set(bounds); val b = r; p.shader = null; p.style = Paint.Style.FILL
            when (kind) {
                1 -> {   // ① a bone body, an ink border, a gold inner rule
                    val k = (if (cornerDp >= 0) cornerDp else 4f) * d
                    p.color = BONE; c.drawRoundRect(b, k, k, p)
                    p.style = Paint.Style.STROKE; p.color = INK; p.strokeWidth = 1.1f * d
                    b.inset(0.6f * d, 0.6f * d); c.drawRoundRect(b, k, k, p)
                    p.color = GOLD; p.strokeWidth = .7f * d
                    // After the 0.6 dp and 3 dp insets, b is the gold rule's rectangle, so the
                    // rivets below sit on its corners.
                    b.inset(3 * d, 3 * d); c.drawRoundRect(b, 2 * d, 2 * d, p)
                    // corner rivets
                    p.style = Paint.Style.FILL
                    for ((x, y) in listOf(b.left to b.top, b.right to b.top,
                        b.left to b.bottom, b.right to b.bottom)) {
                        c.drawCircle(x, y, 2.2f * d, p)
                    }
                }
                2 -> {   // ② a metal rim around a grained inlay
                    p.shader = LinearGradient(0f, b.top, 0f, b.bottom,
                        intArrayOf(0xFF8D8C87.toInt(), 0xFF4A4945.toInt(), 0xFF2B2B2A.toInt()),
                        null, Shader.TileMode.CLAMP)
                    c.drawRoundRect(b, 12 * d, 12 * d, p)
                    // The grain inlay is drawn over the gradient and inset 2.2 dp, so only a thin
                    // metal rim shows around it.
                    p.shader = leather
                    b.inset(2.2f * d, 2.2f * d)
                    c.drawRoundRect(b, 10 * d, 10 * d, p)
                    p.shader = null; p.style = Paint.Style.STROKE
                    p.strokeWidth = 1 * d; p.color = 0xFF55554F.toInt()
                    c.drawRoundRect(b, 10 * d, 10 * d, p)
                }
                3 -> {   // ③ a white slab on its offset navy shadow
                    val off = 4 * d
                    val k = (if (cornerDp >= 0) cornerDp else 18f) * d
                    // The navy shape is shifted by off while the white slab is cut short by off,
                    // so the shadow shows along the right and bottom edges only.
                    p.color = NAVY; c.drawRoundRect(b.left + off, b.top + off,
                        b.right, b.bottom, k, k, p)
                    p.color = 0xFFFFFFFF.toInt()
                    c.drawRoundRect(b.left, b.top, b.right - off, b.bottom - off, k, k, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2.6f * d; p.color = NAVY
                    c.drawRoundRect(b.left + 1.3f * d, b.top + 1.3f * d, b.right - off - 1.3f * d,
                        b.bottom - off - 1.3f * d, k - 1 * d, k - 1 * d, p)
                }
                4 -> {   // ④ paper with an ink rim and an inner blue rule
                    // A given corner is capped at 3 dp; card's 0 + 8 = 8 dp becomes 3 dp.
                    val k = (if (cornerDp >= 0) minOf(cornerDp, 3f) else 2f) * d
                    p.color = PAPER; c.drawRoundRect(b, k, k, p)
                    p.style = Paint.Style.STROKE; p.color = INK
                    p.strokeWidth = 1 * d; b.inset(.5f * d, .5f * d)
                    c.drawRoundRect(b, k, k, p)
                    p.color = ULTRA; p.strokeWidth = .7f * d
                    // The inner blue rule is a square-cornered rect, whatever the outer radius.
                    b.inset(3.2f * d, 3.2f * d); c.drawRect(b, p)
                }
                5 -> {   // ⑤ a metal bezel around a grained inlay
                    val k = (if (cornerDp >= 0) cornerDp else 8f) * d
                    p.shader = LinearGradient(0f, b.top, 0f, b.bottom,
                        intArrayOf(0xFFEFEEE9.toInt(), 0xFF9A9993.toInt(), 0xFF55554F.toInt()), null,
                        Shader.TileMode.CLAMP)
                    c.drawRoundRect(b, k, k, p)
                    p.shader = leather
                    b.inset(2 * d, 2 * d)
                    // The inlay radius is reduced by the 2 dp inset so it stays concentric with
                    // the bezel.
                    c.drawRoundRect(b, k - 2 * d, k - 2 * d, p)
                    p.shader = null
                }
                else -> { }
            }
        }
        /**
         * Alpha and colour filters are ignored, so this drawable always paints at full strength.
         */
        override fun setAlpha(i: Int) {}; override fun setColorFilter(f: android.graphics.ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * A control face cut to the active skin; [selected] draws the
     * chosen state.
     */
    private class Panel(private val kind: Int, private val d: Float,
        private val selected: Boolean, private val radiusDp: Float, private val shadow: Boolean) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        private var pressed = false
        override fun isStateful() = true
        override fun onStateChange(state: IntArray): Boolean {
            // Only the pressed state is tracked; returning true tells the framework the look
            // changed.
            val now = state.contains(android.R.attr.state_pressed)
            return if (now != pressed) { pressed = now; invalidateSelf(); true } else false
        }
        override fun draw(c: Canvas) {
            // The 1.2 dp inset leaves room for the stroke and the shadow inside the bounds.
            r.set(bounds); r.inset(1.2f * d, 1.2f * d)
            if (r.width() <= 0f || r.height() <= 0f) return   // unlaid-out: nothing
            // A negative radius means fully rounded ends, using half the inset height.
            val rr = if (radiusDp >= 0f) radiusDp * d else r.height() / 2
            p.shader = null; p.style = Paint.Style.FILL
            // Faces more than three times as wide as they are tall get the end diamonds in skin 1.
            val wide = r.width() > r.height() * 3f
            when (kind) {
                // ① a bone plate with an ink rim, a gold inner rule on
                //    tall faces and gold diamonds at the ends of wide ones
                1 -> {
                    if (shadow) {
                        // An almost transparent fill lets the shadow layer draw while the face
                        // itself is painted by the next fill.
                        p.color = 0x01000000
                        p.setShadowLayer(5 * d, 0f, 1.5f * d, 0x2E3B2A12)
                        c.drawRoundRect(r, rr, rr, p); p.clearShadowLayer()
                    }
                    p.color = if (selected) INK else if (pressed) 0xFFD9D2C1.toInt() else BONE
                    c.drawRoundRect(r, rr, rr, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d; p.color = INK
                    c.drawRoundRect(r, rr, rr, p)
                    if (r.height() > 20 * d) {
                        p.strokeWidth = .7f * d; p.color = GOLD
                        val i = 2.8f * d
                        // The inner radius shrinks by the 2.8 dp inset and stops at zero, so small
                        // radii give square inner corners.
                        val ri = (rr - i).coerceAtLeast(0f)
                        c.drawRoundRect(r.left + i, r.top + i, r.right - i, r.bottom - i, ri, ri, p)
                    }
                    p.style = Paint.Style.FILL
                    if (wide) {
                        p.color = GOLD
                        // Each diamond sits 0.62 of the end radius in from its edge, placed within
                        // the rounded end.
                        for (x in floatArrayOf(r.left + rr * .62f, r.right - .62f * rr)) {
                            val cy = r.centerY(); val k = 2.2f * d
                            val path = Path().apply {
                                moveTo(x, cy - k); lineTo(x + k * .7f, cy)
                                lineTo(x, cy + k); lineTo(x - k * .7f, cy)
                                close()
                            }
                            c.drawPath(path, p)
                        }
                    }
                }
                3 -> {
                    // ③ a flat candy face on an offset navy shadow; it
                    // sinks toward the shadow when pressed
                    val o = 2.6f * d; r.right -= o; r.bottom -= o
                    val rr3 = if (radiusDp >= 0f) radiusDp * d else r.height() / 2
                    // A chosen face always shows its shadow, even when shadow is false.
                    if (shadow || selected) {
                        p.color = NAVY; c.drawRoundRect(
                            r.left + o, r.top + o, r.right + o, r.bottom + o, rr3, rr3, p)
                    }
                    // Pressing moves the face 0.6 × o down and right, part of the way onto its
                    // shadow.
                    val dy = if (pressed) o * .6f else 0f
                    r.offset(dy, dy)
                    p.color = if (selected) PINK else if (pressed) 0xFFFFE1EE.toInt()
                              else -1
                    c.drawRoundRect(r, rr3, rr3, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2 * d; p.color = NAVY
                    c.drawRoundRect(r, rr3, rr3, p)
                    if (selected) { p.strokeWidth = 1.6f * d; p.color = 0xCCFFFFFF.toInt()
                        p.strokeCap = Paint.Cap.ROUND
                        // The highlight arc from 190° to 240° sits in the upper-left of a circle
                        // no larger than the face's end.
                        c.drawArc(r.left + 3 * d, r.top + 3 * d, r.left + 3 * d + 2 * minOf(rr3, r.height()/2),
                            r.top + 3 * d + 2 * minOf(rr3, r.height()/2), 190f, 50f, false, p) }
                    p.style = Paint.Style.FILL
                }
                4 -> {   // ④ a near-square paper tile: ink rim, inner blue rule
                    // The radius is capped at 3 dp so this face stays near square even when fully
                    // rounded ends were asked for.
                    val rr4 = minOf(rr, 3f * d)
                    if (shadow) {
                        p.color = 0x01000000
                        p.setShadowLayer(4 * d, 0f, 1.2f * d, 0x26101030)
                        c.drawRoundRect(r, rr4, rr4, p); p.clearShadowLayer()
                    }
                    p.color = if (selected) ULTRA
                              else if (pressed) 0xFFE2DFD5.toInt() else PAPER
                    c.drawRoundRect(r, rr4, rr4, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = .9f * d; p.color = INK
                    c.drawRoundRect(r, rr4, rr4, p)        // outer rule
                    if (r.height() > 20 * d) {
                        p.strokeWidth = .6f * d
                        // On the chosen blue face the inner rule turns to translucent paper so it
                        // stays visible.
                        p.color = if (selected) 0x99EFEDE6.toInt() else ULTRA
                        c.drawRect(r.left + 2.6f * d, r.top + 2.6f * d, r.right - 2.6f * d, r.bottom - 2.6f * d, p)   // inner rule
                    }
                    p.style = Paint.Style.FILL
                }
                // ⑤ vulcanite, or brushed metal when chosen, in a metal bezel
                5 -> {
                    if (shadow) {
                        p.color = 0x01000000
                        p.setShadowLayer(6 * d, 0f, 2 * d, 0x66000000)
                        c.drawRoundRect(r, rr, rr, p); p.clearShadowLayer()
                    }
                    if (selected) {
                        // A shader is scaled by the paint's alpha, and the shadow step may have
                        // left the alpha at 0x01. Resetting it to black keeps the metal fully
                        // opaque.
                        p.color = 0xFF000000.toInt()   // opaque under the metal
                        p.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                            intArrayOf(0xFFF4F3EE.toInt(), 0xFFC9C8C1.toInt(),
                                0xFF9D9C95.toInt()),
                            null, Shader.TileMode.CLAMP)
                    } else {
                        p.shader = vulcanite
                        p.color = 0xFF000000.toInt()   // opaque under the grain
                    }
                    c.drawRoundRect(r, rr, rr, p)
                    if (pressed && !selected) {
                        // The shader is cleared so the lift draws as a plain translucent white
                        // over the grain.
                        p.shader = null
                        p.color = 0x1FFFFFFF
                        c.drawRoundRect(r, rr, rr, p)   // a faint lift while pressed
                    }
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.3f * d
                    p.color = 0xFF000000.toInt()   // opaque under the bezel
                    p.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                        intArrayOf(0xFFF1F0EB.toInt(), 0xFF8F8E88.toInt(),
                            0xFF4C4B47.toInt(), 0xFFBDBCB6.toInt()),
                        floatArrayOf(0f, .4f, .75f, 1f), Shader.TileMode.CLAMP)
                    c.drawRoundRect(r, rr, rr, p)
                    p.shader = null; p.style = Paint.Style.FILL
                }
            }
        }
        override fun setAlpha(i: Int) {}; override fun setColorFilter(f: android.graphics.ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * A plain white pill whose pressed state tightens and lowers its shadow.
     */
    class Pill(private val d: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        private var pressed = false

        override fun isStateful() = true
        override fun onStateChange(state: IntArray): Boolean {
            val now = state.contains(android.R.attr.state_pressed)
            if (now != pressed) { pressed = now; invalidateSelf(); return true }
            return false
        }

        override fun draw(c: Canvas) {
            // It is inset 1.5 dp at the sides and 2 dp at the top and bottom, leaving room for the
            // shadow, and the radius is half the height, so the ends are round.
            r.set(bounds); r.inset(1.5f * d, 2.0f * d)
            val rr = r.height() / 2

            paint.color = if (pressed) 0xFFEFEFF3.toInt() else -1
            // When pressed, the blur drops from 3.5 to 1 dp and the offset from 1.5 to 0.5 dp.
            paint.setShadowLayer(if (pressed) 1.0f * d else 3.5f * d,
                0f, if (pressed) 0.5f * d else 1.5f * d, 0x30000000)
            c.drawRoundRect(r, rr, rr, paint)
            paint.clearShadowLayer()

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.8f * d
            // A faint dark rim at alpha 0x14 outlines the pill against light backgrounds.
            paint.color = 0x14000000
            c.drawRoundRect(r, rr, rr, paint)
            paint.style = Paint.Style.FILL
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * A frosted glass face over [tint]. Pressing raises the tint's
     * alpha a little.
     */
    class Glass(private val d: Float, private val tint: Int = 0x1FFFFFFF, private val radiusDp: Float = -1f, private val shadow: Boolean = true) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        private var pressed = false

        override fun isStateful() = true
        override fun onStateChange(state: IntArray): Boolean {
            val now = state.contains(android.R.attr.state_pressed)
            if (now != pressed) { pressed = now; invalidateSelf(); return true }
            return false
        }

        override fun draw(c: Canvas) {
            r.set(bounds); r.inset(1 * d, 1 * d)
            // Corner radius in dp if given; otherwise fully rounded.
            val rr = if (radiusDp < 0f) r.height() / 2 else radiusDp * d

            paint.style = Paint.Style.FILL
            if (shadow) {
                // The shadow is cast by an almost transparent fill, so only the shadow shows under
                // the tint.
                paint.color = 0x01000000
                paint.setShadowLayer(8 * d, 0f, 3 * d, 0x38000000)
                c.drawRoundRect(r, rr, rr, paint)
                paint.clearShadowLayer()
            }

            // The tint, then a soft vertical sheen and a brighter rim.
            val a = (tint ushr 24) + (if (pressed) 24 else 0)
            paint.color = (a.coerceAtMost(255) shl 24) or (tint and 0xFFFFFF)
            c.drawRoundRect(r, rr, rr, paint)
            // The alpha is reset because the tint step left the paint at the tint's alpha, which
            // would otherwise scale the sheen gradient.
            paint.alpha = 255
            paint.shader = LinearGradient(
                0f, r.top, 0f, r.bottom,
                intArrayOf(0x26FFFFFF, 0x05FFFFFF, 0x00FFFFFF, 0x0DFFFFFF),
                floatArrayOf(0f, .45f, .7f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(r, rr, rr, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.0f * d
            // The rim is brightest at the top, dims through the middle and brightens a little at
            // the bottom edge.
            paint.shader = LinearGradient(
                0f, r.top, 0f, r.bottom,
                intArrayOf(0x8CFFFFFF.toInt(), 0x1AFFFFFF, 0x0DFFFFFF, 0x40FFFFFF.toInt()),
                floatArrayOf(0f, .35f, .7f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(r, rr, rr, paint)
            // The shader and style are reset so the next draw starts from a plain fill paint.
            paint.shader = null
            paint.style = Paint.Style.FILL
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
