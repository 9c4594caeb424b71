/*
 * Renders a film canister preview as a View. When stock is set, onDraw hands the whole picture to
 * CartridgeSprites, sized from the view, with a callback that invalidates the view; otherwise it
 * paints a canister itself in a fixed 124 by 160 box scaled to fit. The painted path draws the
 * shell, then either a cassette body or a paper label chosen by the Look, then a shading overlay.
 * Setting stock recomputes the Look and invalidates, while the metal and shading gradients are
 * built in onSizeChanged. The paints and the RectF are shared scratch state that each draw step
 * sets before use.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/**
 * Film canister preview. A set stock is drawn as cartridge art; without a stock the painted
 * canister is drawn faded as a blank.
 */
class CanisterView(context: Context) : View(context) {

    /**
     * Shared by every step; any step that sets a shader clears it again so later flat fills use
     * only the colour.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val mono = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; isFakeBoldText = true }
    private val hand = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("casual", Typeface.BOLD) }
    /**
     * Reused for every rounded rectangle instead of allocating during onDraw.
     */
    private val rect = RectF()
    /**
     * Null until the first size change; until then shapes that use it are filled with the paint's
     * current colour.
     */
    private var metal: Shader? = null
    private var shade: Shader? = null
    /**
     * Derived only by the stock setter, so it is null whenever stock is null.
     */
    private var look: Look? = null

    var stock: String? = null
        set(value) {
            // An equal value returns early, skipping the lookup and the redraw.
            if (field == value) return
            field = value
            look = value?.let(::lookOf)
            invalidate()
        }

    /**
     * Both gradients use box coordinates rather than w and h, because onDraw scales the canvas
     * into the 124 by 160 box before drawing.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        metal = LinearGradient(12f, 0f, 104f, 0f, IntArray(4) { 0xFF77756F.toInt() }, floatArrayOf(0f, 0.30f, 0.55f, 1f), Shader.TileMode.CLAMP)
        shade = LinearGradient(16f, 0f, 98f, 0f,
            intArrayOf(0x73000000, 0x38FFFFFF, 0x00FFFFFF, 0x80000000.toInt()), floatArrayOf(0f, 0.28f, 0.45f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val stock = stock
        if (stock != null) {
            // Fit the cartridge art into the view: scaled to fit rather than stretched.
            val box = min(height * 0.90f, width / 0.62f)
            CartridgeSprites.draw(
                canvas,
                cx = width * 0.44f,
                base = height * 0.5f + 0.5f * box,
                h = box,
                name = stock, yaw = 0.25f, tilt = 0f,
                onReady = { invalidate() },
            )
            return
        }
        // Example: a 200 by 200 view gives s = min(1.61, 1.25) = 1.25, so the box is 155 wide and
        // shifted right by 22.5.
        val s = min(width / BOX_W, height / BOX_H)
        canvas.save()
        canvas.translate((width - BOX_W * s) / 2f, (height - BOX_H * s) / 2f)
        canvas.scale(s, s)

        val l = look
        if (l == null) {
            // Blank canister: everything below is drawn faded.
            canvas.saveLayerAlpha(0f, 0f, BOX_W, BOX_H, 90)
        }
        drawShell(canvas)
        // The small text, pads and barcode are only drawn when the view is at least 56 dp wide.
        if (l?.cine != null) drawCassette(canvas, l) else drawLabel(canvas, l, width >= 56 * resources.displayMetrics.density)
        // Shading is drawn last so it darkens both the label and the cassette body in the same
        // 16..98 by 22..138 area.
        paint.shader = shade
        canvas.drawRect(16f, 22f, 98f, 138f, paint)
        paint.shader = null
        if (l == null) canvas.restore()
        canvas.restore()
    }

    /** The metal shell, spool ends and side tab, drawn for every variant. */
    private fun drawShell(c: Canvas) {
        // Copper side tab with two columns of ridges.
        paint.color = 0xFFB8642A.toInt()
        rect.set(100f, 54f, 123f, 104f); c.drawRoundRect(rect, 5f, 5f, paint)
        paint.color = 0xFF3A1D0C.toInt()
        var ty = 58f
        // Ridges start at 58, 65, 72, 79, 86 and 93, giving six rows and twelve ridges.
        while (ty < 100f) {
            rect.set(104f, ty, 107.4f, ty + 4.4f); c.drawRoundRect(rect, 0.8f, 0.8f, paint)
            rect.set(114f, ty, 117.4f, ty + 4.4f); c.drawRoundRect(rect, 0.8f, 0.8f, paint)
            ty += 7f
        }
        paint.shader = metal
        // Top knob, top cap, bottom cap and bottom knob, all filled with the metal gradient.
        rect.set(49f, 0f, 71f, 13f); c.drawRoundRect(rect, 2f, 2f, paint)
        rect.set(12f, 10f, 104f, 23f); c.drawRoundRect(rect, 3.5f, 3.5f, paint)
        rect.set(12f, 137f, 104f, 149f); c.drawRoundRect(rect, 3.5f, 3.5f, paint)
        rect.set(53f, 148f, 67f, 155f); c.drawRoundRect(rect, 2f, 2f, paint)
        paint.shader = null
        paint.color = 0xFF2A2926.toInt(); c.drawRect(58f, 0f, 62f, 7f, paint)
        paint.color = 0xFF151412.toInt()
        rect.set(96f, 26f, 106f, 134f); c.drawRoundRect(rect, 2f, 2f, paint)
        paint.color = 0xFF2E2B27.toInt(); c.drawRect(104f, 28f, 106f, 132f, paint)
    }

    private fun drawLabel(c: Canvas, l: Look?, detailed: Boolean) {
        // A blank canister gets neutral fills and no text.
        val look = l ?: Look("", 0, 0xFF3A3733.toInt(), 0xFF2C2A27.toInt(), 0xFF22201E.toInt(), 0, 0)
        paint.color = look.base
        c.drawRect(16f, 22f, 98f, 138f, paint)
        paint.color = look.band
        c.drawRect(16f, 30f, 98f, 52f, paint)
        paint.color = look.rule
        c.drawRect(16f, 52f, 98f, 55f, paint)

        if (l == null) return

        text.color = look.bandInk
        // Example: "PORTRA" (6 letters) gets 12, "ULTRAMAX" (8 letters) gets 9.5.
        text.textSize = if (look.name.length < 7) 12f else 9.5f
        text.letterSpacing = 0.05f
        c.drawText(look.name, 22f, 46f, text)

        mono.color = look.ink
        mono.textSize = 20f
        c.drawText("${look.iso}", 22f, 76f, mono)

        if (!detailed) return

        mono.textSize = 6.5f
        // Alpha is set back to 255 afterwards because mono is shared and the ISO figure must stay
        // opaque on the next draw.
        mono.alpha = 190
        c.drawText("135-36 · ISO ${look.iso}", 22f, 88f, mono)
        mono.alpha = 255

        // Two columns of contact pads: the speed pattern and a fixed pattern.
        val (isoBits, apBits) = cas(look.iso)
        // Pads sit in two columns at x 78 and 85, in six rows 6 units apart from y 98; a true bit
        // lights a pad.
        for (i in 0..5) {
            for ((col, bits) in listOf(isoBits, apBits).withIndex()) {
                paint.color = if (bits[i]) 0xFFD8D6CF.toInt() else 0xFF121110.toInt()
                val x = 78f + col * 7f
                val y = 98f + i * 6f
                c.drawRect(x, y, x + 6.4f, y + 5.4f, paint)
            }
        }

        // Pseudo-random barcode seeded by the ISO and the name.
        paint.color = 0xFF141210.toInt()
        var by = 98f
        // Example: ISO 400 and "PORTRA" give seed 2806; bit 0 is clear so the first bar is 0.8
        // high, and bit 1 is set so the gap is 1.6.
        var seed = look.iso * 7 + look.name.length
        while (by < 133f) {
            val bh = if ((seed and 1) == 0) 0.8f else 2f
            c.drawRect(91f, by, 96f, by + bh, paint)
            by += bh + (if ((seed and 2) != 0) 1.6f else 0.8f)
            // The multiply wraps on Int overflow, and ushr keeps the seed non-negative; the loop
            // still ends because each step advances by at least 1.6.
            seed = (seed * 1103515245 + 12345) ushr 3
        }
    }

    /** Cine stock: bare metal body with a slightly tilted hand-lettered card naming the emulsion. */
    private fun drawCassette(c: Canvas, look: Look) {
        // Perforation ticks follow every 4 units from x 18, twenty at the top edge and twenty at
        // the bottom.
        paint.shader = metal
        c.drawRect(16f, 22f, 98f, 138f, paint)
        paint.shader = null
        paint.color = 0xFF3B3935.toInt()
        var sx = 18f
        while (sx < 98f) {
            c.drawRect(sx, 23f, sx + 1.4f, 28f, paint)
            c.drawRect(sx, 132f, sx + 1.4f, 137f, paint)
            sx += 4f
        }
        // Rotates about (57, 78), the centre of the card rectangle, so the card tilts in place.
        c.save(); c.rotate(-3f, 57f, 78f)
        paint.color = 0xFFE8DDB5.toInt()
        rect.set(22f, 58f, 92f, 98f); c.drawRoundRect(rect, 1.5f, 1.5f, paint)
        // Centre alignment makes x 57 the card's middle for both lines of text.
        hand.color = 0xFF2A2622.toInt(); hand.textSize = 16f; hand.textAlign = Paint.Align.CENTER
        c.drawText(look.name, 57f, 79f, hand)
        hand.color = 0xFF5A524A.toInt(); hand.textSize = 10f
        c.drawText("${look.cine}", 57f, 92f, hand)
        c.restore()
    }

    /**
     * A non-null cine selects drawCassette instead of drawLabel.
     */
    private class Look(
        val name: String, val iso: Int, val base: Int, val band: Int, val rule: Int,
        val ink: Int, val bandInk: Int, val cine: String? = null,
    )

    companion object {
        private const val BOX_W = 124f
        private const val BOX_H = 160f

        /**
         * Each value lists which pad indices 1 to 5 are lit for that ISO.
         */
        private val SPEED = mapOf(50 to "14", 100 to "24", 160 to "245", 200 to "124",
            250 to "125", 400 to "34", 500 to "35", 800 to "134")

        /** Pad pattern for an ISO; unknown speeds use the nearest listed one. */
        fun cas(iso: Int): Pair<BooleanArray, BooleanArray> {
            // Example: 320 is not listed; 250 is 70 away and 400 is 80 away, so "125" is used; on
            // a tie minBy keeps the earlier map entry.
            val steps = SPEED[iso] ?: SPEED.minBy { kotlin.math.abs(it.key - iso) }.value
            // Pad 0 is always lit; ISO 400 ("34") lights pads 0, 3 and 4. The second column is the
            // same fixed pattern for every ISO.
            return BooleanArray(6) { it == 0 || steps.contains('0' + it) } to
                   BooleanArray(6) { listOf(true, false, false, true, true, true)[it] }
        }

        private fun lookOf(stock: String): Look {
            val l = stock.lowercase()
            // Falls back to 400 when no number is captured.
            val iso = Regex("").find(l)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 400
            val cream = 0xFFEFE7D4.toInt()
            val darkLetters = 0xFF2A1E14.toInt()
            val paperWhite = 0xFFF6EFE3.toInt()
            val ink = 0xFF141210.toInt()
            // Cine stock: drawn as a cassette carrying the emulsion code.
            Regex("vision3 (\\d+[dt])").find(l)?.let {
                val code = it.groupValues[1].uppercase()
                // The elvis keeps cine non-null, so any matched cine stock is drawn as a cassette
                // even when its code is not in the table.
                val cine = mapOf("" to "5203", "" to "5207", "" to "5213", "" to "5219")[code] ?: ""
                return Look(code, iso, 0, 0, 0, 0, 0, cine)
            }
            // Branches are tested in order and the first substring match wins.
            return when {
                l.contains("portra") -> {
                    // Portra's band colour alone varies with the ISO.
                    val band = when (iso) { 160 -> 0xFFE9C27A.toInt(); 800 -> 0xFFD9762B.toInt(); else -> 0xFFE0A030.toInt() }
                    Look("PORTRA", iso, cream, band, 0xFF6B3A1E.toInt(), darkLetters, ink)
                }
                l.contains("ektar") ->
                    Look("EKTAR", iso, 0xFFB8322A.toInt(), ink, 0xFFE9B323.toInt(), paperWhite, paperWhite)
                l.contains("gold") ->
                    Look("GOLD", iso, 0xFFE9B323.toInt(), 0xFFC8372D.toInt(), darkLetters, darkLetters, paperWhite)
                l.contains("ultramax") ->
                    Look("ULTRAMAX", iso, 0xFF3E4FA0.toInt(), 0xFFE9B323.toInt(), 0xFFC8372D.toInt(), paperWhite, ink)
                l.contains("xtra") || l.contains("superia") ->
                    Look("", iso, 0xFF2E7D4F.toInt(), 0xFFF4F1EA.toInt(), 0xFFC8372D.toInt(), paperWhite, darkLetters)
                l.contains("") ->
                    Look("", iso, 0xFFDDE8DA.toInt(), 0xFF2E8A7A.toInt(), 0xFF1E4D44.toInt(), 0xFF14302A.toInt(), paperWhite)
                else -> {
                    val words = l.split(*charArrayOf())
                        .filter { it.isNotEmpty() && it !in setOf("kodak", "", "", "ilford") }
                    // The last remaining word is dropped from the name, and "FILM" is used when
                    // nothing is left.
                    val name = words.dropLast(1).joinToString(" ").uppercase().ifEmpty { "FILM" }
                    Look(name, iso, 0xFFE9E4DA.toInt(), 0xFF6F6A62.toInt(), 0xFF2A2622.toInt(), darkLetters, paperWhite)
                }
            }
        }

        /** Stock name for display: filtered words, numbers upper-cased, other words capitalised. */
        fun displayName(stock: String): String =
            stock.split(*charArrayOf())
                .filter { it.isNotEmpty() && it !in setOf("", "", "", "") }
                .joinToString(" ") { w ->
                    if (w[0].isDigit()) w.uppercase() else if (w == "xtra") "" else w[0].uppercase() + w.substring(1)
                }
    }
}
