package org.raldavel.film.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Film advance lever: drag it up; past 80% of its travel it finishes on its own, springs back and reports the wind. */
class WindLever(ctx: Context) : BodyPart(ctx) {
    /**
     * While true the lever only gives a few degrees and never commits.
     */
    var cocked = true; set(v) { field = v; invalidate() }
    private var held = false; private var notch = 0
    private var deg = 0f; private var grabA = 0f; private var grabDeg = 0f
    private var target = 0f; private var vel = 0f; private var last = 0L
    var onWound: () -> Unit = {}
    private val travel = 130f
    private var completing = false
    private val hubX get() = min(50 * d, width * 0.36f); private val hubY get() = height - 34 * d

    init { contentDescription = "过片扳手：按住向上扳，过了八成它会自己走完，卷到下一张并给快门上弦" }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // This is the touch angle around the hub in degrees. Screen y grows downward, so lifting
        // the lever lowers the angle and makes grabA - ang positive.
        val ang = Math.toDegrees(Math.atan2((e.y - hubY).toDouble(), (e.x - hubX).toDouble())).toFloat()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // the automatic finish can't be interrupted; otherwise grab the lever where it is
                if (completing) return true
                held = true; grabA = ang; grabDeg = deg; vel = 0f; notch = (deg / 13f).toInt(); return true
            }
            MotionEvent.ACTION_MOVE -> if (held) {
                var d = grabA - ang
                // Unwraps across the ±180 seam so that crossing it does not jump the lever by a
                // full turn.
                if (d > 180f) d -= 360f; if (d < -180f) d += 360f
                // while cocked the lever only gives a few degrees; otherwise it swings the full travel,
                // easing out and resisting past the end
                val span = if (cocked) 9f else travel
                // Capped at 1.3 spans, allowing at most 30% overrun.
                val lin = ((grabDeg + d) / span).coerceIn(0f, 1.3f)
                // Ease-out up to the end, after which each extra unit counts only 8%. For example,
                // lin 0.5 gives about 0.63 and lin 1.3 gives 1.024.
                val p = if (lin <= 1f) 1f - (1f - lin).pow(1.45f) else 1f + (lin - 1f) * 0.08f
                deg = span * p
                // One tick fires per 13° notch crossed, in either direction. This matches the
                // drawn notch spacing.
                val n = (deg / 13f).toInt(); if (n != notch) { notch = n; onTick(false) }
                // once past most of the throw, commit: let the frame wind-on carry it home
                if (!cocked && deg >= travel * 0.8f) { held = false; completing = true; target = travel; onTick(true) }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // released before the commit point: spring back to rest
                if (held) { held = false; target = 0f }
                // Runs on every release or cancel, including during the automatic finish.
                performClick(); invalidate()
            }
        }
        return true
    }
    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(c: Canvas) {
        val now = System.nanoTime()
        // The frame step is capped at 34 ms so a stall cannot throw the spring. The first frame
        // assumes 16 ms.
        val dt = if (last == 0L) 0.016f else minOf(0.034f, (now - last) / 1e9f)
        // While held or at rest, the clock resets so the next animated frame does not see a long
        // gap.
        if (held || (abs(deg - target) <= 0.05f && abs(vel) <= 0.5f)) { last = 0L }
        else {
            last = now
            // damped spring toward the target; stiffer while finishing the throw
            val k = if (completing) 420f else 190f; val dm = if (completing) 34f else 17f
            // Velocity is updated first, then position uses the new velocity.
            vel += (k * (target - deg) - dm * vel) * dt
            deg += vel * dt
            // end of the throw: return to rest and report the wind
            if (completing && deg >= travel - 1.5f) { completing = false; target = 0f; vel = 0f; onTick(true); onWound() }
            // At rest the lever bounces back with 30% of its speed, reversed.
            if (deg < 0f) { deg = 0f; vel = -vel * 0.3f }
            postInvalidateOnAnimation()
        }
        // The arm length follows the view width but stays between 40 and 74 dp.
        val cx = hubX; val cy = hubY; val rr = 24 * d; val len = (width - hubX - 18 * d).coerceIn(40 * d, 74 * d)
        // travel arc + notches (fixed, behind the moving handle)
        p.shader = null; p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0x47E6E3D9
        // Angles are negated because canvas y points down. Steps of 13° from 0 to 130 give 11
        // notches.
        var s = 0f; while (s <= travel) { val a = Math.toRadians(-s.toDouble()).toFloat()
            c.drawLine(cx + (len + 6 * d) * cos(a), cy + (len + 6 * d) * sin(a), cx + (len + 10 * d) * cos(a), cy + (len + 10 * d) * sin(a), p); s += 13f }
        // mark at the commit point (80% of the travel)
        p.style = Paint.Style.FILL; p.color = 0xFFE3B341.toInt()
        val sa = Math.toRadians(-(travel * 0.8)).toFloat()
        c.drawCircle(cx + (len + 8 * d) * cos(sa), cy + (len + 8 * d) * sin(sa), 2 * d, p)
        // Rotating by -deg turns the arm counter-clockwise on screen, that is, upward.
        c.save(); c.rotate(-deg, cx, cy)
        // lever arm outline, rotated with the lever
        path.reset(); path.moveTo(cx + rr * 0.2f, cy - 9 * d)
        path.cubicTo(cx + len * 0.45f, cy - 9 * d, cx + len * 0.75f, cy - 6 * d, cx + len - 10 * d, cy - 5 * d)
        path.quadTo(cx + len + 2 * d, cy - 4 * d, cx + len + 2 * d, cy + 2 * d)
        path.quadTo(cx + len + 2 * d, cy + 7 * d, cx + len - 10 * d, cy + 6 * d)
        path.cubicTo(cx + len * 0.75f, cy + 5 * d, cx + len * 0.45f, cy + 9 * d, cx + rr * 0.2f, cy + 9 * d)
        path.close()
        // arm: shadowed dark base, aluminium grain, rim and a highlight line
        p.color = 0xFF2A2927.toInt()
        lift(6f, 6f); c.drawPath(path, p); land(); p.shader = aluGrain; c.drawPath(path, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 0.9f * d; p.color = 0xFF4A4945.toInt(); c.drawPath(path, p)
        p.color = 0x73FFFFFF; p.strokeWidth = 0.9f * d; c.drawLine(cx + rr, cy - 7.4f * d, cx + len - 12 * d, cy - 4 * d, p)
        p.style = Paint.Style.FILL
        // grip pad at the tip, with ridges
        val tip = RectF(cx + len - 26 * d, cy - 10 * d, cx + len + 6 * d, cy + 11 * d)
        p.color = 0xFF050506.toInt()
        lift(4f, 3f); c.drawRoundRect(tip, 10 * d, 10 * d, p); land()
        p.color = 0xFF1A1A1B.toInt(); c.drawRoundRect(tip, 10 * d, 10 * d, p)
        p.strokeWidth = 1.6f * d
        for (i in 0..4) {
            val x = tip.left + 6 * d + i * 5 * d
            p.color = 0xFF38383B.toInt(); c.drawLine(x, tip.top + 4 * d, x, tip.bottom - 4 * d, p)
            p.color = 0xFF0A0A0B.toInt(); c.drawLine(x + 1.4f * d, tip.top + 4 * d, x + 1.4f * d, tip.bottom - 4 * d, p)
        }
        c.restore()
        // pivot: knurled hub, aluminium cap and slotted centre
        knurl(c, cx, cy, rr, 72); p.shader = aluGrain; c.drawCircle(cx, cy, rr * 0.8f, p); p.shader = null
        sheen(c, cx, cy, rr * 0.8f)
        p.color = 0xFF1C1C1D.toInt(); c.drawCircle(cx, cy, rr * 0.36f, p)
        p.color = 0xFF4A4945.toInt(); p.strokeWidth = 1.8f * d; c.drawLine(cx - rr * 0.24f, cy, cx + rr * 0.24f, cy, p)

        text(c, if (cocked) "已上弦" else "向上扳过片", width - 2 * d, height - 3 * d, 12f,
            if (cocked) 0xFFE6E3D9.toInt() else 0xFFFF8A7E.toInt(), Paint.Align.RIGHT)
    }
}
