/*
 * Shows one bitmap through an image matrix built from a fit factor and a zoom factor. Scale and
 * gesture detectors turn pinch, pan, fling, tap and double-tap into changes of that matrix, and
 * clamp keeps the picture in bounds after each change. onTouchEvent also tracks raw finger
 * movement and, once the finger passes touch slop at fit zoom, decides whether the drag is a
 * horizontal page, which it reports through onDrag and onDragEnd. holdPlace, or a resize during a
 * glide, stores a window-space rectangle; the next resize resets the matrix and, after layout,
 * startGlide animates from that rectangle to the new fitted place.
 */
package org.raldavel.film.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.min

/**
 * An ImageView with pinch-zoom, pan and double-tap zoom (no rotation) that letterboxes its picture. At fit zoom a
 * single-finger horizontal drag pages, and a second finger landing ends the page drag. It can also glide the picture
 * from a remembered on-screen place to its new one after a resize.
 */
class ZoomImageView(context: Context) : ImageView(context) {
    /** A swipe callback; the argument is a direction, +1 or -1. */
    var onSwipe: (Int) -> Unit = {}

    /** On a vertical fling at fit zoom while not paging -- +1 for an upward fling, -1 for a downward one. */
    var onSwipeVertical: (Int) -> Unit = {}

    /** Each time a new bitmap or image matrix is set. */
    var onDisplayChanged: () -> Unit = {}

    /** On a confirmed single tap. */
    var onTap: () -> Unit = {}

    /** While a page drags, the finger's horizontal distance from where it went down. */
    var onDrag: (Float) -> Unit = {}

    /** A page that was dragging lets go -- how far across, and how fast. */
    var onDragEnd: (Float, Float) -> Unit = { _, _ -> }

    /**
     * Raw finger distance in pixels that must be passed before a drag is classed as paging or not.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * True only while a single-finger horizontal drag at fit zoom is being reported as a page.
     */
    private var paging = false
    /**
     * Set once per gesture, when slop is passed or a second finger lands, so the paging choice is
     * never revisited mid-gesture.
     */
    private var decided = false
    private var velocity: VelocityTracker? = null
    private val matrix = Matrix()
    private var fit = 1f         // how to fit the image to the view, at the current bounds
    private var scale = 1f       // zoom, relative to that fit
    private val scaler = ScaleGestureDetector(context,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zoom stays between fit (1) and eight times fit; the applied factor is the ratio,
            // e.g. scale 7 with detector factor 1.5 clamps to 8, so the matrix scales by 8/7.
            val target = (scale * detector.scaleFactor).coerceIn(1f, 8f)
            val factor = target / scale
            scale = target
            matrix.postScale(factor, factor, detector.focusX, detector.focusY)
            // Scaling about the focus point can pull an edge inside the view, so the picture is
            // re-centred or re-pinned.
            clamp()
            return true
        }
    })
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // A moving finger only pans a zoomed photo.
            if (scale > 1f) {
                matrix.postTranslate(-dx, -dy)
                clamp()
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // paging stays true until after the detectors see the UP event, so a page-ending fling
            // lands here and is skipped.
            if (paging) return true // a horizontal page ends through onDragEnd instead

            // Needs a mostly vertical fling faster than 800 px/s, with the same 1.01 tolerance for
            // fit zoom as paging.
            if (scale > 1.01f || abs(vy) <= abs(vx) || abs(vy) <= 800f) return true // zoomed, sideways, or too slow

            onSwipeVertical(if (vy < 0) 1 else -1)

            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Below 1 is impossible because onScale clamps, so the else branch starts at exactly 1
            // and the 2.5 post-scale gives scale 2.5.
            if (scale > 1f) reset()
            else {
                scale = 2.5f
                matrix.postScale(2.5f, 2.5f, e.x, e.y)
                clamp()
            }

            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)

        // Before the first layout the width is 0, so reset would return early; posting runs it
        // after the view has been measured.
        if (width > 0) reset()
        else post {
            reset()
        }
        onDisplayChanged()
    }

    override fun setImageMatrix(matrix: Matrix?) {
        super.setImageMatrix(matrix)
        onDisplayChanged()
    }

    private val lastOnScreen = RectF()       // the most recent window-space place, kept for a glide
    private var glideFrom: RectF? = null     // where the photo was sitting a moment ago -- set by holdPlace, or by
                                             // ourselves just before a resize
    private var glide: ValueAnimator? = null // the most recently started glide
    private var glidePending = false         // the glide waits for a layout, so it lands on the new bounds
    private var glideUntil = 0L              // a glide not called for within this long is too late to honor

    /**
     * Runs when the view changes size, for example on rotation.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A resize during a running glide cancels it; the next glide starts from where the picture last was.
        if (glide?.isRunning == true) {
            glide?.cancel()
            glideFrom = RectF(lastOnScreen)
            // The rescued rectangle gets the same 600 ms window that holdPlace gives.
            glideUntil = SystemClock.uptimeMillis() + 600
        }

        // reset recomputes fit for the new size, which puts the fitted end place into matrix
        // before any glide starts.
        reset()

        // ...and if there is a place to glide from, but no layout has run yet to say where home is, WAIT for one.
        if (glideFrom != null && SystemClock.uptimeMillis() < glideUntil) glidePending = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layout has now given the view its final window position, so startGlide's
        // getLocationInWindow reads the new place.
        if (glidePending) { glidePending = false; startGlide() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event, but the gesture detector sees one only when no
        // pinch is in progress, so pinches never scroll or fling.
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                paging = false
                decided = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain()
            }
            // Ending with zero distance and zero velocity lets the receiver settle the page back;
            // otherwise a pinch has started, so no later single-finger move may turn into a page.
            MotionEvent.ACTION_POINTER_DOWN -> // a second finger backs the page out
            if (paging) {
                paging = false
                onDragEnd(0f, 0f)
            } else decided = true // zoom took the gesture
        }
        // A copy of the event is moved to raw screen coordinates so velocity is measured in the
        // same space as downX and downY, and the copy is then recycled.
        velocity?.let { tracker -> MotionEvent.obtain(event).let { raw ->
            raw.setLocation(event.rawX, event.rawY)
            tracker.addMovement(raw)
            raw.recycle()
        } }

        // Paging is considered only for one finger, at fit zoom (up to 1.01 to absorb float
        // error), while no pinch is running.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !scaler.isInProgress && scale <= 1.01f && event.pointerCount == 1) {
            val dx = event.rawX - downX
            val dy = event.rawY - downY

            if (!decided && (abs(dx) > slop || abs(dy) > slop)) {
                decided = true
                // For example, dx 30 and dy 10 past a slop of 16 makes this a page; dy 30 and dx
                // 10 decides "not paging" for the rest of the gesture.
                paging = abs(dx) > abs(dy) // a horizontal page beats a vertical move
            }

            if (paging) {
                // Stops an enclosing scroller from taking over the horizontal drag once it has
                // been claimed here.
                parent?.requestDisallowInterceptTouchEvent(true)
                onDrag(dx)
            }
        }

        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (paging) {
                // The velocity is in pixels per second, to match the thresholds used in onFling.
                velocity?.computeCurrentVelocity(1000)
                onDragEnd(event.rawX - downX, velocity?.xVelocity ?: 0f)
            }
            velocity?.recycle()
            velocity = null
        }
        if (!scaler.isInProgress) gestures.onTouchEvent(event)
        // This is cleared only after the gesture detector ran, so onFling still saw paging as
        // true.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) paging = false
        return true
    }

    // The picture's place on the screen right now, in window coordinates.
    private fun onScreen(): RectF? {
        val bitmap = drawable ?: return null
        val rect = RectF(0f, 0f, bitmap.intrinsicWidth.toFloat(), bitmap.intrinsicHeight.toFloat())
        // imageMatrix gives the picture's place within the view; adding the view's window offset
        // turns that into window coordinates.
        imageMatrix.mapRect(rect)

        val xy = IntArray(2)
        getLocationInWindow(xy)
        rect.offset(xy[0].toFloat(), xy[1].toFloat())
        return rect
    }

    // Remembers where the picture sits now, so a resize within the next 600 ms glides from this place.
    fun holdPlace() {
        val rect = onScreen() ?: return
        glideFrom = rect
        lastOnScreen.set(rect)
        glideUntil = SystemClock.uptimeMillis() + 600
    }

    // Animates the picture from glideFrom's place and size to where the current matrix puts it.
    private fun startGlide() {
        val from = glideFrom ?: return
        val bitmap = drawable ?: return
        // It is cleared now, so onAnimationEnd can tell whether a newer start place arrived during
        // the glide.
        glideFrom = null

        val xy = IntArray(2)
        getLocationInWindow(xy)
        val width = bitmap.intrinsicWidth.toFloat()
        // A copy of the fitted matrix set by reset, because the animation overwrites matrix on
        // every frame.
        val target = Matrix(matrix)
        // This assumes a uniform scale. For example, a 4000-px-wide bitmap that filled a 1000-px
        // rectangle starts at scale 0.25.
        val fromScale = from.width() / width
        // Subtracting the view's window offset moves the remembered window rectangle into view
        // coordinates, where the matrix works.
        val fromX = from.left - xy[0]
        val fromY = from.top - xy[1]
        val values = FloatArray(9)
        target.getValues(values)
        val toScale = values[Matrix.MSCALE_X]
        val toX = values[Matrix.MTRANS_X]
        val toY = values[Matrix.MTRANS_Y]

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 340
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                val scale = fromScale + (toScale - fromScale) * t
                matrix.reset()
                matrix.postScale(scale, scale)
                matrix.postTranslate(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t)
                setImageMatrix(matrix)
                // lastOnScreen is refreshed each frame so a resize in the middle of the glide can
                // start the next glide from the current place.
                onScreen()?.let { lastOnScreen.set(it) } // kept, in case a resize cancels this glide
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Land exactly on the target, unless a new glide start place has been set meanwhile.
                    if (glideFrom == null) {
                        matrix.set(target)
                        setImageMatrix(matrix)
                    }
                }
            })
            start()
            glide = this
        }
    }

    fun reset() {
        val bitmap = drawable ?: return
        if (width == 0) return

        // Example: a 1080x1920 view with a 4000x3000 bitmap gives fit = min(0.27, 0.64) = 0.27, a
        // 1080x810 picture, and a top offset of (1920-810)/2 = 555.
        fit = min(width / bitmap.intrinsicWidth.toFloat(), height / bitmap.intrinsicHeight.toFloat())
        scale = 1f
        matrix.reset()
        matrix.postScale(fit, fit)
        matrix.postTranslate(
            (width - bitmap.intrinsicWidth * fit) / 2,
            (height - bitmap.intrinsicHeight * fit) / 2)
        // Assigning through the setter goes through setImageMatrix, so onDisplayChanged fires on
        // every reset.
        imageMatrix = matrix
    }

    // Keep the picture centered when it fits and its edges from pulling inside the view when it doesn't.
    private fun clamp() {
        val bitmap = drawable ?: return
        val rect = RectF(0f, 0f, bitmap.intrinsicWidth.toFloat(), bitmap.intrinsicHeight.toFloat())
        matrix.mapRect(rect)

        var dx = 0f
        var dy = 0f

        // Each axis is handled on its own. For example, a 900-wide picture in a 1080 view gets
        // left = 90; a 2000-wide one at left 50 is pulled back to 0.
        if (rect.width() <= width) dx = (width - rect.width()) / 2 - rect.left // letterbox dead center
        else if (rect.left > 0) dx = -rect.left
        else if (rect.right < width) dx = width - rect.right

        if (rect.height() <= height) dy = (height - rect.height()) / 2 - rect.top
        else if (rect.top > 0) dy = -rect.top
        else if (rect.bottom < height) dy = height - rect.bottom

        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }
}
