package org.raldavel.film.gallery

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style

class LightboxActivity : Activity() {

    private var favoritesOnly = false
    private var film: String? = null
    private var privateOnly = false
    private lateinit var table: LightTable
    private var photos: List<Photos.Photo> = emptyList()

    private var hiddenNames: MutableSet<String> = mutableSetOf()

    private fun restoreHidden() {
        // With nothing hidden, this skips both the preference write and the list rebuild.
        if (hiddenNames.isEmpty()) return
        hiddenNames.clear()
        // Writing an empty set keeps the restore in effect after a restart.
        marks.edit().putStringSet("hidden", emptySet()).apply()
        applyList(photos)
    }

    private fun ask(request: PendingIntent, code: Int) {
        startIntentSenderForResult(request.intentSender, code, null, 0, 0, 0)
    }

    private fun openViewer() {
        val shot = table.current ?: return
        // The viewer takes a position in photos, not in table order. If the selected shot is no
        // longer in photos, nothing opens.
        val i = photos.indexOfFirst { it.uri == shot.photo.uri }
        if (i < 0) return
        table.stop()
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .putExtra("index", i)
                .putExtra("favorites", favoritesOnly)
                .putExtra("film", film)
                .putExtra("private", privateOnly),
        )
    }

    private fun showSettings() {
        table.stop()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(24))
        }
        // Rows are added through at.element rather than body. It starts as body, and
        // showSettingsSection receives both, so rows go into whatever container at.element holds
        // when they are added.
        val at = Ref.ObjectRef<LinearLayout>()
        at.element = body

        showSettingsSection(body, at, "皮肤")
        at.element.addView(
            TextView(this).apply { text = "观片台的样式，不随软件主题变化"; textSize = 13f; setTextColor(Style.TEXT_2) },
        )
        val skins = LightboxLook.SKINS
        at.element.addView(
            Segmented(this, skins.map { it.second }).apply {
                // If the saved skin is not in SKINS, indexOfFirst gives -1 and the first segment
                // is selected.
                select(skins.indexOfFirst { it.first == LightboxLook.skin(this@LightboxActivity) }.coerceAtLeast(0), false)
                setOnPick { onSkinPicked(skins, it) }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8); bottomMargin = dp(4) },
        )

        showSettingsSection(body, at, "关灯底色")
        // This color is used when no custom color has been saved.
        val customBackground = prefs.getInt("custom_color", -9741756)
        var backgroundDots: MutableList<ColorDot> = mutableListOf()
        val customRow = LinearLayout(this@LightboxActivity).apply { orientation = LinearLayout.VERTICAL }
        val customOn = prefs.getBoolean("off_custom", false)
        at.element.addView(
            LinearLayout(this@LightboxActivity).apply {
                // The custom color is appended as the last tile, so backgroundDots ends with the
                // custom dot.
                for ((name, color) in OFF_COLORS + ("自定义" to customBackground)) {
                    val dot = ColorDot(this@LightboxActivity, color)
                    backgroundDots.add(dot)
                    val tile = LinearLayout(this@LightboxActivity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
                    tile.addView(dot, LinearLayout.LayoutParams(dp(44),dp(44)))
                    tile.addView(
                        TextView(this@LightboxActivity).apply {
                            text = name; textSize = 12f; setTextColor(Style.TEXT_2); gravity = Gravity.CENTER
                        },
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) },
                    )
                    val indicator = color
                    val label = name
                    val mine = backgroundDots
                    val customPanel = customRow
                    tile.setOnClickListener { onOffColorTapped(label, mine, indicator, customPanel, it) }
                    addView(tile, LinearLayout.LayoutParams(0, -2, 1f))
                }
            },
        )
        // colorToHSV fills hue, saturation and value into slots 0, 1 and 2. Each slider below
        // edits its own slot of this shared array.
        val hsv = FloatArray(3)
        Color.colorToHSV(customBackground, hsv)
        at.element.addView(customRow)
        showSettingsCustomSlider(customRow, hsv, backgroundDots, "色相", 0f, 360f, 0)
        showSettingsCustomSlider(customRow, hsv, backgroundDots, "饱和度", 0f, 1f, 1)
        showSettingsCustomSlider(customRow, hsv, backgroundDots, "明度", 0f, 1f, 2)
        // This runs after every dot and slider exists, so the initial pick can update them.
        showSettingsPick(backgroundDots, customRow, table.offColor, customOn)

        showSettingsSection(body, at, "背光")
        // The label rounds to a whole percent, e.g. 97.6 shows "98%".
        showSettingsSlider(at, "背光亮度", 40f, 160f, table.brightness, { "${it.roundToInt()}%" }) { table.setBrightness(it) }

        showSettingsSection(body, at, "片边")
        at.element.addView(Switch(this).apply { text = "自动加片边（片孔、片边字）"; textSize = 14f; setTextColor(Style.TEXT); isChecked = table.borders; Style.switch_(this)
        }.also { it.setOnCheckedChangeListener { _, on -> table.borders = on } },
        LinearLayout.LayoutParams(-1, dp(44)))

        showSettingsSection(body, at, "平铺")
        at.element.addView(TextView(this).apply { text = "每行几张（点「平铺」时按此排列）"; textSize = 14f; setTextColor(Style.TEXT) })
        val columns = listOf(2, 3, 4, 5, 6)
        at.element.addView(
            Segmented(this, columns.map { it.toString() }).apply {
                // A stored count outside 2–6, or none, selects the first segment.
                select(columns.indexOf(prefs.getInt("columns", 2)).coerceAtLeast(0), false)
                setOnPick { prefs.edit().putInt("columns", columns[it]).apply() }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8) },
        )

        showSettingsSection(body, at, "已清理")
        // Counts only hidden names present in the current photos, so names hidden elsewhere are
        // not reported here.
        val hiddenHere = photos.count { it.name in hiddenNames }
        at.element.addView(
            TextView(this).apply {
                text = if (hiddenHere == 0) "没有清理出观片台的照片"
                else "$hiddenHere 张照片被「清理排除」移出了观片台（没有删除，还在相册里）"
                textSize = 14f
                setTextColor(Style.TEXT)
                setLineSpacing(0f, 1.25f)
            },
        )
        // The button appears only when this list has hidden photos, but restoreHidden clears every
        // hidden name.
        if (hiddenHere > 0) {
            at.element.addView(
                Button(this).apply {
                    text = "全部放回观片台"
                    isAllCaps = false
                    Style.textButton(this, 14f)
                    setOnClickListener { onRestoreAllTapped(this, it) }
                },
                LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(6) },
            )
        }

        showSettingsSection(body, at, "放大镜")
        // A fraction is shown as a percent, e.g. 0.3 shows "30%".
        showSettingsSlider(at, "镜片大小", 0.12f, 0.45f, table.lensSize, { "${(it * 100f).roundToInt()}%" }) { table.lensSize = it }
        // One decimal, e.g. 2.5 shows "x2.5".
        showSettingsSlider(at, "倍率", 1.5f, 8f, table.magnification, { "x${"%.1f".format(it)}" }) { table.magnification = it }

        showSettingsSection(body, at, "联排播放")
        at.element.addView(TextView(this).apply { text = "方向（联排与自选）"; textSize = 14f; setTextColor(Style.TEXT) })
        at.element.addView(
            Segmented(this, listOf("竖向", "横向")).apply {
                select(if (table.stripHorizontal) 1 else 0, false); setOnPick { table.stripHorizontal = it == 1 }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8); bottomMargin = dp(4) },
        )
        // Rounds to whole seconds, e.g. 7.6 shows "8s".
        showSettingsSlider(at, "每张停留", 2f, 15f, table.secondsPerFrame, { "${"%.0f".format(it)}s" }) { table.secondsPerFrame = it }
        at.element.addView(
            TextView(this).apply { text = "点「播放」自动进入沉浸模式，双击画面退出"; textSize = 12f; setTextColor(Style.TEXT_3) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) },
        )

        body.addView(
            TextView(this).apply {
                text = "单击选中 · 再点一次看大图 · 双击收藏 · 长按出放大镜\n台面：拖动摆片 · 按住照片双指缩放改大小 · 空白处拖动或缩放台面"
                textSize = 12f; setTextColor(Style.TEXT_3); setLineSpacing(0f, 1.3f)
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(22) },
        )
        // 底部再放个「重看教程」
        val page = Ref.ObjectRef<Sheet>()
        body.addView(
            TextView(this).apply {
                text = "重看教程"
                textSize = 14f
                setTextColor(Style.ACCENT)
                typeface = Style.medium
                gravity = Gravity.CENTER
                setPadding(0, dp(12), 0, dp(12))
                background = Style.surface(this@LightboxActivity, Style.SURFACE_2, 12f)
                Style.pressable(this)
                setOnClickListener { onReplayTutorialTapped(page, it) }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) },
        )

        // The sheet takes 0.72 of the height, so a taller body scrolls.
        val scroll = ScrollView(this).apply { addView(body) }
        // Only after this assignment does page.element hold the sheet the tutorial handler reads;
        // the sheet is shown right after.
        page.element = Sheet(this, "观片台设置", scroll, heightFraction = 0.72f)
        page.element.show()
    }

}
