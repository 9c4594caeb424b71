package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * The manual focus rail, drawn rather than a stock seekbar: a vertical scale of
 * detents along the right edge with a draggable thumb. The top end is ∞, the
 * bottom end 近, and a 峰值 (peaking) button sits below the rail.
 */
class FocusRail(context: Context) : View(context) {

    /** 0 = infinity (top of the rail), 1 = nearest (bottom). */
    var value: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    /** Caption shown beside the thumb. */
    var label: String = ""
        set(v) { field = v; invalidate() }

    /**
     * Fires only from dragging; setting value in code does not call it.
     */
    var onChange: (Float) -> Unit = {}
    var onPeak: () -> Unit = {}
    /** Fires as the thumb crosses a detent: 2 = an end (∞ / 近), 1 = a major (10%) step, 0 = fine. */
    var onDetent: (Int) -> Unit = {}

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        maskFilter = BlurMaskFilter(9f * density, BlurMaskFilter.Blur.NORMAL)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11f * density
        isFakeBoldText = true
        setShadowLayer(3f * density, 0f, 0f, 0x99000000.toInt())
    }
    private val rect = RectF()

    private var lastStep = -1
    private var dragging = false

    // 1 while the rail is being dragged, animated between 0 and 1 — drives the
    // highlighted look of the scale and thumb.
    private var active = 0f
    private var activeAnim: ValueAnimator? = null

    var peaking = false
        set(v) { field = v; invalidate() }

    init {
        contentDescription = "手动对焦：上下拖动，上为无穷远，下为近处"
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private fun top() = 34f * density
    private fun bottom() = height - 58f * density   // leaves room for 近 and PEAK

    override fun onDraw(canvas: Canvas) {
        val cx = width - 22f * density
        val t = top()
        val b = bottom()
        val y = t + (b - t) * value

        // ── glass pill behind the rail ───────────────────────────────────────
        paint.style = Paint.Style.FILL
        paint.color = mix(0x8C121214.toInt(), 0xA6242428.toInt(), active)
        rect.set(cx - 15f * density, t - 32f * density, cx + 15f * density, b + 18f * density)
        canvas.drawRoundRect(rect, 15f * density, 15f * density, paint)

        // ── detent scale: graduations that grow and brighten toward the thumb,
        //    with the fine lines appearing while the rail is touched ──────────
        val steps = 40
        for (i in 0..steps) {
            val major = i % 4 == 0           // every 10%
            if (!major && active < 0.05f) continue   // the fine lines wait for active
            val yy = t + (b - t) * i / steps
            // 1 at the thumb, fading linearly to 0 at 40dp away.
            val near = (1f - kotlin.math.abs(yy - y) / (steps * density)).coerceIn(0f, 1f)
            val closeness = near * (0.4f + active * 0.6f)   // up to 1.0 where the thumb is
            // Major marks reach 7dp each side, fine marks up to 3.5dp once fully active, and up to
            // 5dp more near the thumb.
            val reach = (if (major) 7f else 3.5f * active) + 5f * closeness
            val len = reach * density
            paint.color = withAlpha(0xFFF2F0EA.toInt(),
                (if (major) 0.5f else 0.3f * active) + 0.5f * closeness)
            rect.set(cx - len, yy - 0.5f * density, cx + len, yy + 0.5f * density)
            canvas.drawRect(rect, paint)
        }

        // Spine: the whole track.
        paint.color = 0x59F2F0EA
        rect.set(cx - 1.5f * density, t, cx + 1.5f * density, b)
        canvas.drawRoundRect(rect, density, density, paint)
        // Accent fill from the ∞ end down to the thumb.
        paint.color = withAlpha(Style.ACCENT, 0.35f + 0.4f * active)
        rect.set(cx - 1.5f * density, t, cx + 1.5f * density, y)
        canvas.drawRoundRect(rect, density, density, paint)

        // ── end labels ───────────────────────────────────────────────────────
        text.color = 0xFFF2F0EA.toInt()
        canvas.drawText("∞", cx, t - 14f * density, text)
        canvas.drawText("近", cx, b + 14f * density, text)

        // ── thumb: larger while you're on it ─────────────────────────────────
        val accent = if (isEnabled) Style.ACCENT else 0xFF8A867E.toInt()
        val tw = 11f * density + 4f * density * active
        val th = 4f * density + 1.5f * density * active
        if (active > 0.01f) {
            halo.color = withAlpha(accent, 0.75f * active.coerceAtMost(1f))
            rect.set(cx - tw - 4f * density, y - th - 4f * density,
                     cx + tw + 4f * density, y + th + 4f * density)
            canvas.drawRoundRect(rect, th + 4f * density, th + 4f * density, halo)
        }
        paint.color = accent
        rect.set(cx - tw, y - th, cx + tw, y + th)
        canvas.drawRoundRect(rect, th, th, paint)
        paint.color = withAlpha(0xFFFFFFFF.toInt(), 0.6f)
        rect.set(cx - tw * 0.45f, y - 0.6f * density, cx + tw * 0.45f, y + 0.6f * density)
        canvas.drawRect(rect, paint)

        // The readout rides beside the thumb, swelling while you're on it.
        if (label.isNotEmpty()) {
            text.textSize = (11f + 2f * active) * density
            val w = text.measureText(label) + 12f * density
            val right = cx - tw - 7f * density
            val lift = (10f + 2f * active) * density
            rect.set(right - w, y - lift, right, y + lift)
            paint.color = mix(0x99121214.toInt(), 0xCC121214.toInt(), active)
            canvas.drawRoundRect(rect, lift, lift, paint)
            canvas.drawText(label, rect.centerX(), y + text.textSize * 0.36f, text)
            // The same paint draws the end labels at 11dp, so the size is restored after each use.
            text.textSize = 11f * density
        }

        // ── PEAK: a tappable rounded button below the rail ──────────────────
        val py = height - 18f * density
        rect.set(cx - 18f * density, py - 12f * density, cx + 18f * density, py + 12f * density)
        paint.color = if (peaking) Style.ACCENT else 0x73121214
        canvas.drawRoundRect(rect, 12f * density, 12f * density, paint)
        text.textSize = 10f * density
        canvas.drawText("峰值", cx, py + 3.5f * density, text)
        text.textSize = 11f * density
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the rightmost 44dp takes the gesture. Returning false on DOWN leaves the
                // rest of this gesture to views below.
                if (e.x < width - 44f * density) return false   // touches left of the rail pass through
                // The bottom 34dp covers the PEAK button drawn at height - 18dp ± 12dp. The tap
                // fires on DOWN and never sets dragging, so UP does nothing.
                if (e.y > height - 34f * density) {             // PEAK button zone
                    onPeak(); return true
                }
                dragging = true
                // Keeps a scrolling parent from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Seeded from the current value so the first move does not report the detent the
                // thumb already sits on.
                lastStep = step(value)
                animateActive(1f)
                move(e.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) move(e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (dragging) { dragging = false; animateActive(0f) }
        }
        return true
    }

    /**
     * Rounds to the nearest of 41 detents (0..40). For example, v = 0.26 gives floor(10.4 + 0.5) =
     * 10.
     */
    private fun step(v: Float) = kotlin.math.floor(v * 40 + 0.5f).toInt()

    private fun move(y: Float) {
        // Maps the touch between top() and bottom() to 0..1, clamping past either end. At density
        // 2 on an 800 px view, top is 68 and bottom 684, so y = 376 gives 308 / 616 = 0.5.
        val v = ((y - top()) / (bottom() - top())).coerceIn(0f, 1f)
        // A finger held past an end keeps clamping to the same 0 or 1; skipping here stops
        // onChange and onDetent from repeating.
        if (v == value) return
        value = v
        onChange(v)
        val s = step(v)
        if (s != lastStep) {
            lastStep = s
            // The ends land firmer; the major marks land lighter.
            onDetent(if (s == 0 || s == 40) 2 else if (s % 4 == 0) 1 else 0)
        }
    }

    /** Glide the touch highlight in instead of snapping, with an overshoot on the way up
     *  so engaging the rail feels like a soft latch. */
    private fun animateActive(to: Float) {
        // Cancelling first means a quick release and re-touch starts from the current highlight
        // instead of running two animations at once.
        activeAnim?.cancel()
        activeAnim = ValueAnimator.ofFloat(active, to).apply {
            duration = if (to > active) 220L else 320L
            interpolator = if (to > active) OvershootInterpolator(1.6f)
                           else DecelerateInterpolator()
            addUpdateListener {
                // The overshoot can push active above 1, so readers of active that need a ceiling
                // clamp it themselves.
                active = (it.animatedValue as Float).coerceAtLeast(0f)
                invalidate()
            }
            start()
        }
    }

    /**
     * Replaces the alpha byte. For example, a = 0.5 becomes 127 (0x7F).
     */
    private fun withAlpha(color: Int, a: Float) =
        (color and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /**
     * Interpolates each byte, alpha included. At k = 0.5 the pill alphas 0x8C and 0xA6 give 0x99.
     */
    private fun mix(a: Int, b: Int, k: Float): Int {
        val t = k.coerceIn(0f, 1f)
        fun ch(shift: Int) =
            (((a shr shift) and 0xFF) + (((b shr shift) and 0xFF) - ((a shr shift) and 0xFF)) * t).toInt() and 0xFF
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    private companion object {
        const val STEPS = 40   // 0..1 in 2.5% detents
    }
}
