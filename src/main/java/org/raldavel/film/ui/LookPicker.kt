/*
 * A horizontally scrolling tray of icon-and-title items, each itemW wide and padded so that item i
 * is centred when scrollX equals i*itemW. User scrolling updates centered and fires onHover. After
 * release, the watch runnable polls until scrolling stops, snaps to the centred item and fires
 * onSettle. follow() scrolls in code, and following suppresses hover changes until it arrives,
 * though a touch-down ends it. shade() rescales items on every scroll, and bloom() and sink()
 * stagger vertical animations by distance from centered.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 底部横向选择托盘：用户亲手滑动，松手后吸附到最近的一块。
 * 程序化跟随（follow）不会触发回调。
 */
class LookPicker(context: Context) : HorizontalScrollView(context) {

    /** 一项：图标 + 名字。 */
    class Item(val title: String, val icon: (Context) -> View)

    private val density = resources.displayMetrics.density
    /**
     * Every conversion between index and scroll offset multiplies or divides by this fixed pixel
     * width.
     */
    private val itemW = (70 * density).roundToInt()
    private val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private var count = 0
    /**
     * The value is -1 until show() runs. onSizeChanged clamps it to 0 before using it.
     */
    private var centered = -1

    /** 当前停在正中的项，随手指实时变化。 */
    var onHover: ((Int) -> Unit) = {}

    /** 松手吸附落定之后。 */
    var onSettle: ((Int) -> Unit) = {}

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(row, FrameLayout.LayoutParams(-2, -1))
    }

    fun show(items: List<Item>, selected: Int) {
        row.removeAllViews()
        count = items.size
        items.forEachIndexed { i, item ->
            row.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                contentDescription = item.title
                addView(item.icon(context), LinearLayout.LayoutParams((34 * density).roundToInt(), (44 * density).roundToInt()))
                addView(TextView(context).apply {
                    text = item.title; textSize = 10f; maxLines = 2
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setTextColor(0xFFF2F0EA.toInt())
                    setShadowLayer(4f, 0f, 0f, 0xCC000000.toInt())
                    setPadding(0, (5 * density).roundToInt(), 0, 0)
                }, LinearLayout.LayoutParams(itemW - (6 * density).roundToInt(), -2))
                // A tap scrolls the item to the centre and restarts watch. Resetting lastX forces
                // at least one more sample before onSettle.
                setOnClickListener { smoothScrollTo(i * itemW, 0); lastX = -1; removeCallbacks(watch); postDelayed(watch, 120) }
            }, LinearLayout.LayoutParams(itemW, -1))
        }
        // For an empty list this clamps to 0. The scroll is posted so it runs after layout, once
        // the side padding exists.
        centered = selected.coerceIn(0, (count - 1).coerceAtLeast(0))
        post { scrollTo(centered * itemW, 0); shade() }
    }

    /** 淡出后直接跳到第 [index] 块，再淡入并弹起。 */
    fun jumpTo(index: Int) {
        if (count == 0) return
        val target = index.coerceIn(0, count - 1)
        removeCallbacks(watch)
        animate().cancel()
        // The tray fades out in 90 ms, jumps, then fades back in over 180 ms. The jump can fire
        // onHover through onScrollChanged, and the posted watch then reports onSettle once scrollX
        // is steady.
        animate().alpha(0f).setDuration(90).withEndAction {
            scrollTo(target * itemW, 0)
            shade()
            bloom(10f * density, quick = true)
            animate().alpha(1f).setDuration(180).start()
            lastX = -1
            postDelayed(watch, 60)
        }.start()
    }

    /** 程序化跟随：平滑滚到第 [index] 块，不触发 onHover 和 onSettle。 */
    private var following = -1
    /**
     * following holds the target pixel offset, which makes onScrollChanged ignore index changes.
     * If the tray is already there, no scroll callback would come to clear it, so it is cleared
     * here.
     */
    fun follow(index: Int) {
        if (count == 0) return
        val target = index.coerceIn(0, count - 1)
        removeCallbacks(watch)   // 停掉待执行的吸附检查
        centered = target
        following = target * itemW
        // 只有确实要动才等滚动回调
        if (scrollX == following) { following = -1; return }
        smoothScrollTo(following, 0)
    }

    /** 从下往上弹入。 */
    fun bloom(rise: Float, quick: Boolean = false) {
        for (i in 0 until row.childCount) {
            val v = row.getChildAt(i)
            v.animate().cancel()
            // Items more than four places away are reset without animating. Delays grow outward:
            // with centered 5, item 7 starts after 50+2*32=114 ms.
            val d = abs(i - centered)
            if (d > 4) { v.translationY = 0f; continue }
            v.translationY = rise
            v.animate().translationY(0f)
                .setStartDelay((if (quick) 0L else 50L) + d * 32L)   // 居中项先动，向两边展开
                .setDuration(if (quick) 240L else 380L)
                .setInterpolator(EASE)
                .start()
        }
    }

    /** 托盘往下落走：两边先落，居中最后。 */
    fun sink(fall: Float, ms: Long) {
        for (i in 0 until row.childCount) {
            val v = row.getChildAt(i)
            val d = abs(i - centered)
            if (d > 4) continue
            v.animate().cancel()
            // The delay (4-d)*14 starts the outermost animated items (d=4) at once and the centre
            // item 56 ms later.
            v.animate().translationY(fall).setStartDelay((4 - d) * 14L).setDuration(ms)
                .setInterpolator(AccelerateInterpolator(1.4f)).start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Padding of half the spare width centres item 0 at scrollX 0. For example, w 1080 and
        // itemW 210 give 435 px on each side.
        val side = (w - itemW) / 2
        row.setPadding(side, 0, side, 0)
        // The padding changes with size, so the scroll position is re-applied to keep the same
        // item centred.
        post { scrollTo(centered.coerceAtLeast(0) * itemW, 0); shade() }
    }

    /**
     * lastX is the previous scrollX sample. -1 never matches, so resetting it forces another poll.
     */
    private var lastX = -1
    private val watch = object : Runnable {
        override fun run() {
            if (count == 0) return
            // While scrollX is still changing, for example during a fling, the check resamples
            // every 50 ms.
            if (scrollX != lastX) { lastX = scrollX; postDelayed(this, 50); return }
            val target = centered.coerceIn(0, count - 1) * itemW
            // If scrolling stopped off-grid, the tray smooth-scrolls onto the centred item and
            // checks again in 120 ms.
            if (scrollX != target) { smoothScrollTo(target, 0); lastX = -1; postDelayed(this, 120); return }
            onSettle(centered)   // 松手落定
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The centred index is rounded, so l = 1.6 itemW gives item 2. The result is clamped to a
        // valid index, or 0 when the tray is empty.
        val newIdx = (l.toFloat() / itemW).roundToInt().coerceIn(0, (count - 1).coerceAtLeast(0))
        if (following >= 0) {
            if (l == following) following = -1   // 跟随滚动到位，解除跟随
        } else if (newIdx != centered && count > 0) {
            centered = newIdx
            onHover(centered)   // 只来自用户滑动
        }
        shade()
    }

    /** 居中的一项最大，往两边渐小；越远越暗。 */
    private fun shade() {
        // mid is the fractional centred position. Capping d at 2 makes scale run from 1.08 at the
        // centre to 0.80, and alpha from 1 to 0.44; d=1 gives scale 0.94 and alpha 0.72.
        val mid = scrollX.toFloat() / itemW
        for (i in 0 until row.childCount) {
            val v = row.getChildAt(i)
            val d = abs(i - mid).coerceAtMost(2f)
            v.scaleX = 1.08f - 0.14f * d
            v.scaleY = v.scaleX
            v.alpha = 1f - 0.28f * d
            // 居中项标题点亮（强调色粗体）
            (v as? LinearLayout)?.getChildAt(1)?.let {
                (it as TextView).setTextColor(if (d < 0.5f) Style.ACCENT else 0xFFF2F0EA.toInt())
                it.typeface = if (d < 0.5f) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) following = -1   // 用户接手，停止跟随
        val handled = super.onTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // On release the pending check is replaced with a fresh one 60 ms later, so settling
            // is detected once the fling ends.
            removeCallbacks(watch); lastX = -1; postDelayed(watch, 60)
        }
        return handled
    }

    companion object {
        /** 嵌在 FrameLayout 底部，横向铺满。 */
        fun panelParams(@Suppress("UNUSED_PARAMETER") density: Float) =
            FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)

        /**
         * A cubic ease-out curve used by bloom().
         */
        val EASE = PathInterpolator(0.2f, 0f, 0f, 1f)
    }

    /** 居中标记：顶部一道强调色短条。 */
    class Marker(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            paint.color = Style.ACCENT
            val d = resources.displayMetrics.density
            // The marker is an 18dp wide, 2.5dp tall rounded bar centred at the top edge.
            canvas.drawRoundRect(width / 2f - 9 * d, 0f, width / 2f + 9 * d, 2.5f * d, d, d, paint)
        }
    }
}
