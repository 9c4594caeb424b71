package org.raldavel.film.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.StateListAnimator
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.max

/** Shared colours and helpers for the camera-toy controls. Hues come from the palette (Style). */
object Toy {
    /**
     * A getter rather than a stored value, so every colour below follows whichever palette is
     * current at the moment it is read.
     */
    private val p get() = Style.palette

    // body — brighter up top, darker low, so it reads lit from above
    val light get() = p.light
    val BODY get() = p.surface
    val BODY_TOP get() = lighten(p.surface, if (light) 0.25f else 0.05f)
    val BODY_BOTTOM get() = darken(p.surface, if (light) 0.06f else 0.30f)
    // recessed socket a switch sits in
    val SOCKET get() = darken(if (light) p.surface else p.bg, if (light) 0.14f else 0.25f)
    val INK get() = p.text
    val INK2 get() = p.text2
    /**
     * Hex literals with the top bit set do not fit in Int, so they are Long and need toInt(). The
     * others fit as they are.
     */
    val SHADOW get() = if (light) 0x66000000.toInt() else 0xCC000000.toInt()
    val LIP_TOP get() = if (light) 0x1F000000 else 0x4D000000
    val INSET get() = if (light) 0x47000000 else 0x8C000000.toInt()
    val LIP_BOTTOM get() = if (light) 0xB3FFFFFF.toInt() else 0x1CFFFFFF

    // keycap/switch face gradient stops
    fun keyFace(): IntArray = if (light)
        intArrayOf(lighten(p.surface, 0.55f), lighten(p.surface, 0.20f), p.surface2)
    else intArrayOf(lighten(p.surface2, 0.16f), lighten(p.surface2, 0.05f), p.surface2)

    val AMBER get() = p.accent

    // the look roller: shades of the accent, or chrome in the rangefinder skin
    fun lookRoller(): Triple<Int, Int, Int> =
        if (Skin.rangefinder) chrome() else Triple(lighten(p.accent, 0.30f), p.accent, darken(p.accent, 0.30f))
    private fun chrome() = Triple(0xFFE4E3DE.toInt(), 0xFFA3A29C.toInt(), 0xFF5E5D59.toInt())

    // the exposure wheel: the accent hue rotated by 205°, with saturation and brightness floored
    fun exposureRoller(): Triple<Int, Int, Int> {
        if (Skin.rangefinder) return chrome()
        val hsv = FloatArray(3)
        Color.colorToHSV(p.accent, hsv)
        // the darkroom palette keeps its own hue and is dimmed instead
        val shift = if (p.name == "暗房红灯") 0f else 205f
        // The hue wraps at 360, so a hue of 300 shifted by 205 gives 145.
        hsv[0] = (hsv[0] + shift) % 360f
        // Shifted hues get saturation of at least 0.55 and brightness of at least 0.85. The
        // unshifted palette instead has its brightness scaled by 0.7, so 1.0 becomes 0.7.
        hsv[1] = max(hsv[1], 0.55f); hsv[2] = if (shift == 0f) hsv[2] * 0.7f else max(hsv[2], 0.85f)
        val mid = Color.HSVToColor(hsv)
        return Triple(lighten(mid, 0.28f), mid, darken(mid, 0.30f))
    }

    fun lighten(c: Int, k: Float): Int {
        // Moves each channel toward 255 by the fraction k. With k 0.5, a channel of 100 becomes
        // 177, because 177.5 is truncated. The result is always fully opaque, whatever the input
        // alpha.
        fun ch(s: Int): Int { val v = (c shr s) and 0xFF; return (v + (255 - v) * k).toInt().coerceIn(0, 255) }
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    fun darken(c: Int, k: Float): Int {
        // Scales each channel by 1 - k, so a channel of 200 with k 0.25 gives 150. The result is
        // always fully opaque.
        fun ch(s: Int): Int { val v = (c shr s) and 0xFF; return (v * (1 - k)).toInt().coerceIn(0, 255) }
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    // Pressing sinks the view by depth quickly; releasing springs it back with a slight overshoot.
    fun press(view: View, depth: Float) {
        val down = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, depth)).setDuration(70)
        val up = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f)).setDuration(240)
        // A tension of 2.2 makes the return bounce past its rest position before settling.
        up.interpolator = OvershootInterpolator(2.2f)
        val sla = StateListAnimator()
        sla.addState(intArrayOf(android.R.attr.state_pressed), down)
        // The empty state set matches every state. It must stay after the pressed entry, because
        // the first matching entry wins.
        sla.addState(intArrayOf(), up)
        view.stateListAnimator = sla
    }

    /**
     * One filter is kept per distinct radius, created on first use and reused afterwards. Entries
     * are never removed.
     */
    private val shadowBlur = HashMap<Float, BlurMaskFilter>()
    fun blur(radius: Float) = shadowBlur.getOrPut(radius) { BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) }
}
