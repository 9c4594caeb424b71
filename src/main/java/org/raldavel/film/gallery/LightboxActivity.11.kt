package org.raldavel.film.gallery

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Style

// Full-screen photo viewer with a roll shelf: one chip per roll plus a "自选" chip for the picked set.
class LightboxActivity : Activity() {
    private var pickedMode = false; private lateinit var shelf: LinearLayout
    private lateinit var shelfScroll: HorizontalScrollView
    private var rolls: List<List<Photos.Photo>> = emptyList(); private var rollIndex = 0; private var shelfChosen = -2

    /** Picked = the curated "自选" set, drawn live from the global picks; its chip is only shown when rolls exist. */
    private fun updateShelf() {
        shelf.removeAllViews()
        if (rolls.isNotEmpty()) {
            val picked = Button(this).apply {
                // The count is shown only when there are picked names.
                text = if (getPickedNames().isEmpty()) "自选" else "自选 ${pickedList().size}"
                isAllCaps = false
                setSingleLine(true)
                textSize = 12f
                stateListAnimator = null
                Style.compact(this, 12f)
                Style.pressable(this)
                // A chosen chip always gets the filled accent surface. An unchosen chip uses the
                // skin's key face when one exists, and otherwise an outlined surface.
                background = (if (!pickedMode) LightboxLook.key(resources.displayMetrics.density, 15f) else null)
                    ?: Style.surface(this@LightboxActivity, if (pickedMode) Style.ACCENT else 0, 15f,
                        if (pickedMode) 0 else Style.ACCENT)
                setTextColor(if (pickedMode) Style.ON_ACCENT else Style.ACCENT)
                typeface = LightboxLook.labelFace(Style.medium)
                // Runs last on purpose: it overrides the background, colour, typeface, size and
                // padding set above.
                if (LightboxLook.capsule) classicChip(this, pickedMode, true)
                contentDescription = "自选：只放挑出的照片"
                // A second tap on the already-active 自选 chip opens the picker instead of reloading
                // the set.
                setOnClickListener { if (!pickedMode) showPicked(true) else showPicker() }
            }
            shelf.addView(picked, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (LightboxLook.capsule) 32 else 30)).apply {
                    marginEnd = dp(if (LightboxLook.capsule) 8 else 10)
            })
        }
        rolls.forEachIndexed { i, r ->
            val on = i == rollIndex && !pickedMode
            val chip = Button(this).apply {
                // Zero-padded and one-based: index 0 shows as "ROLL 01".
                text = String.format("ROLL %02d", i + 1)
                isAllCaps = false
                setSingleLine(true)
                textSize = 12f
                stateListAnimator = null
                Style.compact(this, 12f)
                Style.pressable(this)
                Style.numeric(this)
                background = (if (!on) LightboxLook.key(resources.displayMetrics.density, 15f) else null)
                    ?: Style.surface(this@LightboxActivity, if (on) Style.TEXT else 0, 15f,
                        if (on) 0 else Style.HAIRLINE)
                setTextColor(if (on) Style.BG else Style.TEXT_2)
                typeface = LightboxLook.labelFace(if (on) Style.medium else Style.regular)
                if (LightboxLook.capsule) classicChip(this, on, false)
                contentDescription = "第 ${i + 1} 卷，${r.size} 张"
                // In picked mode, any roll chip leaves the picked set for that roll. Outside
                // picked mode, tapping the current roll does nothing.
                setOnClickListener { if (pickedMode) showPicked(false, i) else if (i != rollIndex) showRoll(i, true) }
            }
            shelf.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (LightboxLook.capsule) 32 else 30)).apply { marginEnd = dp(6) }) // tighter chip gap
        }
        // Classic signature: the newly-chosen chip blooms once. Fires only on a real chosen change —
        // not the initial layout (the -2 seed) or reduce-motion — so the sheet settles quietly.
        val chosen = if (pickedMode) 0 else rollIndex + 1
        // The -2 seed never equals 0 or a roll's index + 1, so the first call only records the
        // choice and never blooms.
        if (LightboxLook.capsule && shelfChosen != -2 && chosen != shelfChosen &&
            ValueAnimator.areAnimatorsEnabled()) {
            shelf.getChildAt(chosen)?.let { chip ->
                chip.scaleX = 0.86f; chip.scaleY = 0.86f
                chip.animate().scaleX(1f).scaleY(1f).setDuration(420)
                    .setInterpolator(OvershootInterpolator(2.2f)).start()
            }
        }
        // Recorded after the bloom check, so the next call compares against this choice.
        shelfChosen = chosen
        // Posted so it runs after layout; before that, child.left and the widths are still 0.
        // Centering example: left 300, chip width 80, scroll width 400 gives 300 - 200 + 40 = 140.
        // Chips near the start clamp to 0.
        shelf.post {
            // Chip order is fixed: the 自选 chip sits at child 0 and roll i at child i + 1. With no
            // rolls the shelf is empty and this lookup returns null.
            val child = shelf.getChildAt(if (pickedMode) 0 else rollIndex + 1) ?: return@post
            shelfScroll.smoothScrollTo((child.left - shelfScroll.width / 2 + child.width / 2).coerceAtLeast(0), 0)
        }
    }

    private fun iconButton(kind: Icon.Kind, description: String, onClick: () -> Unit): ImageView =
        ImageView(this).apply {
            contentDescription = description
            if (LightboxLook.capsule) {
                setImageDrawable(Icon(kind, LightboxLook.ink, 1.7f))
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = LightboxLook.glass(resources.displayMetrics.density, 0x1FFFFFFF)
                Style.pressable(this)
                setOnClickListener { onClick() }
            } else {
                setImageDrawable(Icon(kind, Style.TEXT))
                setPadding(dp(13), dp(13), dp(13), dp(13))
                background = LightboxLook.key(resources.displayMetrics.density)
                    ?: Style.surface(this@LightboxActivity, 0, 24f)
                setOnClickListener { onClick() }
            }
        }

    /** Capsule skin: restyles a shelf chip as glass; [gold] tints the unchosen label with the accent. */
    private fun classicChip(b: TextView, on: Boolean, gold: Boolean) {
        b.background = LightboxLook.glass(resources.displayMetrics.density,
            if (on) 0x4DFFFFFF else 0x14FFFFFF, selected = on)
        b.setTextColor(if (on) LightboxLook.chosenInk else if (gold) LightboxLook.accent else LightboxLook.inkSoft)
        b.typeface = LightboxLook.labelFace(Style.medium)
        b.textSize = 13f
        b.letterSpacing = 0.01f
        b.setPadding(dp(14), 0, dp(14), 0)
    }

    /**
     * Rounded to the nearest pixel, e.g. 6 dp at density 2.625 = 15.75, which gives 16.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    private inner class Tool(kind: Icon.Kind, label: String, onClick: () -> Unit) {
        // Capsule skin: every tool is a glass pill carrying only its label.
        private val pill = LightboxLook.capsule
        private val icon = ImageView(this@LightboxActivity)
        private val text = TextView(this@LightboxActivity).apply {
            textSize = if (pill) 13.5f else 10f; gravity = Gravity.CENTER; maxLines = 1
            typeface = LightboxLook.labelFace(if (pill) Style.medium else typeface)
        }
        val view = LinearLayout(this@LightboxActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            if (pill) {
                background = LightboxLook.glass(resources.displayMetrics.density, 0x14FFFFFF, selected = false)
                Style.pressable(this)
                // The pill carries only the label; set() still updates the icon, but it is never
                // attached.
                addView(text, LinearLayout.LayoutParams(-2, -2))
            } else {
                // Other skins keep the small key face or surface, icon above label.
                background = LightboxLook.key(resources.displayMetrics.density, 14f)
                    ?: Style.surface(this@LightboxActivity, 0, 14f)
                if (LightboxLook.skinned) setPadding(0, dp(4), 0, dp(4))
                Style.pressable(this)
                addView(icon, LinearLayout.LayoutParams(dp(26), dp(26)))
                addView(text, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            }
            setOnClickListener { onClick() }
        }
        // Fills icon and label once, unhighlighted.
        init { set(kind, label, false) }
        fun set(kind: Icon.Kind, label: String, on: Boolean) {
            // Ink by default, accent only when highlighted; a highlighted heart is drawn filled.
            icon.setImageDrawable(Icon(kind, if (on) Style.ACCENT else Style.TEXT, 1.7f, on && kind == Icon.Kind.HEART))
            // Computed before the new label is assigned. The init call starts from empty text, so
            // the first label never animates; only a real label change in the pill skin does.
            val changed = pill && text.text.isNotEmpty() && text.text.toString() != label; text.text = label
            text.setTextColor(if (pill) { if (on) LightboxLook.accent else LightboxLook.ink } else if (on) Style.ACCENT else Style.TEXT_2)
            if (changed && android.animation.ValueAnimator.areAnimatorsEnabled()) {
                text.alpha = 0f; text.translationY = dp(6).toFloat()
                text.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(android.view.animation.DecelerateInterpolator(1.8f)).start()
            }
            view.contentDescription = label // stable accessibility name
        }
    }

    companion object { /** Desk tray colors = the desk palette, with the picker default leading once
     *  (deduped) when the palette doesn't already hold it. */
        private val OFF_COLORS: List<Pair<String, Int>> get() {
            // Recomputed on every read. If the default already matches a palette colour, the
            // palette is returned unchanged. Otherwise "主题" is prepended, so the list is one
            // longer.
            val default = LightboxLook.offDefault(DESK_COLORS[0].second)
            if (DESK_COLORS.any { it.second == default }) return DESK_COLORS
            return listOf("主题" to default) + DESK_COLORS }
    }
    private class ColorDot(context: Context, color: Int) : android.view.View(context) {
        /**
         * Both setters invalidate, so changing colour or selection redraws the dot.
         */
        var color = color; set(v) { field = v; invalidate() }
        var on = false; set(v) { field = v; invalidate() }
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: android.graphics.Canvas) {
            val w = width.toFloat(); val h = height.toFloat(); val d = resources.displayMetrics.density
            // Example: an 80 px square at density 2 gives r = 40, a fill radius of 28 and a
            // selection ring at 36.
            val r = minOf(w, h) / 2f
            paint.style = android.graphics.Paint.Style.FILL; paint.color = color
            canvas.drawCircle(w / 2f, h / 2f, r - 6f * d, paint)
            paint.style = android.graphics.Paint.Style.STROKE; paint.strokeWidth = 1f * d
            paint.color = Style.HAIRLINE; canvas.drawCircle(w / 2f, h / 2f, r - 6f * d, paint)
            if (on) { paint.strokeWidth = 2f * d; paint.color = Style.TEXT; canvas.drawCircle(w / 2f, h / 2f, r - 2f * d, paint) }
        }
    }

    private class Probe(
        val aspect: Float,
        val orientation: Int,
        val width: Int,
        val height: Int,
    )
}
