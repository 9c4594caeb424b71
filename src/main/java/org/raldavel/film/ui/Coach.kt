/*
 * Runs a step-by-step tutorial overlay that sits full-screen above the app, outlines the view each
 * step points at, animates a demo finger over it, and shows a film-styled card with the step's
 * text and buttons. start() shows step 0. After that, next() advances when the primary button is
 * pressed or when event() receives the step's waitFor key, and end() removes the overlay and
 * reports through onEnd. onDraw runs every frame. It re-finds the target rectangle, eases the
 * drawn outline and the card toward it, and draws the gesture demo. dispatchTouchEvent uses the
 * same rectangle to decide whether a touch goes to the card, passes to the views below, or is
 * blocked with a nudge.
 */
package org.raldavel.film.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Coach —— 新手引导浮层：信令框圈住每步要操作的控件，配手势演示，
 * 胶片样式的卡片给出这一步的说明与按钮。
 */
class Coach(
    context: Context,
    private val steps: List<Step>,
    private val onAdvance: (() -> Unit)? = null,
    private val onEnd: (completed: Boolean) -> Unit,
) : FrameLayout(context) {

    /** 无论哪一步，落在这个控件上的触摸都放行给下层；null 表示没有。 */
    var alwaysThrough: (() -> View?)? = null

    /**
     * Describes one tutorial step. The target, anchor and callbacks are lambdas, so every frame
     * asks again for the current view. That way the outline follows views that move, appear or
     * disappear.
     */
    class Step(
        val title: String,
        val body: String,
        /** 信令框指向哪个控件（找不到时卡片居中） */
        val target: (() -> View?)? = null,
        /** 接住用户真操作：收到这个事件才自动推进，否则等点按钮 */
        val waitFor: String? = null,
        val gesture: Gesture = Gesture.NONE,
        /** 底部按钮文案；null 时有 waitFor 显示「跳过这步」，否则「下一步」 */
        val button: String? = null,
        /** 手指落点若和信令框不是同一处，显式给落点 */
        val anchor: (() -> View?)? = null,
        /** 信令框之内的触摸是否放行给下层 */
        val through: Boolean = waitFor != null,
        /** 信令框相对目标的外扩（dp） */
        val padDp: Float = 6f,
        /** 这步亮起时执行；onLeave = 这步退场前执行 */
        val onEnter: (() -> Unit)? = null,
        val onLeave: (() -> Unit)? = null,
        val action: (() -> Unit)? = null, // 按下主按钮时执行，随后推进
        val dwellMs: Long = 320L,   // waitFor 命中到自动推进的停顿
        val place: Place = Place.AUTO, // 卡片相对信令框的落点
    )

    /** 卡片相对信令框的落点 —— auto = 下方放得下放下方，否则上方，再否则贴侧边；
     *  below = 恒下方。 */
    enum class Place { AUTO, BELOW }

    /**
     * Chooses the looping demo that drawFinger plays over the outlined area; NONE draws no finger.
     */
    enum class Gesture { NONE, TAP, HOLD, SWIPE, DRAG, CIRCLE }

    /**
     * Colors shared by the card, the outline, the glow and the film strip drawn by FilmFrame.
     */
    private val paper = 0xFFF3EDE0.toInt()
    private val ink = 0xFF211E1A.toInt()
    private val ink2 = 0xFF5C554B.toInt()
    private val base = 0xFF1C1916.toInt()
    private val amber = 0xFFF2B544.toInt()
    private val edge = 0xFFE39A36.toInt()

    /**
     * Pixels per dp. Every dp() call multiplies by it, so at density 3, dp(14f) is 42px.
     */
    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    /**
     * Stays -1 until start(). It reaches steps.size after the last next(), so outside those bounds
     * step is null and the step-dependent drawing and callbacks are skipped.
     */
    private var index = -1
    private val step get() = steps.getOrNull(index)
    /**
     * Set once by end(). After that, events, resume and touches are ignored, and onDraw stops
     * looking up targets.
     */
    private var ending = false
    /**
     * Wall-clock start of the current step. onDraw and dispatchDraw turn the time since then into
     * seconds to drive the breathing, burst and finger animations.
     */
    private var stepStarted = 0L

    // 信令框的目标矩形（当前帧）
    private val want = RectF()
    /**
     * Whether the current step's target was found on the last frame. It gates pass-through
     * touches, and when it changes, onDraw calls updatePrimary.
     */
    private var hasMark = false
    // 信令框实际画的位置，逐帧向 want 靠拢
    private val shown = RectF()
    /**
     * Fades from 0 toward 1 while a target is found, by 18% of the gap each frame. It takes about
     * four frames to pass 0.5 (1−0.82⁴≈0.55), which is when the finger appears and the card stops
     * being centred.
     */
    private var markAlpha = 0f

    /** 按下那一刻决定的触摸归属，move/up 沿用它。 */
    private enum class Route { CARD, THROUGH, BLOCK }
    /**
     * Fixed on ACTION_DOWN and kept for the rest of the gesture, so a drag that starts on the card
     * keeps going to the card.
     */
    private var route = Route.BLOCK
    /**
     * NaN means the next placeCard snaps the card straight into place instead of easing toward it.
     * fill() and onSizeChanged reset it.
     */
    private var cardY = Float.NaN
    private var cardX = Float.NaN
    /**
     * Set to 1 by a blocked touch and multiplied by 0.92 each frame, so it falls to about 0.08
     * after 30 frames. The outline and glow scale their extra size and brightness by it.
     */
    private var nudge = 0f       // 点到被拦区域时的提示强度，逐帧衰减
    /**
     * One stroke paint reused for the halo, the thin line and the corner brackets. Its width and
     * alpha are reset before each use.
     */
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val finger = Paint(Paint.ANTI_ALIAS_FLAG)

    // ── 器件 ────────────────────────────────────────────────────────────
    private val frame = FilmFrame()

    /**
     * Title, body, quit and primary texts are stacked in the content column, which next() slides
     * out and back in.
     */
    private val title = TextView(context).apply {
        textSize = 19f; setTextColor(ink)
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        letterSpacing = 0.04f
    }
    private val body = TextView(context).apply {
        textSize = 14f; setTextColor(ink2); setLineSpacing(0f, 1.38f)
    }
    private var primaryLabel: String? = null   // textView 不读回，自己记（上次填的）
    // body 住进自己的内滚 —— 长文装不下时在卡片内滚动
    private val bodyScroll = BodyScroll().apply {
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(dp(18f).toInt())
        overScrollMode = OVER_SCROLL_NEVER
        addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    /**
     * Uses the same completion rule as the text set in fill(): quitting on the last step reports a
     * completed walk.
     */
    private val quit = TextView(context).apply {
        textSize = 13f; setTextColor(ink2); gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 0, dp(12f).toInt(), 0)
        setOnClickListener { end(completedWalk = index >= steps.lastIndex) }
    }
    /**
     * Text and background are set only through updatePrimary, which keeps primaryLabel in sync
     * with them.
     */
    private val primary = TextView(context).apply {
        textSize = 14f; typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        gravity = Gravity.CENTER; letterSpacing = 0.06f
        setPadding(dp(20f).toInt(), 0, dp(20f).toInt(), 0)
        setOnClickListener { step?.action?.invoke(); next() }   // 先执行这步的动作，再推进
    }
    private val rule = View(context).apply { setBackgroundColor(0x33211E1A) }

    /**
     * Column order: title, short rule, scrollable body, then a row with quit on the left, a
     * flexible spacer, and primary on the right.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(title, LinearLayout.LayoutParams(-1, -2))
        addView(rule, LinearLayout.LayoutParams(dp(28f).toInt(), dp(1.5f).toInt()).apply {
            topMargin = dp(8f).toInt()
        })
        addView(bodyScroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(9f).toInt() })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(quit, LinearLayout.LayoutParams(-2, dp(40f).toInt()))
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            addView(primary, LinearLayout.LayoutParams(-2, dp(40f).toInt()))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14f).toInt() })
    }

    /**
     * The film drawable serves as both the background and the outline, so the elevation shadow
     * takes the rounded film shape. The top and bottom padding add the drawable's band height so
     * the text stays off the perforations.
     */
    private val card = FrameLayout(context).apply {
        isClickable = true   // 吞触：卡片上的触摸不漏给下层
        background = frame
        elevation = dp(14f)
        outlineProvider = ViewOutlineProvider.BACKGROUND   // 影子跟着胶片轮廓走
        val b = frame.band.toInt()
        setPadding(dp(22f).toInt(), b + dp(14f).toInt(), dp(18f).toInt(), b + dp(8f).toInt())
        addView(content, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * The card starts invisible and is positioned by placeCard during drawing, not by gravity.
     */
    init {
        setWillNotDraw(false)    // 信令框画在这个全屏层上
        clipChildren = false
        addView(card, FrameLayout.LayoutParams(cardWidth(resources.displayMetrics.widthPixels), -2))
        card.alpha = 0f   // 还没开始演，先别出现
    }

    /**
     * Card width is 360dp in portrait or 560dp in landscape, but never wider than the screen minus
     * 28dp. For example, 1080px at density 3 gives min(1080, 996) = 996px.
     */
    private fun cardWidth(w: Int) = minOf(dp(if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 560f else 360f), w - dp(28f)).toInt()

    // ── 生命 ────────────────────────────────────────────────────────────

    fun start() {
        // steps must not be empty, because steps[0] is read directly. onEnter runs once here for
        // the first step.
        stepStarted = System.currentTimeMillis()
        index = 0
        fill(steps[0])
        steps[0].onEnter?.invoke()
        // 卡片自下而上落版、带一点倾角
        card.translationY = dp(48f); card.rotation = -2.5f
        // The card rises 48dp, untilts from −2.5°, and fades in. The path interpolator's control
        // point above 1 lets it overshoot slightly before settling.
        card.animate().alpha(1f).translationY(0f).rotation(0f).setDuration(620)
            .setInterpolator(PathInterpolator(0.2f, 0.9f, 0.25f, 1.05f)).start()
        // Winds the perforations backward five pitches as the card lands.
        frame.wind(-5f, 760)     // 片孔倒卷一段
        invalidate()
    }

    /** 活动事件 —— 命中当前步的 waitFor 就（停顿后）推进到下一步。 */
    fun event(key: String) {
        // Keys arriving before start() or after the last step find no step and are dropped.
        val s = step ?: return
        // Each matching key posts a separate delayed advance. The identity check inside means that
        // only the first one to run while this step is current calls next(); later ones see a
        // different step.
        if (!ending && s.waitFor == key) {
            // 停顿期间换了步或已退出，就不再推进
            postDelayed({ if (step === s && !ending) next() }, s.dwellMs)
        }
    }

    /** 暂时隐藏，不销毁。 */
    fun pause() { visibility = INVISIBLE }
    /**
     * Hiding with INVISIBLE keeps the view attached. dispatchTouchEvent then returns false, so
     * touches reach the app underneath.
     */
    fun resume() { if (!ending) { visibility = VISIBLE; invalidate() } }

    // ── 步间 ────────────────────────────────────────────────────────────

    private fun fill(s: Step) {
        // Writes one step into the card views. next() calls it after the content has slid out, so
        // the old text is never seen changing.
        title.text = s.title
        body.text = s.body
        bodyScroll.scrollTo(0, 0)   // 每步自首读起
        quit.text = if (index >= steps.lastIndex) "完成" else "退出教程"
        frame.frameNo = index + 1
        frame.frames = steps.size
        // Clearing primaryLabel first makes updatePrimary redraw the button even when the new
        // label matches the previous step's label.
        primaryLabel = null; updatePrimary()   // 按钮文案/填色在这一处
        // Snaps the card to the new step's position instead of gliding from the old one.
        cardY = Float.NaN
    }

    /**
     * Order: leave the old step, advance index, restart the animation clock, notify onAdvance,
     * animate, then enter the new step. onEnter runs before the content swap finishes.
     */
    private fun next() {
        step?.onLeave?.invoke()
        // Incrementing past the end makes step null, so end() finds no step and does not call
        // onLeave a second time.
        if (index + 1 >= steps.size) { index += 1; end(completedWalk = true); return }
        index += 1
        val s = steps[index]
        stepStarted = System.currentTimeMillis()
        onAdvance?.invoke()
        // 翻到下一帧：片孔前卷，内容左出右进
        frame.wind(frame.phase + 3f, 460)
        content.animate().cancel()   // 打断尚未结束的上一次切换动画
        content.animate().translationX(-dp(36f)).alpha(0f).setDuration(150)
            .setInterpolator(AccelerateInterpolator(1.6f)).withEndAction {
                fill(s); content.translationX = dp(40f)
                content.animate().translationX(0f).alpha(1f).setDuration(320)
                    .setInterpolator(DecelerateInterpolator(2.2f)).start()
            }.start()
        // Runs immediately, while the old text is still sliding out; the text swap happens 150ms
        // later in withEndAction.
        s.onEnter?.invoke()
        invalidate()
    }

    /** 底部按钮：有自定义文案或为「下一步」时填琥珀色，否则只描边。 */
    private fun updatePrimary() {
        // Picks the label: the step's own button text, otherwise 跳过这步 when it waits for an event,
        // otherwise 下一步.
        val s = step ?: return
        val label = s.button ?: if (s.waitFor != null) "跳过这步" else "下一步"
        // Returns early when the label is unchanged, so repeated calls from onDraw do not rebuild
        // the background each time.
        if (label == primaryLabel) return
        primaryLabel = label
        primary.text = label
        // isFilled reads primaryLabel, which must already be set to the new label above.
        val filled = isFilled()
        primary.setTextColor(ink)
        primary.background = GradientDrawable().apply { cornerRadius = dp(20f)
            if (filled) setColor(amber) else setStroke(dp(1.2f).toInt(), 0x66211E1A) }
    }

    /**
     * Decides both the amber fill here and whether dispatchDraw draws the breathing glow.
     */
    private fun isFilled(): Boolean = step?.button != null || primaryLabel == "下一步"

    /**
     * Runs only once. After the card has faded out, the overlay removes itself from its parent and
     * then calls onEnd with completedWalk.
     */
    private fun end(completedWalk: Boolean) {
        if (ending) return
        ending = true
        step?.onLeave?.invoke()
        frame.wind(frame.phase + 6f, 420)   // 退场：片孔卷走
        // onDraw keeps invalidating while card.alpha > 0, so the outline keeps fading until this
        // animation ends.
        card.animate().alpha(0f).translationY(dp(36f)).rotation(1.5f).setDuration(320)
            .setInterpolator(AccelerateInterpolator(1.4f))
            .withEndAction { (parent as? ViewGroup)?.removeView(this); onEnd(completedWalk) }.start()
        invalidate()
    }

    // ── 定位 ────────────────────────────────────────────────────────────

    private val at = IntArray(2); private val me = IntArray(2)
    /**
     * Writes the view's bounds, in this overlay's coordinates, into out, grown by pad on every
     * side. It returns false for null, detached, hidden, zero-size or nearly transparent views,
     * which callers treat as no target.
     */
    private fun rectOf(v: View?, pad: Float, out: RectF): Boolean {
        if (v == null || !v.isAttachedToWindow || !v.isShown || v.width == 0 || v.height == 0) return false
        if (v.alpha < 0.05f) return false   // 几乎透明的控件不算
        // Subtracting the two window positions converts the view's position into this overlay's
        // local space, which is the space touch coordinates and drawing use.
        v.getLocationInWindow(at); getLocationInWindow(me)
        val x = (at[0] - me[0]).toFloat(); val y = (at[1] - me[1]).toFloat()
        // The size is scaled by scaleX and scaleY, measured from the position found above.
        out.set(x - pad, y - pad, x + v.width * v.scaleX + pad, y + v.height * v.scaleY + pad)
        return true
    }

    // ── 输入 ────────────────────────────────────────────────────────────
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Returning false on DOWN means this view receives none of the gesture, so it goes to the
        // views below.
        if (visibility != VISIBLE || ending) return false   // 隐藏或退场时不拦任何触摸

        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // Checked in priority order: the visible card, then the outline of a step that allows
            // pass-through, then the alwaysThrough view. A touch on the card wins even when the
            // card overlaps the outline.
            route = when {
                card.alpha > 0.5f && e.x >= card.x && e.x <= card.x + card.width &&
                    e.y >= card.y && e.y <= card.y + card.height -> Route.CARD
                // 这一步允许穿透时，信令框之内放行给下层
                hasMark && step?.through == true && want.contains(e.x, e.y) -> Route.THROUGH
                // Assigns passRect as a side effect; the contains test is skipped when rectOf
                // returns false.
                rectOf(alwaysThrough?.invoke(), 0f, passRect) && passRect.contains(e.x, e.y) -> Route.THROUGH
                else -> Route.BLOCK
            }
            // A blocked touch cancels any card animation and restores alpha, position and tilt at
            // once. The card then shakes in from 5dp, and the primary button pops from 1.08×, to
            // point the user at the card.
            if (route == Route.BLOCK) {   // 被拦：卡片侧弹一下，主按钮放大回弹
                nudge = 1f
                card.animate().cancel()
                card.alpha = 1f; card.translationY = 0f; card.rotation = 0f
                card.translationX = dp(5f)
                card.animate().translationX(0f).setDuration(420).setInterpolator(OvershootInterpolator(6f)).start()
                primary.animate().cancel(); primary.scaleX = 1.08f; primary.scaleY = 1.08f
                primary.animate().scaleX(1f).scaleY(1f).setDuration(380).setInterpolator(OvershootInterpolator(3f)).start()
                invalidate()
            }
        }
        // CARD lets the FrameLayout deliver the event to the card's children. BLOCK consumes it so
        // nothing below reacts.
        val r = when (route) {
            Route.CARD -> super.dispatchTouchEvent(e)
            Route.THROUGH -> false   // move/up 跟随按下那刻的归属
            Route.BLOCK -> true
        }
        return r
    }

    /**
     * Reused on every DOWN so hit-testing alwaysThrough allocates nothing.
     */
    private val passRect = RectF()

    /**
     * Called from onDraw every frame. It computes the card's target position from the outline and
     * eases the card toward it.
     */
    private fun placeCard() {
        if (card.width == 0 || card.height == 0) return   // 还没测量
        // 安全区：状态栏与导航条之内
        val insets = rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())
        // The card stays at least 14dp inside the system bars. When the overlay is not attached,
        // rootWindowInsets is null and no insets are subtracted.
        val vp = dp(14f); val top = vp + (insets?.top ?: 0); val bot = height - vp - (insets?.bottom ?: 0)
        val gap = dp(26f)
        // Centred horizontally unless the side-placement case below moves it.
        var x = (width - card.width) / 2f
        // Example at density 3 with bot 2000, an outline bottom at 1200 and a card 600 tall: the
        // space below is 2000−(1200+78) = 722, which fits, so y = 1278.
        val y = when {
            markAlpha < 0.5f -> (height - card.height) / 2f   // 居中
            // BELOW stays under the outline but is pulled up so the card's bottom never passes
            // bot.
            step?.place == Place.BELOW -> (shown.bottom + gap).coerceAtMost(bot - card.height)
            bot - (shown.bottom + gap) >= card.height -> shown.bottom + gap
            // Above the outline, with its bottom edge 26dp over the outline's top.
            shown.top - gap - top >= card.height -> shown.top - gap - card.height
            else -> {
                // 上下都放不下：贴到信令框空间较大的一侧
                x = if (shown.left > width - shown.right) (shown.left - gap - card.width).coerceAtLeast(dp(14f))
                else (shown.right + gap).coerceAtMost(width - card.width - dp(14f))
                (shown.centerY() - card.height / 2f).coerceIn(top, max(top, bot - card.height))
            }
        }
        // Later frames close 20% of the remaining gap. A card at y = 100 aiming for 200 moves to
        // 120, then 136, and so on.
        if (cardY.isNaN()) { cardY = y; cardX = x }   // 首次直接落位
        else { cardY += (y - cardY) * 0.2f; cardX += (x - cardX) * 0.2f }   // 之后平滑跟随
        card.x = cardX; card.y = cardY
    }

    /**
     * Resizes the card and caps the body height for the new size, then re-snaps the card on the
     * next frame.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that the layout param change and requestLayout happen after the current layout
        // pass.
        post {
            card.layoutParams = (card.layoutParams as FrameLayout.LayoutParams).apply { width = cardWidth(w) }
            // 正文可用高度：除去安全区、卡片边距、片孔带与标题/按钮所占
            val insets = rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())
            // Subtracts the 14dp margins at top and bottom, two film bands, 22dp of card padding,
            // and 124dp for the title, rule and buttons. Example: h = 2400 at density 3 with 150px
            // of insets gives 2400−150−84−156−66−372 = 1572px.
            val room = h - (insets?.top ?: 0) - (insets?.bottom ?: 0) - dp(28f) - frame.band * 2 - dp(22f) - dp(124f)
            // Never less than 60dp, so the body keeps a scrollable area even on very short
            // screens.
            bodyScroll.maxHeight = max(dp(60f).toInt(), room.toInt())
            bodyScroll.requestLayout()
        }
        cardY = Float.NaN
    }

    // ── 绘制 ────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        // Each frame re-finds the target, eases the outline and its alpha, draws the outline and
        // the finger, places the card, and schedules the next frame.
        val s = step
        // Sets want as a side effect when the target is found. While ending, nothing is found, so
        // the outline fades out.
        val found = s != null && !ending && rectOf(s.target?.invoke(), dp(s.padDp), want)
        if (found != hasMark) {
            hasMark = found
            updatePrimary()
        }
        if (found) {
            // The outline jumps straight to the target when it was invisible or had never been
            // set, so it does not glide in from a stale place.
            if (shown.isEmpty || markAlpha < 0.02f) {
                shown.set(want)
            } else {
                // Each edge closes 25% of its distance per frame. The easing counts frames, not
                // elapsed time.
                val k = 0.25f
                shown.left += (want.left - shown.left) * k
                shown.top += (want.top - shown.top) * k
                shown.right += (want.right - shown.right) * k
                shown.bottom += (want.bottom - shown.bottom) * k
            }
        }
        markAlpha += ((if (found) 1f else 0f) - markAlpha) * 0.18f
        nudge *= 0.92f
        // Seconds since the step began. The time-based animations below restart at each step.
        val t = (System.currentTimeMillis() - stepStarted) / 1000f
        if (markAlpha > 0.02f) drawMarks(canvas, t)
        if (s != null && s.gesture != Gesture.NONE && markAlpha > 0.5f) {
            val zone = RectF()
            // The finger uses the anchor view when one resolves, and otherwise the outline's
            // current rectangle.
            if (!rectOf(s.anchor?.invoke(), 0f, zone)) zone.set(shown)
            drawFinger(canvas, s.gesture, zone, t)
        }
        // Placed after the outline is updated, so the card follows this frame's outline.
        placeCard()
        // Keeps redrawing every frame until the exit fade has hidden the card.
        if (!ending || card.alpha > 0f) postInvalidateOnAnimation()
    }

    private fun drawMarks(canvas: Canvas, t: Float) {
        // breath cycles between 0 and 1 with a 1.5s period.
        val breath = 0.5f + 0.5f * sin(t * 2f * Math.PI / 1.5).toFloat()
        // 每步开头框从外向内收拢
        val burst = (1f - (t / 0.45f).coerceIn(0f, 1f))
        // burst falls from 1 to 0 over the first 0.45s of a step. Squaring it makes the shrink
        // fast at first and gentle at the end.
        val ease = burst * burst
        // At t = 0 the frame sits 22dp further out and shrinks inward. After that it breathes
        // between 3 and 6dp of margin, plus up to 8dp more during a nudge.
        val amp = dp(3f + breath * 3f + nudge * 8f) + dp(22f) * ease
        val r = RectF(shown.left - amp, shown.top - amp, shown.right + amp, shown.bottom + amp)
        // 不画出层外
        val m = dp(5f)
        // Clamped 5dp inside the overlay so the strokes are never clipped at the screen edges.
        r.set(r.left.coerceAtLeast(m), r.top.coerceAtLeast(m),
              r.right.coerceAtMost(width - m), r.bottom.coerceAtMost(height - m))
        // The outline appears faint at the start of the burst (30% of markAlpha) and reaches full
        // strength as the burst ends.
        val life = markAlpha * (1f - 0.7f * ease)
        mark.color = amber
        // 宽而淡的光晕
        mark.strokeWidth = dp(10f); mark.alpha = ((26 + 30 * breath + 90 * nudge) * life).toInt().coerceIn(0, 255)
        // 近似正方形的目标画成圆，其余画圆角框
        val round = kotlin.math.abs(shown.width() - shown.height()) < maxOf(shown.width(), shown.height()) * 0.15f
        // A nearly square target gets a circle. For example, a 100×90 target differs by 10, which
        // is under 15% of 100, so it counts as square.
        val rc = if (round) r.width() / 2f else dp(14f)
        canvas.drawRoundRect(r, rc, rc, mark)
        mark.strokeWidth = dp(1f); mark.alpha = ((90 + 60 * nudge) * life).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(r, rc, rc, mark)
        // 四角叠实描
        val len = minOf(dp(18f), minOf(r.width(), r.height()) / 3f)
        // Corner arms are up to 18dp long, but never more than a third of the shorter side, so
        // small frames still leave a gap between the corners.
        mark.strokeWidth = dp(3f); mark.alpha = (255 * life).toInt().coerceIn(0, 255)
        corner(canvas, len, r.left, r.top, 1, 1); corner(canvas, len, r.right, r.top, -1, 1)
        corner(canvas, len, r.left, r.bottom, 1, -1); corner(canvas, len, r.right, r.bottom, -1, -1)
    }
    /**
     * dx and dy are ±1 so each pair of arms points from the corner inward along both edges.
     */
    private fun corner(canvas: Canvas, l: Float, x: Float, y: Float, dx: Int, dy: Int) {
        canvas.drawLine(x, y, x + dx * l, y, mark); canvas.drawLine(x, y, x, y + dy * l, mark)
    }

    // 填色的主按钮外画一圈呼吸光晕
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Scratch array for the button's window position; it is reused each draw together with me.
     */
    private val btnAt = IntArray(2)

    /**
     * Drawn after the children, so the glow appears over the card around the filled primary
     * button. It is skipped while the card or its content is mostly faded, such as during a step
     * transition.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (step == null || !isFilled() || card.alpha < 0.3f || primary.width == 0 || content.alpha < 0.5f) return
        primary.getLocationInWindow(btnAt); getLocationInWindow(me)
        val bx = (btnAt[0] - me[0]).toFloat(); val by = (btnAt[1] - me[1]).toFloat()
        val btn = RectF(bx, by, bx + primary.width * primary.scaleX, by + primary.height * primary.scaleY)
        val tt = (System.currentTimeMillis() - stepStarted) / 1000f
        val breath = 0.5f + 0.5f * sin(tt * 2f * Math.PI / 1.4).toFloat()
        glow.color = amber
        // 由外到内：宽而淡 → 窄而亮
        for ((w, a) in listOf(14f to 0.16f, 8f to 0.3f, 2.5f to 0.75f)) {
            // The glow grows with a 1.4s breath and swells during a nudge.
            val grow = dp(4f * breath + 2f + nudge * 8f)
            val rr = RectF(btn.left - grow, btn.top - grow, btn.right + grow, btn.bottom + grow)
            glow.strokeWidth = dp((0.4f * breath + 0.6f) * w)
            // The glow's opacity is scaled by both the card's and the content's alpha, so it fades
            // together with the slide transition.
            glow.alpha = (((0.45f * breath + 0.55f) * a + nudge * 0.3f) * 255 * card.alpha * content.alpha).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(rr, rr.height() / 2f, rr.height() / 2f, glow)
        }
    }

    /**
     * Every case loops on t. p is the position within the current cycle, from 0 to 1, and each
     * part of the animation is timed as a fraction of p.
     */
    private fun drawFinger(canvas: Canvas, g: Gesture, zone: RectF, t: Float) {
        val cx = zone.centerX()
        val cy = zone.centerY()
        val r = dp(15f)

        // 指尖：白色实心圆 + 琥珀描边
        fun disc(x: Float, y: Float, a: Float, scale: Float = 1f) {
            // Draws a white fill at up to 170 alpha, then an amber ring at up to 240, both scaled
            // by a.
            finger.style = Paint.Style.FILL
            finger.color = Color.WHITE
            finger.alpha = (170 * a).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, y, r * scale, finger)
            finger.style = Paint.Style.STROKE
            finger.strokeWidth = dp(2f)
            finger.color = amber
            finger.alpha = (240 * a).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, y, r * scale, finger)
        }

        // 轻触后向外扩散的波纹，p ∈ (0, 1)
        fun ripple(x: Float, y: Float, p: Float) {
            // Skipped outside 0 < p < 1. The ring grows from the finger radius to 26dp beyond it
            // while fading out.
            if (p <= 0f || p >= 1f) return
            finger.style = Paint.Style.STROKE
            finger.strokeWidth = dp(2f)
            finger.color = amber
            finger.alpha = ((1f - p) * 220).toInt()
            canvas.drawCircle(x, y, r + dp(26f) * p, finger)
        }

        // Cosine ease-in-out, clamped so the input stays within 0..1. For example, ease(0.5) = 0.5
        // and ease(0.25) ≈ 0.15.
        fun ease(x: Float) = (1f - cos(x.coerceIn(0f, 1f) * PI.toFloat())) / 2f

        when (g) {
            Gesture.TAP -> {
                // The cycle is 1.4s. The finger fades in over the first 15%, presses to 0.82×
                // between 25% and 40%, and fades out after 80%. The ripple runs from p = 0.3 to
                // 0.8; at t = 0.7s, p = 0.5 and the ripple is 40% grown.
                val p = t % 1.4f / 1.4f
                val press = if (p in 0.25f..0.4f) 0.82f else 1f
                val a = when {
                    p < 0.15f -> p / 0.15f
                    p > 0.8f -> (1f - p) / 0.2f
                    else -> 1f
                }
                disc(cx, cy, a, press)
                ripple(cx, cy, (p - 0.3f) / 0.5f)
            }
            Gesture.HOLD -> {
                // The cycle is 2.2s. The finger presses from 15% to 75%, and the ring fills fully
                // between p = 0.15 and 0.65. It is drawn from 12 o'clock, clockwise.
                val p = t % 2.2f / 2.2f
                val a = when {
                    p < 0.1f -> p / 0.1f
                    p > 0.85f -> (1f - p) / 0.15f
                    else -> 1f
                }
                disc(cx, cy, a, if (p in 0.15f..0.75f) 0.86f else 1f)
                // 按住期间外圈进度弧
                val fill = ((p - 0.15f) / 0.5f).coerceIn(0f, 1f)
                if (fill > 0f && p < 0.85f) {
                    finger.style = Paint.Style.STROKE
                    finger.strokeWidth = dp(3f)
                    finger.color = amber
                    finger.alpha = (230 * a).toInt()
                    val o = r + dp(9f)
                    canvas.drawArc(cx - o, cy - o, cx + o, cy + o, -90f, fill * 360f, false, finger)
                }
            }
            Gesture.SWIPE, Gesture.DRAG -> {
                // SWIPE repeats every 1.6s over up to 70dp. DRAG repeats every 2.4s over up to
                // 90dp. Both are also limited to 32% of the zone's width on each side of centre.
                val period = if (g == Gesture.SWIPE) 1.6f else 2.4f
                val cycle = (t / period).toInt()
                val p = t % period / period
                val span = min(zone.width() * 0.32f, dp(if (g == Gesture.SWIPE) 70f else 90f))
                // 滑动恒向左；拖动来回交替
                val dir = if (g != Gesture.SWIPE && cycle % 2 != 0) 1f else -1f
                // With dir = −1 the finger goes from cx+span to cx−span, easing between p = 0.15
                // and 0.75. On odd cycles DRAG uses dir = 1 and runs back the other way.
                val x = cx - dir * span + 2f * dir * span * ease((p - 0.15f) / 0.6f)
                val a = when {
                    p < 0.12f -> p / 0.12f
                    p > 0.82f -> (1f - p) / 0.18f
                    else -> 1f
                }
                // 拖尾
                finger.style = Paint.Style.FILL
                finger.color = amber
                // Five trailing dots behind the finger shrink by 12% and lose 16 alpha each (90−80
                // = 10 for the last one). Dots outside the swept span are not drawn.
                for (i in 1 until 6) {
                    val tx = x - dp(7f) * dir * i
                    finger.alpha = ((90 - i * 16) * a).toInt().coerceAtLeast(0)
                    if (abs(tx - cx) <= span) {
                        canvas.drawCircle(tx, cy, (1f - i * 0.12f) * r, finger)
                    }
                }
                disc(x, cy, a, 0.9f)
            }
            Gesture.CIRCLE -> {
                // The cycle is 2s. The finger travels one eased loop around a circle 16dp outside
                // the zone's half-width, starting at the top. The arc behind it grows to match,
                // and the finger fades out during the last 10%.
                val p = t % 2f / 2f
                val o = zone.width() / 2f + dp(16f)
                val ang = ease(p) * 2f * PI.toFloat() - PI.toFloat() / 2f
                finger.style = Paint.Style.STROKE
                finger.strokeWidth = dp(3f)
                finger.color = amber
                finger.alpha = 210
                canvas.drawArc(cx - o, cy - o, cx + o, cy + o, -90f, ease(p) * 360f, false, finger)
                disc(cx + cos(ang) * o, cy + sin(ang) * o, if (p > 0.9f) (1f - p) / 0.1f else 1f, 0.8f)
            }
            Gesture.NONE -> Unit
        }
    }

    /** 正文滚动区，高度不超过 maxHeight。 */
    private inner class BodyScroll : ScrollView(this@Coach.context) {
        /**
         * Set in onSizeChanged; until then it is effectively unbounded.
         */
        var maxHeight = Int.MAX_VALUE

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The parent's height spec is replaced with AT_MOST maxHeight. Short text wraps to its
            // own height, and longer text stops at maxHeight and scrolls.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
        }
    }

    /** 卡片背景：带齿孔的胶片，上下片孔带印有片名与帧号。 */
    private inner class FilmFrame : Drawable() {
        /**
         * Perforation offset counted in hole pitches. Each step adds 3, end adds 6 and start winds
         * to −5, all animated by wind().
         */
        var phase = 0f
        private var windAnim: ValueAnimator? = null
        /**
         * Height of each perforated band. The card padding and the paper inset use it, so the text
         * stays clear of the holes.
         */
        val band = dp(26f)
        var frameNo = 1
        var frames = 1
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val print = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = dp(8.5f)
            letterSpacing = 0.12f
        }
        private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        private val rect = RectF()

        /** 把齿孔卷到 to（以孔距为单位）。 */
        fun wind(to: Float, ms: Long) {
            // A new wind cancels the old one and starts from wherever phase was, so quick steps
            // continue the motion without a jump.
            windAnim?.cancel()
            windAnim = ValueAnimator.ofFloat(phase, to).apply {
                duration = ms
                interpolator = PathInterpolator(0.3f, 0f, 0.15f, 1f)
                addUpdateListener {
                    phase = it.animatedValue as Float
                    invalidateSelf()
                }
                start()
            }
        }

        /**
         * Builds one even-odd path from the rounded outline plus every hole, so filling it cuts
         * the holes out of the dark strip. Paper, edge print and progress ticks are then drawn on
         * top.
         */
        override fun draw(canvas: Canvas) {
            val b = bounds
            val radius = dp(9f)
            path.reset()
            rect.set(b)
            path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            // 齿孔：EVEN_ODD 下从底色中挖空
            val pitch = dp(17f)
            val hw = dp(8.5f)
            val hh = dp(6.5f)
            // The double modulo keeps the shift in (−pitch, 0] for any phase, including negative
            // ones. For example, phase 1.5 with a 17dp pitch gives −8.5dp, and phase −0.25 gives
            // −12.75dp.
            val shift = -((phase * pitch % pitch + pitch) % pitch)
            var x = b.left + dp(6f) + shift
            while (x < b.right) {
                // Only holes lying fully inside the strip with a 3dp margin are added, so no hole
                // is cut through the rounded ends.
                if (x > b.left + dp(3f) && x + hw < b.right - dp(3f)) {
                    // One row of holes is centred 9dp inside the top edge and one 9dp inside the
                    // bottom edge.
                    for (cy in floatArrayOf(b.top + dp(9f), b.bottom - dp(9f))) {
                        val hole = RectF(x, cy - hh / 2f, x + hw, cy + hh / 2f)
                        path.addRoundRect(hole, dp(1.6f), dp(1.6f), Path.Direction.CW)
                    }
                }
                x += pitch
            }
            fill.color = base
            canvas.drawPath(path, fill)
            // The paper sits between the two bands and 7dp in from each side, so the dark strip
            // shows as a border.
            rect.set(b.left + dp(7f), b.top + band, b.right - dp(7f), b.bottom - band)
            fill.color = paper
            canvas.drawRoundRect(rect, dp(3f), dp(3f), fill)
            print.color = edge
            val yTop = b.top + band - dp(4.5f)
            val yBot = b.bottom - band + dp(11f)
            print.textAlign = Paint.Align.LEFT
            canvas.drawText("PHOTO ALL  400", b.left + dp(16f), yTop, print)
            // Prints the step counter zero-padded, e.g. 03 / 12.
            canvas.drawText("%02d / %02d".format(frameNo, frames), b.left + dp(16f), yBot, print)
            print.textAlign = Paint.Align.RIGHT
            canvas.drawText("\u25b8 ${frameNo}A", b.right - dp(16f), yTop, print)
            // 进度刻度：已走过的帧亮色，最多 24 格
            val n = frames.coerceAtMost(24)
            val tick = dp(7f)
            val gap = dp(3f)
            // Ticks are right-aligned so the last one ends 16dp from the right edge. Five ticks
            // span 5×10−3 = 47dp. Ticks up to frameNo are drawn bright, the rest faded.
            var tx = b.right - dp(16f) - n * (tick + gap) + gap
            for (i in 1..n) {
                fill.color = if (i <= frameNo) edge else 0x55E39A36
                canvas.drawRoundRect(tx, yBot - dp(6f), tx + tick, yBot - dp(1f), dp(1f), dp(1f), fill)
                tx += tick + gap
            }
        }

        /**
         * ViewOutlineProvider.BACKGROUND reads this outline, so the card's elevation shadow
         * matches the rounded strip.
         */
        override fun getOutline(outline: Outline) {
            outline.setRoundRect(bounds, dp(9f))
            outline.alpha = 1f
        }

        /**
         * Fading is applied to the card view's own alpha, so the drawable ignores alpha and color
         * filters.
         */
        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
