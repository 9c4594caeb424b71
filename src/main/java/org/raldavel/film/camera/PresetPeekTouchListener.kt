/*
 * Turns a button's touches into either a plain click or a long-press preset menu. ACTION_DOWN
 * posts the longPress runnable on activity.main, and dragging away or lifting cancels it. If it
 * fires, open builds a card with up to six presets plus a final row and adds it as a full-screen
 * layer on the decor view. While longPressed is set, moves go to hover, which highlights the row
 * under the finger, and ACTION_UP runs that row's action after close. All gesture state lives in
 * this instance's fields.
 */
package org.raldavel.film.camera

import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.hypot
import org.raldavel.film.settings.Presets
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Style
import org.raldavel.film.CameraActivity

/** 长按弹出预设 peek 菜单：手指直接滑到预设上松开即切换；点一下照常触发 performClick。
 *  菜单末行「管理预设…」进入预设管理。 */
internal class PresetPeekTouchListener(
    private val activity: CameraActivity,
) : View.OnTouchListener {
    /**
     * Raw screen coordinates of the down event; drag distance is measured from here.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Set by open once the menu is shown; it switches MOVE to hovering and UP to picking a row.
     */
    private var longPressed = false
    private var anchor: View? = null
    private var peek: FrameLayout? = null
    private var rows: List<Pair<View, () -> Unit>> = emptyList() // peek 内各行：视图 + 选中后的动作
    private var hovered: View? = null
    private val slop by lazy { ViewConfiguration.get(activity).scaledTouchSlop }

    /**
     * Posted on ACTION_DOWN with the system long-press timeout; it does nothing if anchor is null.
     */
    private val longPress = Runnable {
        anchor?.let { open(it) }
    }

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY
                longPressed = false
                anchor = v
                v.isPressed = true
                activity.main.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                if (longPressed) {
                    hover(e.rawX, e.rawY)
                } else if (hypot((e.rawX - downX).toDouble(), (e.rawY - downY).toDouble()) > slop * 2) {
                    activity.main.removeCallbacks(longPress) // 拖走了：不是点、也不是长按
                    // Clearing the pressed state also keeps the later ACTION_UP from clicking.
                    v.isPressed = false
                }
            }
            MotionEvent.ACTION_UP -> {
                activity.main.removeCallbacks(longPress)
                // Read before clearing, so a drag that already unpressed the view suppresses
                // performClick.
                val wasPressed = v.isPressed
                v.isPressed = false
                if (longPressed) {
                    // Looked up before close empties rows. Releasing outside every row gives null,
                    // and the menu just closes.
                    val pick = rows.firstOrNull { it.first === hovered }?.second
                    close()
                    pick?.invoke()
                } else if (wasPressed) {
                    v.performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                activity.main.removeCallbacks(longPress)
                v.isPressed = false
                // Cancel closes the menu without running any row action.
                close()
            }
        }
        return true // 完全接管触摸事件
    }

    private fun open(v: View) {
        // The runnable can fire after the activity starts finishing or the view detaches; in that
        // case nothing opens and longPressed stays false.
        if (activity.isFinishing || !v.isAttachedToWindow) return
        longPressed = true
        v.isPressed = false
        // Stops a scrolling parent from taking over the drag while the finger slides toward a row.
        v.parent?.requestDisallowInterceptTouchEvent(true)
        activity.haptics.play(Haptics.Event.LOCKED)
        activity.coach?.event("tools") // 教学引导：记一次「tools」
        val root = activity.window.decorView as? FrameLayout ?: return

        // At most six presets are listed, and the extra action row is always added after them.
        val presets = Presets.list(activity).take(6)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
            background = Style.surface(activity, Style.SURFACE, 18f, Style.HAIRLINE)
            elevation = activity.dp(10).toFloat()
        }
        card.addView(TextView(activity).apply {
            text = if (presets.isEmpty()) "还没有预设" else "滑到预设上松开即换上"
            textSize = 11f; setTextColor(Style.TEXT_3)
            setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(6))
        })
        val made = mutableListOf<Pair<View, () -> Unit>>()
        for (preset in presets) {
            openRow(activity, card, made, preset.name, activity.presetSummary(preset.values), accent = false,
                swatch = preset.values) {
                // apply returns how many values changed, and 0 selects the "already this preset"
                // status wording.
                val changed = Presets.apply(preset, activity.store)
                activity.haptics.play(Haptics.Event.SEGMENT)
                activity.status.text = (if (changed == 0) "已经是预设「" else "已换上预设「") +
                    preset.name + "」"
            }
        }
        // Accent row: it offers saving the current settings when there are no presets, otherwise
        // managing them; both run showPresets.
        openRow(
            activity, card, made,
            if (presets.isEmpty()) "存当前设置为预设…" else "管理预设…",
            null, true
        ) { activity.showPresets() }

        rows = made
        hovered = null
        // The card is 260dp wide, narrowed to leave 12dp on each side in a narrow window.
        val w = minOf(activity.dp(260), root.width - activity.dp(24))
        val layer = FrameLayout(activity).also {
            it.addView(card, FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        // Full-screen layer (-1 is MATCH_PARENT) that holds the card, which is positioned through
        // x and y.
        root.addView(layer, FrameLayout.LayoutParams(-1, -1))
        peek = layer

        // 就近弹出：优先按钮下方，贴不下再翻到上方
        val loc = IntArray(2); v.getLocationInWindow(loc)
        card.apply {
            // Measured by hand because the card is not laid out yet, and its height decides
            // whether it goes above or below the button.
            measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.AT_MOST)
            )
            val h = measuredHeight
            val below = loc[1] + v.height + activity.dp(8)
            // At density 1, take root height 800, a button at y 700 with height 48, and a card
            // height of 300. Then below is 756, and 1056 exceeds 788, so top becomes 700 - 300 - 8
            // = 392.
            val top = if (below + h <= root.height - activity.dp(12)) below
            else (loc[1] - h - activity.dp(8)).coerceAtLeast(activity.dp(12))
            // The left edge follows the button, clamped to 12dp margins. The upper bound is
            // floored at 12dp, so coerceIn never receives an inverted range.
            val left = (loc[0]).coerceIn(activity.dp(12), (root.width - w - activity.dp(12)).coerceAtLeast(activity.dp(12)))
            x = left.toFloat(); y = top.toFloat()
            // The pivot sits at the button's horizontal centre relative to the card, so the
            // scale-in grows from the button.
            pivotX = (loc[0] + v.width / 2f - left).coerceIn(0f, w.toFloat())
            // When placed below, the card grows from its top edge; otherwise it grows from its
            // bottom edge.
            pivotY = if (top >= below) 0f else h.toFloat()
            alpha = 0f; scaleX = 0.92f; scaleY = 0.92f
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150)
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }

    /** 手指位置命中哪一行就高亮它。 */
    private fun hover(rawX: Float, rawY: Float) {
        val hit = rows.firstOrNull { (view, _) ->
            val l = IntArray(2).also { view.getLocationOnScreen(it) }
            rawX >= l[0] && rawX < l[0] + view.width && rawY >= l[1] && rawY < l[1] + view.height
        }?.first
        // Same row as before, or still outside every row: nothing changes, so the tick plays once
        // per newly entered row.
        if (hit === hovered) return
        hovered?.background = null
        hovered = hit
        hit?.background = Style.surface(activity, Style.SURFACE_2, 12f)
        if (hit != null) activity.haptics.play(Haptics.Event.TICK)
    }

    private fun close() {
        // Does nothing when no menu is open, which covers UP or CANCEL without a long press.
        val layer = peek ?: return
        // State resets at once. The layer then fades for 120ms and is removed in the end action,
        // but only if it still has a parent.
        peek = null; rows = emptyList(); hovered = null; longPressed = false
        layer.animate().alpha(0f).setDuration(120).withEndAction { (layer.parent as? ViewGroup)?.removeView(layer) }.start()
    }

    private companion object {
        /** peek 菜单的一行：左色块(有预设时) + 名字 + 说明 + 动作。 */
        fun openRow(
            activity: CameraActivity,
            card: LinearLayout,
            made: MutableList<Pair<View, () -> Unit>>,
            title: String,
            detail: String?,
            accent: Boolean,
            swatch: Map<String, Float>? = null,
            action: () -> Unit,
        ) {
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // A 48dp minimum height gives each row a finger-sized target for hover.
                minimumHeight = activity.dp(48)
                setPadding(activity.dp(10), activity.dp(7), activity.dp(12), activity.dp(7))
            }
            // Only preset rows pass a swatch; the final action row has none.
            if (swatch != null) {
                row.addView(
                    activity.PresetSwatch(activity.presetStock(swatch)),
                    LinearLayout.LayoutParams(activity.dp(22), activity.dp(30)).also {
                        it.marginEnd = activity.dp(10)
                    }
                )
            }
            val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(activity).apply {
                text = title; textSize = 15f; typeface = Style.medium
                setTextColor(if (accent) Style.ACCENT else Style.TEXT)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            if (detail != null) texts.addView(TextView(activity).apply {
                text = detail; textSize = 11f; setTextColor(Style.TEXT_2)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            // The text column takes the remaining width (weight 1, -2 is WRAP_CONTENT) so long
            // titles ellipsize.
            row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(row, LinearLayout.LayoutParams(-1, -2))
            // The row view is paired with its action so that hover and ACTION_UP can match the
            // finger to an action.
            made.add(row to action)
        }
    }
}
