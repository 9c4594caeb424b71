package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The theme-change transition. This overlay draws a [Bitmap] snapshot of the page
 * that was just left, and clears it away frame by frame in a way chosen by the
 * current skin, uncovering the rebuilt page behind it.
 */
class ThemeReveal(context: Context, private val old: Bitmap) : View(context) {

    private val d = resources.displayMetrics.density
    /**
     * The snapshot is scaled to the view size, so bitmap filtering smooths it.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private var t = 0f
    private var pending: (() -> Unit)? = null
    /**
     * Ensures the start is scheduled only once, even though dispatchDraw runs every frame.
     */
    private var started = false

    /** Queues the transition; it starts after the next draw and calls [done] once
     *  it has run to the end. */
    fun play(done: () -> Unit) {
        pending = done
        invalidate()
    }

    private fun start() {
        // Takes the callback so that a repeated call does nothing.
        val done = pending ?: return
        pending = null
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 950
            startDelay = 40
            interpolator = LinearInterpolator() // the frame owns the curves
            addUpdateListener {
                t = it.animatedValue as Float
                invalidate()
                // done fires on the update where t reaches 1.
                if (t >= 1f) done()
            }
        }.start()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Start two frames after the first draw with a pending transition.
        if (!started && pending != null) {
            started = true
            // Until then t stays 0, so the first frames show the snapshot unchanged.
            postOnAnimation { postOnAnimation { start() } }
        }
    }

    /**
     * Smoothstep, clamped so that shifted or scaled inputs hold at 0 or 1. For example, ease(0.25)
     * = 0.15625.
     */
    private fun ease(x: Float) = x.coerceIn(0f, 1f).let { it * it * (3 - 2 * it) }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val whole = RectF(0f, 0f, w, h)
        // The far corner decides whether a radial wipe covers the frame.
        val reach = hypot(w.toDouble(), h.toDouble()).toFloat()
        when (Skin.kind) {
            // A circle opening from near the top-left corner, with a warm glow over
            // the snapshot and a fading ring at its edge.
            1 -> {
                // The circle waits until t = 0.22, then grows over the remaining 0.78. At t = 0.61
                // the radius is 0.55 × reach. The glow fades in over the first 0.3.
                val r = ease((t - 0.22f) / 0.78f) * reach * 1.1f
                path.reset()
                path.addCircle(w * 0.1f, 0f, r, Path.Direction.CW) // the corner it opens from
                c.save()
                // Only the area outside the circle keeps the snapshot, so the new page shows
                // through inside it.
                c.clipOutPath(path)
                p.alpha = 255
                c.drawBitmap(old, null, whole, p)
                p.color = Color.argb((235 * ease(t / 0.3f)).toInt(), 255, 246, 220)
                c.drawRect(whole, p)
                c.restore()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 3 * d
                p.color = Color.argb((255 * (1 - t)).toInt(), 0xA8, 0x84, 0x35)
                c.drawCircle(w * 0.1f, 0f, r, p)
                p.style = Paint.Style.FILL
            }
            // The snapshot parts into two halves sliding apart from the middle.
            2 -> {
                // Finishes at t ≈ 0.87. Each half moves 0.52 w, just past half the width.
                val e = ease(t * 1.15f)
                listOf(-1f, 1f).forEach { side ->
                    c.save()
                    // The clip is in screen space, so neither half crosses into the opening gap.
                    if (side < 0) c.clipRect(0f, 0f, w / 2 - e * w * 0.52f, h)
                    else c.clipRect(w / 2 + e * w * 0.52f, 0f, w, h)
                    c.translate(side * e * w * 0.52f, 0f)
                    c.drawBitmap(old, null, whole, p)
                    c.restore()
                    // A shadow along the inner edge of each half.
                    val aperture = w / 2 + side * e * w * 0.52f
                    p.shader = LinearGradient(aperture, 0f, aperture - side * 26 * d, 0f,
                        0xD9000000.toInt(), Color.TRANSPARENT, Shader.TileMode.CLAMP)
                    // min and max give a left-to-right rectangle for either side, since the
                    // gradient runs left for one half and right for the other.
                    c.drawRect(min(aperture, aperture - side * 26 * d), 0f, max(aperture, aperture - side * 26 * d), h, p)
                    p.shader = null
                }
            }
            // A circle growing from the centre with a slight overshoot, edged by a
            // dark and a light ring.
            3 -> {
                val e = ease(t)
                // sin adds up to 0.12 at e = 0.5 and returns to 0 at the end. The final radius of
                // 0.62 × reach exceeds the 0.5 × reach half-diagonal.
                val r = (e + sin(Math.PI.toFloat() * e) * 0.12f) * reach * 0.62f
                path.reset()
                path.addCircle(w / 2, h / 2, r, Path.Direction.CW)
                c.save()
                c.clipOutPath(path)
                c.drawBitmap(old, null, whole, p)
                c.restore()
                p.style = Paint.Style.STROKE
                p.strokeWidth = 12 * d
                p.color = 0xFF1B1464.toInt()
                c.drawCircle(w / 2, h / 2, r, p)
                p.strokeWidth = 5 * d
                p.color = 0xFFFFE14A.toInt()
                c.drawCircle(w / 2, h / 2, r + 10 * d, p)
                p.style = Paint.Style.FILL
            }
            // Eleven stripes slide off to the right one after another, skewing and
            // fading as they go.
            4 -> {
                val n = 11
                for (i in 0 until n) {
                    // Stripe i starts at t = i × 0.055 / 1.6. The last one runs from about 0.34 to
                    // 0.97.
                    val e = ease(t * 1.6f - i * 0.055f)
                    c.save()
                    // One extra pixel overlaps neighbouring stripes so fractional edges leave no
                    // seam.
                    c.clipRect(0f, i * h / n, w, (i + 1) * h / n + 1f)
                    val dir = if (i % 2 == 0) 1 else -1
                    // Even stripes drift up and odd ones down, by up to 22 dp, while e × e makes
                    // the slide accelerate.
                    c.translate(e * e * w * 1.25f, -e * 22 * d * dir)
                    c.skew(-0.25f * e, 0f)
                    p.alpha = (255 * (1f - 0.7f * e)).toInt()
                    c.drawBitmap(old, null, whole, p)
                    c.restore()
                }
                // Restores opacity for the shared paint.
                p.alpha = 255
            }
            // A dark edge sweeps from right to left, uncovering the new page.
            5 -> {
                // Finishes at t ≈ 0.91, when the covered width reaches 0.
                val e = ease(t * 1.1f)
                val flap = w * (1f - e) // the side that still covers the photo
                c.save()
                c.clipRect(0f, 0f, flap, h)
                c.drawBitmap(old, null, whole, p)
                c.restore()
                // A soft shadow just behind the moving edge.
                p.shader = LinearGradient(flap, 0f, flap + 30 * d, 0f,
                    0xF20B0B0B.toInt(), 0x000B0B0B, Shader.TileMode.CLAMP)
                // The shadow falls on the new page, just right of the edge.
                c.drawRect(flap, 0f, flap + 30 * d, h, p)
                p.shader = null
                p.color = 0xFF050505.toInt()
                // A 3 dp dark edge sits just inside the remaining snapshot.
                c.drawRect(flap - 3 * d, 0f, flap, h, p)
            }
            // Otherwise the snapshot simply fades out.
            else -> {
                val e = ease(t)
                p.alpha = (255 * (1 - e)).toInt()
                c.drawBitmap(old, null, whole, p)
                p.alpha = 255
            }
        }
    }
}
