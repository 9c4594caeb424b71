package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A rotary dial drawn as a drum seen from above. Drag left/right along it;
 * it rolls under a fixed pointer and snaps to the nearest stop. Each stop
 * shows a short value label on the drum's top face; a small triangle under
 * the middle marks which value is engaged.
 */
class CameraDial(
    context: Context,
    private val title: String,
    private val labels: List<String>,
    private val redFirst: Boolean = true,
) : View(context) {

    var onTurn: (Int) -> Unit = {}
    var selected = 0
        private set

    /** When false, the labels are dimmed and the pointer takes the plate ink. */
    var live = true
        set(value) {
            field = value
            invalidate()
        }

    /** Ink for the title and, when not live, for the pointer. */
    var plateInk: Int = 0xFFCFCAC0.toInt()
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private var position = 0f // fractional scroll position, in stops
    private val stepPx = 24 * density
    private val stepDeg = 55.0 // angular spacing of stops

    private val face = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knurl = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density * 1.1f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private val name = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textSize = 9 * density
        letterSpacing = 0.12f
    }
    private val path = Path()
    private val rect = RectF()

    private var downX = 0f
    private var startPos = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    init {
        isClickable = true
        // labels must not be empty. labels[0] here, and coerceIn(0, -1) in select(), both throw
        // otherwise.
        contentDescription = "$title ${labels[0]}"
    }

    fun select(index: Int, animate: Boolean = false) {
        val target = index.coerceIn(0, labels.lastIndex)
        selected = target
        contentDescription = "$title ${labels[target]}"
        // While a finger is down, only the selection and description change. The drum keeps
        // following the finger, and ACTION_UP snaps it to the stop later.
        if (dragging) return
        animator?.cancel()
        if (!animate) {
            position = target.toFloat()
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(position, target.toFloat()).apply {
            duration = 200
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener {
                position = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over a horizontal drag partway through.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A running snap would otherwise keep overwriting the position the finger sets.
                animator?.cancel()
                dragging = true
                downX = e.x
                startPos = position
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger left raises the position, at one stop per 24dp. A 48dp drag to
                // the left from stop 1 gives position 3.
                var p = startPos + (downX - e.x) / stepPx
                val max = labels.lastIndex.toFloat()
                // Resist dragging past either end
                if (p < 0f) p *= 0.25f else if (p > max) p = max + (p - max) * 0.25f
                position = p
                // The position may overshoot an end, but the selection is clamped to a real index.
                // Past an end, onTurn therefore stops firing.
                val nearest = p.roundToInt().coerceIn(0, labels.lastIndex)
                if (nearest != selected) {
                    selected = nearest
                    contentDescription = "$title ${labels[selected]}"
                    // onTurn fires once each time the nearest stop changes during a drag. select()
                    // never calls it.
                    onTurn(selected)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // Animates from wherever the drag left off, including any overshoot past an end,
                // back onto the selected stop.
                select(selected, animate = true)
                // Called on every release or cancel, whether or not the dial moved.
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val cx = w / 2
        // Fit the drum to the view, leaving room below for the pointer and title.
        val rx = minOf(w * 0.46f, (height - 26 * density) / 1.25f) // drum radius
        val ry = rx * 0.47f
        val delta = rx * 0.30f // height of the drum's side
        val lift = 3f * density
        val top = ry + lift
        val front = top + delta

        // Soft shadow under the drum
        face.shader = RadialGradient(
            cx, front + ry * 0.6f, rx * 1.15f,
            0x66000000, 0x00000000, Shader.TileMode.CLAMP
        )
        canvas.drawOval(cx - rx * 1.15f, front - ry * 0.20f, cx + rx * 1.15f, front + ry * 1.6f, face)

        // The drum's side: the band between the top face and the lower rim.
        path.reset()
        path.moveTo(cx - rx, top)
        path.lineTo(cx - rx, front)
        rect.set(cx - rx, front - ry, cx + rx, front + ry)
        // A negative sweep from 180° passes through 90°, which is the bottom, so the rim follows
        // the near side.
        path.arcTo(rect, 180f, -180f) // along the front of the lower rim
        path.lineTo(cx + rx, top)
        rect.set(cx - rx, top - ry, cx + rx, top + ry)
        path.arcTo(rect, 0f, 180f) // back along the front of the top face
        path.close()

        face.shader = LinearGradient(
            cx - rx, 0f, cx + rx, 0f,
            intArrayOf(
                0xFF0B0B0B.toInt(),
                0xFF4A4A48.toInt(),
                0xFF2A2A29.toInt(),
                0xFF111111.toInt(),
                0xFF3B3F44.toInt(),
                0xFF0D0D0D.toInt()
            ),
            floatArrayOf(0f, 0.28f, 0.42f, 0.75f, 0.94f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawPath(path, face)

        // Knurl lines on the drum's side, alternating light and dark and
        // moving with the scroll position.
        val knurlPitch = 9.0
        // The knurl turns by stepDeg per stop, like the labels. Taking the result modulo the pitch
        // lets the pattern repeat without jumps.
        val phase = (position * stepDeg) % knurlPitch
        var a = phase
        while (a < 180.0) {
            val lr = Math.toRadians(a)
            val lx = cx + rx * cos(lr).toFloat()
            val depth = sin(lr).toFloat() // 1 = facing the viewer
            knurl.color = if ((((a - phase) / (knurlPitch / 2)).roundToInt() % 2) == 0) 0x55FFFFFF else 0x66000000
            // Set after color, because assigning color replaces the alpha.
            knurl.alpha = (40 + 120 * depth).toInt()
            canvas.drawLine(lx, top + ry * depth, lx, front + ry * depth, knurl)
            a += 4.5
        }

        // Top face with a highlight along its far edge and an inner ring
        face.shader = RadialGradient(
            cx - rx * 0.35f, top - ry * 0.6f, rx * 1.4f,
            0xFF3A3A39.toInt(), 0xFF121212.toInt(), Shader.TileMode.CLAMP
        )
        canvas.drawOval(cx - rx, top - ry, cx + rx, top + ry, face)
        // The shader must be cleared, or it would override the solid stroke colours below.
        face.shader = null
        face.style = Paint.Style.STROKE
        face.strokeWidth = density * 1.2f
        face.color = 0x66FFFFFF
        canvas.drawArc(cx - rx, top - ry, cx + rx, top + ry, 190f, 120f, false, face)
        face.color = 0x33FFFFFF
        canvas.drawOval(cx - rx * 0.86f, top - ry * 0.86f, cx + rx * 0.86f, top + ry * 0.86f, face)
        // The pointer reuses this paint and expects a fill.
        face.style = Paint.Style.FILL

        // Stop labels on the top face, rolling with the drum. Size, vertical
        // squash and brightness follow how far each is turned from the front.
        val textR = rx * 0.70f
        labels.forEachIndexed { i, label ->
            val ang = 90.0 + (i - position) * stepDeg // front is 90°
            // Skip labels turned too far to either side
            if (ang < 25.0 || ang > 155.0) return@forEachIndexed
            val r = Math.toRadians(ang)
            val depth = sin(r).toFloat() // 1 = facing the viewer
            val lx = cx + textR * cos(r).toFloat()
            // Scaling by ry/rx puts the label on the elliptical top face rather than on a circle.
            val ly = top + (ry / rx) * textR * depth
            text.textSize = (6.5f + 5f * depth * depth) * density
            text.color = if (i == 0 && redFirst) 0xFFE0452B.toInt() else 0xFFF2F0EA.toInt()
            // Worked example: a live label facing front gets 255. One stop away (depth ≈ 0.57) it
            // gets about 127.
            text.alpha = ((if (live) 255 else 110) * (0.25f + 0.75f * depth * depth)).toInt()
            canvas.save()
            // The scale pivots on the label's own point, so squashing does not move it.
            canvas.scale(1f, 0.62f + 0.38f * depth, lx, ly)
            canvas.drawText(label, lx, ly + text.textSize * 0.35f, text)
            canvas.restore()
        }

        // Pointer under the drum marking the engaged stop
        val rTop = front + ry + 5 * density
        path.reset()
        path.moveTo(cx, rTop - lift)
        path.lineTo(cx - 3.5f * density, rTop + 2.5f * density)
        path.lineTo(cx + 3.5f * density, rTop + 2.5f * density)
        path.close()
        face.color = if (live) 0xFFE0452B.toInt() else plateInk
        canvas.drawPath(path, face)

        // Title under the pointer
        name.color = plateInk
        canvas.drawText(title, cx, rTop + 14 * density, name)
    }
}
