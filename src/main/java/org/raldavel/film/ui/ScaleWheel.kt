package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A short strip of curved steel scale turned by dragging up and down. The scale is drawn as
 * one cylinder: the slice facing the viewer at full size, the rest foreshortened as it rolls
 * away. Dragging moves it continuously (an offset in steps, animated back on release), and
 * each whole step crossed is reported through [onStep].
 */
class ScaleWheel(context: Context) : View(context) {

    /** The current value. A new value slides in: the scale rolls from the old value to the new
     *  one, unless a drag is in progress, which keeps following the finger. */
    var value: Int = 0
        set(v) {
            if (v == field) return
            val from = field
            field = v
            // A drag already shifts offset itself through acc, so the roll animation runs only
            // when no drag is in progress and the view is attached. Otherwise the value just
            // redraws.
            if (!dragging && isAttachedToWindow) {
                // Cancelling keeps the part of the roll still in progress. Two quick increments
                // give offset 1, then about 0.4 left, then 1.4, so the scale never jumps.
                settle?.cancel()
                offset += v - from                       // start where the old value was
                settle = ValueAnimator.ofFloat(offset, 0f).apply {
                    duration = 260
                    interpolator = DecelerateInterpolator(1.6f)
                    addUpdateListener { offset = it.animatedValue as Float; invalidate() }
                    start()
                }
            } else invalidate()
        }

    var range: IntRange = 0..0
        set(value) {
            field = value
            invalidate()
        }

    /** Called on every step the drag crosses, with direction (+1 toward higher values, −1 lower). */
    var onStep: (direction: Int) -> Unit = {}

    /** Fires on a long press that hasn't turned into a drag. */
    var onLongPress: () -> Unit = {}

    /** Label drawn beside a value's tick; null for a plain tick. */
    var labelOf: (Int) -> String? = { null }

    private val density = resources.displayMetrics.density
    private val stepAngle = Math.toRadians(9.0)            // angle between adjacent values

    /** Distance (px) of one step on the scale. */
    private fun pitch(): Float =
        ((height / 2f - 6f * density) * stepAngle).toFloat().coerceAtLeast(6f * density)

    /** Live drag offset in steps: 0 = current value squarely in front, ±1 = a neighbour
     *  sliding in. Rolls with the finger and settles on release. */
    private var offset = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.LEFT
    }
    private val rect = RectF()
    private val clip = Path()
    private val cavity = Well(density, 12f)

    private var lastY = 0f
    private var acc = 0f
    private var dragging = false
    private var settle: ValueAnimator? = null

    private val gestures = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector follow the gesture long enough to report a
            // long press.
            override fun onDown(e: MotionEvent) = true
            override fun onLongPress(e: MotionEvent) {
                if (!dragging) this@ScaleWheel.onLongPress()
            }
        })

    init {
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        gestures.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)   // keep the parent from taking the drag
                settle?.cancel()
                lastY = e.y; acc = 0f; dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = e.y - lastY
                lastY = e.y
                // Movement builds up until it passes 4dp. After that the gesture counts as a drag,
                // which suppresses the long press and the value setter's roll.
                dragging = dragging || kotlin.math.abs(acc + dy) > 4f * density
                acc += dy
                // Pitch is the drum radius less 6dp, times 9° in radians, and never below 6dp.
                // With height 200px at density 2, that is (100 − 12) × 0.157 ≈ 13.8px.
                val p = pitch()
                offset = acc / p                            // rolls continuously with the finger
                // Cross every whole pitch: a step out of range eats its motion (clamped).
                while (kotlin.math.abs(acc) >= p) {
                    val s = if (acc < 0) 1 else -1          // finger up → higher number
                    val t = value + s
                    // The bound is checked against the current value before the step is reported.
                    if (t in range) {
                        // This moves acc one pitch back toward zero. With p = 14 and acc = −30,
                        // the loop steps twice and leaves acc at −2, so offset is about −0.14.
                        acc += s * p
                        offset = acc / p
                        onStep(s)
                    } else {
                        // At the end of the range, all built-up motion is dropped. The finger has
                        // to travel a full pitch again before the next attempt is reported.
                        acc = 0f; offset = 0f; onStep(s); break   // clamp: still report the attempt
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // Offset here is always less than one step from zero, so the settle covers at most
                // one step.
                settle = ValueAnimator.ofFloat(offset, 0f).apply {
                    duration = 200
                    interpolator = DecelerateInterpolator(1.4f)
                    addUpdateListener { offset = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        }
        // It always returns true, so the view keeps receiving the rest of the gesture.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        cavity.setBounds(0, 0, width, height)
        cavity.draw(canvas)

        val inset = 5f * density
        val l = inset; val r = w - inset; val t = inset; val b = h - inset
        val rad = 10f * density
        val sunlit = Toy.light

        // 1. Drop shadow.
        paint.shader = null
        paint.maskFilter = Toy.blur(4f * density)
        paint.color = Toy.SHADOW
        canvas.drawRoundRect(l + 2f * density, t + 3f * density, r + 1f * density, b + 3f * density, rad, rad, paint)
        // Clearing the blur keeps every later fill from being blurred.
        paint.maskFilter = null

        rect.set(l, t, r, b)
        clip.reset(); clip.addRoundRect(rect, rad, rad, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)

        // 2. Body: a horizontal steel gradient.
        val (bodyHi, bodyMid, bodyLo) = if (sunlit)
            Triple(0xFFDEDCD7.toInt(), 0xFFB9B7B1.toInt(), 0xFF8E8C86.toInt())
        else
            Triple(0xFF7A7B80.toInt(), 0xFF55565B.toInt(), 0xFF303135.toInt())
        paint.color = Color.WHITE
        paint.shader = LinearGradient(l, 0f, r, 0f, intArrayOf(bodyHi, bodyMid, bodyLo),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(rect, paint)

        val face = l + (r - l) * 0.34f                     // right edge of the knurled strip
        paint.shader = null

        // 2b. KNURL — fine ridges rolling with the drum: each a dark band, deeper as it turns
        //     away, with a lit edge below it.
        run {
            val cyBarrel = (t + b) / 2f
            val rr = (b - t) / 2f
            val knurlPitch = Math.toRadians(5.5)
            val rolled = offset * stepAngle
            // This is the first ridge index at or below −90°. Ridges that fall short are skipped
            // below, so the ridge spacing of 5.5° rolls with offset independently of the 9° value
            // step.
            val n0 = kotlin.math.floor((-PI / 2 - rolled) / knurlPitch).toInt()
            var n = n0
            while (true) {
                val a = rolled + n * knurlPitch
                if (a > PI / 2) break
                if (a >= -PI / 2) {
                val y = cyBarrel + sin(a).toFloat() * rr
                val depth = cos(a).toFloat().coerceAtLeast(0f)
                // Black whose alpha runs from 38 at the front to 102 at the edge.
                paint.color = (((64 * (1f - depth)).toInt() + 38) shl 24)
                canvas.drawRect(l, y, face, y + maxOf(0.8f * density, 1.6f * density * depth), paint)
                // White whose alpha runs from 56 at the front down to 16 at the edge.
                paint.color = (((40 * depth).toInt() + 16) shl 24) or 0xFFFFFF
                canvas.drawRect(l, y + 1.6f * density * depth, face, y + 2.2f * density * depth, paint)
                }
                n++
            }
        }
        // A dark and a light line separating the knurl from the scale.
        paint.color = if (sunlit) 0x40000000 else 0x66000000
        canvas.drawRect(face, t, face + 1.2f * density, b, paint)
        paint.color = if (sunlit) 0x66FFFFFF else 0x22FFFFFF
        canvas.drawRect(face + 1.2f * density, t, face + 2.0f * density, b, paint)

        // 3. The curved scale: a tick for every value in range on the front half of the drum,
        //    fading and thinning as it rolls away. Labelled values get a longer tick and their
        //    label, foreshortened by the curve.
        val tapeL = face + 4f * density
        val cy = (t + b) / 2f
        val rr = (b - t) / 2f
        val ink = if (sunlit) 0xFF2A2826.toInt() else 0xFF101012.toInt()
        val glint = if (sunlit) 0x99FFFFFF.toInt() else 0x33FFFFFF

        // 90° / 9° gives 10, plus 1 makes 11 slots each side. That is enough for neighbours rolled
        // in by an offset of up to ±1. Slots at exactly ±90° fail the strict test below.
        val visibleSteps = (PI / 2 / stepAngle).toInt() + 1       // slots with an angle in ±90°
        var n = -visibleSteps
        while (n <= visibleSteps) {
            val v = value + n
            if (v in range) {
                val angle = (n + offset) * stepAngle
                if (kotlin.math.abs(angle) < PI / 2) {             // only the front half is visible
                val y = cy + sin(angle).toFloat() * rr
                val depth = cos(angle).toFloat()                    // 1 front, 0 at the edge
                val label = labelOf(v)
                val len = if (label != null) 10f * density else 6f * density
                val alpha = (255 * depth.coerceIn(0f, 1f)).toInt()
                // Ticks never get thinner than 0.6 of their full width, so edge ticks stay
                // visible.
                val thick = maxOf(0.6f, depth) * 1.3f * density
                // Highlight under the tick, then the tick itself.
                paint.color = glint
                // Glint's own alpha is scaled by depth. For example, 0x99 (153) at alpha 128 gives
                // 76.
                paint.alpha = (glint ushr 24) * alpha / 255
                canvas.drawRect(tapeL, y + thick / 2f, tapeL + len, y + thick / 2f + 0.8f * density, paint)
                paint.color = ink
                paint.alpha = alpha
                canvas.drawRect(tapeL, y - thick / 2f, tapeL + len, y + thick / 2f, paint)
                // Labels appear only while cos > 0.35, that is, within about 69.5° of the front.
                if (label != null && depth > 0.35f) {
                    text.textSize = 12f * density
                    canvas.save()
                    // Scaling only vertically about y squeezes the label toward its own tick.
                    canvas.scale(1f, depth, 0f, y)     // foreshortened around its own baseline
                    val start = tapeL + len + 3f * density
                    val maxW = r - start - 2f * density
                    val wantW = text.measureText(label)
                    // Text shrinks to fit the space left of r. The maxW > 0 guard keeps the size
                    // from going to zero or below. The size is reset for every label above.
                    if (wantW > maxW && maxW > 0f) text.textSize = text.textSize * (maxW / wantW)
                    text.color = glint
                    text.alpha = (glint ushr 24) * alpha / 255
                    // The 0.36 × textSize shift roughly centres the glyphs on the tick. The glint
                    // copy sits 0.8dp lower.
                    canvas.drawText(label, start, y + text.textSize * 0.36f + 0.8f * density, text)
                    text.color = ink
                    text.alpha = alpha
                    canvas.drawText(label, start, y + text.textSize * 0.36f, text)
                    canvas.restore()
                }
                }
            }
            n++
        }
        // The paint is shared, so the tick alpha must not carry over into the shading.
        paint.alpha = 255

        // Vertical shading along the drum: the steel rolls over at top and bottom.
        paint.shader = LinearGradient(0f, t, 0f, b,
            intArrayOf(0x66000000, 0x00000000, 0x00000000, 0x8C000000.toInt()),
            floatArrayOf(0f, 0.22f, 0.72f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(rect, paint)

        // Glare along the top edge.
        paint.shader = LinearGradient(0f, t, 0f, t + 6f * density, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawRect(l, t, r, t + 6f * density, paint)
        paint.shader = null

        // Restoring the clip lets the notch reach the view's right edge, outside the inset body.
        canvas.restore()

        // 4. Index notch at the right edge, marking the current value.
        paint.color = Toy.AMBER
        val notch = android.graphics.Path().apply {
            moveTo(w - 0.5f * density, cy - 4.5f * density)
            lineTo(w - 6f * density, cy)
            lineTo(w - 0.5f * density, cy + 4.5f * density)
            close()
        }
        canvas.drawPath(notch, paint)
        // …and the hairline carrying it across the scale.
        paint.color = Toy.AMBER; paint.alpha = 150
        canvas.drawRect(tapeL, cy - 0.5f * density, r - 2f * density, cy + 0.5f * density, paint)
        paint.alpha = 255
    }
}
