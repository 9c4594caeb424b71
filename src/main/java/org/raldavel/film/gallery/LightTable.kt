/*
 * Draws a roll of photo frames in a custom Android View, either on a lamp-lit desk or along a
 * scrolling filmstrip, and turns touches into selection, dragging, pinching, panning, flinging and
 * a magnifying loupe. On the table, frame positions are in table units, where the fitted table is
 * 1000 wide, and viewScale, viewX and viewY map them to screen pixels. The strip instead uses
 * stripTops and stripHeights from layoutStrip plus a single stripScroll offset along its axis.
 * onDraw advances play and fling, then paints the desk, the scene and the loupe; the loupe draws
 * the same scene again, magnified, through a RuntimeShader node on API 33+ or through a circular
 * clip below that. Host code passes frames in through show, hears back through the on* callbacks,
 * and may attach a HiRes worker that decodes sharp full-size patches on its own thread. Animations
 * only change fields and call invalidate, so every visual state is rebuilt from fields on each
 * draw.
 */
package org.raldavel.film.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.OverScroller
import java.io.IOException
import java.util.Random
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.sin

/**
 * The light table: the frames of a roll laid out on a lit desk (table mode) or along a
 * filmstrip (strip mode). The lamp can be switched on and off, frames can be dragged,
 * pinched and piled, and a loupe magnifies what is under it: on API 33+ through a
 * RuntimeShader that bends the light and parts its colours, below that a flat zoomed lens.
 * [refracts] tells which one this device draws.
 */
class LightTable(context: Context) : View(context) {

    /**
     * TABLE draws free pieces placed by Frame.x/y/w and pile order z; STRIP ignores those and lays
     * frames end to end using layoutStrip's arrays.
     */
    enum class Mode { TABLE, STRIP }

    /** One frame of the roll. [orientation] is the EXIF orientation of the photo. */
    class Frame(
        var photo: Photos.Photo,
        val number: Int,
        val aspect: Float,
        val orientation: Int,
    ) {
        /**
         * Null until the host sets it; drawPhoto then fills the image area with emptyPaint, and
         * the piece, marks and outline are still drawn.
         */
        var bitmap: Bitmap? = null
        var x = 0f                   // center on the table, in units of a 1000-wide table
        var y = 0f
        var w = 0f
        /**
         * Raised to the current maximum plus one on drag or tap, so drawing sorts by z ascending
         * and hit testing by z descending.
         */
        var z = 0                    // pile order, the last one touched is on top

        /**
         * Derived on every read, for example w 300 with aspect 1.5 gives h 200, so resizing a
         * frame only needs w to change.
         */
        val h: Float get() = w / aspect
    }

    /** A decoded part of the full-size photo, in normalized coordinates of the shown image. */
    class Region(val uri: Uri, val u0: Float, val v0: Float, val u1: Float, val v1: Float, val sample: Int, val bitmap: Bitmap)

    /**
     * Replaced as a whole by show; the strip arrays must be rebuilt (layoutStrip) whenever this
     * list changes, which show does.
     */
    var frames: List<Frame> = emptyList(); private set
    var mode: Mode = Mode.TABLE; private set
    /**
     * Null only when the roll is empty; show falls back to the first frame when no current one is
     * given.
     */
    var current: Frame? = null; private set

    /**
     * Read on every draw of an edge print, so it should be cheap; its result is upper-cased before
     * drawing.
     */
    var filmName: (Frame) -> String = { "" }
    /**
     * Decides both the dimming overlay and the pencil cross, and is read on every draw.
     */
    var rejected: (Frame) -> Boolean = { false }

    /** current changed (tap in the table, scrolling the strip). */
    var onCurrent: (Frame) -> Unit = {}
    /** Tap on the current one. */
    var onOpen: (Frame) -> Unit = {}
    /** Double tap on a frame. */
    var onDoubleTap: (Frame) -> Unit = {}
    /** Double tap on the empty desk. */
    var onDoubleTapBlank: () -> Unit = {}
    /**
     * Fired when a spread animation ends, after stow or unstow, after a table drag, pan or pinch,
     * and when a second finger lifts on the table.
     */
    var onArranged: () -> Unit = {}
    /**
     * Receives true from play and false from stop, which fires only when playing actually changes.
     */
    var onPlaying: (Boolean) -> Unit = {}
    /**
     * Receives the new loupeLocked value after each toggleLoupe.
     */
    var onLoupe: (Boolean) -> Unit = {}
    /**
     * Fired when the strip's centred frame changes and when a long press brings up the held loupe.
     */
    var onTick: () -> Unit = {}

    /** Full-size sampling for the loupe. */
    var hiRes: HiRes? = null

    /**
     * Screen pixels per table unit; 0 means the view has not been fitted yet, which onSizeChanged
     * checks to fit on the first size.
     */
    var viewScale = 0f
    var viewX = 0f
    var viewY = 0f
    /**
     * Holds a savedView array until the view has a width; fitView consumes it once and then clears
     * it.
     */
    private var pendingView: FloatArray? = null

    /**
     * Read-only outside; play and stop change the backing field and report through onPlaying.
     */
    val playing get() = this.playing_
    private var playing_ = false

    /**
     * The target state, which is set at once; the drawn amount is lamp, which animates toward it.
     */
    var lampOn = true; private set

    /** Current amount of lamp light, 0 (off) to 1 (on); animated by [setLamp]. */
    private var lamp = 1f
    /**
     * Kept so that a new setLamp call can cancel a flicker or fade that is still running.
     */
    private var lampAnimator: ValueAnimator? = null
    /**
     * Changing the axis changes every frame length along the strip, so the layout is rebuilt and
     * the current frame is centred again.
     */
    var stripHorizontal = false
        set(v) { field = v; layoutStrip(); if (mode == Mode.STRIP) scrollStripTo(current, false); invalidate() }

    /** Loupe: appears while a long press is held, or stays while locked by [toggleLoupe]. */
    var loupeLocked = false; private set

    /** Radius as a fraction of the shorter side of the view. */
    var lensSize = 0.35f
        set(v) { field = v.coerceIn(0.12f, 0.45f); invalidate() }

    /** Magnification of the glass, adjustable by pinch while the loupe is locked. */
    var magnification = 3f

    /**
     * Desk colour with the lamp off, blended toward onBase by the lamp amount in drawTable; it is
     * also the hole colour with the lamp off.
     */
    var offColor = OFF_BASE
    var pencilColor = PENCIL
        set(v) { field = v; invalidate() }
    /**
     * Percent of normal light, clamped to 40..160; it drives both the desk colour (onBase) and the
     * photo colour scale in photoFilter.
     */
    var brightness = 100
        set(v) { field = v.coerceIn(40, 160); invalidate() }
    /** Film borders with perforations and edge print, or the bare images. */
    var borders = true
        set(v) { field = v; layoutStrip(); if (mode == Mode.STRIP) scrollStripTo(current, false); invalidate() }
    /** Pace of the automatic play in strip mode. */
    var secondsPerFrame = 6f

    /** Roll put away: the frames are not drawn nor touched. */
    var stowed = false; private set
    /**
     * True only while the slide-off animation of stow runs; drawScene draws nothing on a stowed
     * table once it is false.
     */
    private var stowPlaying = false
    /**
     * Time base for each frame's staggered slide in drawScene.
     */
    private var stowStart = 0L

    /**
     * Cleared by drawScene once no frame is still moving in, which also stops onDraw from
     * re-posting frames for it.
     */
    private var introPlaying = false
    private var introStart = 0L

    /** Called at the end of every onDraw. */
    var onFrame: (() -> Unit)? = null

    /**
     * Screen offset along the strip: a point at strip position s is drawn at s minus stripScroll,
     * so larger values show later frames.
     */
    private var stripScroll = 0f
    /**
     * Start of each frame along the strip, from 0 at the first frame; filled together with
     * stripHeights by layoutStrip, one entry per frame.
     */
    private var stripTops = FloatArray(0)
    private var stripHeights = FloatArray(0)
    /**
     * Screen centre of the drawn lens; while held it is offset from the finger by holdLoupe, while
     * locked it equals the sample point.
     */
    private var lensX = 0f; private var lensY = 0f
    /**
     * 0 hidden to 1 shown; drawLoupe skips drawing below 0.01 and uses the value for the lens
     * alpha and size.
     */
    private var lensAppear = 0f      // appear/disappear
    private var lensAnimator: ValueAnimator? = null
    /**
     * True between a long press firing and the finger lifting; while true, moves steer the lens
     * and a second finger does not pinch.
     */
    private var loupeHeld = false
    private var sampleX = 0f; private var sampleY = 0f   // what the glass enlarges
    /**
     * Set once the finger goes beyond touch slop from the down point; from then on the gesture can
     * no longer be a tap or a long press.
     */
    private var moved = false

    /**
     * Set on the first move that drags a frame, so raising and selecting it happens once per drag.
     */
    private var dragFrame = false
    private var pinching = false
    /**
     * pinchSpan is the finger distance at the previous event and pinchCx/pinchCy the previous
     * midpoint; pinch uses their ratio and shift per move.
     */
    private var pinchSpan = 0f; private var pinchCx = 0f; private var pinchCy = 0f
    /**
     * The table frame being resized by the pinch, or null when the pinch zooms the table instead.
     */
    private var pinchFrame: Frame? = null
    /**
     * Posted by tap for a tap on the current frame and removed by any move or a second tap, so
     * onOpen fires only after a lone tap.
     */
    private val openLater = Runnable { openLaterAction() }
    private var toOpen: Frame? = null
    private var lastX = 0f; private var lastY = 0f
    private var downX = 0f; private var downY = 0f
    /**
     * The frame under the finger at ACTION_DOWN; a later drag moves this frame, and null means the
     * drag pans the desk.
     */
    private var touched: Frame? = null
    /**
     * With lastTapFrame, it detects a second tap on the same frame within the double-tap timeout.
     */
    private var lastTap = 0L
    private var lastTapFrame: Frame? = null
    private var lastBlankTap = 0L
    private var lastBlankX = 0f; private var lastBlankY = 0f
    /**
     * Uptime until which drawLoupe shows the magnification label; a pinch on the locked lens sets
     * it 900 ms ahead.
     */
    private var labelUntil = 0L

    /**
     * Display density, which scales all fixed margins and strokes, for example 16 * d is 48 px at
     * density 3.
     */
    private val d = resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Obtained on the first touch event and recycled at up or cancel, so it holds one gesture's
     * motion for the fling speed.
     */
    private var velocity: VelocityTracker? = null
    /**
     * Moves only the Y value, used as the strip scroll for both animated scrolling to a frame and
     * flings; onDraw copies currY into stripScroll.
     */
    private val scroller = OverScroller(context, DecelerateInterpolator(1.6f))

    init {
        isClickable = true
        isFocusable = true
    }

    /**
     * Screen length along the strip's axis: width when horizontal, height when vertical.
     */
    private fun alongSize() = if (stripHorizontal) width.toFloat() else height.toFloat()
    /**
     * For example a 1080 x 2200 view with lensSize 0.35 gives a radius of 378 px.
     */
    private val lensR get() = minOf(width, height) * lensSize
    /** How strongly the glass bends toward the rim. */
    private val refraction = 0.14f
    /** Desk colour with the lamp on, following the brightness. */
    private val onBase get() = run { val k = 0.52f * brightness; Color.rgb((182 + k).toInt().coerceAtMost(255), (185 + k).toInt().coerceAtMost(255), (182 + k).toInt().coerceAtMost(255)) }

    /**
     * False below API 33, where lens is a FlatLens; RefractingLens may still draw flat on a
     * software canvas.
     */
    val refracts get() = lens is RefractingLens

    // ---- load and lay out

    fun show(frames: List<Frame>, mode: Mode, current: Frame?, savedView: FloatArray?, intro: Boolean) {
        // Ends any play and fling first, so the old roll's motion does not carry over to the new
        // one.
        stop()
        scroller.forceFinished(true)
        this.frames = frames
        this.mode = mode
        stowed = false; stowPlaying = false
        // Frame identity matters: current is compared with === elsewhere, so it should be one of
        // the given frames.
        this.current = current ?: frames.firstOrNull()
        pendingView = savedView
        // Clearing the scale marks the view as unfitted, so that onSizeChanged fits it if the
        // width is not known yet.
        viewScale = 0f
        // Fits now only if laid out; otherwise pendingView waits for the first onSizeChanged.
        if (width > 0) fitView()
        layoutStrip()
        if (mode == Mode.STRIP) scrollStripTo(this.current, false)
        // The intro plays only when asked for, animations are enabled and there are frames.
        introPlaying = intro && ValueAnimator.areAnimatorsEnabled() && frames.isNotEmpty()
        // The extra 60 ms delays the intro's start, so its first drawn frame shows the pieces
        // still off screen rather than part way in.
        introStart = SystemClock.uptimeMillis() + 60
        this.current?.let { onCurrent(it) }
        invalidate()
    }

    /** Draws again after changes the view does not track. */
    fun refresh() = invalidate()

    // ---- view: fitted to the desk, clamped on pan, savable

    /** Restores a saved view, or fits the table to the width and hangs it from the top. */
    private fun fitView() {
        val pending = pendingView
        pendingView = null
        // Accepts a saved view only with exactly three values and a positive scale; anything else
        // falls back to a fresh fit.
        if (pending != null && pending.size == 3 && pending[0] > 0f) {
            viewScale = pending[0] * width / 1000f
            viewX = pending[1] * width
            viewY = pending[2] * width
        } else {
            viewScale = width / 1000f
            viewX = 0f
            // Places the highest piece 16 dp below the top: the minimum of y minus half the piece
            // height is the table's top edge, in table units.
            viewY = 16 * d - (frames.minOfOrNull { it.y - halfEnvH(it) } ?: 0f) * viewScale
        }
    }

    /** Scale and offset of the view, relative to the view width. */
    fun savedView() = floatArrayOf(viewScale * 1000f / maxOf(1, width), viewX / maxOf(1, width), viewY / maxOf(1, width))

    // ---- modes

    fun setMode(m: Mode) {
        // Switching to the same mode does nothing, so its intro does not replay.
        if (m == mode) return
        stop()
        mode = m
        if (m == Mode.STRIP) scrollStripTo(current, false)
        // Unlike show, this intro is not delayed and runs whenever animations are enabled, even on
        // an empty roll, where drawScene draws nothing and clears it.
        introPlaying = ValueAnimator.areAnimatorsEnabled()
        introStart = SystemClock.uptimeMillis()
        invalidate()
    }

    /** Selects a frame; in strip mode it can scroll to it. */
    fun select(frame: Frame, scroll: Boolean = true) {
        current = frame
        onCurrent(frame)
        // An animated scroll only in strip mode; on the table select does not move the view.
        if (mode == Mode.STRIP && scroll) scrollStripTo(frame, true)
        invalidate()
    }

    /** Turns the lamp on (with a flicker) or off. */
    fun setLamp(on: Boolean, animate: Boolean = true) {
        lampOn = on
        // Cancels first, so a rapid on/off/on restarts from the current lamp value without a jump.
        lampAnimator?.cancel()
        if (!animate || !ValueAnimator.areAnimatorsEnabled()) {
            lamp = if (on) 1f else 0f
            invalidate()
            return
        }
        // Starting from the current value means that switching on mid-fade flickers from where the
        // light is, through the fixed keyframes, to 1 over 520 ms.
        val from = lamp
        lampAnimator = (if (on) ValueAnimator.ofFloat(from, 0.75f, 0.12f, 0.9f, 0.45f, 1f)
            .setDuration(520) else ValueAnimator.ofFloat(from, 0f).setDuration(260)).apply {
            addUpdateListener { lamp = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** Animates the frames to the given (x, y, w) targets. */
    fun spread(targets: Map<Frame, Triple<Float, Float, Float>>, fit: Boolean = true, ms: Long = 420) {
        // Snapshots the start of every frame; frames missing from targets, or added later, are
        // skipped by the update loop and stay where they are.
        val from = frames.associateWith { Triple(it.x, it.y, it.w) }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ms
            interpolator = if (fit) DecelerateInterpolator(2f) else PathInterpolator(0.3f, 0f, 0.15f, 1f)
            addUpdateListener {
                val t = it.animatedValue as Float
                frames.forEach { f ->
                    val a = from[f] ?: return@forEach
                    val b = targets[f] ?: return@forEach
                    f.x = a.first + (b.first - a.first) * t
                    f.y = a.second + (b.second - a.second) * t
                    f.w = a.third + (b.third - a.third) * t
                }
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // onArranged fires when the animation ends, including after a cancel, since
                // onAnimationEnd follows cancel.
                override fun onAnimationEnd(animation: Animator) { onArranged() }
            })
            start()
        }
        // The view is refitted to the targets at once, before the frames arrive, so they slide
        // into an already fitted view.
        if (fit && width > 0) {
            viewScale = width / 1000f; viewX = 0f
            // Uses 0.75 of each target's width as its half-height margin above its centre, since
            // the final heights are not computed here.
            viewY = 16 * d - (targets.values.minOfOrNull { it.second - it.third * 0.75f } ?: 0f) * viewScale
        }
    }

    /** Puts the roll away; on the table the frames slide off the bottom one by one. */
    fun stow() {
        // Stowing twice or stowing an empty roll does nothing, so onArranged is not repeated.
        if (stowed || frames.isEmpty()) return
        stowed = true; introPlaying = false
        // The slide-off is animated only on the table with animations enabled; the strip is simply
        // hidden.
        stowPlaying = ValueAnimator.areAnimatorsEnabled() && mode == Mode.TABLE
        stowStart = SystemClock.uptimeMillis()
        // The delay covers the last frame's start plus its 380 ms slide: with 40 frames the step
        // is 13 ms, so 13 * 40 + 400 = 920 ms, after which the animation stops and onArranged
        // fires.
        if (stowPlaying) postDelayed({ stowPlaying = false; invalidate(); onArranged() },
            (stowStep() * frames.size + 400).toLong())
        else onArranged()
        invalidate()
    }

    /** Brings the roll back with the given (x, y, w) of each frame. */
    fun unstow(targets: Map<Frame, Triple<Float, Float, Float>>) {
        // Places frames directly, with no animation; the intro then brings them in from below the
        // view.
        stowed = false; stowPlaying = false
        frames.forEach { f -> targets[f]?.let { f.x = it.first; f.y = it.second; f.w = it.third } }
        if (width > 0) {
            viewScale = width / 1000f; viewX = 0f
            viewY = 16 * d - (frames.minOfOrNull { it.y - halfEnvH(it) } ?: 0f) * viewScale
        }
        introPlaying = ValueAnimator.areAnimatorsEnabled(); introStart = SystemClock.uptimeMillis()
        onArranged()
        invalidate()
    }

    /** Sets the flag without animation. */
    fun setStowed(on: Boolean) {
        // The stowed flag cannot be set on an empty roll, matching stow's own guard.
        stowed = on && frames.isNotEmpty(); stowPlaying = false
        invalidate()
    }

    // ---- automatic play in the strip: a constant speed in px/s until the last frame

    private var lastPlayFrame = 0L

    /** Speed from the average frame pitch over [secondsPerFrame], clamped. */
    private fun playSpeed(): Float {
        // Pitch is the average frame length plus the gap, for example 600 + 30 px at 6 s per frame
        // gives 105 px/s, then clamped to 20..240 dp per second.
        val step = if (stripHeights.isEmpty()) 300f * d else stripHeights.average().toFloat() + stripGap()
        return (step / secondsPerFrame).coerceIn(20f * d, 240f * d)
    }

    fun play() {
        if (mode != Mode.STRIP || frames.isEmpty()) return
        // From the end, start again at the beginning.
        if (stripScroll >= stripMax() - 1f) stripScroll = stripMin()
        // Stops any fling, so onDraw's scroller step does not fight the play advance.
        scroller.forceFinished(true)
        playing_ = true
        lastPlayFrame = 0L
        onPlaying(true)
        postInvalidateOnAnimation()
    }

    fun stop() {
        // Calling stop when not playing fires no onPlaying callback.
        if (!playing_) return
        playing_ = false
        onPlaying(false)
    }

    fun toggleLoupe() {
        // Locking ends any play, because strip scrolling would move the content under a fixed
        // lens.
        loupeLocked = !loupeLocked
        if (loupeLocked) {
            // Without a finger the lens starts near the centre.
            stop()
            // Slightly above the middle, and with the sample equal to the lens centre, so the
            // locked lens shows what is under itself.
            lensX = width / 2f; lensY = height * 0.42f
            sampleX = lensX; sampleY = lensY
            appear(true)
        } else if (!loupeHeld) appear(false)
        onLoupe(loupeLocked)
    }

    /** Fades the lens in or out. */
    private fun appear(show: Boolean) {
        // Cancels a running fade, so a new one starts from the current lensAppear and does not
        // jump.
        lensAnimator?.cancel()
        // Appearing takes 180 ms and disappearing 140 ms.
        lensAnimator = ValueAnimator.ofFloat(lensAppear, if (show) 1f else 0f).apply {
            duration = if (show) 180L else 140L
            addUpdateListener { lensAppear = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** Samples under the finger but shows the lens above it, so the finger does not cover it. */
    private fun holdLoupe(x: Float, y: Float) {
        sampleX = x; sampleY = y
        val r = lensR
        // Keeps at least 60 % of the radius inside the view sideways, so the lens may partly
        // overhang the edges.
        lensX = x.coerceIn(r * 0.6f, width - r * 0.6f)
        // For example a finger at y 800 with r 378 and d 3 puts the lens centre at 314; near the
        // top it would fall below 0.7r, so it flips to 1286.
        lensY = y - r - 36 * d
        // No room above: goes below.
        if (lensY < r * 0.7f) lensY = y + r + 36 * d
    }

    // ---- geometry of a film piece

    /** Width of the perforated rail and of the thin line at the other sides, from the shorter image side. */
    private fun railOf(size: Float) = if (borders) size * 0.16f else 0f
    /**
     * Both widths are 0 without borders, so pieces shrink to the bare image and the hit areas
     * match.
     */
    private fun spineOf(size: Float) = if (borders) size * 0.045f else 0f

    /**
     * Half the piece's height above its centre: a portrait frame adds the thin side line, a
     * landscape one the perforated rail.
     */
    private fun halfEnvH(f: Frame): Float {
        val small = minOf(f.w, f.h)
        return f.h / 2 + if (f.h >= f.w) spineOf(small) else railOf(small)
    }

    /** Size of a piece of film at image width w: the image plus rails and lines. */
    fun pieceSize(w: Float, aspect: Float): Pair<Float, Float> {
        // For example w 300 and aspect 1.5 give h 200, rail 32 and spine 9, so a landscape piece
        // measures 318 x 264; the rails always run along the long side.
        val h = w / aspect; val small = minOf(w, h)
        val rail = railOf(small); val spine = spineOf(small)
        return if (h >= w) Pair(w + 2 * rail, h + 2 * spine) else Pair(w + 2 * spine, h + 2 * rail)
    }

    /** Distance from the center of a frame to the bottom edge of its piece. */
    fun pieceBelow(f: Frame) = pieceSize(f.w, f.aspect).second / 2

    /** Screen rectangles of a frame: the whole piece to [piece], the image to [image]. */
    private fun pieceRect(f: Frame, piece: RectF, image: RectF) {
        // Table units become screen pixels as viewX + x * viewScale; rails are computed from the
        // on-screen short side, so they match pieceSize scaled.
        val cx = viewX + f.x * viewScale
        val cy = viewY + f.y * viewScale
        val w = f.w * viewScale
        val h = f.h * viewScale
        image.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        val small = minOf(w, h)
        val rail = railOf(small)
        val spine = spineOf(small)
        if (h >= w) piece.set(image.left - rail, image.top - spine, image.right + rail, image.bottom + spine)
        else piece.set(image.left - spine, image.top - rail, image.right + spine, image.bottom + rail)
    }

    // ---- strip geometry

    private fun stripWidth(): Float {
        // Vertical strips fill the width minus 28 dp; horizontal ones take the height minus 28 dp
        // but at most 90 % of the width.
        return if (stripHorizontal) minOf(height - 28 * d, width * 0.9f) else width - 28 * d
    }

    private fun stripRail(): Float = if (borders) stripWidth() * 0.10f else 0f
    private fun stripImageWidth(): Float = stripWidth() - 2 * stripRail()
    /**
     * With borders the gap is 4.5 % of the image width across, without borders 6 %, for example
     * 900 px across gives 40.5 or 54 px.
     */
    private fun stripGap(): Float = stripImageWidth() * (if (borders) 0.045f else 0.06f)

    /** Position and length of each frame along the strip; the image width across is fixed. */
    private fun layoutStrip() {
        // Without a width the strip sizes are unknown; drawStrip and drawStripAcross rebuild the
        // layout later when the array sizes do not match frames.
        if (width == 0) return
        val iw = stripImageWidth()
        stripTops = FloatArray(frames.size)
        stripHeights = FloatArray(frames.size)
        var y = 0f
        frames.forEachIndexed { i, f ->
            stripTops[i] = y
            // Length along the strip keeps each photo's aspect: with 900 px across and aspect 1.5,
            // a vertical strip gives 600 px and a horizontal one 1350 px.
            stripHeights[i] = if (stripHorizontal) f.aspect * iw else iw / f.aspect
            y += stripHeights[i] + stripGap()
        }
    }

    /**
     * Midpoint of frame i along the strip, in strip coordinates.
     */
    private fun stripCenter(i: Int) = stripTops[i] + stripHeights[i] / 2
    /**
     * Scroll that centres the last frame, for example a last centre at 5000 in a 2000 px view
     * gives 4000.
     */
    private fun stripMax() = if (frames.isEmpty()) 0f else stripCenter(frames.lastIndex) - alongSize() / 2f
    /**
     * Scroll that centres the first frame; it is negative whenever the first centre lies less than
     * half a view in.
     */
    private fun stripMin() = if (frames.isEmpty()) 0f else stripCenter(0) - alongSize() / 2f

    /** Scrolls the strip so that the frame is centered. */
    private fun scrollStripTo(f: Frame?, animate: Boolean) {
        // indexOf is by equality, and a null or foreign frame gives -1 and returns without
        // scrolling.
        val i = frames.indexOf(f)
        // Also bails out when the layout is stale or the view has no height.
        if (i < 0 || stripTops.size != frames.size || height == 0) return
        val target = stripCenter(i) - alongSize() / 2f
        if (animate) {
            scroller.forceFinished(true)
            // Scroller works in ints, so the fractional part of the scroll is dropped; the 380 ms
            // scroll is read back in onDraw.
            scroller.startScroll(0, stripScroll.toInt(),
                0, (target - stripScroll).toInt(), 380)
            postInvalidateOnAnimation()
        } else stripScroll = target
    }

    // ---- hit test

    private fun stripFrameAt(along: Float): Int {
        // Turns a screen position along the strip into strip coordinates.
        val s = stripScroll + along
        for (i in frames.indices)
            // Each frame also owns half the gap on each side, so a tap between two frames picks
            // the nearer one; beyond the ends this returns -1.
            if (s >= stripTops[i] - stripGap() / 2 && s < stripTops[i] + stripHeights[i] + stripGap() / 2) return i
        return -1
    }

    /**
     * Scratch rectangles shared by hit testing, drawing and imageRectOf; none of them keeps a
     * value across calls.
     */
    private val rect = RectF()
    private val rect2 = RectF()
    private val pieceR = RectF()   // piece of the frame being drawn
    private val imageR = RectF()
    private val holeR = RectF()    // reused per perforation hole
    private val shadowR = RectF()  // drop shadow and selection outline

    private fun tableFrameAt(x: Float, y: Float): Frame? {
        if (stowed) return null
        // Tested from the top of the pile down, so where pieces overlap the one drawn last wins.
        val pileOrder = frames.sortedByDescending { it.z }
        return pileOrder.firstOrNull {
            pieceRect(it, rect, rect2)
            rect.contains(x, y)
        }
    }

    /**
     * In the strip only the along-axis coordinate counts, so a tap beside the film band still
     * selects the frame at that position.
     */
    private fun frameAt(x: Float, y: Float): Frame? =
        if (mode == Mode.TABLE) tableFrameAt(x, y)
        else stripFrameAt(if (stripHorizontal) x else y).takeIf { it >= 0 }?.let { frames[it] }

    /** In strip mode the frame closest to the middle is the current one. */
    private fun updateStripCurrent() {
        // Skipped while the layout is stale, since stripCenter reads the arrays by frame index.
        if (frames.isEmpty() || stripTops.size != frames.size) return
        val mid = stripScroll + alongSize() / 2f
        // For example with the middle at 2500 and centres at 2300 and 2950, frame 0 is chosen;
        // onCurrent and onTick fire only on a change.
        val closest = frames.indices.minByOrNull { Math.abs(stripCenter(it) - mid) } ?: return
        val f = frames[closest]
        if (f !== current) {
            current = f
            onCurrent(f)
            onTick()
        }
    }

    // ---- drawing

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Size-dependent gradients are rebuilt before anything else uses them.
        super.onSizeChanged(w, h, oldw, oldh)
        makeLightPaints()
        // Refits on the first size and whenever the width changes; a change in height alone keeps
        // the current pan and zoom.
        if (viewScale == 0f || oldw != w) fitView()   // first size does fit
        layoutStrip()
        // While playing, the scroll is only clamped, so play continues from the same place in the
        // new layout.
        if (mode == Mode.STRIP && !playing_) scrollStripTo(current, false)
        else if (playing_) stripScroll = stripScroll.coerceIn(stripMin(), stripMax())
    }

    /** Interpolation between two colours, channel by channel. */
    private fun lerp(a: Int, b: Int, t: Float): Int {
        // Works per 8-bit channel including alpha, since the shift and mask also read the top byte
        // of negative ARGB ints; each channel is clamped to 0..255.
        fun ch(c: Int, shift: Int) = ((c shr shift) and 0xFF).let { v ->
            (v + ((((b shr shift) and 0xFF) - v) * t)).toInt().coerceIn(0, 255)
        }
        // For example t 0.5 between a red channel of 0x20 and 0x60 gives 0x40, and t 0 returns a
        // unchanged.
        return (ch(a, 24) shl 24) or (ch(a, 16) shl 16) or (ch(a, 8) shl 8) or ch(a, 0)
    }

    /** Shaders that depend on the view size, recreated in [onSizeChanged]. */
    private fun makeLightPaints() {
        // Returns early before the first layout; the paints then have no shader until
        // onSizeChanged supplies a size.
        if (width == 0 || height == 0) return
        // Glow of the lamp, brightest a little above the centre.
        glowPaint.shader = RadialGradient(width * 0.5f, height * 0.40f,
            maxOf(width, height) * 0.8f,
            intArrayOf(0xB0FFFFFF.toInt(), 0x30FFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP)
        // Darker corners.
        vignettePaint.shader = RadialGradient(width * 0.5f, height * 0.45f,
            Math.hypot(width.toDouble(), height.toDouble()).toFloat() * 0.62f,
            intArrayOf(0x00000000, 0x00000000, 0x80000000.toInt()),
            floatArrayOf(0f, 0.58f, 1f), Shader.TileMode.CLAMP)
    }

    /**
     * Colour is set on every drawTable call from the lamp blend.
     */
    private val basePaint = Paint()
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val vignettePaint = Paint()
    /**
     * One grain tile is built per view at construction and tiled with REPEAT; alpha 26 of 255
     * keeps it faint.
     */
    private val grainPaint = Paint().apply {
        shader = BitmapShader(grain(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        alpha = 26
    }

    private val filmPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The gradient is laid out on a 0..1 square and drawGloss scales it to each image with
     * glossMatrix.
     */
    private val glossPaint = Paint().apply {
        shader = LinearGradient(0f, 0f, 1f, 1f,
        intArrayOf(0x0DFFFFFF, 0x00FFFFFF, 0x04FFFFFF, 0x00FFFFFF),
        floatArrayOf(0f, 0.36f, 0.75f, 1f), Shader.TileMode.CLAMP)
    }
    private val glossEdge = Paint().apply { style = Paint.Style.STROKE; color = 0x44FFFFFF }

    /** Dims rejected frames. */
    private val dimPaint = Paint().apply { color = 0x99101010.toInt() }
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        color = 0xFFE2A33C.toInt()
    }

    private val pencil = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFE2A33C.toInt()   // width set when drawing
    }
    private val emptyPaint = Paint().apply { color = 0xFF2A2724.toInt() }   // frame without a bitmap yet
    private val path = Path()
    private val glossMatrix = Matrix()     // reused in drawGloss

    private fun drawTable(c: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        // The desk colour follows the lamp: offColor at 0, onBase at 1.
        basePaint.color = lerp(offColor, onBase, lamp)
        c.drawRect(left, top, right, bottom, basePaint)
        // Glow alpha runs from 14 with the lamp off to 255 with it on.
        glowPaint.alpha = (14 + 241 * lamp).toInt()
        c.drawRect(left, top, right, bottom, glowPaint)
        val shade = 45
        vignettePaint.alpha = shade
        c.drawRect(left, top, right, bottom, vignettePaint)
        // Grain is drawn last, over the glow and the vignette.
        c.drawRect(left, top, right, bottom, grainPaint)
    }

    /** Scales the photos' colours with the lamp and the brightness. */
    private fun photoFilter() {
        // Scale factor from 0.12 with the lamp off to brightness / 100 with it on: lamp 0.5 at
        // brightness 100 gives 0.56, and lamp 1 at 160 gives 1.6.
        val k = TRANSMISSION_OFF + (brightness / 100f - TRANSMISSION_OFF) * lamp
        // At a scale of about 1 the filter is removed, so normal drawing needs no colour matrix.
        if (Math.abs(k - 1f) < 0.003f) {
            photoPaint.colorFilter = null
            return
        }
        val m = ColorMatrix()
        m.setScale(k, k, k, 1f)
        photoPaint.colorFilter = ColorMatrixColorFilter(m)
    }

    private fun drawTransparency(c: Canvas, bmp: Bitmap, dst: RectF) {
        c.drawBitmap(bmp, null, dst, photoPaint)
    }

    /** A faint diagonal sheen and edge over the image. */
    private fun drawGloss(c: Canvas, image: RectF) {
        // Maps the unit-square gradient onto this image, so every frame gets the same sheen
        // whatever its size.
        glossMatrix.setScale(image.width(), image.height())
        glossMatrix.postTranslate(image.left, image.top)
        glossPaint.shader.setLocalMatrix(glossMatrix)
        c.drawRect(image, glossPaint)
        glossEdge.strokeWidth = maxOf(1f, d * 0.4f)
        c.drawRect(image, glossEdge)
    }

    override fun onDraw(canvas: Canvas) {
        // One timestamp is shared by play, intro and stow in this pass, so they stay in step.
        val now = SystemClock.uptimeMillis()
        // Play advances by the time passed since the last frame.
        if (playing_) {
            // The first frame after play only records the time; after that the scroll advances by
            // speed times elapsed seconds, for example 105 px/s over 16 ms is about 1.7 px.
            if (lastPlayFrame != 0L) stripScroll += playSpeed() * (now - lastPlayFrame) / 1000f
            lastPlayFrame = now
            // Stops at the end.
            if (stripScroll >= stripMax()) {
                stripScroll = stripMax()
                stop()
            }
            updateStripCurrent()
        }
        // computeScrollOffset advances the scroller; while it runs the strip follows currY and the
        // centred frame is updated.
        if (scroller.computeScrollOffset()) {
            stripScroll = scroller.currY.toFloat()
            if (mode == Mode.STRIP) updateStripCurrent()
        }
        // The photo filter is recomputed each draw, since lamp and brightness may have changed.
        photoFilter()
        drawTable(canvas, 0f, 0f, width.toFloat(), height.toFloat())
        drawScene(canvas, inLens = false, now = now)
        // The loupe is drawn over the scene and reuses drawTable and drawScene inside its own
        // canvas.
        if (lensAppear > 0.01f) drawLoupe(canvas)
        // Keeps drawing while something moves.
        if (playing_ || !scroller.isFinished || introPlaying || stowPlaying)
            postInvalidateOnAnimation()
        onFrame?.invoke()
    }

    /** Ease-out cubic. */
    private fun ease(t: Float): Float { val u = 1f - t; return 1f - u * u * u }

    /**
     * inLens selects the loupe pass: intro motion and the current outline are skipped, and the
     * HiRes region is drawn over photos.
     */
    private fun drawScene(c: Canvas, inLens: Boolean, now: Long) {
        if (frames.isEmpty()) return
        var introRunning = false
        if (mode == Mode.TABLE && stowed) {
            if (!stowPlaying) return
            // Each frame slides down and shrinks, the top of the pile first.
            val order = frames.sortedBy { it.z }
            // Per-frame delay from stowStep: 26 ms for up to 20 frames, shorter for longer rolls
            // so the total stays near 520 ms.
            val step = stowStep()
            order.forEachIndexed { rank, f ->
                val k = ((now - stowStart - (order.size - 1 - rank) * step) / 380f).coerceIn(0f, 1f)
                // Frames whose slide has finished are not drawn at all, so the table empties one
                // piece at a time.
                if (k >= 1f) return@forEachIndexed
                pieceRect(f, pieceR, imageR)
                // A cubic ease-in: slow at first, then fast as the piece leaves.
                val t = k * k * k
                c.save()
                // At t 1 the piece's centre has moved to the middle of the view's width and 0.6
                // piece heights below the bottom edge.
                c.translate((width / 2f - pieceR.centerX()) * t, (height + pieceR.height() * 0.6f - pieceR.centerY()) * t)
                c.scale(1f - 0.65f * t, 1f - 0.65f * t, pieceR.centerX(), pieceR.centerY())
                drawPiece(c, f, pieceR, imageR, imageR.height() >= imageR.width(), inLens)
                c.restore()
            }
        } else if (mode == Mode.TABLE) {
            // Drawn in pile order, so higher z paints over lower, matching tableFrameAt's hit
            // order.
            frames.sortedBy { it.z }.forEachIndexed { i, f ->
                // Intro: each frame comes up from below the view in turn.
                var k = 1f
                if (introPlaying && !inLens) {
                    // Frame i starts 22 ms after the previous one and takes 420 ms, so 20 frames
                    // finish after 19 * 22 + 420 = 838 ms.
                    k = ((now - introStart - i * 22f) / 420f).coerceIn(0f, 1f)
                    if (k < 1f) introRunning = true
                }
                pieceRect(f, pieceR, imageR)
                val vertical = imageR.height() >= imageR.width()   // vertical rails
                if (k < 1f) {
                    // At t 0 the piece sits one piece height below the view at 40 % size; it eases
                    // into place and to full size.
                    val t = ease(k)
                    c.save()
                    c.translate((width / 2f - pieceR.centerX()) * (1f - t),
                        (height + pieceR.height() - pieceR.centerY()) * (1f - t))
                    c.scale(0.4f + 0.6f * t, 0.4f + 0.6f * t, pieceR.centerX(), pieceR.centerY())
                    drawPiece(c, f, pieceR, imageR, vertical, inLens)
                    c.restore()
                } else if (!c.quickReject(pieceR))
                    drawPiece(c, f, pieceR, imageR, vertical, inLens)
            }
        } else {
            // Intro in the strip: the whole film slides in.
            var shift = 0f
            if (introPlaying && !inLens) {
                // The whole strip slides in 460 ms from 70 % of the view length beyond its place,
                // for example 1400 px in a 2000 px view.
                val k = ((now - introStart) / 460f).coerceIn(0f, 1f)
                if (k < 1f) introRunning = true
                shift = (1 - ease(k)) * alongSize() * 0.7f
            }
            drawStrip(c, shift, inLens)
        }
        // Only the main pass may end the intro, since the lens pass skips intro timing altogether.
        if (!inLens && !introRunning) introPlaying = false
    }

    /** One frame on the table: shadow, film with perforations and edge print, image,
     *  selection outline and pencil marks. */
    private fun drawPiece(c: Canvas, f: Frame, piece: RectF, image: RectF, vertical: Boolean, inLens: Boolean) {
        // Rail width comes from the screen size here, as in pieceRect, so drawn perforations match
        // the piece outline.
        val small = minOf(image.width(), image.height())
        val rail = railOf(small)
        // The shadow fades as the lamp comes on.
        if (lamp < 0.98f) {
            // Its alpha is replaced at once: 85 with the lamp off down to about 1 near on; from
            // 0.98 up no shadow is drawn.
            shadowPaint.color = 0x55000000
            shadowPaint.alpha = (85 * (1 - lamp)).toInt()
            // Blur radius is 5 % of the short side, at least 1 px; a new mask filter is made only
            // for pieces larger than 8 px.
            if (small > 8f) shadowPaint.maskFilter = BlurMaskFilter(
                maxOf(1f, small * 0.05f), BlurMaskFilter.Blur.NORMAL)
            shadowR.set(piece)
            shadowR.offset(0f, small * 0.03f)
            c.drawRect(shadowR, shadowPaint)
        }

        if (borders) {
            // Film blends from OFF_FILM with the lamp off to a fixed dark colour with it on.
            filmPaint.color = lerp(OFF_FILM, 0xFF121110.toInt(), lamp)
            c.drawRect(piece, filmPaint)
            drawPerforations(c, piece, image, vertical, rail)
            drawEdgePrint(c, f, piece, image, vertical, rail)
        }
        drawPhoto(c, f, image, inLens)
        // The outline goes just outside the piece, with its stroke width as the gap: 1.5 dp or 1.2
        // % of the short side, whichever is larger.
        if (f === current && mode == Mode.TABLE && !inLens) {
            currentPaint.strokeWidth = maxOf(d * 1.5f, small * 0.012f)
            val e = currentPaint.strokeWidth
            shadowR.set(piece.left - e, piece.top - e, piece.right + e, piece.bottom + e)
            c.drawRect(shadowR, currentPaint)
        }
        // Marks go over the outline and the dimming, so a rejected frame's cross stays fully
        // visible.
        drawMarks(c, f, image)
    }

    private fun drawPerforations(c: Canvas, piece: RectF, image: RectF, vertical: Boolean, rail: Float) {
        // Holes take the desk colour with the lamp off and ON_HOLE with it on, so they look like
        // openings onto the desk.
        holePaint.color = lerp(offColor, ON_HOLE, lamp)
        val axis = if (vertical) piece.height() else piece.width()
        val pitch = rail * 0.86f
        val hole = pitch * 0.55f
        val depth = rail * 0.36f
        // Count is the whole number of pitches along the piece, at least 1, for example rail 32
        // gives pitch 27.52 and a 264 px side fits 9.
        val count = (axis / pitch).toInt().coerceAtLeast(1)
        // Centres the row: in that example 16.32 px are left over, so the first hole starts at
        // 8.16 + 6.19 = 14.35 px.
        val start = (axis - count * pitch) / 2 + (pitch - hole) / 2
        val corner = depth * 0.22f
        for (i in 0 until 2) {
            for (j in 0 until count) {
                val a = start + j * pitch
                if (vertical) {
                    // In the vertical case the value named y is an x coordinate: holes sit 0.38
                    // rail in from each long side.
                    val y = if (i == 0) piece.left + rail * 0.38f else piece.right - rail * 0.38f - depth
                    holeR.set(y, piece.top + a, y + depth, piece.top + a + hole)
                } else {
                    val x = if (i == 0) piece.top + rail * 0.38f else piece.bottom - rail * 0.38f - depth
                    holeR.set(piece.left + a, x, piece.left + a + hole, x + depth)
                }
                c.drawRoundRect(holeR, corner, corner, holePaint)
            }
        }
    }

    /** Frame number and film name printed on the rail; skipped when too small to read. */
    private fun drawEdgePrint(c: Canvas, f: Frame, piece: RectF, image: RectF, vertical: Boolean, rail: Float) {
        // Text height is 24 % of the rail width.
        val size = rail * 0.24f
        // Skipped below 1.92 dp, for example under 5.76 px at density 3, which means rails under
        // 24 px.
        if (size < 3.2f * d * 0.6f) return
        inkPaint.textSize = size
        applyInk()
        val name = filmName(f).uppercase()
        val n = f.number.toString()
        c.save()
        if (vertical) {
            c.translate(piece.right - rail * 0.33f, piece.top)
            c.rotate(90f)   // reads from top to bottom
            inkPaint.textAlign = Paint.Align.LEFT
            // The number and its "A" form are printed near the start, and the film name
            // right-aligned near the end of the same rail.
            c.drawText("$n  ▸ ${n}A", piece.height() * 0.06f, 0f, inkPaint)
            inkPaint.textAlign = Paint.Align.RIGHT
            c.drawText(name, piece.height() * 0.94f, 0f, inkPaint)
        } else {
            // Horizontal pieces print along the bottom rail, just above the lower edge.
            c.translate(piece.left, piece.bottom - rail * 0.10f)
            inkPaint.textAlign = Paint.Align.LEFT
            c.drawText("$n  ▸ ${n}A", piece.width() * 0.05f, 0f, inkPaint)
            inkPaint.textAlign = Paint.Align.RIGHT
            c.drawText(name, piece.width() * 0.95f, 0f, inkPaint)
        }
        c.restore()
    }

    private fun applyInk() {
        inkPaint.color = 0xFFE2A33C.toInt()
        // Ink alpha runs from 46 with the lamp off to 240 with it on.
        inkPaint.alpha = (46 + 194 * lamp).toInt()
    }

    /** The image, with the sharp full-size region on top inside the loupe. */
    private fun drawPhoto(c: Canvas, f: Frame, image: RectF, inLens: Boolean) {
        val bmp = f.bitmap
        // drawTransparency uses photoPaint, whose colour filter photoFilter set for this draw.
        if (bmp == null) c.drawRect(image, emptyPaint) else drawTransparency(c, bmp, image)
        if (inLens) {
            // Only a region decoded from this frame's photo is drawn, placed by its normalized
            // bounds and clipped to the image so that its margin does not spill out.
            hiRes?.ready(f)?.let { region ->
                holeR.set(image.left + region.u0 * image.width(), image.top + region.v0 * image.height(),
                    image.left + region.u1 * image.width(), image.top + region.v1 * image.height())
                c.save()
                c.clipRect(image)
                drawTransparency(c, region.bitmap, holeR)
                c.restore()
            }
        }
        // Gloss goes over the sharp region, so inside and outside the lens look alike.
        drawGloss(c, image)
        if (rejected(f)) c.drawRect(image, dimPaint)
    }

    /** Pencil marks: a circle around favorites, a cross over rejected frames. The random
     *  wobble is seeded by the photo name so it stays the same on every draw. */
    private fun drawMarks(c: Canvas, f: Frame, image: RectF) {
        val fav = f.photo.favorite
        val rej = rejected(f)
        if (!fav && !rej) return
        val small = minOf(image.width(), image.height())
        // The same name gives the same seed, so the wobble does not change between draws; the
        // fixed order of nextFloat calls is part of that.
        val rnd = Random(f.photo.name.hashCode().toLong())
        pencil.color = pencilColor
        pencil.strokeWidth = maxOf(d * 1.6f, small * 0.03f)
        if (fav) {
            path.reset()
            val cx = image.centerX() + (rnd.nextFloat() - 0.5f) * small * 0.04f
            val cy = image.centerY() + (rnd.nextFloat() - 0.5f) * small * 0.04f
            val rx = image.width() * 0.6f
            val ry = image.height() * 0.6f
            val a0 = rnd.nextFloat() * 6.28f
            val wobble = rnd.nextFloat() * 6.28f
            // 54 points at 7.5° steps give one turn plus 37.5°, and the radius grows by up to 2.2
            // % across them, so the two ends do not meet exactly.
            val steps = 48
            // A little more than one turn, so the ends overlap.
            for (i in 0..steps + 5) {
                val a = a0 + i * 6.2832f / steps
                // Radius varies by ±3.5 % with a 2.3-cycle sine, and the ellipse is 0.6 of the
                // image size, so the ring reaches just beyond the image.
                val k = sin(2.3f * a + wobble) * 0.035f + 1f + i * 0.02f / steps
                val x = rx * k * cos(a) + cx
                val y = ry * k * sin(a) + cy
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            pencil.alpha = 235
            c.drawPath(path, pencil)
            pencil.alpha = 90
            pencil.strokeWidth = pencil.strokeWidth * 0.55f
            c.save()
            // A second thinner, fainter pass offset by part of its stroke suggests graphite
            // pressure.
            c.translate(pencil.strokeWidth * 0.6f, pencil.strokeWidth * 0.4f)
            c.drawPath(path, pencil)
            c.restore()
        }
        if (rej) {
            pencil.alpha = 235
            pencil.strokeWidth = maxOf(d * 1.6f, small * 0.035f)
            // The cross is inset 22 % of the short side; each stroke's ends move by up to ±15 % of
            // that inset and its middle bows by up to ±20 %.
            val m = small * 0.22f
            for (k in 0 until 2) {
                path.reset()
                val x0 = if (k == 0) image.left + m else image.right - m
                val x1 = if (k == 0) image.right - m else image.left + m
                val y0 = image.top + m + (rnd.nextFloat() - 0.5f) * m * 0.3f
                val y1 = image.bottom - m + (rnd.nextFloat() - 0.5f) * m * 0.3f
                path.moveTo(x0, y0)
                // Both strokes run from top to bottom; k 0 goes left to right and k 1 right to
                // left.
                path.quadTo((x0 + x1) / 2 + (rnd.nextFloat() - 0.5f) * m * 0.4f, (y0 + y1) / 2, x1, y1)
                c.drawPath(path, pencil)
            }
        }
    }

    // ---- filmstrip

    /** The filmstrip running left to right. */
    private fun drawStripAcross(c: Canvas, lift: Float, inLens: Boolean) {
        // The layout is rebuilt lazily when frames changed size since it was last made.
        if (stripTops.size != frames.size) layoutStrip()
        if (frames.isEmpty()) return
        val sw = stripWidth()
        val rail = stripRail()
        // Centres the film band vertically.
        val top = (height - sw) / 2
        val gap = stripGap()
        // The band begins one gap before the first frame and ends one gap after the last, shifted
        // by lift during the intro.
        val start = -stripScroll + lift - gap
        val end = -stripScroll + lift + stripTops.last() + stripHeights.last() + gap
        // The film band, limited to a little beyond the view.
        rect.set(maxOf(start, -width.toFloat()), top, minOf(end, width * 2f), top + sw)
        // The band was limited to one view length beyond each side, so a long roll does not make a
        // huge rectangle.
        if (borders) {
            filmPaint.color = lerp(OFF_FILM, 0xFF121110.toInt(), lamp)
            c.drawRect(rect, filmPaint)
            holePaint.color = lerp(offColor, ON_HOLE, lamp)
            val pitch = rail * 0.86f
            val along = pitch * 0.55f
            val across = rail * 0.36f
            val corner = across * 0.22f
            // Starts at the first hole near the visible band.
            var k = maxOf(0, ((rect.left - start) / pitch).toInt() - 1)
            // Starts one hole before the first visible one and stops at the visible end or at the
            // film's end, so off-screen holes are never drawn.
            while (true) {
                val x = k * pitch + start + (pitch - along) / 2
                if (x > rect.right) break
                // No hole may run past the end of the film.
                if (x + along > end) break
                for (y in floatArrayOf(top + rail * 0.38f, top + sw - rail * 0.38f - across)) {
                    rect2.set(x, y, x + along, y + across)
                    c.drawRoundRect(rect2, corner, corner, holePaint)
                }
                k++
            }
        }
        val ih = stripImageWidth()
        inkPaint.textSize = rail * 0.24f
        applyInk()
        frames.forEachIndexed { i, f ->
            val x = start + gap + stripTops[i]
            // The image spans the band between the two rails, and its length along the strip is
            // this frame's stripHeights value.
            rect2.set(x, top + rail, x + stripHeights[i], top + rail + ih)
            // Frames far off screen or clipped out, rails included, are skipped before any
            // drawing.
            if (rect2.right < -width || rect2.left > width * 2 ||
                c.quickReject(rect2.left, rect2.top - rail, rect2.right, rect2.bottom + rail)) return@forEachIndexed
            drawPhoto(c, f, rect2, inLens)
            if (borders) {
                // The baseline sits in the lower rail, lowered by 35 % of the text size so the
                // text looks centred in it.
                val base = top + sw - rail * 0.33f + inkPaint.textSize * 0.35f
                inkPaint.textAlign = Paint.Align.LEFT
                c.drawText("${f.number}  ▸ ${f.number}A", x + stripHeights[i] * 0.08f, base, inkPaint)
                inkPaint.textAlign = Paint.Align.RIGHT
                c.drawText(filmName(f).uppercase(), x + stripHeights[i] * 0.92f, base, inkPaint)
            }
            drawMarks(c, f, rect2)
        }
    }

    /** The filmstrip running top to bottom, or across when [stripHorizontal]. */
    private fun drawStrip(c: Canvas, lift: Float, inLens: Boolean) {
        if (stripHorizontal) {
            drawStripAcross(c, lift, inLens)
            return
        }
        // The vertical strip mirrors drawStripAcross with the axes swapped; the same layout arrays
        // hold lengths along y.
        if (stripTops.size != frames.size) layoutStrip()
        val sw = stripWidth()
        val rail = stripRail()
        val left = (width - sw) / 2
        val gap = stripGap()
        // The roll is not empty here, since drawScene returns early on an empty roll, so last() is
        // safe.
        val top = -stripScroll + lift - gap
        val bottom = -stripScroll + lift + stripTops.last() + stripHeights.last() + gap
        rect.set(left, maxOf(top, -height.toFloat()), left + sw, minOf(bottom, height * 2f))
        if (borders) {
            filmPaint.color = lerp(OFF_FILM, 0xFF121110.toInt(), lamp)
            c.drawRect(rect, filmPaint)
            holePaint.color = lerp(offColor, ON_HOLE, lamp)
            val pitch = rail * 0.86f
            val along = pitch * 0.55f
            val across = rail * 0.36f
            val corner = across * 0.22f
            // The first hole index is taken from the visible top, never below 0.
            val firstK = maxOf(0, ((rect.top - top) / pitch).toInt() - 1)
            var k = firstK
            while (true) {
                val y = k * pitch + top + (pitch - along) / 2
                if (y > rect.bottom) break
                if (y + along > bottom) break
                for (x in floatArrayOf(left + rail * 0.38f, left + sw - rail * 0.38f - across)) {
                    rect2.set(x, y, x + across, y + along)
                    c.drawRoundRect(rect2, corner, corner, holePaint)
                }
                k++
            }
        }
        val iw = stripImageWidth()
        inkPaint.textSize = rail * 0.24f
        applyInk()
        frames.forEachIndexed { i, f ->
            val y = top + gap + stripTops[i]
            // The image lies between the rails at this frame's offset along the strip.
            rect2.set(left + rail, y, left + rail + iw, y + stripHeights[i])
            if (rect2.bottom < -height || rect2.top > height * 2 ||
                c.quickReject(rect2.left - rail, rect2.top, rect2.right + rail, rect2.bottom)) return@forEachIndexed
            drawPhoto(c, f, rect2, inLens)
            if (borders) {
                c.save()
                c.translate(left + sw - rail * 0.33f, rect2.top)
                c.rotate(90f)
                inkPaint.textAlign = Paint.Align.LEFT
                c.drawText("${f.number}  ▸ ${f.number}A", stripHeights[i] * 0.08f, 0f, inkPaint)
                inkPaint.textAlign = Paint.Align.RIGHT
                c.drawText(filmName(f).uppercase(), stripHeights[i] * 0.92f, 0f, inkPaint)
                c.restore()
            }
            drawMarks(c, f, rect2)
        }
    }

    /** Delay between frames when stowing, shorter for long rolls. */
    private fun stowStep() = minOf(26f, 520f / maxOf(1, frames.size))

    // ---- loupe

    private val lensShadow = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val reflectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER
    }

    /**
     * Chosen once at construction by API level, since RuntimeShader and RenderNode exist only from
     * API 33.
     */
    private val lens: LensRenderer = if (Build.VERSION.SDK_INT >= 33) RefractingLens() else FlatLens()

    /** Draws the content of the glass, a circle of radius r at (x, y). */
    private interface LensRenderer {
        // content draws into a canvas whose origin is the top-left of the lens's bounding square,
        // so the lens centre is at (r, r).
        fun draw(c: Canvas, x: Float, y: Float, r: Float, alpha: Float, content: (Canvas) -> Unit)
    }

    /** Records the content into a RenderNode and draws it through [LENS_SHADER]. */
    private inner class RefractingLens : LensRenderer {
        /**
         * One node is reused for every draw and re-recorded each time.
         */
        private val node = RenderNode("loupe")
        private val shader = RuntimeShader(LENS_SHADER)

        /**
         * The shader reads the recorded node as content and bends its pixels; the result is placed
         * so that the node's centre lands on (x, y).
         */
        override fun draw(c: Canvas, x: Float, y: Float, r: Float, alpha: Float, content: (Canvas) -> Unit) {
            // A software canvas cannot draw a RenderNode: falls back to the flat lens.
            if (!c.isHardwareAccelerated) return FlatLens().draw(c, x, y, r, alpha, content)
            // Padding around the circle, so the shader has content to bend in from beyond the rim.
            val pad = r * (refraction * 1.2f + 0.04f)
            // With refraction 0.14 the pad is 0.208r, for example 62 px for r 300, which gives a
            // 724 px node; this exceeds the 15.4 % reach of the red sample at the rim.
            val size = (2 * (r + pad)).toInt().coerceAtLeast(2)
            node.setPosition(0, 0, size, size)
            // The centre uniform is in node coordinates, which include the pad.
            shader.setFloatUniform("center", r + pad, r + pad)
            shader.setFloatUniform("radius", r)
            shader.setFloatUniform("strength", refraction)
            // The render effect is recreated each draw, so it picks up the uniforms just set.
            node.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"))
            // Node alpha fades the whole glass with lensAppear.
            node.alpha = alpha
            val canvas = node.beginRecording()
            canvas.translate(pad, pad)
            content(canvas)
            node.endRecording()
            c.save()
            // Puts the node's padded top-left so that its centre falls on the lens position.
            c.translate(x - r - pad, y - r - pad)
            c.drawRenderNode(node)
            c.restore()
        }
    }

    /** Plain zoom clipped to a circle. */
    private inner class FlatLens : LensRenderer {
        private val clip = Path()
        /**
         * A flat lens draws content directly through a circular clip, with no refraction and no
         * colour split.
         */
        override fun draw(c: Canvas, x: Float, y: Float, r: Float, alpha: Float, content: (Canvas) -> Unit) {
            clip.reset(); clip.addCircle(x, y, r, Path.Direction.CW)
            c.saveLayerAlpha(x - r, y - r, x + r, y + r, (alpha * 255).toInt().coerceIn(0, 255))
            c.clipPath(clip)
            // Content expects the lens centre at (r, r), so the canvas origin moves to the
            // square's top-left.
            c.translate(x - r, y - r)
            content(c)
            c.restore()
        }
    }

    /** Full size (width, height) of a frame's photo, or null if unknown. */
    var fullSize: (Frame) -> Pair<Int, Int>? = { null }

    /** Decodes the part of the full-size photo under the loupe on a worker thread. */
    class HiRes(private val context: Context) {
        /**
         * A single thread, so decodes run one at a time and the decoder is only touched from code
         * passed to this executor.
         */
        private val worker = Executors.newSingleThreadExecutor()

        /**
         * Volatile because the worker writes it and the UI thread reads it in ready and want.
         */
        @Volatile private var region: Region? = null
        /**
         * Only the latest request is kept; a newer want overwrites an older request that has not
         * started.
         */
        @Volatile private var wanted: Request? = null
        /**
         * Guarded by the HiRes lock, and true while a run loop has been handed to the worker and
         * not yet finished.
         */
        private var busy = false
        /**
         * The uri the cached decoder was opened for; a request for another photo reopens it.
         */
        private var decoderUri: Uri? = null
        private var decoder: BitmapRegionDecoder? = null

        /** The decoded region of this frame's photo, if there is one. */
        fun ready(f: Frame): Region? = region?.takeIf { it.uri == f.photo.uri }

        /** Asks for the part of the frame around (sx, sy) within reach, at the largest
         *  power-of-two sample that the magnification still shows sharp. */
        fun want(view: LightTable, f: Frame?, sx: Float, sy: Float, reach: Float, mag: Float) {
            // Returns at once without a frame, an on-screen image or a known full size.
            if (f == null) return
            val image = view.imageRectOf(f) ?: return
            val size = view.fullSize(f) ?: return
            val (fw, fh) = size
            // Screen pixels per source pixel under the glass.
            val perSource = image.width() * mag / fw
            // perSource is screen pixels per source pixel under the glass, for example a 400 px
            // image at 3x from a 4000 px photo gives 0.3.
            var sample = 1
            // Doubles the sample while each decoded pixel still covers at most one screen pixel,
            // up to 16: 0.3 gives 2 and 0.1 gives 8.
            while (sample * 2 * perSource <= 1f && sample < 16) sample *= 2
            // The window around the sample point, normalized to the shown image; it may extend
            // beyond 0..1 near the edges.
            val u0 = (sx - reach - image.left) / image.width()
            val u1 = (sx + reach - image.left) / image.width()
            val v0 = (sy - reach - image.top) / image.height()
            val v1 = (sy + reach - image.top) / image.height()
            // No new decode when the current region is for the same photo at the same sample and
            // covers the window clipped to the image.
            region?.let { r ->
                if (r.uri == f.photo.uri && r.sample == sample &&
                    r.u0 <= u0.coerceAtLeast(0f) && r.u1 >= u1.coerceAtMost(1f) &&
                    r.v0 <= v0.coerceAtLeast(0f) && r.v1 >= v1.coerceAtMost(1f)) return
            }
            // Decodes a margin around the window, so small moves need no new decode.
            val dx = (u1 - u0) / 2; val dy = (v1 - v0) / 2
            // Widens the window by half its size on each side, so it doubles, for example 0.4..0.5
            // becomes 0.35..0.55, then clamps it to the image.
            val req = Request(f, (u0 - dx).coerceAtLeast(0f), (v0 - dy).coerceAtLeast(0f), (u1 + dx).coerceAtMost(1f), (v1 + dy).coerceAtMost(1f), sample, view)
            // A window entirely off the image ends up empty after clamping and is dropped.
            if (req.u1 <= req.u0 || req.v1 <= req.v0) return
            if (fh <= 0) return
            // Under the lock the request is stored first, so a worker still looping sees it before
            // it can clear busy.
            synchronized(this) {
                wanted = req
                if (busy) return   // the running worker picks up the latest request

                busy = true
            }
            // Only one run loop is handed to the worker at a time; after close nothing new is
            // queued.
            if (!worker.isShutdown) worker.later { run() }
        }

        /**
         * Drains requests until none is left; busy is cleared in the same locked step that finds
         * none, so no request is left without a worker.
         */
        private fun run() {
            while (true) {
                val job: Request?
                synchronized(this) {
                    // Taking and clearing wanted together means each request is decoded at most
                    // once.
                    job = wanted
                    wanted = null
                    if (job == null) busy = false
                }
                if (job == null) return
                // Any failure, or a null result, skips that request and goes on to the next one.
                val region = try { decode(job) } catch (_: Throwable) { null } ?: continue
                // Publishes the region, then asks the view to redraw so the loupe shows it.
                this.region = region
                job.view.postInvalidateOnAnimation()
            }
        }

        /** Decodes the requested window of the photo, upright as it is shown. */
        @Throws(IOException::class)
        private fun decode(req: Request): Region? {
            // Region bounds and the decoder are tied to the photo's uri.
            val uri = req.frame.photo.uri
            // Opening a decoder means reading the whole stream, so it is kept and reused while the
            // same photo is requested.
            if (decoderUri != uri) {
                decoder?.recycle(); decoder = null; decoderUri = null
                decoder = context.contentResolver.openInputStream(uri)?.use { ins ->
                    if (Build.VERSION.SDK_INT >= 31) BitmapRegionDecoder.newInstance(ins)
                    else @Suppress("DEPRECATION") BitmapRegionDecoder.newInstance(ins, false)
                }
                decoderUri = uri
            }
            val dec = decoder ?: return null
            // Full stored size of the photo, before any EXIF rotation.
            val w = dec.width; val h = dec.height
            // From shown (upright) coordinates to the stored image's coordinates.
            val (nx0, ny0, nx1, ny1) = when (req.frame.orientation) {
                // For a 90° photo a shown point (u, v) is stored at (v, 1 - u), so a shown u
                // window of 0.2..0.3 becomes the stored y range 0.7..0.8.
                ExifInterface.ORIENTATION_ROTATE_90 ->
                    listOf(req.v0, 1f - req.u1, req.v1, 1f - req.u0)
                ExifInterface.ORIENTATION_ROTATE_270 ->
                    listOf(1f - req.v1, req.u0, 1f - req.v0, req.u1)
                ExifInterface.ORIENTATION_ROTATE_180 ->
                    listOf(1f - req.u1, 1f - req.v1, 1f - req.u0, 1f - req.v0)
                else -> listOf(req.u0, req.v0, req.u1, req.v1)
            }
            // Right and bottom are clamped to the stored size; the window was already clamped at
            // 0.
            val area = Rect((nx0 * w).toInt(), (ny0 * h).toInt(), (nx1 * w).toInt().coerceAtMost(w), (ny1 * h).toInt().coerceAtMost(h))
            // A window under 2 px in either direction is not worth decoding and yields no region.
            if (area.width() < 2 || area.height() < 2) return null
            // inSampleSize makes the decoder return every sample-th pixel, so sample 4 gives a
            // patch a quarter of the size on each side.
            val bmp = dec.decodeRegion(area, BitmapFactory.Options().apply { inSampleSize = req.sample }) ?: return null
            // Turns the decoded patch upright.
            val turn = when (req.frame.orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                else -> 0f
            }
            // The patch is rotated with filtering to match the upright image it is drawn over.
            val eased = if (turn != 0f) Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(turn) }, true) else bmp
            // The bounds are taken back from the integer area actually decoded, so rounding is
            // reflected in where the patch is drawn.
            val u0 = area.left.toFloat() / w; val u1 = area.right.toFloat() / w
            val v0 = area.top.toFloat() / h; val v1 = area.bottom.toFloat() / h
            // The decoded bounds back in shown coordinates.
            val shown = when (req.frame.orientation) {
                // The inverse of the mapping above, putting the stored bounds back into shown
                // coordinates.
                ExifInterface.ORIENTATION_ROTATE_90 -> floatArrayOf(1f - v1, u0, 1f - v0, u1)
                ExifInterface.ORIENTATION_ROTATE_270 -> floatArrayOf(v0, 1f - u1, v1, 1f - u0)
                ExifInterface.ORIENTATION_ROTATE_180 -> floatArrayOf(1f - u1, 1f - v1, 1f - u0, 1f - v0)
                else -> floatArrayOf(u0, v0, u1, v1)
            }
            // The region carries the sample, so want can tell whether a new magnification needs a
            // new decode.
            return Region(uri, shown[0], shown[1], shown[2], shown[3], req.sample, eased)
        }

        /**
         * The decoder release is passed to worker.later ahead of shutdown, so it happens where the
         * decoder is used; want queues nothing after this.
         */
        fun close() {
            worker.later { decoder?.recycle(); decoder = null }
            worker.shutdown()
        }

        /**
         * Holds the view so the worker can ask it to redraw; frame gives the uri and the EXIF
         * orientation.
         */
        private class Request(
            val frame: Frame, val u0: Float, val v0: Float, val u1: Float, val v1: Float,
            val sample: Int, val view: View,
        )
    }

    /** Screen rectangle of the frame's image in table or strip mode. */
    internal fun imageRectOf(f: Frame): RectF? {
        // Returns a new RectF because HiRes keeps it across its own calculations.
        if (mode == Mode.TABLE) {
            // On the table the image rect comes from pieceRect, the same as for drawing.
            pieceRect(f, RectF(), rect2)
            return RectF(rect2)
        }
        val i = frames.indexOf(f)
        if (i < 0 || stripTops.size != frames.size) return null
        // In strip mode the rect matches drawStrip at rest; intro shifts are not included.
        return if (stripHorizontal) {
            val h0 = (height - stripWidth()) / 2 + stripRail()
            val left = -stripScroll + stripTops[i]
            RectF(left, h0, left + stripHeights[i], h0 + stripImageWidth())
        } else {
            val left = (width - stripWidth()) / 2 + stripRail()
            val top = -stripScroll + stripTops[i]
            RectF(left, top, left + stripImageWidth(), top + stripHeights[i])
        }
    }

    private fun drawLoupe(c: Canvas) {
        // The radius grows from 85 % to 100 % as the lens appears.
        val r = lensR * (0.85f + 0.15f * lensAppear)   // grows a little as it appears
        val a = lensAppear

        lensShadow.color = 0xFF000000.toInt()
        // Shadow alpha is 64 with the lamp off and 40 with it on, scaled by the appear amount.
        lensShadow.alpha = ((64 - 24 * lamp) * a).toInt()   // lighter shadow with the lamp on
        lensShadow.maskFilter = BlurMaskFilter(r * 0.18f, BlurMaskFilter.Blur.NORMAL)
        c.drawCircle(lensX, lensY + r * 0.10f, r * 1.02f, lensShadow)

        // Asks for the full-size region under the sample point.
        hiRes?.let { it.want(this, frameAt(sampleX, sampleY), sampleX,
            sampleY, r * (1f + refraction) / magnification, magnification) }

        // Content is the scene again: scaled by magnification around the sample point, which lands
        // at the lens centre (r, r).
        lens.draw(c, lensX, lensY, r, a) { lc ->
            lc.translate(r, r)
            // For example at 3x a point 10 px from the sample shows 30 px from the centre.
            lc.scale(magnification, magnification)
            lc.translate(-sampleX, -sampleY)
            // Only the desk under the lens is filled, in scene coordinates around the sample
            // point.
            drawTable(lc, sampleX - r, sampleY - r, sampleX + r, sampleY + r)
            // now 0 keeps time-driven intro motion out of the lens, which shows the frames at
            // their places.
            drawScene(lc, inLens = true, now = 0L)
        }

        // Rim: a light inner ring and a thin dark outer edge.
        rimPaint.shader = null
        // The rim is drawn outside the shader, so it stays sharp and is not bent.
        rimPaint.strokeWidth = r * 0.05f
        rimPaint.color = Color.argb((a * 110).toInt(), 255, 255, 250)
        c.drawCircle(lensX, lensY, r - rimPaint.strokeWidth * 0.9f, rimPaint)
        rimPaint.strokeWidth = r * 0.022f
        rimPaint.color = Color.argb((a * 120).toInt(), 40, 46, 42)
        c.drawCircle(lensX, lensY, r, rimPaint)

        // Reflection: brighter top-left, faint bottom-right, clear centre.
        reflectPaint.shader = LinearGradient(
            lensX - r * 0.7f, lensY - r * 0.75f, lensX + r * 0.7f, lensY + r * 0.75f,
            intArrayOf(0x55FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x22DFEEF3),
            floatArrayOf(0f, 0.1f, 0.3f, 0.75f, 1f), Shader.TileMode.CLAMP)
        // The reflection fades in with the lens.
        reflectPaint.alpha = (a * 255).toInt()
        c.drawCircle(lensX, lensY, r * 0.98f, reflectPaint)

        // Magnification label, shown for a while after a pinch.
        if (SystemClock.uptimeMillis() < labelUntil) {
            labelPaint.textSize = 11f * d
            labelPaint.color = 0xCCF2EFE4.toInt()
            rect.set(lensX - 22 * d, lensY + r * 0.62f, lensX + 22 * d, lensY + r * 0.62f + 18 * d)
            lensShadow.maskFilter = null
            lensShadow.alpha = 140
            c.drawRoundRect(rect, 9 * d, 9 * d, lensShadow)
            // One decimal, with a trailing .0 dropped, so 3.0 shows as "3×" and 2.5 as "2.5×".
            c.drawText("%.1f×".format(magnification).replace(".0×", "×"), lensX, rect.bottom - 5 * d, labelPaint)
            // Keeps redrawing while the label is up, so it disappears when labelUntil passes even
            // without other changes.
            postInvalidateDelayed(120)
        }
    }

    // ---- gestures

    private val longPress = Runnable {
        // A long press shows the held loupe only if the finger stayed within slop and no second
        // finger came down.
        if (!moved && !pinching) {
            loupeHeld = true
            stop()
            holdLoupe(lastX, lastY)
            appear(true)
            onTick()
            // Stops parents such as scroll containers from taking the gesture while the lens is
            // held.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    /**
     * Distance between the first two pointers; 0 with fewer, which pinch treats as having no
     * reference yet.
     */
    private fun span(e: MotionEvent): Float {
        if (e.pointerCount < 2) return 0f
        return Math.hypot((e.getX(0) - e.getX(1)).toDouble(), (e.getY(0) - e.getY(1)).toDouble()).toFloat()
    }

    /**
     * Consumes every event; which action a move performs depends on the loupe state, pinching, the
     * mode and whether a frame was under the first touch.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A tracker is obtained lazily and fed every event, including the final up that the fling
        // reads.
        velocity = velocity ?: VelocityTracker.obtain()
        velocity?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stop()
                scroller.forceFinished(true)
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                moved = false; dragFrame = false; pinching = false; pinchFrame = null
                // With the loupe locked nothing is touched, so a one-finger drag moves the lens
                // instead of a frame.
                touched = if (loupeLocked) null else frameAt(e.x, e.y)
                // The long press is scheduled only when the loupe is not locked.
                if (!loupeLocked) postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                // Taken at every down, so parents cannot intercept drags meant for frames or the
                // strip.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                removeCallbacks(longPress)
                if (loupeHeld) return true     // no pinch while the loupe is held
                // Once a second finger is down, the gesture stays a pinch until all fingers lift.
                pinching = true
                pinchSpan = span(e)
                pinchCx = (e.getX(0) + e.getX(1)) / 2
                pinchCy = (e.getY(0) + e.getY(1)) / 2
                // On the table a pinch resizes the frame touched first; in the strip there is none.
                pinchFrame = if (mode == Mode.TABLE && !loupeLocked) touched else null
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Goes on from the pointer that stays.
                lastX = e.getX(if (e.actionIndex == 0) 1 else 0); lastY = e.getY(if (e.actionIndex == 0) 1 else 0)
                // pointerCount still includes the lifting finger, so 2 means one remains; pinching
                // stays set, so that finger neither drags nor pans.
                if (e.pointerCount <= 2) {
                    if (mode == Mode.TABLE) onArranged()
                    pinchFrame = null
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - lastX; val dy = e.y - lastY
                // Crossing slop cancels the long press and any delayed open of the current frame.
                if (!moved && Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > slop) {
                    moved = true
                    removeCallbacks(longPress)
                    removeCallbacks(openLater)
                }
                // A held lens follows the finger; the sample stays under the finger and the lens
                // sits beside it.
                if (loupeHeld) { holdLoupe(e.x, e.y); invalidate() }
                else if (loupeLocked && pinching && e.pointerCount >= 2) {
                    val span = span(e)
                    // Magnification scales by the span ratio, for example 3 with a span of 200 to
                    // 300 gives 4.5, clamped to 1.5..8.
                    if (pinchSpan > 0f && span > 0f) magnification = (magnification * span / pinchSpan).coerceIn(1.5f, 8f)
                    pinchSpan = span
                    labelUntil = SystemClock.uptimeMillis() + 900
                    invalidate()
                }
                else if (loupeLocked) {
                    // The locked lens centre is kept inside the view, and the sample follows it so
                    // the lens shows what is under itself.
                    if (moved && e.pointerCount == 1) {   // one finger drags the locked lens
                        lensX = (lensX + dx).coerceIn(0f, width.toFloat())
                        lensY = (lensY + dy).coerceIn(0f, height.toFloat())
                        sampleX = lensX; sampleY = lensY
                        invalidate()
                    }
                }
                else if (pinching && e.pointerCount >= 2) pinch(e)
                else if (mode == Mode.TABLE && moved && e.pointerCount == 1 && !pinching) {
                    touched?.let { f ->
                        if (!dragFrame) {
                            dragFrame = true
                            // The dragged frame goes on top of the pile.
                            f.z = (frames.maxOfOrNull { it.z } ?: 0) + 1
                            // On the first move of a drag the frame goes on top of the pile and
                            // becomes current, without a strip scroll.
                            select(f, scroll = false)
                        }
                        // Dividing by viewScale turns screen pixels into table units: at scale 2 a
                        // 10 px move is 5 units.
                        f.x += dx / viewScale
                        f.y += dy / viewScale
                    } ?: run {
                        // Dragging the empty desk pans the view, kept within clampView's margins.
                        viewX += dx; viewY += dy
                        clampView()
                    }
                    invalidate()
                } else if (mode == Mode.STRIP && moved && e.pointerCount == 1 && !pinching) {
                    // The strip moves with the finger, so the scroll changes opposite to it; it is
                    // clamped between centring the first and the last frame.
                    stripScroll = (stripScroll - (if (stripHorizontal) dx else dy)).coerceIn(stripMin(), stripMax())
                    updateStripCurrent()
                    invalidate()
                }
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val cancel = e.actionMasked == MotionEvent.ACTION_CANCEL
                removeCallbacks(longPress)
                // Releasing a held loupe hides it unless it is locked, and never counts as a tap.
                if (loupeHeld) { loupeHeld = false; if (!loupeLocked) appear(false) }
                else if (!moved && !cancel && !pinching && !loupeLocked) tap(e.x, e.y)
                else if (!moved && !cancel && !pinching) loupeTap(e.x, e.y)
                else if (mode == Mode.STRIP && moved && !loupeLocked && !cancel) {
                    velocity?.computeCurrentVelocity(1000)
                    val v = (if (stripHorizontal) velocity?.xVelocity else velocity?.yVelocity) ?: 0f
                    // A fling starts only above the system minimum; its speed is negated like the
                    // drag and bounded by stripMin and stripMax.
                    if (Math.abs(v) > ViewConfiguration.get(context).scaledMinimumFlingVelocity) {
                        scroller.fling(0, stripScroll.toInt(), 0, -v.toInt(),
                            0, 0, stripMin().toInt(), stripMax().toInt())
                        postInvalidateOnAnimation()
                    }
                }
                // Any drag or pan on the table reports a new arrangement.
                if (dragFrame || (mode == Mode.TABLE && moved)) onArranged()
                dragFrame = false; pinching = false; pinchFrame = null
                // The tracker is released at the end of each gesture; the next down gets a new
                // one.
                velocity?.recycle(); velocity = null
            }
        }
        return true
    }

    /** Pinch resizes the frame under the fingers, or zooms the table around the fingers. */
    private fun pinch(e: MotionEvent) {
        val span = span(e)
        // Without a valid previous span there is no ratio yet, so this event only records the
        // span.
        if (pinchSpan <= 0f || span <= 0f) { pinchSpan = span; return }
        val k = span / pinchSpan
        pinchSpan = span
        val cx = (e.getX(0) + e.getX(1)) / 2
        val cy = (e.getY(0) + e.getY(1)) / 2
        val f = pinchFrame
        if (mode == Mode.TABLE && f != null) {
            // The frame is resized around its own centre, since x and y are unchanged, and kept
            // between 90 and 1600 table units wide.
            f.w = (f.w * k).coerceIn(90f, 1600f)
        } else if (mode == Mode.TABLE) {
            // Between 0.25x and 4x of the fitted scale.
            val fit0 = width / 1000f
            val scale = (viewScale * k).coerceIn(0.25f * fit0, 4f * fit0)
            val kk = scale / viewScale
            // Keeps the table point under the old finger midpoint under the new one: scale 1 to 2
            // with pinchCx and cx 500 and viewX 0 gives viewX -500.
            viewX = cx - (pinchCx - viewX) * kk
            viewY = cy - (pinchCy - viewY) * kk
            viewScale = scale
            clampView()
        }
        pinchCx = cx; pinchCy = cy
        invalidate()
    }

    /** Keeps at least a margin of the frames' bounds inside the view. */
    private fun clampView() {
        // Bounds use image sizes without rails; an empty roll leaves the view free.
        if (frames.isEmpty()) return
        val left = frames.minOf { it.x - it.w / 2 } * viewScale
        val right = frames.maxOf { it.x + it.w / 2 } * viewScale
        val top = frames.minOf { it.y - it.h / 2 } * viewScale
        val bottom = frames.maxOf { it.y + it.h / 2 } * viewScale
        val margin = 60 * d
        // With width 1080 and a 180 px margin over content from 0 to 1080, viewX stays in
        // -900..900, so at least 180 px of the frames stays on screen; min and max keep the range
        // valid either way round.
        viewX = viewX.coerceIn(minOf(margin - right, width - margin - left), maxOf(margin - right, width - margin - left))
        viewY = viewY.coerceIn(minOf(margin - bottom, height - margin - top), maxOf(margin - bottom, height - margin - top))
    }

    private fun openLaterAction() {
        // Clears toOpen after use, so a later tap cannot open a stale frame.
        toOpen?.let { onOpen(it) }
        toOpen = null
    }

    /** With the loupe locked any double tap counts as one on the empty desk. */
    private fun loupeTap(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Two taps within the double-tap timeout and 60 dp count as a double tap; the time is
        // reset so a third tap starts a new pair.
        if (now - lastBlankTap < ViewConfiguration.getDoubleTapTimeout() &&
            Math.hypot((x - lastBlankX).toDouble(), (y - lastBlankY).toDouble()) < 60 * d) {
            lastBlankTap = 0
            onDoubleTapBlank()
        } else { lastBlankTap = now; lastBlankX = x; lastBlankY = y }
    }

    private fun tap(x: Float, y: Float) {
        val f = frameAt(x, y)
        // Taps on the empty desk share lastBlankTap and its position with loupeTap.
        if (f == null) {
            val now = SystemClock.uptimeMillis()
            if (now - lastBlankTap < ViewConfiguration.getDoubleTapTimeout() &&
                Math.hypot((x - lastBlankX).toDouble(), (y - lastBlankY).toDouble()) < 60 * d) {
                lastBlankTap = 0
                onDoubleTapBlank()
            } else { lastBlankTap = now; lastBlankX = x; lastBlankY = y }
            return
        }
        val now = SystemClock.uptimeMillis()
        removeCallbacks(openLater)
        // A second tap on the same frame within the timeout is a double tap, and it cancels the
        // open queued by the first tap.
        if (f === lastTapFrame && now - lastTap < ViewConfiguration.getDoubleTapTimeout()) {
            lastTap = 0
            toOpen = null
            onDoubleTap(f)
            return
        }
        val wasCurrent = f === current
        lastTap = now
        lastTapFrame = f
        if (mode == Mode.TABLE) {
            // On the table a tap also raises the frame to the top of the pile.
            f.z = (frames.maxOfOrNull { it.z } ?: 0) + 1
        }
        if (wasCurrent) {
            // Opens only after the double tap timeout, so a double tap does not open it as well.
            toOpen = f
            postDelayed(openLater, ViewConfiguration.getDoubleTapTimeout().toLong())
        } else select(f, scroll = false)
        invalidate()
    }

    companion object {
        /**
         * Default offColor; it also colours holes with the lamp off through drawPerforations.
         */
        private const val OFF_BASE = 0xFFDFD5B5.toInt()
        private const val OFF_FILM = 0xFF090C08.toInt()
        private const val ON_BASE = 0xFFE9ECE9.toInt()
        private const val ON_HOLE = 0xFFFBFCF8.toInt()
        private const val PENCIL = 0xFFC4282C.toInt()

        /** Light the photos let through with the lamp off. */
        private const val TRANSMISSION_OFF = 0.12f

        /** Magnifies, bends more toward the rim and parts the colours a little. */
        private val LENS_SHADER = """
            uniform shader content;
            uniform float2 center;
            uniform float radius;
            uniform float strength;
            half4 main(float2 p) {
                float2 d = (p - center) / radius;
                float r2 = dot(d, d);
                if (r2 > 1.0) return half4(0.0);
                // toward the rim the glass bends in more of the table, and parts the colours a little
                float k = strength * r2 * r2;
                half4 g = content.eval(center + d * radius * (1.0 + k));
                half r = content.eval(center + d * radius * (1.0 + k * 1.10)).r;
                half b = content.eval(center + d * radius * (1.0 + k * 0.90)).b;
                // a soft falloff right at the edge, where the glass is thickest
                half edge = half(1.0 - smoothstep(0.94, 1.0, sqrt(r2)));
                return half4(r, g.g, b, 1.0) * edge;
            }
        """.trimIndent()

        /** A small tile of random light and dark specks, repeated over the desk. */
        private fun grain(): Bitmap {
            // A fixed seed gives the same 96 x 96 tile on every run, so the grain never changes
            // between views.
            val n = 96
            val rnd = Random(7)
            val px = IntArray(n * n) {
                val v = rnd.nextInt(256)
                when {
                    // Light specks above the midpoint and dark ones below, each with alpha up to
                    // 42, which grainPaint's alpha 26 scales down again.
                    v > 128 -> Color.argb((v - 128) / 3, 255, 255, 255)   // light specks
                    else -> Color.argb((128 - v) / 3, 0x3C, 0x3A, 0x32)   // dark specks
                }
            }
            // Builds an immutable ARGB_8888 bitmap from the pixel array, row by row with a stride
            // of n.
            return Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888)
        }
    }
}
