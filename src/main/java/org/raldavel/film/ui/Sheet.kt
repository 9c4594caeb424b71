/*
 * Shows an animated drawer dialog that rises from the bottom in portrait and slides in from the
 * left in landscape. Construction builds one vertical panel holding a grab handle (portrait only),
 * a title row with a close button, an optional header and the content inside a height-capped
 * ScrollView. It also strips the window's background, animations and dim. show() slides the panel
 * in while dim() fades the window dim up to dimTo; dismiss() plays the reverse and calls the real
 * dismiss only when the slide ends. Touch listeners close the sheet when it is dragged past a
 * quarter of its size.
 */
package org.raldavel.film.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 抽屉面板：竖屏自底部升起，横屏自左侧滑出；遮罩淡入 + 面板滑入(DecelerateInterpolator)，
 * dismiss 时滑出动画后再销毁；软键盘模式 adjustResize。
 * 内容超过屏高 75% 即在内部滚动（外包 ScrollView）。
 * fixedHeight：占屏高比例(如 0.90)，内容区 weight=1 填满。
 */
internal class Sheet(
    context: Context,
    title: String,
    content: View,
    header: View? = null,
    private val fixedHeight: Float = 0f,
    dimmed: Boolean = true,
) : Dialog(context) {
    private val density = context.resources.displayMetrics.density
    /**
     * Read once, so every layout and animation choice below follows the orientation at
     * construction time.
     */
    private val side = context.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
    /**
     * Target dim amount for the fade: 0 when dimmed is false, lighter in landscape.
     */
    private val dimTo = if (!dimmed) 0f else if (side) 0.22f else 0.45f
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16f), dp(if (side) 14f else 10f), dp(16f), dp(16f))
        background = GradientDrawable().apply {
            setColor(Style.SURFACE)
            val r = dp(22f).toFloat()
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so landscape rounds
            // only the right corners and portrait only the top ones.
            cornerRadii = if (side) floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
            else floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        elevation = dp(12f).toFloat()
        // Being clickable, the panel's own onTouchEvent claims ACTION_DOWN. SwipeToClose returns
        // false until a drag starts, and this is what lets it keep receiving the gesture's MOVE
        // events.
        isClickable = true
        // Portrait pads left, right and bottom by the system bar and cutout insets so content
        // clears the navigation bar; the top keeps a fixed 10dp.
        if (!side) setOnApplyWindowInsetsListener { v, insets ->
            val b = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            v.setPadding(dp(16f) + b.left, dp(10f), dp(16f) + b.right, dp(16f) + b.bottom)
            insets
        }
    }

    init {
        if (side) {
            panel.setOnTouchListener(SwipeToClose())
            // Landscape adds top and bottom insets but none on the right, since the panel hugs the
            // left edge.
            panel.setOnApplyWindowInsetsListener { v, insets ->
                val b = insets.getInsets(
                    WindowInsets.Type.displayCutout() or WindowInsets.Type.systemBars()
                )
                v.setPadding(dp(16f) + b.left, dp(14f) + b.top, dp(16f), dp(12f) + b.bottom)
                insets
            }
        }
    }

    init {
        // A 36×4dp rounded bar centred in a 20dp strip; its DragToClose moves the whole panel, not
        // just the strip.
        val handle = FrameLayout(context).apply {
            addView(View(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2f).toFloat(); setColor(Style.HAIRLINE)
                }
            }, FrameLayout.LayoutParams(dp(36f), dp(4f), Gravity.CENTER))
            setOnTouchListener(DragToClose())
        }
        if (!side) panel.addView(handle, LinearLayout.LayoutParams(-1, dp(20f))) // 横屏不需抓手（左右面板）
        panel.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = title; textSize = 17f; typeface = Style.medium
                setTextColor(Style.TEXT)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(context).apply {
                contentDescription = "关闭"
                setImageDrawable(CloseIcon(Style.TEXT))
                background = Style.surface(context, Style.SURFACE_2, 18f)
                setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(dp(36f), dp(36f)))
        }, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(12f) })
        header?.let { panel.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        // 内容外套 ScrollView，高度上限为屏高 75%，超出即内滚
        val cap = (context.resources.displayMetrics.heightPixels * 0.75f).toInt()
        // Only for a wrapping portrait sheet is the height spec replaced by AT_MOST cap. For
        // example, heightPixels 2400 gives cap 1800, so taller content scrolls. Otherwise the
        // scroll gets weight 1 and fills what the panel leaves.
        val scroll = object : android.widget.ScrollView(context) {
            override fun onMeasure(wSpec: Int, hSpec: Int) {
                if (side || fixedHeight > 0f) super.onMeasure(wSpec, hSpec)
                else super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
            }
        }.apply { isVerticalScrollBarEnabled = false; isVerticalFadingEdgeEnabled = side
            setFadingEdgeLength(dp(18f))
        }
        scroll.addView(content)
        panel.addView(scroll, if (side || fixedHeight > 0f) {
            LinearLayout.LayoutParams(-1, 0, 1f)
        } else LinearLayout.LayoutParams(-1, -2))
        setContentView(panel)
        setCanceledOnTouchOutside(true)
        window?.run {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0))
            if (side) {
                // 46% of screen width clamped to 320–430dp; e.g. 2400px at density 3 gives 1104px,
                // inside the 960–1290 range.
                val w = (context.resources.displayMetrics.widthPixels * 0.46f).toInt()
                    .coerceAtMost(dp(430f)).coerceAtLeast(dp(320f))
                setLayout(w, -1)
                setGravity(Gravity.START or Gravity.TOP)
                attributes = attributes.apply {
                    layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                }
                // Drawing edge to edge is why the inset listeners pad the panel; the hidden status
                // bar can be swiped back briefly.
                setDecorFitsSystemWindows(false)
                insetsController?.run {
                    hide(android.view.WindowInsets.Type.statusBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // fixedHeight is a screen fraction, e.g. 0.90 × 2400 = 2160px; zero means wrap
                // content.
                setLayout(-1, if (fixedHeight > 0f)
                    (context.resources.displayMetrics.heightPixels * fixedHeight).toInt() else -2)
                setGravity(Gravity.BOTTOM)
            }
            // The dim flag must be set for the setDimAmount calls in dim() to show.
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f) // 遮罩自己淡入，免系统硬切
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // 关掉系统转场，进出动画由面板 + 遮罩自绘
            attributes = attributes.apply { windowAnimations = 0 }
        }
    }

    override fun show() {
        super.show()
        // 遮罩淡入与面板滑入同时开始。
        // post 等面板布局完，先丢到视口外（左/下）再归零，免首帧闪烁位移。
        panel.alpha = 0f
        // Posting waits for layout so width and height are real. Landscape starts one full width
        // to the left, portrait one full height down. Both translations animate to 0, so one
        // animator serves either orientation.
        panel.post {
            if (side) panel.translationX = -panel.width.toFloat() else panel.translationY = panel.height.toFloat()
            panel.alpha = 1f
            panel.animate().translationX(0f).translationY(0f)
                .setDuration(if (side) 300L else 280L).setInterpolator(DecelerateInterpolator(2.2f))
                .start()
            dim(0f, dimTo, 280)
        }
    }

    /**
     * Setting closing first makes the overridden dismiss() go straight to super.
     */
    fun dismissNow() { closing = true; super.dismiss() } // 不带动画

    /**
     * Marks that dismissal has started. A second dismiss() during the exit slide then closes at
     * once instead of starting another animation.
     */
    private var closing = false
    override fun dismiss() {
        // Not showing, or already closing: skip the animation.
        if (closing || !isShowing) { super.dismiss(); return }
        closing = true
        dim(dimTo, 0f, 200)
        // Slide out by the full size in 200ms, matching the dim fade. super.dismiss runs only in
        // the end action, so the window stays until the panel is off screen.
        val away = panel.animate().setDuration(200)
        if (side) away.translationX(-panel.width.toFloat())
        else away.translationY(panel.height.toFloat())
        away.setInterpolator(AccelerateInterpolator(1.6f))
            .withEndAction { super.dismiss() }.start()
    }

    /**
     * Animates the window dim amount per frame. The animator is not kept, so it stops only by
     * finishing or by its own cancel below.
     */
    private fun dim(from: Float, to: Float, ms: Long) = android.animation.ValueAnimator
        .ofFloat(from, to).setDuration(ms).apply {
        addUpdateListener { a ->
            // 每 tick 都验窗口：dismiss 途中系统仍可能拆掉 DecorView，
            // setDimAmount 随即抛 IllegalArgumentException——这里抓住后自停动画
            val w = window
            if (w != null && isShowing && w.decorView.windowToken != null &&
                w.decorView.isAttachedToWindow) {
                try { w.setDimAmount(a.animatedValue as Float) }
                catch (_: IllegalArgumentException) { a.cancel() }
            } else a.cancel()
        }
    }.start()

    /**
     * Truncates toward zero, e.g. density 2.75 × 16 = 44.
     */
    private fun dp(v: Float) = (density * v).toInt()

    /** 关闭按钮的叉号图标。 */
    private class CloseIcon(color: Int) : android.graphics.drawable.Drawable() {
        private val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = android.graphics.Paint.Style.STROKE
            strokeCap = android.graphics.Paint.Cap.ROUND
        }
        override fun draw(c: android.graphics.Canvas) {
            val b = bounds
            // Stroke is a ninth of the bounds width; in the 36dp button with 10dp padding the
            // bounds are about 16dp, giving a stroke near 1.8dp.
            p.strokeWidth = b.width() / 9f
            // Two corner-to-corner diagonals form the cross.
            c.drawLine(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), p)
            c.drawLine(b.right.toFloat(), b.top.toFloat(), b.left.toFloat(), b.bottom.toFloat(), p)
        }
        override fun setAlpha(a: Int) { p.alpha = a }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { p.colorFilter = cf }
        // Translucent because only thin strokes are drawn.
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }

    /** 横屏抽屉左滑关闭(从面板起建立位移，到 1/4 宽松手即收起)。 */
    private inner class SwipeToClose : View.OnTouchListener {
        private var startX = 0f; private var startY = 0f; private var dragging = false
        override fun onTouch(v: View, e: android.view.MotionEvent): Boolean {
            when (e.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> { startX = e.rawX; startY = e.rawY; dragging = false }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - startX
                    // A drag begins only after moving 12dp left, more horizontally than
                    // vertically.
                    if (!dragging && dx < -dp(12f) && Math.abs(dx) > Math.abs(e.rawY - startY)) dragging = true
                    // Capped at 0, so the panel never moves right of its resting place.
                    if (dragging) panel.translationX = dx.coerceAtMost(0f)
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        // Releasing past a quarter of the width dismisses from the current offset,
                        // e.g. a 1104px panel needs 276px; otherwise it snaps back in 160ms.
                        if (-panel.translationX > panel.width / 4f) dismiss()
                        else panel.animate().translationX(0f).setDuration(160).start()
                    }
                }
            }
            // Consumes events only once dragging, leaving plain taps to the panel's normal
            // handling.
            return dragging
        }
    }

    /** 抓手区下滑关闭(滚动区不参与)。 */
    private inner class DragToClose : View.OnTouchListener {
        private var startY = 0f
        override fun onTouch(v: View, e: android.view.MotionEvent): Boolean {
            // The handle sits directly in the panel, so its parent is the panel itself.
            val p = v.parent as View
            when (e.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> startY = e.rawY
                android.view.MotionEvent.ACTION_MOVE ->
                    p.translationY = (e.rawY - startY).coerceAtLeast(0f)
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    // Past a quarter of the panel height the sheet closes; otherwise it springs
                    // back in 160ms.
                    if (p.translationY > p.height / 4f) dismiss()
                    else p.animate().translationY(0f).setDuration(160).start()
                }
            }
            // Always true, so the handle keeps the whole gesture from ACTION_DOWN on.
            return true
        }
    }
}
