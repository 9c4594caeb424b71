/*
 * Shows a filtered list of photos one at a time and pages between neighbours by dragging. Work is
 * handed to two single-thread executors through later, and results are applied on the UI thread
 * inside runOnUiThread. show drives most of the screen. It fills the labels, queues neighbour
 * previews and starts a full decode and histogram decode, tagged with a request ticket so stale
 * results are dropped. setPanel and placeHistogram animate a three-level sheet over a blurred copy
 * of the photo. rotate, toggleFavorite and trash may hand a system confirmation to ask, and
 * onActivityResult finishes or undoes the change.
 */
package org.raldavel.film.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.Formatter
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

import org.raldavel.film.camera.HistogramPainter
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style

/**
 * Full-screen viewer: one photo at a time, a swipe pager between neighbours,
 * a details sheet with two levels and an immersive full view.
 */
class ViewerActivity : Activity() {
    /**
     * Runs the list loads, full decodes, favourite, rotate and trash calls. Tasks given to a
     * single-thread executor run one after another.
     */
    private val loader = Executors.newSingleThreadExecutor()
    /**
     * A separate thread for neighbour previews, so preview decodes do not queue behind a full
     * decode on loader.
     */
    private val previewLoader = Executors.newSingleThreadExecutor()
    /**
     * The filtered list from reload, replaced only inside runOnUiThread right before show clamps
     * index into it.
     */
    private var photos: List<Photos.Photo> = emptyList()
    /**
     * Position in photos, first read from the INDEX extra. show coerces it into range, so a value
     * past the end lands on the last photo.
     */
    private var index = 0
    /**
     * Filter inputs from the launching intent, passed to Photos on every reload together with film
     * and privateOnly.
     */
    private var favoritesOnly = false
    private var privateOnly = false
    private var film: String? = null
    private lateinit var root: LinearLayout          // info bar + frame + action bar
    private lateinit var photoFrame: FrameLayout     // photo area + frost + panel
    private lateinit var image: ZoomImageView        // the current photo
    private lateinit var peek: ImageView             // the neighbour trailing behind
    private lateinit var counter: TextView
    private lateinit var date: TextView
    private lateinit var favoriteButton: ImageView
    private lateinit var histCard: LinearLayout      // the histogram card, moved between levels by placeHistogram
    /**
     * Every view the full view hides and restores. The photo frame is not in it, so the photo
     * stays on screen.
     */
    private lateinit var chrome: List<View>
    private lateinit var recipeChips: LinearLayout
    private lateinit var exposureLine: TextView
    private lateinit var edgeFilm: TextView
    private lateinit var edgeFrame: TextView
    // Sheet levels: 0 hidden, 1 histogram only, 2 histogram and the archive.
    private var detailsFor: Uri? = null          // the photo the archive rows were built for
    /**
     * Cleared when a new load starts and set together when it lands, so fillDetails and openFrames
     * never see the previous photo's data meanwhile.
     */
    private var shot: ShotInfo? = null
    private var shotLog: ShotLog? = null
    private lateinit var detailRows: LinearLayout   // level 2: the archive
    private lateinit var detailScroll: ScrollView
    // The full, copyable archive text.
    private var detailText = ""
    // Which archive sections are unfolded; kept across photos.
    private val expanded = LinkedHashSet<String>()
    private lateinit var panel: LinearLayout           // the sheet itself
    /**
     * Space between the photo and the trailing neighbour during a page drag, in pixels. For
     * example, density 2.625 gives dp(20) = 52.5, rounded to 53.
     */
    private val gap: Float get() = dp(20).toFloat()
    private lateinit var histogram: HistogramView      // the histogram itself, reparented per level (never recreated)
    // Where the histogram card sits on level 2, above the archive rows.
    private val histSlot: LinearLayout by lazy {
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    }
    /**
     * Kept within 0..2 by setPanel. Animation listeners read it at their end to learn whether the
     * user changed level during the slide.
     */
    private var panelLevel = 0
    /**
     * Set in onPause, so onResume reloads only after a real pause and not on the first resume
     * after onCreate's own reload.
     */
    private var paused = false
    // Set when a slide lands: the next image has already been painted into
    // `image`, so show() must not fade it in again.
    private var arrived = false
    /**
     * The running sheet animation. setPanel cancels it before starting another, so two animators
     * never drive the panel at once.
     */
    private var sheetAnim: Animator? = null
    // A blurred copy of the photo behind the sheet, clipped to the sheet by syncFrost.
    private val frost by lazy {
        // Set as the lazy block runs. Callbacks check frostReady before frost, so reading the flag
        // never builds the view from inside a callback.
        frostReady = true
        object : View(this) {
            override fun onDraw(canvas: Canvas) {
                canvas.save()
                // Shifts by the photo's drag offset, so the blurred copy lines up with the photo
                // while it is being paged.
                canvas.translate(image.translationX, 0f)
                // Paints the photo view itself into this canvas. The blur is then applied to the
                // result by the view's render effect.
                image.draw(canvas)
                canvas.restore()
            }
        }.apply { visibility = View.GONE }.also {
            // RenderEffect exists from API 31. The blur radius is 36 dp on both axes, and CLAMP
            // extends edge pixels instead of fading to transparent at the borders.
            if (Build.VERSION.SDK_INT >= 31) {
                it.setRenderEffect(RenderEffect.createBlurEffect(dp(36).toFloat(), dp(36).toFloat(),
                    Shader.TileMode.CLAMP))
            } else {
                // Without RenderEffect the frost is a plain backdrop.
                it.setBackgroundColor(Style.BG)
            }
        }
    }
    private var frostReady = false
    private val glassVeil: Int
        get() = Style.BG and 0xFFFFFF or (if (Style.palette.light) 0xB8000000.toInt() else 0xA6000000.toInt())
    private val glassCard: Int
        get() = Style.TEXT and 0xFFFFFF or (if (Style.palette.light) 0x10000000 else 0x14000000)

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)

        // Each extra falls back when missing: index 0, no favourites or private filter, and a null
        // film.
        index = intent.getIntExtra(INDEX, 0)
        favoritesOnly = intent.getBooleanExtra(FAVORITES, false)
        film = intent.getStringExtra(FILM)
        privateOnly = intent.getBooleanExtra(PRIVATE, false)

        image = ZoomImageView(this).apply {
            // dir is added to index and show clamps the result. A swipe past either end keeps the
            // same uri, so show returns before decoding again.
            onSwipe = { dir -> show(index + dir) }
            // A vertical swipe moves the sheet by one level, and setPanel clamps the result to
            // 0..2.
            onSwipeVertical = { dir -> setPanel(panelLevel + dir) }
            onDrag = { dx -> dragPage(dx) }
            onDragEnd = { dx, vx -> releasePage(dx, vx) }
            // The frost repaints the photo, so it follows any change to how it is displayed.
            onDisplayChanged = { if (frostReady && frost.visibility == View.VISIBLE) frost.invalidate() }
            // A tap toggles the full view, and setFullView ignores a call that matches the current
            // state.
            onTap = { setFullView(!immersive) }
        }
        // Added to photoFrame before image, so the neighbour it shows slides in from behind the
        // photo.
        peek = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.INVISIBLE
        }

        counter = TextView(this).apply {
            textSize = 14f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            setTextColor(Style.TEXT)
            gravity = Gravity.CENTER
        }
        date = TextView(this).apply {
            textSize = 11f
            setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER
        }

        // show replaces its icon and description for every photo to match the favourite flag.
        favoriteButton = iconButton(Icon.Kind.HEART, "收藏") { toggleFavorite() }
        histogram = HistogramView(this)
        detailRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The sheet is an anonymous subclass so that every layout pass, including the height steps
        // of a level animation, re-clips the frost.
        panel = object : LinearLayout(this) {
            // Keeps the frost clipped to the sheet whenever the sheet is laid out again.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)
                syncFrost()
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            // A translucent veil with a hairline along the top edge.
            background = LayerDrawable(arrayOf(
                ColorDrawable(glassVeil),
                GradientDrawable().apply { setColor(Style.HAIRLINE) }
            )).apply {
                // Layer 1 is the hairline, pinned to the top and stretched across. Its height is
                // half a dp but at least 1 px; at density 1, dp(1)/2 is 0 and becomes 1.
                setLayerGravity(1, Gravity.FILL_HORIZONTAL or Gravity.TOP)
                setLayerHeight(1, maxOf(1, dp(1) / 2))
            }
            setPadding(dp(16), dp(8), dp(16), dp(10))
            // Hidden until setPanel first raises it.
            visibility = View.GONE
            // The drag handle stays child 0, so placeHistogram can put the histogram card back at
            // index 1 right under it.
            addView(View(this@ViewerActivity).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat()
                    setColor(Style.TEXT_3)
                }
            }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(10)
            })
            // Starts as a direct child of the panel, which is the level-1 layout; placeHistogram
            // moves it into histSlot for level 2.
            histCard = LinearLayout(this@ViewerActivity).apply {
                orientation = LinearLayout.VERTICAL
                background = Style.surface(this@ViewerActivity, glassCard, 14f)
                setPadding(dp(12), dp(10), dp(12), dp(8))
                addView(sectionTitle("直方图"))
                addView(histogram, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(118)
                ).apply { topMargin = dp(6) })
            }
            addView(histCard)
            // Holds histSlot above detailRows, so on level 2 the histogram card scrolls together
            // with the archive rows.
            detailScroll = ScrollView(this@ViewerActivity).apply {
                isVerticalScrollBarEnabled = false
                isVerticalFadingEdgeEnabled = true
                setFadingEdgeLength(dp(16))
                val wrap = LinearLayout(this@ViewerActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(histSlot, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(detailRows, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                }
                addView(wrap)
            }
            // Height 0 with weight 1 lets the scroll take whatever height is left once setPanel
            // fixes the panel's height for level 2.
            addView(detailScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                .apply { topMargin = dp(10) })
        }

        // — the top bar —
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
            addView(iconButton(Icon.Kind.BACK, "返回") { finish() },
                LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(LinearLayout(this@ViewerActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(counter)
                addView(date)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(iconButton(Icon.Kind.ROTATE, "旋转照片（顺时针 90°）") { rotate() },
                LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(favoriteButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        }

        // — the edge stamps below the photo —
        edgeFilm = edgeText()
        edgeFrame = edgeText()
        // The strip under the photo. The film name takes the free width on the left and the frame
        // number sits on the right; show refills both.
        val edge = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFF121110.toInt())
            setPadding(dp(12), 0, dp(12), 0)
            addView(edgeFilm, LinearLayout.LayoutParams(0, -2, 1f))
            addView(edgeFrame)
        }

        // show fills this with one chip per recipe step. It sits in a horizontal scroll, so long
        // recipes scroll instead of wrapping.
        recipeChips = LinearLayout(this@ViewerActivity)
        exposureLine = TextView(this@ViewerActivity).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextColor(Style.TEXT_2)
            setPadding(0, dp(10), 0, 0)
        }

        val meta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(12))
            addView(HorizontalScrollView(this@ViewerActivity).apply {
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength((28 * resources.displayMetrics.density).toInt())
                isHorizontalScrollBarEnabled = false
                addView(recipeChips)
            })
            addView(exposureLine)
        }

        // — the action bar: equal 60dp cells —
        val act = LinearLayout(this).apply {
            setPadding(dp(8), dp(4), dp(8), dp(4))
            // Five equal-width actions. The info action opens level 2 from level 0 or 1 and closes
            // the sheet from level 2.
            listOf(Triple(Icon.Kind.SHARE, "分享", { shareMenu() }),
                   Triple(Icon.Kind.EDIT, "编辑", { openEditor() }),
                   Triple(Icon.Kind.FRAME, "边框", { openFrames() }),
                   Triple(Icon.Kind.INFO, "信息", { setPanel(if (panelLevel == 2) 0 else 2) }),
                   Triple(Icon.Kind.TRASH, "删除", { trash() })
            ).forEach { (kind, label, click) ->
                addView(action(kind, label, click), LinearLayout.LayoutParams(0, dp(60), 1f))
            }
        }
        val hairline = Style.hairline(this)

        // Everything that the full view hides.
        chrome = listOf(bar, edge, meta, hairline, act)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Style.BG)
            // The numeric layout sizes -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(bar, LinearLayout.LayoutParams(-1, dp(56)))
            photoFrame = FrameLayout(this@ViewerActivity).apply {
                setBackgroundColor(0xFF121110.toInt())
                // Children stack in the order they are added: peek at the back, then the photo,
                // the frost, and the sheet on top.
                addView(peek, FrameLayout.LayoutParams(-1, -1))
                addView(image, FrameLayout.LayoutParams(-1, -1))
                // The frost sits between the photo and the panel.
                addView(frost, FrameLayout.LayoutParams(-1, -1))
                addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            }
            // Height 0 with weight 1 gives the photo frame all the height the bars leave.
            addView(photoFrame, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(edge, LinearLayout.LayoutParams(-1, dp(20)))
            addView(meta)
            addView(hairline, LinearLayout.LayoutParams(-1, 1))
            addView(act)
            // Insets become padding on root. The navigation bars, counted even while hidden, are
            // combined with the display cutout by taking the larger value on each side.
            // setFullView calls requestApplyInsets so this runs again when immersive changes.
            setOnApplyWindowInsetsListener { v, insets ->
                // The full view ignores the bars entirely.
                val pad = if (immersive) Insets.NONE else Insets.max(
                    insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()),
                    insets.getInsets(WindowInsets.Type.displayCutout())
                )
                v.setPadding(pad.left, pad.top, pad.right, pad.bottom)
                insets
            }
        }
        setContentView(root)
        // Fills photos and shows the photo at index once the list has loaded; until then the
        // labels and image stay empty.
        reload()
    }

    /**
     * The full view: everything but the photo fades out over 220 ms, the
     * backgrounds go black and the system bars are hidden.
     */
    private fun setFullView(on: Boolean) {
        if (on == immersive) return
        immersive = on
        // Entering the full view closes the sheet first, so it is not left over the black
        // backdrop.
        if (on && panelLevel > 0) setPanel(0)

        // Keep the photo in place while the chrome around it changes.
        image.holdPlace()
        // The fade covers the chrome visibility changes made in the next statements. The photo and
        // the neighbour are excluded, so they are not faded.
        TransitionManager.beginDelayedTransition(root, TransitionSet().apply {
            addTransition(Fade())
            duration = 220
            interpolator = DecelerateInterpolator()
            excludeTarget(image, true)
            excludeTarget(peek, true)
        })
        chrome.forEach { it.visibility = if (on) View.GONE else View.VISIBLE }

        // Transitions do not animate background colours, so they are eased here.
        val rootTo = if (on) Color.BLACK else Style.BG
        val plateTo = if (on) Color.BLACK else 0xFF121110.toInt()
        // Starting from the current colour lets a toggle reversed mid-fade continue from where it
        // is. It falls back to the target colour when the background is not a plain ColorDrawable.
        val rootFrom = (root.background as? ColorDrawable)?.color ?: rootTo
        val plateFrom = (photoFrame.background as? ColorDrawable)?.color ?: plateTo
        // Any earlier colour fade is cancelled, so two animators never write the backgrounds at
        // once.
        fade?.cancel()
        fade = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
            val argb = ArgbEvaluator()
            addUpdateListener {
                val k = it.animatedFraction
                root.setBackgroundColor(argb.evaluate(k, rootFrom, rootTo) as Int)
                photoFrame.setBackgroundColor(
                    argb.evaluate(k, plateFrom, plateTo) as Int)
            }
        }.also { it.start() }
        // Skipped when insetsController is null. Entering hides all system bars, which a swipe
        // reveals for a while. Leaving shows the navigation bars.
        window.insetsController?.apply {
            if (on) {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            } else {
                show(WindowInsets.Type.navigationBars())
            }
        }
        // Runs the root insets listener again, which reads immersive and now drops or restores the
        // padding.
        root.requestApplyInsets()
    }

    /**
     * Whether the full view is on. It is read by the inset listener, the tap callback and back
     * handling.
     */
    private var immersive = false

    /** Back first leaves the full view, then the viewer. */
    @Deprecated("back first leaves immersive viewing")
    override fun onBackPressed() {
        if (immersive) setFullView(false) else super.onBackPressed()
    }

    /**
     * The running background colour animation of setFullView.
     */
    private var fade: Animator? = null

    override fun onPause() { super.onPause(); paused = true }
    /**
     * Reloads after a pause, since the list may have changed meanwhile. show keeps index within
     * the new list.
     */
    override fun onResume() { super.onResume(); if (paused) { paused = false; reload() } }

    override fun onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones on both executors.
        loader.shutdownNow()
        previewLoader.shutdownNow()
        super.onDestroy()
    }

    /**
     * The drag itself: the photo follows the finger and the neighbour's
     * preview trails in behind it.
     */
    private fun dragPage(dx: Float) {
        // Cancels any settle animation left from the previous release, so the finger takes over
        // from the current position.
        image.animate().cancel(); peek.animate().cancel()
        // The frost repaints the photo at its translation, so it is invalidated on every drag
        // step.
        if (frostReady && frost.visibility == View.VISIBLE) frost.invalidate()
        // With no neighbour in that direction the photo only rubber-bands.
        val dir = if (dx < 0) 1 else -1
        val next = neighbour(dir)
        // For example, a 200 px drag at either end of the list moves the photo only 50 px.
        val shown = if (next == null) dx * 0.25f else dx
        image.translationX = shown
        if (next == null) { peek.visibility = View.INVISIBLE; return }
        // The bitmap is swapped only when the neighbour changes or nothing was ready last time,
        // using the uri kept in tag. An undecoded preview reads as null, so the check retries on
        // each drag step.
        if (peek.tag != next.uri || peek.drawable == null) {
            peek.setImageBitmap(previews[next.uri])
            peek.tag = next.uri
        }
        peek.visibility = View.VISIBLE
        // The neighbour sits one page (width plus gap) beyond the photo on its own side. With
        // width 1080, gap 53 and dx -300, it is at -300 + 1133 = 833.
        peek.translationX = shown + dir * (image.width + gap)
    }

    private fun releasePage(dx: Float, vx: Float) {
        val dir = if (dx < 0) 1 else -1
        val next = neighbour(dir)
        // One page, the distance the photo travels to leave the screen completely.
        val width = image.width + gap
        // A fling commits at a shorter drag.
        val fast = abs(vx) > 900f && sign(vx) == sign(dx)
        // A page change needs a neighbour and either a drag over 30% of the width or a fast fling.
        // At width 1080 a drag commits at 324 px, or at dx -100 with vx -1200.
        val settle = next != null && dx != 0f && (abs(dx) > image.width * 0.30f || fast)
        if (settle) {
            val duration = if (fast) 180L else 240L
            // The photo leaves by a full page on the side away from dir while the neighbour moves
            // to 0, both with the same duration.
            image.animate().translationX(-dir * width).setDuration(duration)
                .setInterpolator(DecelerateInterpolator(1.6f)).start()
            peek.animate().translationX(0f).setDuration(duration)
                .setInterpolator(DecelerateInterpolator(1.6f))
                .withEndAction {
                    // Land the already-decoded preview right away; show() then
                    // skips the fade-in.
                    val landed = previews[next!!.uri]
                    image.translationX = 0f
                    if (landed != null) {
                        image.setImageBitmap(landed)
                        arrived = true
                    }
                    peek.visibility = View.INVISIBLE; peek.translationX = 0f
                    // keepImage is false, so the full decode is requested even though the preview
                    // already shows.
                    show(index + dir, keepImage = false)
                }.start()
        } else {
            // Snaps back: the photo overshoots slightly while the neighbour returns one page away
            // and is then hidden.
            image.animate().translationX(0f).setDuration(220)
                .setInterpolator(OvershootInterpolator(0.8f)).start()
            peek.animate().translationX(dir * width).setDuration(220)
                .withEndAction { peek.visibility = View.INVISIBLE }.start()
        }
    }

    /** Clips the frost to the panel's current, translated bounds. */
    private fun syncFrost() {
        // translationY is not part of the panel's layout bounds, so it is added here to follow the
        // slide.
        val ty = panel.translationY.toInt()
        frost.clipBounds = Rect(
            panel.left, panel.top + ty, panel.right, panel.bottom + ty)
    }

    /** The target height of a sheet level: two thirds of the frame on level 2, the measured panel otherwise. */
    private fun sheetHeight(level: Int): Int {
        // For example, a 1800 px frame gives a 1188 px level-2 sheet.
        if (level == 2) return (photoFrame.height * 0.66f).toInt()
        // Other levels measure the panel at the frame's exact width and at most its height, which
        // gives the wrap height of the current children. Callers arrange the children for that
        // level first.
        val w = View.MeasureSpec.makeMeasureSpec(photoFrame.width, View.MeasureSpec.EXACTLY)
        panel.measure(w, View.MeasureSpec.makeMeasureSpec(photoFrame.height,
            View.MeasureSpec.AT_MOST))
        return panel.measuredHeight
    }

    /** Moves the histogram card into the scroll on level 2, back under the handle otherwise. */
    private fun placeHistogram(level: Int) {
        val wantScroll = level == 2
        val host = if (wantScroll) histSlot else panel
        // The card is already in the wanted parent, so nothing moves.
        if (histCard.parent === host) return
        (histCard.parent as? ViewGroup)?.removeView(histCard)
        // Index 1 puts the card right below the drag handle and above detailScroll.
        if (host === panel) panel.addView(histCard, 1,
            LinearLayout.LayoutParams(-1, -2))
        else histSlot.addView(histCard, LinearLayout.LayoutParams(-1, -2)
            .apply { bottomMargin = dp(8) })
    }

    /** 0 hidden, 1 the histogram, 2 the archive. */
    private fun setPanel(level: Int) {
        val old = panelLevel
        // old tells a first raise apart from a change between visible levels.
        panelLevel = level.coerceIn(0, 2)

        // Not laid out yet: try again once the frame has a size.
        if (photoFrame.height <= 0) {
            // The retry first restores old, so it runs with the same starting level as this call.
            photoFrame.post {
                panelLevel = old
                setPanel(level)
            }
            return
        }
        sheetAnim?.cancel()
        val ease = PathInterpolator(0.2f, 0f, 0f, 1f)
        val lp = panel.layoutParams as FrameLayout.LayoutParams
        val detailLp = detailScroll.layoutParams as LinearLayout.LayoutParams
        // Restores the fill-the-rest sizing of the scroll, in case a previous call changed it.
        detailLp.height = 0
        detailLp.weight = 1f

        // Hiding slides the panel down and fades the frost with it.
        if (panelLevel == 0) {
            // Nothing to hide when the sheet is already gone.
            if (panel.visibility != View.VISIBLE) return
            // Starts from the current offset, so hiding during a raise continues from where the
            // panel is.
            val from = panel.translationY
            sheetAnim = ObjectAnimator.ofFloat(panel,
                View.TRANSLATION_Y, from, panel.height.toFloat()
            ).apply {
                duration = 240
                interpolator = AccelerateInterpolator(1.4f)
                // Each frame re-clips the frost to the moving panel and fades it out with the
                // slide.
                addUpdateListener {
                    syncFrost()
                    frost.alpha = 1f - it.animatedFraction
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The sheet was raised again during the slide.
                        if (panelLevel != 0) return
                        // Only reached when the level is still 0. The offset and alpha are reset
                        // so the next raise starts from a clean state.
                        panel.visibility = View.GONE
                        frost.visibility = View.GONE
                        panel.translationY = 0f
                        frost.alpha = 1f
                    }
                })
                start()
            }
            return
        }
        // Built before any measuring, so level-2 content is present. fillDetails returns early
        // when the rows already match the photo.
        if (panelLevel == 2) fillDetails()
        if (old != 0 && panel.visibility == View.VISIBLE) {
            // Same visible level again, so there is nothing to animate.
            if (old == panelLevel) return
            // Between visible levels the height animates.
            val startH = panel.height
            if (panelLevel == 2) {
                placeHistogram(2)
                detailScroll.visibility = View.VISIBLE
            } else {
                // Going down to level 1 scrolls the archive back to the top, so the histogram card
                // there stays in view while the sheet shrinks.
                detailScroll.smoothScrollTo(0, 0)
            }
            val target: Int
            if (panelLevel == 2) {
                target = sheetHeight(2)
            } else {
                // Measure level 1 as it will be laid out, then restore level 2 for the animation.
                detailScroll.visibility = View.GONE
                placeHistogram(1)
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                target = sheetHeight(1)
                // The level-2 layout is restored so the card stays visible in the scroll while
                // shrinking; onAnimationEnd makes the switch final.
                placeHistogram(2)
                detailScroll.visibility = View.VISIBLE
            }
            // Fixing the height to startH before animating avoids a jump when lp.height was
            // WRAP_CONTENT.
            lp.height = startH
            panel.layoutParams = lp
            sheetAnim = ValueAnimator.ofInt(startH, target).apply {
                duration = 320; interpolator = ease
                // Each step re-applies the layout params. The resulting layout pass also re-clips
                // the frost through the panel's onLayout.
                addUpdateListener { lp.height = it.animatedValue as Int; panel.layoutParams = lp }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The switch to level 1 is finished only if the level is still 1; if the
                        // user went back to 2, the level-2 layout stays.
                        if (panelLevel == 1) {
                            placeHistogram(1)
                            detailScroll.visibility = View.GONE
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            panel.layoutParams = lp
                        }
                    }
                })
                start()
            }
            return
        }
        // First raise: size the panel, then slide it up from below.
        placeHistogram(panelLevel)
        detailScroll.visibility = if (panelLevel == 2) View.VISIBLE else View.GONE
        lp.height = if (panelLevel == 2) sheetHeight(2) else ViewGroup.LayoutParams.WRAP_CONTENT
        panel.layoutParams = lp
        // The slide distance is the panel's own height, so it starts just below the frame's bottom
        // edge. At level 2 this equals the 66% height set above.
        val from = sheetHeight(panelLevel).toFloat()
        panel.visibility = View.VISIBLE
        frost.visibility = View.VISIBLE
        panel.translationY = from
        // The frost starts transparent and is invalidated, so its first visible frame shows the
        // current photo.
        frost.alpha = 0f
        frost.invalidate()
        sheetAnim = ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, from, 0f).apply {
            duration = 360; interpolator = ease
            addUpdateListener {
                syncFrost()
                frost.alpha = it.animatedFraction
            }
            start()
        }
    }

    private fun reload() {
        // The filtered list is built inside the background block and handed to the UI thread. show
        // then clamps index, so a list that shrank still lands on a valid photo.
        later(loader) {
            val all = Photos.filter(Photos.list(this, favoritesOnly), film, privateOnly)
            // keepImage is false, so the photo is decoded again even at the same uri, for example
            // after a rotation changed the file.
            runOnUiThread { photos = all; show(index, keepImage = false) }
        }
    }

    /**
     * Null only while photos is empty.
     */
    private fun current(): Photos.Photo? = photos.getOrNull(index)

    private fun show(newIndex: Int, keepImage: Boolean = true) {
        if (photos.isEmpty()) { finish(); return }   // every photo was trashed
        // The uri shown before this call, compared below to skip decoding the same photo again.
        val prev = current()?.uri
        index = newIndex.coerceIn(0, photos.lastIndex)
        val p = photos[index]
        val number = photos.size - index           // frame numbers count up from the oldest photo
        counter.text = "${index + 1} / ${photos.size}"
        // taken is multiplied by 1000 because Date takes milliseconds.
        date.text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(p.taken * 1000))
        favoriteButton.setImageDrawable(Icon(
            Icon.Kind.HEART, if (p.favorite) Style.ACCENT else Style.TEXT, filled = p.favorite))
        favoriteButton.contentDescription = if (p.favorite) "取消收藏" else "收藏"

        // Any film name other than the one excluded literal or an empty string gets its display
        // name. Otherwise the strip reads DIGITAL. Either way the text is upper-cased.
        edgeFilm.text = (Photos.filmOf(p).takeUnless { it == "直出" || it.isEmpty() }
            ?.let { CanisterView.displayName(it) } ?: "DIGITAL").uppercase()
        // For example, with 10 photos and index 3, number is 7 and the strip reads 7  ▸7A.
        edgeFrame.text = "$number  ▸${number}A"

        // The recipe as chips; film stock names get their display names.
        recipeChips.removeAllViews()
        // Steps are split on the spaced middle dot, trimmed, and empty ones dropped, so a blank
        // description gives no chips.
        val steps = p.description.split(" · ").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEach { step ->
            val label = if (step.startsWith("kodak") || step.startsWith("fuji"))
                CanisterView.displayName(step) else step
            recipeChips.addView(TextView(this).apply {
                text = label
                textSize = 12f
                setTextColor(Style.TEXT)
                gravity = Gravity.CENTER
                includeFontPadding = false
                setPadding(dp(10), dp(5), dp(10), dp(5))
                background = Style.surface(this@ViewerActivity, Style.SURFACE_2, 13f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMarginEnd(dp(6)) })
        }
        // Runs before the early return, so even showing the same photo again refreshes the
        // neighbour previews.
        preloadNeighbours()

        // Same photo shown again: the pixels are already right.
        if (keepImage && prev == p.uri) return

        // A newer request makes this one's result stale.
        request++
        val grabbed = request
        // Cleared at once, so the archive and the frame screen use none of the previous photo's
        // data until the load lands.
        shot = null; shotLog = null
        later(loader) {
            // A failed decode gives null, and setImageBitmap(null) then clears the image rather
            // than aborting the load.
            val bitmap = runCatching {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(contentResolver, p.uri)
                ) { decoder, info, _ ->
                    // At most 4096 px on the long side.
                    val f = min(1f, 4096f / max(
                        info.size.width, info.size.height))
                    // For example, 6000 × 4000 gives f = 0.6827 and a 4096 × 2730 target. A 3000 ×
                    // 2000 photo keeps f = 1 and its full size.
                    decoder.setTargetSize((info.size.width * f).toInt(),
                                          (info.size.height * f).toInt())
                }
            }.getOrNull()
            // The histogram is read from a small software decode of its own.
            val counts = runCatching {
                val small = ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(contentResolver, p.uri)
                ) { decoder, info, _ ->
                    val f = min(1f, 768f / max(
                        info.size.width, info.size.height))
                    // For example, 6000 × 4000 becomes 768 × 512. max(1, …) keeps a very thin
                    // image from getting a zero dimension.
                    decoder.setTargetSize(max(1, (info.size.width * f).toInt()),
                                          max(1, (info.size.height * f).toInt()))
                    // A software bitmap keeps its pixels readable from the CPU, which a hardware
                    // bitmap does not allow.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
                // The small bitmap is recycled as soon as the counts are taken. A failure anywhere
                // in this block leaves counts null.
                HistogramPainter.of(small, 256, 768).also { small.recycle() }
            }.getOrNull()
            // Both are read inside the same background block as the decodes, before anything
            // reaches the UI thread.
            val s = ShotInfo.read(this, p.uri)
            val l = ShotLog.load(this, p.name)
            runOnUiThread {
                if (grabbed != request) return@runOnUiThread   // finger moved on
                image.setImageBitmap(bitmap)
                Edr.fitWindow(window, bitmap)

                // A landed slide already shows the photo, so it is not faded in again.
                if (!arrived) {
                    image.alpha = 0f
                    image.animate().alpha(1f).setDuration(160).start()
                }
                // Cleared after every applied load, so only the one load that follows a landed
                // slide skips the fade.
                arrived = false
                // Called again now that this photo is shown, dropping previews that are no longer
                // adjacent.
                preloadNeighbours()
                histogram.setHistogram(counts)
                shot = s; shotLog = l
                // Missing values are skipped, and 35 mm-equivalent focal length wins over the real
                // one. ISO 200, f 2.8 and focal35 28 with no shutter text give ISO 200   ƒ2.8
                // 28mm. With nothing at all, the fallback text shows.
                exposureLine.text = listOf(
                    s?.iso?.let { "ISO $it" }, s?.shutterText, s?.fNumber?.let { "ƒ%.1f".format(it) },
                    s?.focal35?.let { "${it}mm" } ?: s?.focalMm?.let { "%.1fmm".format(it) },
                ).filterNotNull().joinToString("   ").ifEmpty { "没有曝光数据" }

                // Forces fillDetails to rebuild with the new shot and log. It runs at once only
                // while level 2 is showing, otherwise on the next raise.
                detailsFor = null
                if (panelLevel == 2) fillDetails()
            }
        }
    }

    /**
     * Ticket counter for show, touched only on the UI thread.
     */
    private var request = 0

    /**
     * Null past either end of the list.
     */
    private fun neighbour(dir: Int): Photos.Photo? = photos.getOrNull(index + dir)

    /**
     * Neighbour previews keyed by uri. The map is concurrent because preview tasks write to it
     * while the UI thread reads and prunes it.
     */
    private val previews = ConcurrentHashMap<Uri, Bitmap>()

    /**
     * Keep the two neighbours decoded, so a swipe lands on pixels instead of a
     * wait. Previews of anything else are dropped.
     */
    private fun preloadNeighbours() {
        // The current photo is kept too, so the preview that just landed on screen is not dropped.
        val needed = listOfNotNull(
            neighbour(-1),
            neighbour(1),
            current()
        ).map { it.uri }.toSet()
        // Removing keys through the key-set view removes their entries, releasing previews that
        // are no longer adjacent.
        previews.keys.retainAll(needed)
        listOfNotNull(neighbour(-1), neighbour(1)).forEach { n ->
            if (previews.containsKey(n.uri)) return@forEach
            later(previewLoader) {
                runCatching {
                    ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(contentResolver, n.uri)
                    ) { d, info, _ ->
                        val f = min(1f, 1600f / max(
                            info.size.width, info.size.height))
                        // For example, 6000 × 4000 gives a 1600 × 1066 preview.
                        d.setTargetSize((info.size.width * f).toInt(),
                                        (info.size.height * f).toInt())
                    }
                }.getOrNull()?.also { previews[n.uri] = it }
            }
        }
    }

    private fun toggleFavorite() {
        val p = current() ?: return
        later(loader) {
            // A returned intent means the system must confirm. The reload then happens in
            // onActivityResult instead of here.
            val intent = Photos.setFavorite(this, listOf(p), !p.favorite)
            runOnUiThread { if (intent != null) ask(intent) else reload() }
        }
    }

    /** Builds the archive: a grid of key facts and foldable sections. */
    private fun fillDetails() {
        val p = current() ?: return
        val s = shot
        // Section name to rows. Insertion order is kept, so sections are shown and copied in the
        // order added.
        val rest = LinkedHashMap<String, List<Pair<String, String>>>()

        // The regex takes what follows FILM_, eight digits, six digits and an optional three-digit
        // group, up to .jpg. FILM_12345678_123456_warm-grain.jpg gives warm grain, and a name that
        // does not match gives a dash.
        val recipe = p.description.ifEmpty {
            // Without a description the recipe is read from the file name.
            Regex("^FILM_\\d{8}_\\d{6}(?:_\\d{3})?_(.+)\\.jpg$")
                .find(p.name)?.groupValues?.get(1)?.replace('-', ' ') ?: "—"
        }
        // Uses the EXIF time in milliseconds when known, else the stored seconds scaled to
        // milliseconds.
        val at = DateFormat.getDateTimeInstance().format(Date(
            s?.takenMs ?: p.taken * 1000))
        // For example, a 6000 × 4000 photo gives a size row ending in 24.0 MP.
        rest["照片"] = listOf(
            "配方" to recipe,
            "拍摄时间" to at,
            "尺寸" to "${p.width} × ${p.height}（%.1f MP）".format(p.width * p.height / 1e6),
            "文件大小" to Formatter.formatShortFileSize(this, p.bytes),
            "文件名" to p.name,
            "位置" to Photos.location(p),
        )

        // Make and model are joined by a space, skipping whichever is missing.
        val exifCamera = listOfNotNull(s?.make, s?.model).joinToString(" ")
        val exp = listOf(s?.fNumber?.let { "f/%.1f".format(it) }, s?.shutterText, s?.iso?.let { "ISO $it" })
            .filterNotNull().joinToString(" · ")
        val lens = listOf(s?.focalMm?.let { "%.1f mm".format(it) }, s?.focal35?.let { "等效 $it mm" })
            .filterNotNull().joinToString(" · ")
        rest["EXIF"] = listOf(
            "曝光" to exp.ifEmpty { "—" },
            "焦距" to lens.ifEmpty { "—" },
            "相机" to exifCamera.ifEmpty { "—" },
        )

        // The archive views are only rebuilt when the photo changes.
        if (detailsFor == p.uri) return
        // The photo and EXIF sections above are rebuilt on every call but only used past this
        // point. Rows already built for this photo, and detailText, are kept as they are.
        detailsFor = p.uri

        val log = shotLog
        // Log sections follow the photo and EXIF sections. Without a log, a single explanatory
        // section takes their place.
        if (log != null) {
            for ((name, rows) in log.sections) rest[name] = rows.toList()
        } else {
            rest["拍摄档案"] = listOf("说明" to "这张照片没有拍摄档案（档案功能加入之前拍的）")
        }

        // Plain-text copy of every section: the name in brackets, one key and value per line, a
        // blank line between sections, and the trailing whitespace trimmed.
        detailText = buildString {
            rest.forEach { (name, rows) ->
                append("【").append(name).append("】\n")
                rows.forEach { (k, v) -> append(k).append("：").append(v).append('\n') }
                append('\n')
            }
        }.trimEnd()

        // ── key facts, three to a row ───────────────────────────────
        detailRows.removeAllViews()
        // Six key facts chunked by three give two rows. Cells share the width equally, with a
        // margin before all but the first.
        listOf(
            "光圈" to (s?.fNumber?.let { "ƒ/%.1f".format(it) } ?: "—"),
            "快门" to (s?.shutterText ?: "—"),
            "ISO" to (s?.iso?.toString() ?: "—"),
            "焦距" to (s?.focal35?.let { "$it mm" } ?: s?.focalMm?.let { "%.1f mm".format(it) } ?: "—"),
            "尺寸" to "%.1f MP".format(p.width * p.height / 1e6),
            "大小" to Formatter.formatShortFileSize(this, p.bytes),
        ).chunked(3).forEach { row ->
            detailRows.addView(LinearLayout(this).apply {
                row.forEachIndexed { i, (k, v) ->
                    addView(LinearLayout(this@ViewerActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = Style.surface(this@ViewerActivity, glassCard, 12f)
                        setPadding(dp(12), dp(9), dp(12), dp(9))
                        addView(text(k, Style.TEXT_2).apply { textSize = 11f })
                        addView(text(v, Style.TEXT).apply {
                            textSize = 16f
                            typeface = Style.medium
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            Style.numeric(this)
                        })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (i > 0) marginStart = dp(8)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }

        // ── the archive ─────────────────────────────────────────────
        detailRows.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(2), dp(6), 0, dp(4))
            // The heading counts every section, including the photo and EXIF ones.
            addView(sectionTitle("拍摄档案 · ${rest.size} 类"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("复制全部") { copyDetails() }.apply {
                setPadding(dp(12), 0, dp(12), 0)
                setTextColor(Style.ACCENT)
                background = Style.surface(
                    this@ViewerActivity, glassCard, 14f)
            }, LinearLayout.LayoutParams(-2, dp(28)))
        })
        // One card per section, holding a header row that folds the body and the body itself.
        rest.forEach { (name, rows) ->
            val body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), 0, dp(14), dp(8))
                // Sections named in expanded open already filled, so a section opened on one photo
                // stays open on the next.
                visibility = if (name in expanded) View.VISIBLE else View.GONE
                // Rows are built when a section is first opened.
                if (name in expanded) fillBody(this, rows)
            }
            val chev = ImageView(this).apply {
                setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.TEXT_2, 1.8f))
                rotation = if (name in expanded) 90f else 0f
            }
            detailRows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Style.surface(
                    this@ViewerActivity, glassCard, 14f)
                addView(LinearLayout(this@ViewerActivity).apply {
                    setGravity(Gravity.CENTER_VERTICAL)
                    setMinimumHeight(dp(46))
                    setPadding(dp(14), 0, dp(12), 0)
                    addView(TextView(this@ViewerActivity).apply {
                        text = name
                        setTextColor(Style.TEXT)
                        typeface = Style.medium
                        textSize = 14f
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TextView(this@ViewerActivity).apply {
                        text = rows.size.toString()
                        setTextColor(Style.TEXT_3)
                        textSize = 12f
                    })
                    addView(chev, LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        setMarginStart(dp(8))
                    })
                    setOnClickListener {
                        // Opening fills the body on first use, while closing only hides it. The
                        // set of open names is updated to match.
                        val opening = body.visibility != View.VISIBLE
                        if (opening) fillBody(body, rows)
                        body.visibility = if (opening) View.VISIBLE else View.GONE
                        if (opening) expanded.add(name) else expanded.remove(name)
                        chev.animate().rotation(if (opening) 90f else 0f)
                            .setDuration(180).start()
                    }
                }, LinearLayout.LayoutParams(-1, -2))
                addView(body, LinearLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(-1, -2)
                .apply { bottomMargin = dp(8) })
        }
    }

    private fun fillBody(body: LinearLayout, rows: List<Pair<String, String>>) {
        // A body is filled only once, so opening a section again reuses its rows.
        if (body.childCount > 0) return
        rows.forEachIndexed { i, (k, v) ->
            if (i > 0) body.addView(Style.hairline(this),
                LinearLayout.LayoutParams(-1, 1))
            body.addView(LinearLayout(this).apply {
                setPadding(0, dp(7), 0, dp(7))
                addView(text(k, Style.TEXT_2).apply { textSize = 12.5f },
                    LinearLayout.LayoutParams(0, -2, 1f))
                // Values take 1.5 parts of the width to the key's 1, are right-aligned, and can be
                // selected to copy a single value.
                addView(text(v, Style.TEXT).apply {
                    gravity = Gravity.END
                    setTextIsSelectable(true)
                    Style.numeric(this)
                }, LinearLayout.LayoutParams(0, -2, 1.5f)
                    .apply { marginStart = dp(10) })
            })
        }
    }

    private fun sectionTitle(s: String) = text(s, Style.TEXT_2).apply {
        textSize = 12f; typeface = Style.medium
        letterSpacing = 0.04f
    }

    private fun copyDetails() {
        // Rebuilds if needed so detailText matches the current photo before copying.
        fillDetails()
        // Returns quietly when no clipboard service is available.
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("拍摄档案", detailText))
        Toast.makeText(this, "已复制拍摄档案", Toast.LENGTH_SHORT).show()
    }

    private fun text(s: String, color: Int) = TextView(this).apply {
        text = s; textSize = 13f; setTextColor(color)
    }

    // The photo whose rotation is waiting for the system's confirmation.
    private var pendingTurn: Photos.Photo? = null

    /**
     * Turns a photo 90° clockwise. Without [asked] it is the current photo and
     * the view turns along at once; after a confirmation the file is rotated
     * without animating again.
     */
    private fun rotate(asked: Photos.Photo? = null) {
        // asked is set only when onActivityResult repeats a rotation after the system confirmed
        // it.
        val photo = asked ?: current() ?: return
        // Only a direct request turns the view. After a confirmation the view is still turned from
        // the first attempt.
        if (asked == null) image.animate().rotationBy(90f).setDuration(240)
            .setInterpolator(PathInterpolator(0.3f, 0f, 0.1f, 1f)).start()
        later(loader) {
            // Photos.rotate may throw. Wrapping it in a Result lets both outcomes be handled on
            // the UI thread.
            val asking = runCatching { Photos.rotate(this, photo) }
            runOnUiThread {
                // A returned intent means the system must confirm; the photo waits in pendingTurn
                // with the view still turned. Without one, after 250 ms (just past the 240 ms
                // turn), the rotation is reset and the rotated file is decoded.
                asking.onSuccess { intent ->
                    if (intent != null) { pendingTurn = photo; ask(intent) }
                    else image.postDelayed({
                        // Reset the view's rotation and show the rotated file.
                        image.rotation = 0f
                        show(index, keepImage = false)
                    }, 250)
                }
                // On failure the view turns back and the exception message is shown.
                asking.onFailure { e ->
                    image.animate().rotation(0f).setDuration(200).start()
                    Toast.makeText(this, "这张照片不能旋转：" + e.message,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Asks the system to confirm a change to a photo the app does not own. */
    private fun ask(request: PendingIntent) =
        startIntentSenderForResult(request.intentSender, 1, null, 0, 0, 0)

    @Deprecated("System confirmation for favourites / recycle bin / rotation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // pendingTurn is read and cleared first, so the result of a favourite or trash
        // confirmation is not taken for a rotation.
        val turning = pendingTurn
        pendingTurn = null
        // A confirmed rotation is carried out by calling rotate again with the remembered photo.
        if (turning != null && resultCode == RESULT_OK) {
            rotate(turning)
            return
        }
        // A declined rotation turns the view back. Every outcome other than a confirmed rotation
        // reloads the list.
        if (turning != null) image.animate().rotation(0f).setDuration(200).start()
        reload()
    }

    private fun openEditor() {
        val p = current() ?: return
        // private is true when p.file is set.
        startActivity(Intent(this, EditActivity::class.java)
            .putExtra("uri", p.uri)
            .putExtra("name", p.name)
            .putExtra("private", p.file != null)
            .putExtra("description", p.description))
    }

    private fun openFrames() {
        val p = current() ?: return
        // frame is the number shown on the edge strip, counted from the end of the list.
        startActivity(Intent(this, FrameActivity::class.java)
            .putExtra("uri", p.uri)
            .putExtra("name", p.name)
            .putExtra("frame", photos.size - index)
            .putExtra("film", Photos.filmOf(p))
            // The EXIF time when known, else the media store's.
            .putExtra("taken", shot?.takenMs ?: p.taken * 1000)
            .putExtra("private", p.file != null)
            .putExtra("description", p.description))
    }

    private fun openWith() {
        val p = current() ?: return
        // Read permission on the uri is granted to whichever app is chosen.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW)
            .setDataAndType(p.uri, "image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "用其他应用打开"))
    }

    private fun share() {
        val p = current() ?: return
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, p.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享照片"))
    }

    /** A sheet offering to send the photo or open it in another app. */
    private fun shareMenu() {
        if (current() == null) return
        // chooser is assigned after the rows are built. The rows' click handlers read it only when
        // tapped, and by then it is set.
        lateinit var chooser: Sheet
        fun row(icon: Icon.Kind, label: String, detail: String, go: () -> Unit) =
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), 0, dp(16), 0)
                background = Style.surface(this@ViewerActivity, Style.SURFACE_2, 16f)
                Style.pressable(this)
                addView(ImageView(this@ViewerActivity).apply {
                    setImageDrawable(Icon(icon, Style.TEXT))
                }, LinearLayout.LayoutParams(dp(24), dp(24)))
                addView(LinearLayout(this@ViewerActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(this@ViewerActivity).apply {
                        text = label; textSize = 15f
                        setTextColor(Style.TEXT)
                        typeface = Style.medium
                    })
                    addView(TextView(this@ViewerActivity).apply {
                        text = detail; textSize = 12f
                        setTextColor(Style.TEXT_2)
                        setPadding(0, dp(3), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMarginStart(dp(14)) })
                addView(ImageView(this@ViewerActivity).apply {
                    setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.TEXT_3))
                }, LinearLayout.LayoutParams(dp(18), dp(18)))
                setOnClickListener { chooser.dismiss(); go() }
            }
        val rows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(18))
            addView(row(Icon.Kind.SHARE, "发送给…",
                "聊天、邮件、附近的设备") { share() },
                LinearLayout.LayoutParams(-1, dp(68)))
            addView(row(Icon.Kind.OPEN, "用其他应用打开",
                "系统相册、修图应用") { openWith() },
                LinearLayout.LayoutParams(-1, dp(68)).apply { topMargin = dp(10) })
        }
        chooser = Sheet(this, "分享", rows)
        chooser.show()
    }

    private fun trash() {
        val p = current() ?: return
        // The trash call runs only after DeleteConfirm calls back. As with favourites, a returned
        // intent leaves the reload to onActivityResult.
        DeleteConfirm.show(this, listOf(p)) {
            later(loader) {
                val intent = Photos.trash(this, listOf(p))
                runOnUiThread { if (intent != null) ask(intent) else reload() }
            }
        }
    }

    /**
     * Rounds to the nearest pixel; 13 dp at density 2.625 is 34.125, giving 34.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    private fun button(text: String, click: () -> Unit) = Button(this).apply {
        this.text = text
        textSize = 13f
        isAllCaps = false
        isSingleLine = true
        // Both the TextView and View minimum sizes are cleared, so the button can be as small as
        // its text and padding allow.
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        setPadding(0, 0, 0, 0)
        Style.textButton(this, 13f)
        setOnClickListener { click() }
    }

    private fun edgeText() = TextView(this).apply {
        textSize = 9f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        setTextColor(0xFFE2A33C.toInt())
        letterSpacing = 0.08f
        maxLines = 1
    }

    private fun iconButton(kind: Icon.Kind, description: String, click: () -> Unit) =
        ImageView(this).apply {
            contentDescription = description
            setImageDrawable(Icon(kind, Style.TEXT))
            setPadding(dp(13), dp(13), dp(13), dp(13))
            background = Style.surface(this@ViewerActivity, 0, 24f)
            setOnClickListener { click() }
        }

    /** An icon over a caption. */
    private fun action(kind: Icon.Kind, label: String, click: () -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            contentDescription = label
            background = Style.surface(this@ViewerActivity, 0, 12f)
            Style.pressable(this)
            addView(ImageView(this@ViewerActivity).apply {
                setImageDrawable(Icon(kind, Style.TEXT))
            }, LinearLayout.LayoutParams(dp(22), dp(22)))
            addView(TextView(this@ViewerActivity).apply {
                text = label
                textSize = 11f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(Style.TEXT_2)
                setPadding(0, dp(5), 0, 0)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            setOnClickListener { click() }
        }

    companion object {
        /**
         * Extra keys read in onCreate for the start index, the favourites filter, the film name
         * and the private filter.
         */
        const val INDEX = "index"
        const val FAVORITES = "favorites"
        const val FILM = "film"
        const val PRIVATE = "private"

        private const val PANEL_TEXT = 0xFFF3EFE7.toInt()

        private const val PANEL_TEXT_2 = 0xFFB4ADA3.toInt()
    }
}
