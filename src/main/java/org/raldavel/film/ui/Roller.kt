package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/** Horizontal drum picker: drag sideways to roll, reporting one [onStep]
 *  per [step] of travel; tap fires [onTap]; long-press (when not rolling)
 *  fires [onLongPress].
 *
 *  Drawn as a cavity with a shaded cylinder of slats inside it; on release
 *  the drum settles so a whole slat faces front. */
class Roller(
    context: Context,
    private val light: Int,
    private val mid: Int,
    private val dark: Int,
) : View(context) {

    /**
     * +1 when the finger moves left, -1 when it moves right.
     */
    var onStep: (Int) -> Unit = {}           // +1 or -1 per step of drag
    var onTap: () -> Unit = {}
    var onLongPress: () -> Unit = {}

    private val density = resources.displayMetrics.density
    private val step = 22f * density         // px per list item
    private val ridgeGap = 12f * density
    private var phase = 0f               // accumulated finger travel, drives the drum's rotation
    private var lastX = 0f
    private var rolling = false
    private var settle: ValueAnimator? = null
    private var acc = 0f                 // travel not yet reported as steps
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clip = Path()
    private val cavity = Well(resources.displayMetrics.density, 10f)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down lets the detector go on to report taps and long-presses.
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onSingleTapUp(e: MotionEvent): Boolean { onTap(); return true }
        override fun onLongPress(e: MotionEvent) { if (!rolling) this@Roller.onLongPress() }
    })

    init { isClickable = true }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Every event goes to the detector first, so taps and long-presses are seen alongside the
        // drag.
        gestures.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the parent from taking the drag. Cancelling a running settle keeps its
                // updates from overwriting phase.
                parent?.requestDisallowInterceptTouchEvent(true); settle?.cancel()
                lastX = e.x; acc = 0f; rolling = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - lastX; lastX = e.x
                // Once past 6dp of travel, rolling stays true until the next down, which blocks
                // the long-press.
                if (rolling || abs(acc + dx) > 6f * density) rolling = true
                phase += dx; acc += dx
                // convert overflow into discrete list steps (phase stays elastic)
                while (abs(acc) >= step) {
                    val dir = if (acc < 0) 1 else -1    // drum rolls opposite to finger
                    acc += dir * step; onStep(dir)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // settle so a whole slat (10°) rests facing front
                val per = (kotlin.math.PI / 18.0)           // π/18 = 10° per slat
                // Equals half in onDraw, (w - 8dp) / 2, so the target lands phiRad on a multiple
                // of 10°.
                val r1d = (width / 2f) - 4f * density
                // The floor of 1 keeps the division by stepRad from hitting zero on a very narrow
                // view.
                val stepRad = (r1d * per).toFloat().coerceAtLeast(1f)
                // With width 200 and density 1, r1d is 96 and stepRad is about 16.76. A phase of
                // 40 then settles to about 33.5.
                val target = (phase / stepRad).roundToInt() * stepRad
                ValueAnimator.ofFloat(phase, target).apply {
                    duration = 220; interpolator = OvershootInterpolator(1.6f)
                    addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                    start()
                }.also { settle = it }
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // 1) cavity behind the roll
        cavity.setBounds(0, 0, width, height)
        cavity.draw(canvas)

        val inset = 4f * density
        val l = inset; val r = w - inset; val t = inset; val b = h - inset - 1.5f * density
        val radius = 9f * density
        // shadow around the cylinder, onto the cavity floor
        paint.shader = null
        paint.maskFilter = Toy.blur(4f * density)
        paint.color = Toy.SHADOW
        canvas.drawRoundRect(l + 2f * density, t + 4f * density,
            r - 2f * density, b + 2f * density, radius, radius, paint)
        // Cleared so the later fills are sharp.
        paint.maskFilter = null

        rect.set(l, t, r, b); clip.reset()
        clip.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW)
        canvas.save(); canvas.clipPath(clip)
        // 2) base shading of the cylinder, top to bottom
        paint.color = 0xFF_FFFFFF.toInt()
        paint.shader = LinearGradient(0f, t, 0f, b,
            intArrayOf(light, mid, mid, dark), floatArrayOf(0f, 0.18f, 0.7f, 1f),
            Shader.TileMode.CLAMP)
        canvas.drawRect(rect, paint)

        // 3) slats at a constant angular pitch, projected with sin so they
        //    crowd together toward the edges
        val cx = (l + r) / 2f
        val half = (r - l) / 2f
        val shiftRad = 0.17453292519943295   // π/18 = 10° per ridge
        // Turns arc length on the radius half into radians.
        val phiRad = phase / half            // drum rotation as angle
        // Covers every slat that can overlap the front half, from -90° to +90°.
        val iMin = floor((-PI / 2 - phiRad) / shiftRad).toInt()
        val iMax = ceil((PI / 2 - phiRad) / shiftRad).toInt()
        for (i in iMin..iMax) {
            val a0 = phiRad + i * shiftRad
            val a1 = a0 + shiftRad
            if (a1 < -PI / 2 || a0 > PI / 2) continue
            // Clamping cuts partly visible slats at the rim instead of folding them back.
            val s0 = sin(a0.coerceIn(-PI / 2, PI / 2)).toFloat()
            val s1 = sin(a1.coerceIn(-PI / 2, PI / 2)).toFloat()
            val x0 = cx + s0 * half; val x1 = cx + s1 * half
            val measureX = cx + sin(((a0 + a1) / 2).coerceIn(-PI / 2, PI / 2)).toFloat() * half
            val facing = cos(((a0 + a1) / 2).toDouble()).toFloat().coerceAtLeast(0f)
            paint.shader = null
            // lit face: brighter the more it faces front
            paint.color = (((16 + facing * 48).toInt()) shl 24) or 0xFFFFFF
            canvas.drawRect(x0, t, measureX, b, paint)
            // shadow edge on its right, darker as the face turns away
            paint.color = (((48 + (1 - facing) * 48).toInt()) shl 24)
            // A floor of 0.8dp keeps the edge visible on slats squeezed near the rim.
            val w2 = max(0.8f * density, (x1 - x0) * 0.18f)
            canvas.drawRect(x1 - w2, t, x1, b, paint)
        }

        // 4) darken the ends, plus a sheen along the top edge
        paint.shader = LinearGradient(l, 0f, r, 0f, intArrayOf(-0x80000000, 0, 0, -0x80000000),
            floatArrayOf(0f, 0.22f, 0.78f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(rect, paint)
        paint.shader = LinearGradient(0f, t, 0f, t + 5f * density, 0x55FFFFFF, 0x00FFFFFF,
            Shader.TileMode.CLAMP)
        canvas.drawRect(l, t, r, t + 5f * density, paint)
        paint.shader = null

        // 5) socket tabs along the bottom edge
        val tabW = 2.2f * density; val tabH = 2.6f * density
        paint.color = Toy.SOCKET
        var i = iMin
        while (i <= iMax) {
            val a = phiRad + (i + 1) * shiftRad   // at each slat boundary
            if (a < -1.335176877775662 || a > 1.335176877775662) { i++; continue }   // skip near the edges (±76.5°)
            val xc = cx + sin(a).toFloat() * half
            // Half-width, so a front-facing tab is 4.4dp wide.
            val nw = tabW * cos(a).toFloat()     // narrows toward the edges
            canvas.drawRect(xc - nw, b - tabH, xc + nw, b, paint)
            i++
        }
        canvas.restore()
    }
}
