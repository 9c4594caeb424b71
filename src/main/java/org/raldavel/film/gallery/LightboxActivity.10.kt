package org.raldavel.film.gallery

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style

/**
 * 观片台（Light Table）。两种浏览方式：
 *   · 按卷浏览。
 *   · 自选：挑出的照片一起看。
 */
class LightboxActivity : Activity() {

    private lateinit var haptics: Haptics
    private lateinit var table: LightTable

    private lateinit var title: TextView
    private lateinit var subtitle: TextView

    private lateinit var clean: Button
    private lateinit var play: Tool
    private lateinit var reject: Tool
    private lateinit var heart: Tool

    /** 缩略图加载线程池（3 线程） */
    private val loader: ExecutorService = Executors.newFixedThreadPool(3)
    private var photos: List<Photos.Photo> = emptyList()
    /** 当前卷的下标 */
    private var rollIndex = 0
    /** 是否在看自选 */
    private var pickedMode = false
    private var rejectedNames: Set<String> = emptySet()

    /** 选片 sheet：平铺勾选 */
    private fun showPicker() {
        table.stop()
        val all = photos
        // Copied with toSet so later toggles, which change the same set, cannot alter this
        // snapshot. On dismiss it is compared with the current picks to decide whether to re-show.
        val before = getPickedNames().toSet()
        var count: TextView? = null
        fun refreshCount() {
            count?.text = "已选 ${getPickedNames().size} 张 · 点照片选上或取消"
        }
        val cnt = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
        }
        count = cnt
        val grid = GridLayout(this).apply { columnCount = 4 }
        // Screen width minus outer padding, split into 4 columns, never below 56dp. For example,
        // 1080px at density 3 gives (1080 - 96 - 48 - 48) / 4 = 222px.
        val cell = ((resources.displayMetrics.widthPixels - dp(32) - dp(16) - dp(16)) / 4)
            .coerceAtLeast(dp(56))
        val tiles = ArrayList<ImageView>(all.size)
        val marks = ArrayList<TextView>(all.size)
        for (p in all) {
            val img = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Style.SURFACE_2)
            }
            val mark = TextView(this).apply {
                text = "✓"
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Style.ON_ACCENT)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Style.ACCENT)
                    setStroke(dp(2), android.graphics.Color.WHITE)
                }
            }
            val wrap = FrameLayout(this).apply {
                addView(img, FrameLayout.LayoutParams(-1, -1))
                addView(mark, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.END or Gravity.TOP)
                    .apply {
                        topMargin = dp(5)
                        marginEnd = dp(5)
                    })
            }

            fun sync() {
                val on = p.name in getPickedNames()
                mark.visibility = if (on) View.VISIBLE else View.GONE
                img.alpha = if (on) 1f else 0.8f
                wrap.foreground = if (on) GradientDrawable().apply {
                    setStroke(dp(3), Style.ACCENT)
                } else null
            }
            sync()
            wrap.setOnClickListener {
                val s = getPickedNames()
                // Toggle: remove returns false when the name was absent, so it is added instead.
                if (!s.remove(p.name)) s.add(p.name)
                haptics.play(Haptics.Event.TICK)
                sync()
                refreshCount()
            }
            grid.addView(
                wrap,
                GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f),
                ).apply { width = 0; height = cell; setMargins(dp(2), dp(2), dp(2), dp(2)) },
            )
            tiles.add(img)
            marks.add(mark)
        }
        refreshCount()
        val clearBtn = TextView(this).apply {
            text = "清空"
            textSize = 13f
            setTextColor(Style.ACCENT)
            setPadding(dp(12), dp(6), dp(4), dp(6))
            setOnClickListener {
                getPickedNames().clear()
                refreshCount()
                // Grid children, tiles and marks are added one per photo in the same order, so
                // index i refers to the same photo in all three.
                for (i in 0 until grid.childCount) {
                    marks[i].visibility = View.GONE
                    tiles[i].alpha = 0.8f
                    (grid.getChildAt(i) as FrameLayout).foreground = null
                }
            }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(16))
            addView(
                LinearLayout(this@LightboxActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(cnt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(clearBtn)
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) },
            )
            addView(
                ScrollView(this@LightboxActivity).apply { addView(grid) },
                LinearLayout.LayoutParams(-1, 0, 1f),
            )
        }
        // Cleared on dismiss. It stops the loader loop and drops bitmaps that arrive after the
        // sheet is gone.
        var alive = true
        later(loader) {
            for ((i, p) in all.withIndex()) {
                if (!alive) break
                val bmp = runCatching {
                    contentResolver.loadThumbnail(p.uri, Size(cell, cell), null)
                }.getOrNull() ?: continue
                // Checked again on the UI thread because dismiss can happen between decoding and
                // posting.
                runOnUiThread { if (alive) tiles[i].setImageBitmap(bmp) }
            }
        }
        Sheet(this, "选片", content, fraction = 0.82f).apply {
            setOnDismissListener {
                alive = false
                // Picks are saved under "picked" only when the sheet closes, as a copy of the live
                // set.
                getPrefs().edit().putStringSet("picked", getPickedNames().toSet())
                    .apply()
                // 自选里挑的变了：重排显示
                if (pickedMode && getPickedNames() != before && rollIndex >= 0) {
                    showRoll(rollIndex, intro = true)
                }
                updateShelf()
            }
        }.show()
    }

    private fun filmLabel(p: Photos.Photo): String {
        val f = Photos.filmOf(p)
        return when {
            f.isEmpty() -> "PHOTO ALL"
            f == "直出" -> "DIGITAL"
            else -> CanisterView.displayName(f)
        }
    }

    /** 刷新标题、副标题与工具按钮状态 */
    private fun updateLabels() {
        // With no roll to show, the labels are cleared and the cleanup button is hidden. The tool
        // buttons keep their last state.
        val items = shownRoll() ?: run {
            title.text = "观片台"
            subtitle.text = ""
            clean.visibility = View.INVISIBLE
            return
        }
        title.text = if (pickedMode) "自选 · %d 张".format(items.size)
        else "ROLL %02d · %d EXP".format(rollIndex + 1, items.size)
        val cur = table.current
        val fav = table.frames.count { it.photo.favorite }
        // Counts only frames on the table, not every rejected name.
        val rej = table.frames.count { it.photo.name in rejectedNames }
        subtitle.text = buildString {
            if (cur != null) append(
                "%02d / %d · %s".format(cur.number, items.size, filmLabel(cur.photo).uppercase())
            )
            append("  ♥ $fav  ✕ $rej")
        }
        clean.text = "清理排除 $rej"
        clean.visibility =
            if (rej > 0) View.VISIBLE else if (LightboxLook.capsule) View.GONE else View.INVISIBLE
        heart.set(Icon.Kind.HEART, if (cur?.photo?.favorite == true) "已收藏" else "收藏", cur?.photo?.favorite == true)
        reject.set(Icon.Kind.CROSS, if (cur?.photo?.name in rejectedNames) "已排除" else "排除", cur?.photo?.name in rejectedNames)
    }

}
