package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Per-roll label artwork and the lit 3D film canister it is wrapped around.
 *
 * Push/pull suffixes are **stripped** from the displayed title; push/pull still lives in the
 * roll name. The label is generated as a flat bitmap, cached per name, and wrapped around the
 * canister body; all parts are shaded by one shared directional light. No external assets.
 */
object FilmLabel {

    private const val BH = 236
    private const val BW = 320
    private val face: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val flats = HashMap<String, Bitmap>()

    class Look(val base: Int, val band: Int, val ink: Int, val maker: String, val title: String, val iso: String)

    /** The display title in mixed case ("Gold 400" from "Gold 400 push 1"), for UI text. */
    fun pretty(name: String): String =
        name.replace(Regex("""\s*(push|pull)\s*\d+""", RegexOption.IGNORE_CASE), "")
            .trim().split(' ').joinToString(" ") { w ->
                w.replaceFirstChar { it.uppercase() }
            }

    fun of(name: String): Look {
        // The name is lowercased first so the case-sensitive regex also strips "Push 1".
        val n = name.lowercase()
            .replace(Regex("""\s*(push|pull)\s*\d+"""), "").trim()
        // The last run of 2–4 digits is taken as the ISO ("portra 400" gives "400"). It is empty
        // when there is none.
        val iso = Regex("""\d{2,4}""").findAll(n).lastOrNull()?.value ?: ""
        val makerRaw = n.substringBefore(' ').uppercase()
        // With no space the whole name is kept. Then the ISO digits are removed from what remains.
        val code = n.substringAfter(' ', n).replace(iso, "").trim().uppercase()
        // "kodak 400" leaves no code, so the maker "KODAK" becomes the title.
        val shown = if (code.isEmpty()) makerRaw else code
        // The first match wins, so specific stock names must stay above the maker names ("gold"
        // before "kodak", "velvia" before "fuji").
        return when {
            "portra" in n -> look(makerRaw, shown, iso, 0xFFE9DFC6L, 0xFF5D4A8FL, 0xFF1C1A1AL)
            "ektar" in n -> look(makerRaw, shown, iso, 0xFFECB220L, 0xFFB9262BL, 0xFF1A1A1AL)
            "gold" in n -> look(makerRaw, shown, iso, 0xFFE2A31CL, 0xFF7F1D1DL, 0xFF1A1A1AL)
            "ultramax" in n || "colorplus" in n -> look(makerRaw, shown, iso, 0xFFECB220L, 0xFF1F4FA8L, 0xFF1A1A1AL)
            "tri-x" in n || "tmax" in n || "t-max" in n ->
                look(makerRaw, shown, iso, 0xFFECB220L, 0xFF161616L, 0xFF161616L)
            "vision" in n -> look(makerRaw, shown, iso, 0xFF1B1B1CL, 0xFFECB220L, 0xFFF2EEDFL)
            "kodak" in n -> look(makerRaw, shown, iso, 0xFFECB220L, 0xFFB9262BL, 0xFF1A1A1AL)
            "velvia" in n -> look(makerRaw, shown, iso, 0xFF1F7A45L, 0xFFA82A66L, 0xFFF7F4EAL)
            "provia" in n || "astia" in n -> look(makerRaw, shown, iso, 0xFF1F7A45L, 0xFF2A5FB0L, 0xFFF7F4EAL)
            "acros" in n || "neopan" in n -> look(makerRaw, shown, iso, 0xFF171717L, 0xFF1F7A45L, 0xFFF2EEDFL)
            "fuji" in n -> look(makerRaw, shown, iso, 0xFF1F7A45L, 0xFFF1EFE8L, 0xFFF7F4EAL)
            "ilford" in n || "hp5" in n || "fp4" in n || "delta" in n ->
                look(makerRaw, shown, iso, 0xFFF1EFE8L, 0xFF161616L, 0xFF161616L)
            "agfa" in n -> look(makerRaw, shown, iso, 0xFFD95F2AL, 0xFF16406EL, 0xFFF7F4EAL)
            "cinestill" in n -> look(makerRaw, shown, iso, 0xFF171717L, 0xFFB9262BL, 0xFFF2EEDFL)
            "polaroid" in n -> look(makerRaw, shown, iso, 0xFFF1EFE8L, 0xFF2A5FB0L, 0xFF161616L)
            else -> {
                // The hash is masked to non-negative before the modulo, so the hue stays in
                // 0..359. The band hue is offset by 150°.
                val h = ((n.hashCode() and 0x7FFFFFFF) % 360).toFloat()
                Look(Color.HSVToColor(floatArrayOf(h, 0.5f, 0.78f)),
                    Color.HSVToColor(floatArrayOf((h + 150f) % 360f, 0.60f, 0.40f)),
                    0xFF161616.toInt(), makerRaw, shown, iso)
            }
        }
    }

    private fun look(maker: String, title: String, iso: String, base: Long, band: Long, ink: Long) =
        Look(base.toInt(), band.toInt(), ink.toInt(), maker, title, iso)

    fun flatFor(name: String): Bitmap = flat(name)

    private fun flat(name: String): Bitmap {
        // The cache is keyed by the full name including push/pull. Push variants get their own
        // bitmap, and their hash-driven code marks differ.
        flats[name]?.let { return it }
        val look = of(name)
        val bmp = Bitmap.createBitmap(BW, BH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawColor(look.base)
        p.color = look.band
        c.drawRect(0f, 0f, BW.toFloat(), BH * 0.17f, p)
        c.drawRect(0f, BH * 0.94f, BW.toFloat(), BH.toFloat(), p)
        // Maker name repeated three times across the top band, dark or light by band luminance.
        p.typeface = face
        p.textAlign = Paint.Align.CENTER
        p.color = if (Color.luminance(look.band) > 0.5f) 0xFF161616.toInt() else 0xFFF4F1E8.toInt()
        p.textSize = BH * 0.085f
        val cx = BW / 2f
        for (dx in listOf(-BW * 0.36f, 0f, BW * 0.36f))
            c.drawText(look.maker, cx + dx, BH * 0.125f, p)

        p.color = look.ink
        p.textSize = BH * 0.17f
        val tw = p.measureText(look.title)
        // The title is scaled down to fit 44% of the width. On a 320-wide label a 200 px title is
        // scaled by 140.8/200 ≈ 0.70.
        if (tw > BW * 0.44f) p.textSize *= BW * 0.44f / tw
        c.drawText(look.title, BW / 2f, BH * 0.42f, p)

        // ISO number and format line
        p.textSize = BH * 0.31f
        c.drawText(look.iso, BW / 2f, BH * 0.72f, p)
        p.textSize = BH * 0.075f
        c.drawText("135 · 36 EXP", BW / 2f, BH * 0.86f, p)

        // Per-roll code: a 2×6 grid of name-hash bits, then bars whose widths come from the same bits
        val bits = name.hashCode() and 0xFFF
        p.color = 0xFFC4C3BE.toInt()
        val ax = BW * 0.79f; val ay = BH * 0.27f; val cs = BH * 0.085f
        c.drawRect(ax, ay, ax + 2 * cs, ay + 6 * cs, p)
        p.color = 0xFF141415.toInt()
        for (i in 0 until 12) {
            if ((bits shr i) and 1 == 1) {
                val col = i % 2; val row = i / 2
                c.drawRect(ax + col * cs, ay + row * cs, ax + (col + 1) * cs, ay + (row + 1) * cs, p)
            }
        }
        p.color = look.ink
        var lx = BW * 0.10f
        var li = 0
        while (lx < BW * 0.21f) {
            // Bar widths are 1.5–4.5 px. They are drawn until the bars reach 21% of the width.
            val w = ((bits shr (li % 11)) and 3) + 1.5f
            c.drawRect(lx, BH * 0.30f, lx + w, BH * 0.78f, p)
            lx += w + 2.5f
            li++
        }

        // thin translucent rule below the top band
        p.color = look.ink
        // Assigning a colour resets alpha, so alpha is set after it and restored so later fills
        // are opaque.
        p.alpha = 150
        c.drawRect(BW * 0.08f, BH * 0.205f, BW * 0.92f, BH * 0.212f, p)
        p.alpha = 255

        // bottom imprint with the ISO speed and its logarithmic degree value
        p.textSize = BH * 0.045f
        p.textAlign = Paint.Align.LEFT
        val sens = look.iso.toFloatOrNull() ?: 100f
        // 1 + 10·log10(ISO): ISO 400 gives 27°. A non-numeric ISO falls back to 100, which gives
        // 21°.
        val gost = (1 + 10 * kotlin.math.log10(sens.toDouble())).toInt()
        c.drawText("FOR COLOR PRINTS · PROCESS C-41 · ISO ${look.iso}/${gost}°", BW * 0.06f, BH * 0.915f, p)
        p.textAlign = Paint.Align.CENTER

        // faint scratch lines placed from the name-hash bits
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f
        p.color = 0x38FFFFFF
        for (i in 0 until 5) {
            // A 4-bit value / 15 places each start across the full width.
            val sx = BW * (((bits shr i) and 0xF) / 15f)
            val sy = BH * (0.20f + 0.70f * (((bits shr (i + 3)) and 0xF) / 15f))
            c.drawLine(sx, sy, sx + BW * 0.16f, sy + (i - 2) * (BH * 0.03f), p)
        }
        flats[name] = bmp
        return bmp
    }

    private fun metal(p: Paint, x0: Float, x1: Float) {
        val s = LinearGradient(x0, 0f, x1, 0f,
            intArrayOf(0xFF3A3936.toInt(), 0xFFA5A49F.toInt(), 0xFF8D8C87.toInt(), 0xFF34332F.toInt()),
            floatArrayOf(0f, 0.34f, 0.62f, 1f), Shader.TileMode.CLAMP)
        p.setShader(s)
    }

    // One shared directional light (LX, LY, LZ). lighting() bakes the shading of a horizontal
    // cylinder cross-section into a shade gradient and a specular gradient.
    private const val LX = -0.52f; private const val LY = -0.38f; private const val LZ = 0.76f
    private val bmpSrc = Rect(); private val bmpDst = RectF()
    private val lights = HashMap<Long, Pair<LinearGradient, LinearGradient>>()

    private fun lighting(l: Float, r: Float, gloss: Float, spec: Float, ambient: Float, n: Int = 24): Pair<LinearGradient, LinearGradient> {
        val sh = IntArray(n); val hi = IntArray(n); val pos = FloatArray(n)
        // half vector between the light and the view direction
        var hxh = LX; var hyh = -0.133f; var hzh = LZ + 1f
        val hLen = sqrt(hxh * hxh + hyh * hyh + hzh * hzh)
        hxh /= hLen; hyh /= hLen; hzh /= hLen
        for (i in 0 until n) {
            // u runs from -1 at the left edge to 1 at the right. n must be at least 2 or this
            // divides by zero.
            val u = -1f + 2f * i / (n - 1)
            // This is the normal of a unit-circle cross-section. The clamp stops tiny negative
            // values from reaching sqrt at u = ±1.
            val nx = u; val nz = sqrt((1f - u * u).coerceAtLeast(0f))
            val lambert = (LX * nx + LZ * nz).coerceAtLeast(0f)
            val lum = (ambient + (1f - ambient) * lambert).coerceIn(0f, 1f)
            val rim = 0.12f * u.coerceAtLeast(0f) * u.coerceAtLeast(0f) * u.coerceAtLeast(0f)
            // A fully lit point (lum 1, no rim) is transparent. Darkening is capped at alpha 235.
            sh[i] = Color.argb((235 * (1f - lum - rim).coerceIn(0f, 1f)).toInt(), 0, 0, 0)
            val ndh = (nx * hxh + nz * hzh).coerceAtLeast(0f)
            // A spec above 1 can push the value past 255, so it is clamped.
            hi[i] = Color.argb((ndh.pow(gloss) * spec * 255).toInt().coerceIn(0, 255), 255, 255, 255)
            pos[i] = i / (n - 1f)
        }
        return LinearGradient(l, 0f, r, 0f, sh, pos, Shader.TileMode.CLAMP) to
                LinearGradient(l, 0f, r, 0f, hi, pos, Shader.TileMode.CLAMP)
    }

    /** lit rect, cached light quantized as gradients; the same light in every frame. */
    internal fun lit(c: Canvas, p: Paint, l: Float, top: Float, r: Float, bottom: Float,
                     gloss: Float, spec: Float, ambient: Float, radius: Float = 0f) {
        // The key is built from the bits of l, r, gloss and spec. The gradients run along x only,
        // so top and bottom never change the result.
        val key = (l.toBits().toLong() shl 32) xor r.toBits().toLong() xor
                (gloss.toBits().toLong() shl 7) xor spec.toBits().toLong()
        val gs = lights.getOrPut(key) {
            // Moving canisters produce new l/r values and so new keys. Clearing the cache past 400
            // entries bounds its growth.
            if (lights.size > 400) lights.clear()
            lighting(l, r, gloss, spec, ambient)
        }
        p.style = Paint.Style.FILL
        p.shader = gs.first
        // The shade pass must come before the specular pass, or the highlight would be darkened.
        if (radius > 0f) c.drawRoundRect(l, top, r, bottom, radius, radius, p) else c.drawRect(l, top, r, bottom, p)
        p.shader = gs.second
        if (radius > 0f) c.drawRoundRect(l, top, r, bottom, radius, radius, p) else c.drawRect(l, top, r, bottom, p)
        // The paint is shared, so later plain fills would otherwise pick up the gradient.
        p.shader = null
    }

    /** Draws the canister standing on [base] with height [h], centred on [cx].
     *  [leader] > 0 draws a film leader of that length relative to the width;
     *  [shadow] scales the opacity of the ground shadows. */
    fun draw(c: Canvas, p: Paint, path: Path, cx: Float, base: Float, h: Float, name: String,
             d: Float, leader: Float = 0.14f, shadow: Float = 1f) {
        // The body width is 0.56 of the total height. The caps, knob and stub are carved out of h
        // below.
        val w = h * 0.56f
        val top = base - h
        val capH = h * 0.072f
        val knobH = h * 0.07f
        val yT = top + knobH + capH; val yB = base - capH - h * 0.022f
        val lx = cx - w / 2f; val rx = cx + w / 2f
        val rimL = lx - w * 0.035f; val rimR = rx + w * 0.035f
        // The shared paint may still carry a shader from an earlier call.
        p.shader = null

        // soft ground shadow and a darker contact shadow
        p.style = Paint.Style.FILL
        p.color = Color.argb((60 * shadow).toInt().coerceIn(0, 255), 0, 0, 0)
        c.drawOval(lx - w * 0.1f, base - 4 * d, rx + w * 0.75f, base + 6 * d, p)
        p.color = Color.argb((170 * shadow).toInt().coerceIn(0, 255), 0, 0, 0)
        c.drawOval(lx + w * 0.02f, base - 2 * d, rx + w * 0.22f, base + 2.4f * d, p)

        // film exit lip on the right side
        val doorL = rx - w * 0.06f; val doorR = rx + w * 0.17f
        val dT = yT + capH * 0.15f; val dB = yB - capH * 0.15f
        p.color = 0xFF5D5C58.toInt()
        c.drawRect(doorL, dT, doorR - w * 0.05f, dB, p)
        // The flat base colour is drawn first; lit() only overlays translucent shade and
        // highlight.
        lit(c, p, doorL, dT, doorR - w * 0.05f, dB, 9f, 0.35f, 0.50f)
        p.color = 0xFF0C0C0D.toInt() // the slot
        c.drawRoundRect(doorR - w * 0.07f, dT + d * 1.5f, doorR, dB - d * 1.5f, d * 1.5f, d * 1.5f, p)
        p.color = 0xFF1C1B1D.toInt() // ridges along the slot
        var vy = dT + 3 * d
        while (vy < dB - 3 * d) {
            c.drawRect(doorR - w * 0.06f, vy, doorR - w * 0.015f, vy + 0.6f * d, p)
            vy += 1.8f * d
        }

        // film leader: a tongue coming out of the lip, with a highlight stripe and perforations
        if (leader > 0f) {
            val fTop = yT + (yB - yT) * 0.1f; val fBot = yB - (yB - yT) * 0.1f
            val fMid = (fTop + fBot) / 2f
            val tx = w * leader * 2.2f + doorR
            // The caller's path is reused, so it is reset before building the leader outline.
            path.reset()
            path.moveTo(doorR - d, fTop)
            path.lineTo(doorR + w * leader * 0.5f, fTop)
            path.quadTo(doorR + w * leader * 0.9f, fTop, doorR + w * leader * 1.1f, fMid)
            path.lineTo(tx - 3 * d, fMid)
            path.quadTo(tx, fMid, tx, fMid + 3 * d)
            path.lineTo(tx, fBot)
            path.lineTo(doorR - d, fBot)
            path.close()
            p.color = 0xFF5A3A22.toInt()
            c.drawPath(path, p)
            p.color = 0x40FFD9A8
            c.drawRect(doorR, fTop + 1 * d, doorR + w * leader * 0.5f, fTop + d * 2.2f, p)
            // perforations along the lower edge
            p.color = 0xFF1A120C.toInt()
            val pp = h * 0.05f
            var px = doorR + 2 * d
            // Perforations stop one pitch before the rounded tip.
            while (px < tx - pp) {
                c.drawRoundRect(px, fBot - h * 0.042f, px + pp * 0.48f, fBot - h * 0.016f, d * 0.8f, d * 0.8f, p)
                px += pp
            }
        }

        // spool stub below the body
        p.color = 0xFF171718.toInt()
        c.drawRect(cx - w * 0.11f, base - h * 0.022f - d, cx + w * 0.11f, base, p)
        lit(c, p, cx - w * 0.11f, base - h * 0.022f - d, cx + w * 0.11f, base, 14f, 0.22f, 0.45f)

        // --- BODY: the label's flat bitmap wrapped around the cylinder
        val bmp = flat(name)
        val R = w / 2f; val nb = 40 // scan-line wrap: from flat to cylinder
        // Filtering smooths the stretched and squeezed strips.
        p.isFilterBitmap = true
        for (i in 0 until nb) {
            val x0 = lx + w * i / nb; val x1 = lx + w * (i + 1) / nb
            // Maps screen x to the label's unwrap coordinate: asin turns the offset from the axis
            // into an arc angle, so the bitmap's full width covers the visible half-turn. At x =
            // cx + R/2, u = 0.5 + (π/6)/π ≈ 0.667. The clamp keeps rounding past ±1 from producing
            // NaN.
            val u0 = 0.5f + (asin(((x0 - cx) / R).coerceIn(-1f, 1f)) / Math.PI.toFloat())
            val u1 = 0.5f + (asin(((x1 - cx) / R).coerceIn(-1f, 1f)) / Math.PI.toFloat())
            // Strips near the edges take wide source slices and central strips take narrow ones.
            // The width is forced to at least one pixel so no source rect is empty.
            bmpSrc.set((u0 * BW).toInt(), 0, ((u1 * BW).toInt()).coerceAtLeast((u0 * BW).toInt() + 1), BH)
            // The extra 0.6 px overlaps each strip with its neighbour, hiding hairline gaps from
            // antialiased edges.
            bmpDst.set(x0, yT, x1 + 0.6f, yB)
            c.drawBitmap(bmp, bmpSrc, bmpDst, p)
        }
        // Cylinder shading goes over the finished label so it darkens printed art too.
        lit(c, p, lx, yT, rx, yB, 22f, 0.50f, 0.62f)
        // label seam
        p.color = 0x33000000
        c.drawRect(lx + w * 0.11f, yT, lx + w * 0.115f, yB, p)

        // --- RIM CAPS ---
        for (isBot in listOf(false, true)) {
            val cT = if (isBot) yB - d else top + knobH
            val cBtm = if (isBot) base - h * 0.022f else yT + d
            p.color = 0xFFA9A8A3.toInt()
            c.drawRoundRect(rimL, cT, rimR, cBtm, d * 2.2f, d * 2.2f, p)
            // crimp band
            val ty = if (isBot) cT + d * 0.8f else cBtm - d * 1.6f
            p.color = 0xFF4E4D49.toInt()
            c.drawRect(rimL, ty, rimR, ty + d * 0.9f, p)
            // two ridges, each a dark groove over a highlight
            for (i in 1..2) {
                // Ridges sit at fractions 0.32/0.52 of the top cap and 0.50/0.70 of the bottom
                // cap.
                val ky = cT + (cBtm - cT) * (i * 0.2f + (if (isBot) 0.30f else 0.12f))
                p.color = 0xFF6F6E6A.toInt() // shadow of the cut
                c.drawRect(rimL, ky, rimR, ky + d * 0.7f, p)
                p.color = 0xFFD2D1CC.toInt() // highlight
                c.drawRect(rimL, ky + d * 0.7f, rimR, ky + d * 1.2f, p)
            }
            // cylinder shading over the whole cap
            lit(c, p, rimL, cT, rimR, cBtm, 7f, 0.75f, 0.42f, d * 2.2f)
            // top highlight + bottom shadow
            p.color = 0x66FFFFFF
            c.drawRect(rimL + 2 * d, cT, rimR - 2 * d, cT + d * 0.6f, p)
            p.color = 0x80000000.toInt()
            c.drawRect(rimL + 2 * d, cBtm - d * 0.6f, rimR - 2 * d, cBtm, p)
        }

        // --- knob on top ---
        val kw = w * 0.16f
        val kL = cx - kw; val kR = cx + kw
        p.color = 0xFF1C1C1E.toInt()
        c.drawRoundRect(kL, top, kR, top + knobH + d, d * 1.5f, d * 1.5f, p)
        lit(c, p, kL, top, kR, top + knobH + d, 16f, 0.30f, 0.50f, d * 1.5f)
        // center slot + highlight line
        p.color = 0xFF050506.toInt()
        c.drawRect(cx - w * 0.03f, top, cx + w * 0.03f, top + knobH * 0.62f, p)
        p.color = 0x38FFFFFF
        c.drawRect(kL + d, top + d * 0.3f, kR - d, top + d * 0.9f, p)
    }
}
