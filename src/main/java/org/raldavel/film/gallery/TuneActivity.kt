/*
 * Hosts a tuning bench where engine parameters are adjusted on one sample image, with the original
 * and the developed result shown side by side in a CompareView. Every edit goes into the `local`
 * draft map, which the `values` adapter layers over SettingsStore; only `applyToCamera` writes
 * differing entries back to the store. Each edit calls `changed()`, which refreshes the recipe and
 * apply labels and debounces `developNow` on the main handler. `developNow` takes a ticket,
 * snapshots the parameters on the main thread and develops on the single worker thread; it posts
 * the result back only if the ticket is still current. Sources arrive from the pickers as a
 * decoded bitmap plus a RawSource buffer, or from an `EXTRA_DNG` path as a raw buffer only.
 * Zooming switches the decode and develop size between two long-edge settings.
 */
package org.raldavel.film.gallery

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.roundToInt

import org.raldavel.film.engine.DevelopOptions
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.settings.LookFamilies
import org.raldavel.film.settings.LutLibrary
import org.raldavel.film.settings.Presets
import org.raldavel.film.settings.Setting
import org.raldavel.film.settings.SettingValues
import org.raldavel.film.settings.Settings
import org.raldavel.film.settings.SettingsPanel
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.Style

// 调参台：在一张素材上调引擎参数，左右对比看效果。
//  · 参数改动先进本地草稿，点「应用到拍摄」才写回设置；
//  · 预览分两级分辨率：默认长边 1280，放大后换长边 3072；
//  · 后台单线程冲洗，每次冲洗领一个号，过时的结果直接丢弃。
class TuneActivity : ComponentActivity() {

    /**
     * Decoding, file reads and all engine calls run here one after another. `engine` is read and
     * written only inside tasks on this executor, so those tasks never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Carries the debounced `develop` runnable and every result posted back from the worker.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var compare: CompareView
    private lateinit var emptyState: View
    private lateinit var recipeLine: TextView
    private lateinit var controls: FrameLayout
    private lateinit var applyButton: TextView

    /**
     * Created lazily by the first develop task and reused afterwards; `onDestroy` closes it on the
     * worker thread.
     */
    private var engine: FilmEngine? = null

    // 当前素材：相册选来的解码位图，和/或交给引擎的 RAW 缓冲区。
    private var source: Bitmap? = null
    /**
     * Cleared when a RAW develop fails but a bitmap exists, so later develops take the bitmap
     * path.
     */
    private var sourceRaw: ByteBuffer? = null
    private var sourceName: String = ""

    // RAW 素材的对比原图：关掉胶片和印相两级后冲出的图。
    private var original: Bitmap? = null

    // 从相册/文件选来时的 URI，切换分辨率时按新档位重解码用。
    private var sourceUri: Uri? = null

    // 草稿 = store 当前值 + 这里的本地改动。
    private val local = HashMap<String, Float>()
    /**
     * The persisted settings: they are the base layer under `local`, and `applyToCamera` is the
     * only place here that writes to them.
     */
    private lateinit var store: SettingsStore

    // 0 = 标准，1 = Pro
    private var mode = 0
    // 每次冲洗领一个号，过时的结果丢弃
    private var ticket = 0
    /**
     * The long-edge pixel target shared by `decode` and `DevelopOptions`. It holds either
     * `PREVIEW_EDGE` or `DETAIL_EDGE` and is changed only through `setEdge`.
     */
    private var edge = PREVIEW_EDGE

    /**
     * Draft view used by every control. Reads fall through from `local` to `store`. A write equal
     * to the current effective value returns early, so it causes no redevelop. Any other write
     * lands in `local`, even one equal to the stored value, and `syncApply` still counts that
     * entry as clean.
     */
    private val values = object : SettingValues {
        override fun get(key: String): Float = local[key] ?: store.get(key)
        override fun set(key: String, value: Float) {
            if (get(key) == value) return
            local[key] = value
            changed()
        }
        // Defaults go into the draft, not into the store, so a reset stays undoable with 还原 until
        // applied. Only settings that pass `engineParam` are touched. The controls refresh before
        // `changed()`, so the sliders already show the defaults when the labels update.
        override fun resetAll() {
            Settings.all.forEach {
                if (TuneActivity.engineParam(it)) local[it.key] = it.default
            }
            refreshControls()
            changed()
        }
    }

    // --- 生命周期 --------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)
        // The saved mode is clamped, so any stored value outside 0..1 still selects one of the two
        // panels.
        mode = getSharedPreferences("tune_bench", 0).getInt("mode", 0).coerceIn(0, 1)
        // `build()` must run before `loadFile`, because `loadFile` calls `compare.setBusy` on a
        // lateinit view that `build()` creates.
        build()
        intent.getStringExtra(EXTRA_DNG)?.let { loadFile(File(it)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending debounced develop so it cannot queue new engine work after teardown.
        main.removeCallbacks(develop)
        // The close is queued behind any develop tasks already on the worker. `shutdown` still
        // lets those queued tasks finish but refuses new ones.
        worker.execute { runCatching { engine?.close() }; engine = null }
        worker.shutdown()
    }

    // --- UI --------------------------------------------------------------

    private fun build() {
        // Builds a vertical root: a top bar, the framed compare area, the recipe and mode row, the
        // swappable controls area, a hairline and the bottom key bar.
        val titleFace = LightboxLook.titleFace(Style.medium)
        val labelFace = LightboxLook.labelFace(Style.regular)

        val back = ImageView(this).apply {
            contentDescription = "返回"; setImageDrawable(Icon(Icon.Kind.BACK, Style.TEXT))
            setPadding(dp(13f), dp(13f), dp(13f), dp(13f))
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = "调参台"; textSize = 21f; typeface = titleFace; setTextColor(Style.TEXT)
        }
        val swap = TextView(this).apply {
            text = "换素材"; textSize = 14f; typeface = labelFace; setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER; setPadding(dp(14f), 0, dp(14f), 0)
            Style.pressable(this)
            setOnClickListener { chooseSource() }
        }
        val save = TextView(this).apply {
            text = "存为预设"; textSize = 14f; typeface = labelFace; setTextColor(Style.ACCENT)
            gravity = Gravity.CENTER; setPadding(dp(12f), 0, dp(14f), 0)
            Style.pressable(this)
            setOnClickListener { savePreset() }
        }
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back, LinearLayout.LayoutParams(dp(48f), dp(48f)))
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(swap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44f)))
            addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44f)))
        }

        // The zoom callback has a dead band: between 1.2× and 1.8× it passes the current `edge`,
        // which `setEdge` ignores. So zooming from 2.0× back to 1.5× stays at 3072, and only
        // dropping below 1.2× returns to 1280.
        compare = CompareView(this).apply {
            setLabelFace(labelFace)
            // 两级分辨率：放大到 1.8× 以上换清晰档，缩回 1.2× 以下回到预览档。
            setOnZoom { z -> setEdge(if (z >= 1.8f) DETAIL_EDGE else if (z <= 1.2f) PREVIEW_EDGE else edge) }
        }
        // The empty state sits above `compare` in the same frame and covers it until `useSource`
        // hides it.
        emptyState = emptyState(labelFace)

        // 灯箱皮肤的外框：框内边距留够，画面不被框啃到
        val frame = FrameLayout(this).apply {
            // Uses PlainFrame whenever `LightboxLook.housing` returns null.
            background = LightboxLook.housing(getDp()) ?: PlainFrame(getDp())
            val pad = dp(if (Skin.active) 10f else 6f)
            // When `Skin.kind` is 3, the right and bottom padding get an extra 4 dp.
            setPadding(pad, pad, pad + if (Skin.kind == 3) dp(4f) else 0,
                pad + if (Skin.kind == 3) dp(4f) else 0)
            addView(compare, FrameLayout.LayoutParams(-1, -1))
            addView(emptyState, FrameLayout.LayoutParams(-1, -1))
        }
        recipeLine = TextView(this).apply {
            textSize = 12f; typeface = labelFace; setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER_VERTICAL; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        // Picking the segment that is already active does nothing. A real switch saves the mode at
        // once and rebuilds the controls area.
        val modes = Segmented(this, listOf("标准", "Pro")).apply {
            onPick = {
                if (it != mode) {
                    mode = it
                    getSharedPreferences("tune_bench", 0).edit().putInt("mode", it).apply()
                    showControls()
                }
            }
        }
        controls = FrameLayout(this)

        // Kept as a field so `syncApply` can relabel and dim it.
        applyButton = buildKey(labelFace, "应用到拍摄", primary = true) { applyToCamera() }
        val bottom = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16f), dp(8f), dp(16f), dp(10f))
            // 还原 discards the whole draft, so every value falls back to the store. The controls
            // refresh before `changed()` redevelops.
            addView(buildKey(labelFace, "还原", primary = false) { local.clear(); refreshControls(); changed() },
                LinearLayout.LayoutParams(0, dp(44f), 1f))
            // 恢复默认 fills the draft with defaults through `resetAll`; the store stays untouched
            // until applied.
            addView(buildKey(labelFace, "恢复默认", primary = false) { values.resetAll() },
                LinearLayout.LayoutParams(0, dp(44f), 1f).apply { marginStart = dp(8f) })
            addView(applyButton, LinearLayout.LayoutParams(0, dp(44f), 1.5f)
                .apply { marginStart = dp(8f) })
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Style.BG)
            addView(top, LinearLayout.LayoutParams(-1, dp(52f)))
            // The frame height is a fixed third of the display height in pixels; for example, 2400
            // px gives 792 px.
            addView(frame, LinearLayout.LayoutParams(-1,
                (resources.displayMetrics.heightPixels * 0.33f).roundToInt()).apply { setMargins(dp(14f), dp(2f), dp(14f), 0) })
            // 当前配方一行 + 标准/Pro 切换
            addView(LinearLayout(this@TuneActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(recipeLine, LinearLayout.LayoutParams(0, -2, 1f))
                addView(modes, LinearLayout.LayoutParams(dp(150f), dp(34f)).apply { marginStart = dp(10f) })
            }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16f), dp(8f), dp(16f), dp(4f)) })
            addView(controls, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(Style.hairline(this@TuneActivity), LinearLayout.LayoutParams(-1, 1))
            addView(bottom, LinearLayout.LayoutParams(-1, -2))
            // 系统栏和刘海的留白
            setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets
            }
        }
        setContentView(root)
        // Syncs the segment to the restored mode and builds the matching panel. The labels are
        // synced directly because there is no source yet to develop.
        modes.select(mode, false); showControls()
        syncRecipe(); syncApply()
    }

    private fun getDp(): Float = resources.displayMetrics.density
    /**
     * Rounds density × dp to the nearest pixel; for example, density 2.75 and 13 dp give 35.75,
     * which rounds to 36.
     */
    private fun dp(v: Float): Int = (getDp() * v).roundToInt()

    /**
     * Primary keys get a solid accent pill. Other keys use `LightboxLook.key`, or a surface pill
     * with a hairline stroke when that returns null.
     */
    private fun buildKey(labelFace: Typeface, text: String, primary: Boolean, onClick: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text; textSize = 14f; gravity = Gravity.CENTER; maxLines = 1
            typeface = if (primary) Style.medium else labelFace
            setTextColor(if (primary) Style.ON_ACCENT else Style.TEXT)
            background = (
                if (primary) GradientDrawable().apply { cornerRadius = dp(22f).toFloat(); setColor(Style.ACCENT) }
                else LightboxLook.key(getDp(), 22f) ?: GradientDrawable().apply {
                    cornerRadius = dp(22f).toFloat(); setColor(Style.SURFACE); setStroke(dp(1f), Style.HAIRLINE)
                }
            )
            Style.pressable(this); setOnClickListener { onClick() }
        }

    // 空态：说明 + 三个素材入口
    private fun emptyState(labelFace: Typeface): View = ScrollView(this).apply {
        isFillViewport = true; isVerticalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(16f), dp(10f), dp(16f), dp(10f))
            addView(TextView(context).apply {
                text = "选一张照片，边调边看"; textSize = 15f; typeface = Style.medium
                setTextColor(Style.TEXT); gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "左边原图，右边是冲洗效果，拖动中间的线对比，双指可放大"; textSize = 12f
                typeface = labelFace; setTextColor(Style.TEXT_2); gravity = Gravity.CENTER
                setPadding(0, dp(4f), 0, dp(8f))
            })
            sourceChoices().forEach { (label, action) ->
                addView(TextView(context).apply {
                    text = label; textSize = 14f; typeface = Style.medium; setTextColor(Style.TEXT)
                    gravity = Gravity.CENTER; maxLines = 1
                    setPadding(dp(14f), dp(8f), dp(14f), dp(8f)); minHeight = dp(38f)
                    background = LightboxLook.key(getDp(), 19f) ?: GradientDrawable().apply {
                        cornerRadius = dp(19f).toFloat(); setColor(Style.SURFACE_2); setStroke(dp(1f), Style.HAIRLINE)
                    }
                    Style.pressable(this); setOnClickListener { action() }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f); marginStart = dp(12f); marginEnd = dp(12f) })
            }
        }, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * Shared by the empty state and the 换素材 dialog, so both offer the same three actions in the
     * same order. A picker launch that throws is swallowed by `runCatching`. The third action
     * returns `RESULT_SHOOT` to the caller and closes the bench.
     */
    private fun sourceChoices() = listOf<Pair<String, () -> Unit>>(
        "相册选图" to { runCatching { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } },
        "选 RAW 文件" to { runCatching { pickFile.launch(arrayOf("image/*", "application/octet-stream")) } },
        "主摄拍一张 RAW" to { setResult(RESULT_SHOOT); finish() },
    )

    // 顶栏「换素材」：同样三个入口，列在对话框里
    private fun chooseSource() {
        // The dialog's item index maps straight back into the same list.
        val choices = sourceChoices()
        AlertDialog.Builder(this).setTitle("换素材")
            .setItems(choices.map { it.first }.toTypedArray()) { _, i -> choices[i].second() }
            .show()
    }

    /**
     * Clears the refreshers and `proPanel` before rebuilding, so `refreshControls` never touches
     * views from a discarded panel. The Pro panel lists only settings accepted by `engineParam`
     * and shares `proOpen`, so groups that were expanded stay open across mode switches.
     */
    private fun showControls() {
        controls.removeAllViews(); standardRefreshers.clear(); proPanel = null
        if (mode == 0) {
            controls.addView(ScrollView(this).apply { addView(standardControls()) },
                FrameLayout.LayoutParams(-1, -1))
        } else {
            val panel = SettingsPanel(this, values, null, {}, "",
                Companion::engineParam, proOpen,
                tabbed = true, groupOrder = TuneActivity.ORDER, showHeader = false)
            proPanel = panel
            controls.addView(panel, FrameLayout.LayoutParams(-1, -1))
        }
    }

    // 参数变化后刷新标准模式的控件（Pro 由 SettingsPanel 自己刷新）
    private val standardRefreshers = ArrayList<() -> Unit>()
    /**
     * Non-null only while Pro mode is shown.
     */
    private var proPanel: SettingsPanel? = null

    /**
     * Resyncs every control to the draft. It is needed after any change that didn't come from the
     * control itself: reset, revert, apply, chip picks and low-step knobs.
     */
    private fun refreshControls() { standardRefreshers.forEach { it() }; proPanel?.refresh() }

    // === 标准模式：一组具名旋钮，「锐度」前插入柔光滤镜卡，最后是画幅。
    // 每把旋钮一个滑杆，两端写朴素中文；长按回默认。
    private val knobs = listOf(
        Knob("grain amt", "颗粒", "胶片的颗粒感。1 是原版胶片的颗粒，0 没有颗粒", "细腻", "粗糙", 0f, 2f),
        Knob("size", "颗粒大小", "颗粒一粒粒的大小", "细密", "粗大", 0.3f, 2f),
        Knob("ev film", "胶片曝光", "冲洗时给底片的光：整体变亮变暗，高光和暗部的层次也跟着变",
            "暗", "亮", -2f, 2f, format = "%+.1f"),
        Knob("g film", "反差", "明暗之间的对比", "柔和", "硬朗", 0.6f, 1.4f),
        Knob("cp amt", "色彩浓度", "胶片各层之间互相抑制，越强颜色越纯、越浓", "淡雅", "浓郁", 0f, 2f),
        Knob("hal amt", "光晕", "亮光边缘泛出的红晕，拍灯光和逆光最明显", "无", "明显", 0f, 4f),
        Knob("stage scan sharp", "锐度", "扫描底片时的锐化", "柔和", "清晰", 0f, 1.5f),
        Knob("app.push", "推拉冲", "推冲：反差更大、颗粒更粗；拉冲：更柔和、颗粒更细",
            "拉冲", "推冲", -2f, 2f, 4, "%+.0f 档"),
        Knob("app.chromanr", "降噪", "只在噪点多的照片上起作用（暗光、高感光度），干净的照片自动少降",
            "留细节", "更干净", 0f, 1f),
    )

    /**
     * The diffusion filter card is inserted just before the sharpness knob, and the format row
     * always comes last.
     */
    private fun standardControls(): View {
        val labelFace = LightboxLook.labelFace(Style.regular)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(6f), dp(14f), dp(18f))
            knobs.forEach { k ->
                if (k.key == "stage scan sharp") addView(filterCard(labelFace),
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8f) })
                addView(standardControlsCard().apply { knob(this, k, labelFace) },
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8f) })
            }
            addView(standardControlsCard().apply { formatRow(this, labelFace) },
                LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * The corner radius is 16 when `Skin.kind` is 3 and 12 otherwise.
     */
    private fun standardControlsCard(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(10f), dp(14f), dp(8f))
        background = Style.surface(context, Style.SURFACE,
            if (Skin.kind == 3) 16f else 12f, Style.HAIRLINE)
    }

    /**
     * Builds one knob card: a title row with the value readout, the description, the SeekBar and
     * the low/high end labels. Long-pressing the title row writes the setting's default through
     * `set`. The closure added to `standardRefreshers` keeps this bar and readout in sync when the
     * value changes elsewhere.
     */
    private fun knob(card: LinearLayout, k: Knob, labelFace: Typeface) {
        val num = TextView(this).apply {
            textSize = 13f; setTextColor(Style.TEXT_2); Style.numeric(this)
        }
        card.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = k.title; textSize = 15.5f; typeface = Style.medium; setTextColor(Style.TEXT)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(num)
            // 长按回默认
            setOnLongClickListener { set(k, default(k)); true }
        })
        card.addView(TextView(this).apply {
            text = k.what; textSize = 12f; typeface = labelFace; setTextColor(Style.TEXT_2)
            setPadding(0, dp(2f), 0, 0)
        })
        val bar = SeekBar(this).apply {
            max = k.steps
            progressTintList = ColorStateList.valueOf(Style.ACCENT)
            thumbTintList = ColorStateList.valueOf(Style.ACCENT)
            progressBackgroundTintList = ColorStateList.valueOf(Style.TEXT_3)
        }
        card.addView(bar, LinearLayout.LayoutParams(-1, dp(36f)))
        card.addView(LinearLayout(this).apply {
            setPadding(dp(14f), 0, dp(14f), 0)
            addView(TextView(context).apply { text = k.low; textSize = 11.5f; typeface = labelFace; setTextColor(Style.TEXT_3) },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply { text = k.high; textSize = 11.5f; typeface = labelFace; setTextColor(Style.TEXT_3); gravity = Gravity.END },
                LinearLayout.LayoutParams(0, -2, 1f))
        })
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(b: SeekBar, p: Int, fromUser: Boolean) {
                // Only user drags write values. Progress set by `knobShow` would otherwise feed
                // straight back into `set`.
                if (!fromUser) return
                // Progress maps to a value; for example, 颗粒 spans 0..2 over 200 steps, so p = 150
                // gives 1.5.
                val v = k.min + (k.max - k.min) * p / k.steps
                set(k, v); num.text = k.format.format(Locale.US, knobCurrent(k))
            }
            override fun onStartTrackingTouch(b: SeekBar) {}
            // On release, the bar snaps to the stored value and the readout may switch to 默认.
            override fun onStopTrackingTouch(b: SeekBar) = knobShow(bar, k, num)
        })
        knobShow(bar, k, num)
        // Captures this card's bar and readout, so a refresh updates exactly this knob.
        standardRefreshers.add { knobShow(bar, k, num) }
    }

    private fun knobCurrent(k: Knob) = values.get(if (k.key == "app.chromanr") "app.chromanr" else k.key)

    // 到默认值时显示「默认」而不报数
    private fun knobShow(bar: SeekBar, k: Knob, num: TextView) {
        val v = knobCurrent(k)
        // This is the inverse of the drag mapping, rounded and clamped to the bar. For 胶片曝光 over
        // -2..2, a value of 1 gives progress (3/4)·200 = 150. A value outside the range, such as
        // 2.5 on a 0..2 knob, pins the bar at 200.
        bar.progress = (((v - k.min) / (k.max - k.min)) * k.steps).roundToInt().coerceIn(0, k.steps)
        // 默认 appears only on exact float equality with the default.
        num.text = if (v == default(k)) "默认" else k.format.format(Locale.US, v)
    }
    /**
     * Falls back to 0 when no setting has the knob's key.
     */
    private fun default(k: Knob) = Settings.all.firstOrNull { it.key == k.key }?.default ?: 0f

    // 降噪旋钮同时按 0.3× 带上 RAW 降噪；档位少的旋钮写完刷新全部控件
    private fun set(k: Knob, v: Float) {
        // Both writes go through `values.set`, so each may call `changed()`. The debounce folds
        // them into one develop; for example, a knob value of 0.5 also writes a RAW denoise of
        // 0.15.
        if (k.key == "app.chromanr") { values.set("app.chromanr", v); values.set("app.rawdenoise", 0.3f * v) }
        else values.set(k.key, v)
        if (k.steps <= 8) refreshControls()
    }

    // 柔光滤镜：选类型，选了才显示强度旋钮
    private fun filterCard(labelFace: Typeface): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(10f), dp(14f), dp(8f))
        background = Style.surface(context, Style.SURFACE,
            if (Skin.kind == 3) 16f else 12f, Style.HAIRLINE)
        addView(TextView(context).apply {
            text = "柔光滤镜"; textSize = 15.5f; typeface = Style.medium; setTextColor(Style.TEXT)
        })
        addView(TextView(context).apply {
            text = "镜头前加一片柔光镜：亮处泛起一层光，人像和逆光更柔"; textSize = 12f
            typeface = labelFace; setTextColor(Style.TEXT_2); setPadding(0, dp(2f), 0, dp(6f))
        })
        // Each option's index is written as a float to `stage diffusion`, so 无 stores 0 and hides
        // the strength knob.
        val opts = listOf("无", "柔焦", "黑柔", "微光", "泛光")
        // The chip row reads the type back with `toInt`, and the pick handler refreshes all
        // controls so the strength knob appears or hides at once.
        addView(chips(opts, { values.get("stage diffusion").toInt() }) {
            values.set("stage diffusion", it.toFloat()); refreshControls()
        })
        val strength = LinearLayout(this@TuneActivity).apply {
            orientation = LinearLayout.VERTICAL
            knob(this, Knob("stage diff amt", "滤镜强度", "这片柔光镜有多强", "淡", "浓", 0f, 1f),
                labelFace)
        }
        addView(strength, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })
        val refresh: () -> Unit = {
            strength.visibility = if (values.get("stage diffusion") >= 0.5f) View.VISIBLE else View.GONE
        }
        refresh()
        standardRefreshers.add(refresh)
    }

    /**
     * Writes the picked format's index, 0..5, to `app.format` and refreshes all controls.
     */
    private fun formatRow(card: LinearLayout, labelFace: Typeface) {
        card.apply {
            addView(TextView(context).apply {
                text = "画幅"; textSize = 15.5f; typeface = Style.medium; setTextColor(Style.TEXT)
            })
            addView(TextView(context).apply {
                text = "底片越大，颗粒和光晕在照片上越细小"; textSize = 12f
                typeface = labelFace; setTextColor(Style.TEXT_2); setPadding(0, dp(2f), 0, dp(6f))
            })
            addView(chips(listOf("135", "半格", "6×4.5", "6×6", "6×7", "6×9"), { values.get("app.format").toInt() }) {
                values.set("app.format", it.toFloat()); refreshControls()
            })
        }
    }

    // 胶囊选项行：填色 = 已选
    private fun chips(names: List<String>, current: () -> Int, onPick: (Int) -> Unit): View {
        // Each chip's index is its list position. `paint` recolours every chip from `current()`,
        // so the highlight follows the draft even when a revert or reset changes it. When
        // `current()` matches no index, no chip is highlighted.
        val row = LinearLayout(this)
        val btns = names.mapIndexed { i, name ->
            TextView(this).apply {
                text = name; textSize = 13f; gravity = Gravity.CENTER; setPadding(dp(12f), 0, dp(12f), 0)
                Style.pressable(this); setOnClickListener { onPick(i) }
            }.also { row.addView(it, LinearLayout.LayoutParams(-2, dp(32f)).apply { marginEnd = dp(6f) }) }
        }
        fun paint() {
            val c = current()
            btns.forEachIndexed { i, b ->
                val on = i == c
                b.setTextColor(if (on) Style.ON_ACCENT else Style.TEXT_2)
                b.typeface = if (on) Style.medium else Style.regular
                b.background = GradientDrawable().apply {
                    cornerRadius = dp(16f).toFloat()
                    if (on) setColor(Style.ACCENT) else { setColor(Style.SURFACE_2); setStroke(dp(1f), Style.HAIRLINE) }
                }
            }
        }
        // Paints once now and registers `paint` as a refresher, so later draft changes reach this
        // row.
        paint(); standardRefreshers.add(::paint)
        // Horizontal scrolling lets long rows such as the six formats fit narrow screens.
        return HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) }
    }

    // --- 素材 ------------------------------------------------------------

    private val pickImage = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) load(uri)
    }
    /**
     * Accepts images and generic binary files. A null URI from a cancelled picker is ignored. Both
     * launchers are registered as property initialisers, which puts registration before the
     * activity starts, as the Activity Result API requires.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) load(uri)
    }

    /**
     * Reads the raw buffer and decodes a bitmap on the worker, either of which may be null. It
     * then applies both on the main thread together with the URI, which `setEdge` needs for
     * re-decoding.
     */
    private fun load(uri: Uri) {
        compare.setBusy(true)
        worker.execute {
            // RAW 读成缓冲区交给引擎，同时按当前档位解出一张位图
            val raw = contentResolver.let { RawSource.read(it, uri) }
            // Reads `edge` as it stands when the task runs.
            val bmp = decode(uri, edge)
            main.post { sourceUri = uri; useSource(bmp, raw, uri.lastPathSegment ?: "") }
        }
    }

    // 主摄传来的 RAW 文件：整份读进直接缓冲区交给引擎，不解码位图
    private fun loadFile(f: File) {
        compare.setBusy(true)
        worker.execute {
            // A read failure yields a null buffer, which `useSource` reports with a toast. After
            // `flip` the buffer is positioned at 0 with the limit at the file size.
            val raw = runCatching { f.readBytes() }.getOrNull()?.let {
                ByteBuffer.allocateDirect(it.size).apply { put(it); flip() }
            }
            main.post { sourceUri = null; useSource(null, raw, "主摄 RAW") }
        }
    }

    /**
     * Rejects a source with neither a bitmap nor a buffer. Otherwise it replaces the source,
     * clears the developed image and `original` so nothing from the previous source lingers, and
     * develops immediately.
     */
    private fun useSource(bmp: Bitmap?, raw: ByteBuffer?, name: String) {
        if (bmp == null && raw == null) {
            compare.setBusy(false)
            Toast.makeText(this, "读不出这张照片", Toast.LENGTH_SHORT).show(); return
        }
        source = bmp; sourceRaw = raw; sourceName = name
        emptyState.visibility = View.GONE
        // For a RAW-only source this is null until `developNow` posts its plain comparison image.
        compare.setOriginal(bmp)
        compare.setDeveloped(null)
        original = null
        changed(0)
    }

    // --- 预览链 ----------------------------------------------------------

    private val develop = Runnable { developNow() }

    /**
     * The labels always update. Without a source nothing develops. Removing the pending runnable
     * restarts the wait, so a burst of slider moves produces one develop 220 ms after the last
     * one.
     */
    private fun changed(delay: Long = 220) {
        syncRecipe()
        syncApply()
        if (source == null && sourceRaw == null) return
        main.removeCallbacks(develop); main.postDelayed(develop, delay)
    }

    private fun developNow() {
        // The ticket is bumped on the main thread before any work is queued, so any older task
        // still in flight sees a mismatch.
        val t = ++ticket
        compare.setBusy(true)
        // Everything the worker needs is read here on the main thread, so the task develops one
        // consistent snapshot even if the draft keeps changing.
        val params = values.filmParams()
        val raw = sourceRaw
        val bmp = source
        // 扫描 LUT 只在开关打开、选了槽位且不是数码机 LUT 时接上
        val lut = store.get("app.lut").toInt()
        val lutOn = store.flag("app.luton") && lut != 0 && LutLibrary.digicam(lut) == null
        val strength = store.get("app.lutstrength")
        val chroma = values.get("app.chromanr")
        val rawNr = values.get("app.rawdenoise")
        val size = edge
        worker.execute {
            // Skips tasks already overtaken by a newer develop before they reach the engine.
            if (t != ticket) return@execute
            val result = runCatching {
                val eng = engine ?: FilmEngine.create(assets).also { engine = it }
                eng.setCreativeLut(if (lutOn) LutLibrary.table(this, lut) else null,
                    LutLibrary.size, if (lutOn) strength else 0f)
                if (raw != null) {
                    val options = DevelopOptions(size, seed = SEED, exposureEv = -1f,
                        chromaDenoise = chroma, rawDenoise = rawNr)
                    // The plain comparison is developed once per source or size change, because
                    // `useSource` and `setEdge` reset `original` to null. It runs with the LUT
                    // detached and the film and print stages at 0.
                    if (original == null) {
                        // 对比原图：不带 LUT、关掉胶片和印相两级冲一次，之后恢复 LUT
                        raw.rewind()
                        eng.setCreativeLut(null, LutLibrary.size, 0f)
                        val plain = eng.developDng(listOf(raw),
                            params + mapOf("stage film" to 0f, "stage print" to 0f), options).bitmap
                        // The plain image is kept only if no newer develop has started. Otherwise
                        // `original` stays null and the next develop rebuilds it.
                        main.post { if (t == ticket) { original = plain; compare.setOriginal(plain) } }
                        eng.setCreativeLut(if (lutOn) LutLibrary.table(this, lut) else null,
                            LutLibrary.size, if (lutOn) strength else 0f)
                    }
                    raw.rewind()
                    eng.developDng(listOf(raw), params, options).bitmap
                } else {
                    // This path runs whenever there is no RAW buffer, adding the restore, display
                    // and meter stages at 1 on top of the draft parameters.
                    eng.develop(bmp!!,
                        params + mapOf("stage restore" to 1f, "stage display" to 1f, "stage meter" to 1f),
                        DevelopOptions(size, seed = SEED)).bitmap
                }
            }
            main.post {
                // Stale results and results arriving after the activity started finishing are
                // dropped.
                if (t != ticket || isFinishing) return@post
                compare.setBusy(false)
                // On failure, the previously developed image stays on screen.
                if (result.isSuccess) compare.setDeveloped(result.getOrNull())
                val error = result.exceptionOrNull()
                if (error != null) {
                    // A failed RAW develop with a bitmap available switches to the bitmap path and
                    // redevelops at once. Only when there is nothing to fall back to does the
                    // error reach a toast.
                    if (raw != null && bmp != null) {
                        // RAW 冲不出来但有位图：退回按位图冲洗
                        sourceRaw = null; changed(0)
                    }
                    else Toast.makeText(this, "冲洗失败：${error.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // 切换分辨率档位：有 URI 的位图素材按新档位重解码，然后重新冲洗
    private fun setEdge(target: Int) {
        // Does nothing when the size is unchanged or there is no source yet.
        if (target == edge || (source == null && sourceRaw == null)) return
        edge = target
        val uri = sourceUri
        // A re-decoded bitmap is used only if `edge` still equals the target when it arrives,
        // because the user may have zoomed back in the meantime. The develop from `changed(0)`
        // below runs first on the current bitmap, then runs again once the new decode lands.
        if (uri != null && source != null) worker.execute {
            val bmp = decode(uri, target)
            main.post { if (bmp != null && edge == target) { source = bmp; if (sourceRaw == null) compare.setOriginal(bmp); changed(0) } }
        }
        // Forces the RAW comparison image to be developed again at the new size.
        original = null
        changed(0)
    }

    /**
     * Scales so the long edge fits `maxEdge` and never upscales. For example, 4000×3000 at 1280
     * gives s = 0.32 and 1280×960, while an 800×600 image keeps s = 1. `maxOf(1, …)` keeps each
     * side at least 1 px. Any decode error returns null.
     */
    private fun decode(uri: Uri, maxEdge: Int): Bitmap? = runCatching {
        val src = ImageDecoder.createSource(contentResolver, uri)
        var bmp = ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            val s = minOf(1f, maxEdge.toFloat() / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(
                maxOf(1, (info.size.width * s).roundToInt()),
                maxOf(1, (info.size.height * s).roundToInt())
            )
            // The software allocator keeps the pixels in ordinary memory rather than a hardware
            // bitmap.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // 统一解成 sRGB
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        }
        // Any decoder output that isn't ARGB_8888 is replaced with an immutable ARGB_8888 copy.
        if (bmp.config != Bitmap.Config.ARGB_8888) bmp = bmp.copy(Bitmap.Config.ARGB_8888, false)
        bmp
    }.getOrNull()

    // --- UI 状态 ----------------------------------------------------------

    private fun syncRecipe() {
        // Film and paper indices outside the known lists give an empty name instead of throwing.
        val film = CanisterView.displayName(FilmEngine.filmStocks.getOrNull(values.get("film").toInt()) ?: "")
        val paper = LookFamilies.paperName(FilmEngine.papers.getOrNull(values.get("paper").toInt()) ?: "")
        // Shows 直出 while film simulation is off; otherwise it shows the film, followed by either
        // the paper name or 直接扫描 depending on the print flag.
        recipeLine.text = when {
            !values.flag("app.filmon") -> "当前：直出（胶片模拟关，在相机上开）"
            values.flag("app.printon") -> "当前：$film · $paper"
            else -> "当前：$film · 直接扫描"
        }
    }

    private fun syncApply() {
        // Counts only draft entries that differ from the store, so entries written back to the
        // stored value leave the button dimmed.
        val dirty = local.any { (k, v) -> store.get(k) != v }
        applyButton.text = if (dirty) "应用到拍摄" else "与相机一致"
        applyButton.alpha = if (dirty) 1f else 0.55f
    }

    // Pro 分组展开态：切换模式时保留
    private val proOpen = LinkedHashSet<String>()

    // --- 存为引擎预设 ---------------------------------------------------

    private fun savePreset() {
        // The suggested name is numbered one past the existing engine presets; for example, 3
        // presets suggest 调参 4.
        val n = Presets.engine(this).size
        val input = EditText(this).apply {
            setText("调参 ${n + 1}"); selectAll(); setSingleLine(); textSize = 16f
            setTextColor(Style.TEXT); setHintTextColor(Style.TEXT_3); hint = "给这套参数起个名字"
        }
        val wrap = FrameLayout(this).apply {
            setPadding(dp(22f), dp(8f), dp(22f), 0)
            addView(input, FrameLayout.LayoutParams(-1, -2))
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("存为引擎预设").setMessage("存下现在调参台上的全部引擎参数（含降噪），不含胶卷与相纸。" +
                "之后在拍摄设置的「引擎参数」里一键切换。")
            .setView(wrap)
            .setPositiveButton("保存") { _, _ ->
                val raw = input.text.toString().trim()
                // A blank name falls back to the suggestion, and every name is capped at 16
                // characters.
                val name = (raw.ifEmpty { "调参 ${n + 1}" }).take(16)
                // Saves through `values`, so unapplied draft edits are included.
                Presets.add(this, name, values, Presets.ENGINE_PARTS, false)
                Toast.makeText(this, "已存为预设「$name」：在拍摄设置的「引擎参数」里切换", Toast.LENGTH_LONG).show()
            }.setNegativeButton("取消", null).create()
        // Focuses the field and shows the keyboard once the dialog is on screen.
        dlg.setOnShowListener { input.requestFocus(); dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
        dlg.show()
    }

    // --- 应用到拍摄 -------------------------------------------------------

    private fun applyToCamera() {
        // Writes only the entries that differ and then clears the draft. The effective values are
        // unchanged by this, so the preview stays valid and no redevelop is queued.
        val dirty = local.filter { (k, v) -> store.get(k) != v }
        dirty.forEach { (k, v) -> store.set(k, v) }
        local.clear(); refreshControls(); syncApply()
        Toast.makeText(this,
            if (dirty.isEmpty()) "参数和相机一致，没有要应用的"
            else "已应用 ${dirty.size} 项：接下来拍的照片按这套参数冲洗",
            Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Intent extra carrying a file path that `onCreate` loads as a RAW-only source.
         */
        const val EXTRA_DNG = "tune_dng"
        /**
         * Result code returned by the 主摄拍一张 RAW choice just before the bench closes.
         */
        const val RESULT_SHOOT = 2
        private const val PREVIEW_EDGE = 1280
        private const val DETAIL_EDGE = 3072
        /**
         * The same seed is passed to every `DevelopOptions` built here.
         */
        private const val SEED = 7

        // 调参台能调的引擎参数：有分组、不是胶卷/相纸，app.* 只放行少数几项
        fun engineParam(setting: Setting) =
            setting.group.isNotEmpty() && setting.key != "film" && setting.key != "paper" &&
            (!setting.key.startsWith("app.") || setting.key in setOf("app.balance",
                "app.push", "app.format", "app.rawdenoise", "app.chromanr"))

        // Pro 模式的分组顺序
        val ORDER = listOf(
            "颗粒", "胶片", "光学", "光晕", "耦合剂", "冲印",
            "放大机滤色", "预闪", "扫描", "尺度", "光源", "相机",
        )
    }

    // 标准模式的具名旋钮：key 对应同名设置项
    private class Knob(val key: String, val title: String, val what: String,
            val low: String, val high: String, val min: Float, val max: Float,
            val steps: Int = 200, val format: String = "%.2f")

    // 没有灯箱皮肤时的外框：圆角底板 + 描边 + 四角折线
    private class PlainFrame(private val d: Float) : Drawable() {
        /**
         * The paint and rect are reused on every draw instead of being allocated each time.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val r = RectF()
        override fun draw(c: Canvas) {
            r.set(bounds)
            p.style = Paint.Style.FILL; p.color = Style.SURFACE
            c.drawRoundRect(r, 10 * d, 10 * d, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1 * d; p.color = Style.HAIRLINE
            // Insetting by half the stroke width keeps the 1 dp outline inside the bounds.
            r.inset(0.5f * d, 0.5f * d); c.drawRoundRect(r, 10 * d, 10 * d, p)
            // 四个角各画一段横线和一段竖线
            p.color = Style.ACCENT; p.strokeWidth = 1.6f * d
            // Each corner starts 3 dp in from the outline and draws 12 dp strokes. The signs in
            // `sx` and `sy` point both strokes inward; for example, top-right uses (-1, 1), so its
            // horizontal stroke runs left and its vertical stroke runs down.
            val m = 3 * d; val seg = 12 * d
            listOf(
                floatArrayOf(r.left + m, r.top + m, 1f, 1f), floatArrayOf(r.right - m, r.top + m, -1f, 1f),
                floatArrayOf(r.left + m, r.bottom - m, 1f, -1f), floatArrayOf(r.right - m, r.bottom - m, -1f, -1f),
            ).forEach { (x, y, sx, sy) ->
                c.drawLine(x, y, x + sx * seg, y, p)
                c.drawLine(x, y, x, y + sy * seg, p)
            }
        }
        /**
         * Alpha and colour filters are ignored, and the drawable always reports itself as
         * translucent.
         */
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
