/*
 * Runs a non-destructive photo editor: the photo is decoded once at preview size, every colour
 * edit lives in a Look, and geometry (quarter turns, mirror, straighten angle, crop box) lives in
 * this activity's own fields, so each preview is recomputed from the untouched pixels. Sliders,
 * wheels and curve views write into look or the geometry fields and then call regrade() or redraw
 * EditView. regrade() queues one background loop that grades only the newest Look into one of two
 * alternating bitmaps and hands it to EditView. Geometry and the vignette are applied only while
 * drawing, through frameMatrix and a view matrix. save() snapshots every setting, re-decodes at up
 * to 8192 px on the long edge, runs render() on the worker thread and writes a new JPEG, leaving
 * the source photo untouched.
 */
package org.raldavel.film.gallery

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style

/**
 * 非破坏性编辑：原图不动，编辑只是一组参数，每次预览都从原图重算。
 * 存出来的是一张新照片，原片原样留着。
 *
 * 五个工具（见TOOLS）：
 *
 *   调整 —— 曝光、对比度等十二个滑杆
 *   曲线 —— RGB 与红绿蓝各自的曲线
 *   混色 —— 按色段调色相/饱和度/明亮度
 *   分级 —— 三个色轮 + 明亮度、混合、平衡
 *   裁切 —— 拉直、旋转、镜像、比例和裁切框
 *
 * 前四个都是颜色参数，归[Look]；裁切是几何，单独记在这里。
 */
class EditActivity : Activity() {

    /** 调整面板里的参数；min 是滑杆左端，右端都是 100 */
    enum class Adjust(val label: String, val min: Float = -100f) {
        /**
         * The ordinal of each entry indexes the values array and the chips list, and render()
         * reads VIGNETTE by ordinal, so reordering entries moves which stored number each
         * parameter reads.
         */
        EXPOSURE("曝光"), CONTRAST("对比度"), HIGHLIGHTS("高光"), SHADOWS("阴影"), WHITES("白色"),
        BLACKS("黑色"),
        SATURATION("饱和度"), VIBRANCE("自然饱和度"),
        /**
         * FADE is the only entry with min 0, so its slider runs 0..100 while the others run
         * -100..100.
         */
        WARMTH("色温"), TINT("色调"), FADE("褪色", min = 0f), VIGNETTE("暗角"),
    }

    /** 最后一个工具是裁切 */
    private val cropMode: Boolean get() = mode == TOOLS.lastIndex

    /**
     * Decoding at startup and the full-size save both run here, one after another on this single
     * thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Runs only gradeLoop. Because it is single-threaded and the grading flag gates submission, at
     * most one grading loop runs at a time.
     */
    private val grader = Executors.newSingleThreadExecutor()
    /**
     * Resolved on first use; the !! and the cast throw if the launching intent carries no Uri
     * under URI.
     */
    private val uri: Uri by lazy { intent.getParcelableExtra<Parcelable>(URI)!! as Uri }

    /** 所有颜色参数；每次重算都从原图 + 它重新开始 */
    private val look = Look()
    /**
     * Read once when the activity is built; the adjust slider, chips and vignette drawing all
     * index it by Adjust ordinal.
     */
    private val values = look.v

    /**
     * 裁切框，不属于[Look]（它只管颜色）。0~1，相对旋转后的整帧。
     */
    private val crop = RectF(0f, 0f, 1f, 1f)
    /**
     * Quarter turns clockwise, kept in 0..3 by turn(); odd values swap frame width and height
     * everywhere.
     */
    private var turns = 0
    /**
     * Mirror state; applied in frameMatrix after the quarter turn, so it always flips the frame
     * left to right.
     */
    private var flip = false

    /** 比例档位；null 是自由，0 是原比例 */
    private val aspects = listOf(
        Aspect("自由", null),
        Aspect("原比例", 0f),
        Aspect("1:1", 1f), Aspect("4:5", 4f / 5f), Aspect("3:4", 3f / 4f),
        Aspect("2:3", 2f / 3f), Aspect("9:16", 9f / 16f),
        Aspect("4:3", 4f / 3f), Aspect("5:4", 5f / 4f), Aspect("3:2", 3f / 2f),
        Aspect("16:9", 16f / 9f),
    )
    /**
     * Compared by identity in paintAspects, since Aspect is not a data class; resetAll and turn()
     * fall back to the first entry, which is free.
     */
    private var aspect = aspects[0]

    /** 拉直角度，-45..45 */
    private var angle = 0f
    /** 预览用的原图（已转 sRGB） */
    private var base: Bitmap? = null
    /** 原图像素只提取一次；拖动时每帧只 copy+grade 这块 */
    private var basePx: IntArray? = null
    /**
     * Scratch pixels reused by gradeLoop between passes; touched only on the grader thread and
     * reallocated when its size no longer matches basePx.
     */
    private var work: IntArray? = null
    /**
     * Two output bitmaps used in turn, so the pass being written never targets the bitmap EditView
     * may still be drawing.
     */
    private val buffers = arrayOfNulls<Bitmap>(2)
    private var nextBuffer = 0
    /**
     * Latest Look waiting to be graded: the UI thread sets it, the grader takes it with
     * getAndSet(null), and null means nothing is pending.
     */
    private val wanted = AtomicReference<Look?>(null)
    /**
     * Read and written only on the UI thread; true from the moment a gradeLoop is queued until
     * that loop reports back that it has finished.
     */
    private var grading = false

    private lateinit var store: SettingsStore
    private lateinit var editor: EditView
    private lateinit var slider: TickSlider
    private lateinit var straighten: TickSlider
    private lateinit var curveView: CurveView
    private lateinit var hueSlider: LineSlider

    /** 混色里当前选中的色段 */
    private var band = 0
    private lateinit var bandDots: BandDots
    private lateinit var bandSatSlider: LineSlider
    private lateinit var bandLumSlider: LineSlider

    /** 分级里当前选中的色轮（阴影/中间调/高光） */
    private var zone = 0
    private val wheelViews = ArrayList<GradeWheel>()
    private val wheelNotes = ArrayList<TextView>()
    private lateinit var zoneLumSlider: LineSlider
    private lateinit var blendSlider: LineSlider
    private lateinit var balanceSlider: LineSlider

    private lateinit var haptics: Haptics
    private var mode = 0
    private lateinit var cropPanel: View
    private lateinit var adjustPanel: View
    private var saving: View? = null

    private val tabs = ArrayList<TextView>()

    private val chips = ArrayList<ParamChip>()
    private val aspectChips = ArrayList<TextView>()
    private var selected = Adjust.EXPOSURE

    /** 一个工具一块面板，顺序同 TOOLS；同时只显示一块 */
    private val panels = ArrayList<View>()
    private val channelChips = ArrayList<TextView>()

    /**
     * Builds the whole screen in code (top bar, preview, five panels, tool tabs), then decodes the
     * photo on worker; until base is set, EditView draws nothing and ignores touches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)
        // The haptics helper receives a lambda that reads the app.haptics setting from store as an
        // Int.
        haptics = Haptics(window.decorView) { store.get("app.haptics").toInt() }

        editor = EditView(this)

        // ── 顶栏：返回、标题、还原/存储 ──
        val back = ImageView(this).apply {
            contentDescription = "返回"
            setImageDrawable(Icon(Icon.Kind.BACK, Style.TEXT))
            setPadding(dp(11), dp(11), dp(11), dp(11))
            background = Style.surface(this@EditActivity, Style.SURFACE, 22f)
            Style.pressable(this)
            setOnClickListener { leave() }
        }
        val top = FrameLayout(this).apply {
            addView(back, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = dp(16) })
            addView(TextView(this@EditActivity).apply {
                text = "编辑"; textSize = 16f; typeface = Style.medium; setTextColor(Style.TEXT)
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            addView(LinearLayout(this@EditActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), 0, dp(6), 0)
                background = Style.surface(this@EditActivity, Style.SURFACE, 22f)
                addView(capsule("还原", Style.TEXT_2, bold = false) { resetAll() })
                addView(View(this@EditActivity).apply { setBackgroundColor(Style.HAIRLINE) },
                    LinearLayout.LayoutParams(dp(1), dp(18)))
                addView(capsule("存储", Style.ACCENT, bold = true) { save() })
            }, FrameLayout.LayoutParams(-2, dp(44), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(16) })
        }

        // ── 滑杆 ──
        slider = TickSlider(this).apply {
            // Writes into the slot of whichever parameter is selected, so choose() must retarget
            // the slider's range and value before the user drags it for another parameter.
            onChange = { v ->
                values[selected.ordinal] = v
                chips[selected.ordinal].invalidate()
                // 暗角直接画在画布上，不用重算像素
                if (selected == Adjust.VIGNETTE) editor.invalidate() else regrade()
            }
            // Primary ticks play the stronger SEGMENT event; the others play TICK.
            onTick = { primary -> haptics.play(if (primary) Haptics.Event.SEGMENT else Haptics.Event.TICK) }
        }

        // ── 参数条：点格子选参数，滑杆跟着换；长按归零 ──
        val strip = LinearLayout(this).apply { setPadding(dp(8), 0, dp(8), 0) }
        // Chips are added in enum order, so chips[a.ordinal] is always the chip for a, which the
        // slider's onChange and choose() rely on.
        for (a in Adjust.entries) {
            ParamChip(this, a).also { chips.add(it) }.let { chip ->
                chip.setOnClickListener { choose(a) }
                // Each chip is a fixed 66×78 dp cell; the strip is wider than the screen and sits
                // in the horizontal scroll view below.
                strip.addView(chip, LinearLayout.LayoutParams(dp(66), dp(78)))
            }
        }
        val adjustBox = LinearLayout(this)
        adjustBox.orientation = LinearLayout.VERTICAL
        adjustBox.addView(slider, LinearLayout.LayoutParams(-1, dp(66)))
        // 一排放不下全部参数，横向滚动
        val stripScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalFadingEdgeEnabled = true; setFadingEdgeLength(dp(24))
            addView(strip)
        }
        adjustBox.addView(stripScroll, LinearLayout.LayoutParams(-1, dp(82)))
        adjustPanel = adjustBox

        // Straighten slider: -45..45 in 1° steps with a major mark every 5; its value is the angle
        // that frameMatrix rotates by.
        straighten = TickSlider(this).apply {
            min = -45f; max = 45f; step = 1f; spacingDp = 7f; majorEvery = 5
            // Values under 0.05 in size print as "0°" so a near-zero angle never shows "+0.0°" or
            // "-0.0°"; 2.5 prints "+2.5°".
            format = { v -> if (abs(v) < 0.05f) "0°" else "%+.1f°".format(v) }
            fine = true
            // 拖拉直滑杆时显示细网格
            onStart = { editor.grid = true; editor.invalidate() }
            onEnd = { editor.grid = false; editor.invalidate() }
            // Only a redraw is needed, because the angle is applied through frameMatrix at draw
            // time and the pixels are not regraded.
            onChange = { v -> angle = v; editor.invalidate() }
            onTick = { primary -> haptics.play(if (primary) Haptics.Event.SEGMENT else Haptics.Event.TICK) }
        }
        // ── 旋转、镜像和比例档位 ──
        val turnRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), 0, dp(8), 0)
            // The rotate button calls turn() and the mirror button calls mirror(); both change
            // geometry only.
            addView(roundTool(Icon.Kind.ROTATE, "旋转 90°") { turn() }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(roundTool(Icon.Kind.MIRROR, "镜像") { mirror() }, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginStart = dp(8) })
            addView(View(this@EditActivity).apply { setBackgroundColor(Style.HAIRLINE) },
                LinearLayout.LayoutParams(dp(1), dp(24)).apply { marginStart = dp(12); marginEnd = dp(4) })
            addView(HorizontalScrollView(this@EditActivity).apply {
                isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
                isHorizontalFadingEdgeEnabled = true; setFadingEdgeLength(dp(20))
                addView(LinearLayout(this@EditActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), 0, dp(8), 0)
                    // One pill per entry in aspects; aspectChips keeps the same order, so
                    // paintAspects can match chip i with aspects[i].
                    for (a in aspects) {
                        TextView(this@EditActivity).apply {
                            text = a.label; textSize = 13f
                            Style.compact(this, 13f); Style.numeric(this)
                            setOnClickListener { chooseAspect(a) }
                            Style.pressable(this)
                            aspectChips.add(this)
                            addView(this, LinearLayout.LayoutParams(-2, dp(34)).apply { marginEnd = dp(6) })
                        }
                    }
                })
            }, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        cropPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            addView(straighten, LinearLayout.LayoutParams(-1, dp(66)))
            addView(turnRow, LinearLayout.LayoutParams(-1, dp(82))) }

        // ── 五块面板，开始只显示调整 ──
        panels += listOf(adjustPanel, curvePanel(), mixPanel(), gradePanel(), cropPanel)
        // Mode starts at 0, so only the adjust panel is visible at first.
        for (p in panels) if (p !== adjustPanel) p.visibility = View.GONE

        // ── 工具条：等分点字，选中的下面一个圆点 ──
        val tabBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
        }
        for ((i, t) in TOOLS.withIndex()) {
            tabs += TextView(this).apply {
                text = t; textSize = 14f; gravity = Gravity.CENTER
                // The tab index is the mode number passed to setMode, which also indexes panels.
                setOnClickListener { setMode(i) }
            }.also { tabBar.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) }
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top, LinearLayout.LayoutParams(-1, dp(64)))
            addView(editor, LinearLayout.LayoutParams(-1, 0, 1f))
            val panelHost = FrameLayout(this@EditActivity).apply {
                for (p in panels) addView(p, FrameLayout.LayoutParams(-1, -2))
            }
            addView(panelHost, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(Style.hairline(this@EditActivity),
                LinearLayout.LayoutParams(-1, max(1, dp(1) / 2)))
            addView(tabBar, LinearLayout.LayoutParams(-1, dp(52)))
        }
        // 根视图自己吃掉系统栏和刘海的 inset
        val insetRoot = FrameLayout(this)
        insetRoot.setBackgroundColor(Style.BG)
        insetRoot.addView(column, FrameLayout.LayoutParams(-1, -1))
        // Pads the root by the system bars and display cutout and returns the insets unchanged, so
        // the column never sits under them.
        insetRoot.setOnApplyWindowInsetsListener { v, i ->
            val b = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom); i
        }
        setContentView(insetRoot)

        // Puts the adjust slider on exposure, which is also the initial value of selected, so
        // slider range and value match before any touch.
        choose(Adjust.EXPOSURE)
        paintTabs()
        paintAspects()

        // The preview, its pixel array and the histogram are all built off the UI thread; only the
        // assignments below run on the UI thread.
        later(worker) {
            // 预览只解码到长边 1600，先统一转成 sRGB
            val d = decode(1600)?.let { srgb(it) }
            // Pixels are read out once here; each grading pass copies this array instead of
            // reading the bitmap again.
            val px = d?.let {
                IntArray(it.width * it.height).also { a -> it.getPixels(a, 0, it.width, 0, 0, it.width, it.height) }
            }
            // 曲线面板下的亮度直方图
            val hist = px?.let {
                // The three weights sum to 256, so the weighted sum shifted right by 8 always
                // lands in 0..255: a white pixel gives 255×256 >> 8 = 255, and black gives 0.
                IntArray(256).also { h ->
                    for (p in it) h[((p shr 16 and 0xff) * 54 + (p shr 8 and 0xff) * 183 + (p and 0xff) * 19) shr 8]++
                }
            }
            runOnUiThread {
                // A photo that cannot be decoded closes the editor after a short notice.
                if (d == null) { Toast.makeText(this, "读不出这张照片", Toast.LENGTH_SHORT).show(); finish(); return@runOnUiThread }
                // base and basePx are set here on the UI thread before regrade() runs, because
                // gradeLoop stops as soon as either is null.
                base = d
                basePx = px
                curveView.histogram = hist
                editor.shown = d
                editor.invalidate()
                // Edits made before the decode finished are graded now.
                regrade()
            }
        }
    }

    /**
     * Stops both executors; queued tasks are dropped, and running ones are sent an interrupt.
     */
    override fun onDestroy() { worker.shutdownNow(); grader.shutdownNow(); super.onDestroy() }

    /**
     * System back goes through leave(), so unsaved edits bring up the discard-or-save sheet.
     */
    @Deprecated("Back: ask before throwing an edit away")
    override fun onBackPressed() { leave() }

    /** 有没有任何改动：颜色参数或几何 */
    private fun edited(): Boolean =
        look.edited || turns != 0 || flip || angle != 0f ||
            crop.left > .0005f || crop.top > .0005f || crop.right < .9995f || crop.bottom < .9995f

    /**
     * Sets the slider range from the parameter's min up to 100 and loads its stored value; every
     * chip is invalidated so the old and new selection both repaint.
     */
    private fun choose(a: Adjust) {
        selected = a
        slider.min = a.min; slider.max = 100f
        slider.setValueQuiet(values[a.ordinal])
        for (c in chips) c.invalidate()
    }

    /**
     * Shows panel m with a 220 ms fade and a rise from 10 dp, hides the others, and animates
     * EditView only when crop mode is entered or left.
     */
    private fun setMode(m: Int) {
        if (mode == m) return
        val before = cropMode
        mode = m
        haptics.play(Haptics.Event.SEGMENT)
        for ((i, p) in panels.withIndex()) if (i != m) p.visibility = View.GONE
        panels[m].run {
            visibility = View.VISIBLE
            alpha = 0f; translationY = dp(10).toFloat()
            animate().alpha(1f).translationY(0f).setDuration(220).start()
        }
        // 切换时拉直滑杆对齐当前角度
        straighten.setValueQuiet(angle)
        // For example, switching from adjust (0) to curves (1) keeps the preview still, while
        // switching to crop (4) zooms out to the whole frame.
        if (before != cropMode) editor.animateMode(cropMode)
        paintTabs()
    }

    private fun tick() { haptics.play(Haptics.Event.SEGMENT) }

    // ── 曲线 ───────────────────────────────────────────────────

    private fun curvePanel(): View {
        // The curve view writes into look directly; its edit callback repaints the channel chips,
        // so their edited dots stay current, and queues a regrade.
        curveView = CurveView(this, look, { paintChannels(); regrade() }) { tick() }
        channelChips += listOf("RGB", "红", "绿", "蓝").mapIndexed { i, l ->
            TextView(this).apply {
                text = l; textSize = 13f; gravity = Gravity.CENTER
                Style.compact(this, 13f)
                // Picks which of the four curves the view edits; index 0 is the combined RGB
                // curve.
                setOnClickListener { curveView.channel = i; tick(); paintChannels() }
                Style.pressable(this)
                setMinWidth(dp(54)); setPadding(dp(12), 0, dp(12), 0)
            }
        }
        val channelRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), 0, dp(16), 0)
            for (c in channelChips) addView(c, LinearLayout.LayoutParams(-2, dp(34)).apply { marginEnd = dp(6) })
            addView(View(this@EditActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(TextView(this@EditActivity).apply {
                text = "重置曲线"; textSize = 13f; setTextColor(Style.TEXT_2); gravity = Gravity.CENTER
                setPadding(dp(10), 0, dp(4), 0); Style.pressable(this)
                // Does nothing when no curve is edited, so an idle tap neither regrades nor
                // buzzes.
                setOnClickListener { if (look.curvesEdited) { look.resetCurves(); curveView.invalidate(); paintChannels(); regrade(); tick() } }
            }, LinearLayout.LayoutParams(-2, dp(34)))
        }
        paintChannels()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(curveView, LinearLayout.LayoutParams(-1, dp(176)).apply { leftMargin = dp(10); rightMargin = dp(10) })
            addView(channelRow, LinearLayout.LayoutParams(-1, dp(48)))
        }
    }

    private fun paintChannels() {
        val names = listOf("RGB", "红", "绿", "蓝")
        for ((i, c) in channelChips.withIndex()) {
            val on = curveView.channel == i
            c.setTextColor(if (on) Style.ON_ACCENT else Style.TEXT_2)
            c.background = GradientDrawable().apply {
                cornerRadius = dp(17).toFloat()
                if (on) setColor(Style.ACCENT) else { setColor(Style.SURFACE); setStroke(max(1, dp(1) / 2), Style.HAIRLINE) }
            }
            // A trailing dot marks every channel whose curve differs from its default, as reported
            // by look.curveEdited.
            c.text = names[i] + if (look.curveEdited(i)) " •" else ""
        }
    }

    // ── 混色：先选颜色，再调它的色相/饱和度/明度 ───────────────────

    private fun mixPanel(): View {
        // look.hsl holds three values per band (hue, saturation, brightness at band*3 + 0..2); the
        // first callback selects a band and the second clears that band's three values and
        // regrades.
        bandDots = BandDots(this, look, { i -> band = i; tick(); syncBand() }) { i ->
            for (l in 0..2) look.hsl[i * 3 + l] = 0f
            band = i; syncBand(); regrade(); tick()
        }
        hueSlider = mixSlider("色相", 0)
        bandSatSlider = mixSlider("饱和度", 1)
        bandLumSlider = mixSlider("明亮度", 2)
        syncBand()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bandDots, LinearLayout.LayoutParams(-1, dp(62)).apply { leftMargin = dp(10); rightMargin = dp(10) })
            for (s in listOf(hueSlider, bandSatSlider, bandLumSlider)) addView(s, LinearLayout.LayoutParams(-1, dp(44)))
            addView(View(this@EditActivity), LinearLayout.LayoutParams(-1, dp(6)))
        }
    }

    /**
     * Builds one of the three band sliders; lane picks hue (0), saturation (1) or brightness (2)
     * within the current band.
     */
    private fun mixSlider(label: String, lane: Int): LineSlider = LineSlider(this, label).apply {
        // Writes into the band selected at the moment of the change; for example band 2 and lane 1
        // write look.hsl[7].
        onChange = { v -> look.hsl[band * 3 + lane] = v; bandDots.invalidate(); regrade() }
        onTick = { tick() }
    }

    /** 滑杆的色带跟着选中的色段变 */
    private fun syncBand() {
        // Recolours the three sliders around the band's hue: hue spans hue-30 to hue+30,
        // saturation runs from grey to the full colour, and brightness runs from dark to light,
        // then loads the band's stored values.
        val c = Look.BANDS[band].hue
        bandDots.chosen = band
        hueSlider.ramp = intArrayOf(hueColour(c - 30f), hueColour(c), hueColour(30f + c))
        bandSatSlider.ramp = intArrayOf(0xFF8C8A86.toInt(), hueColour(c, .9f, .5f))
        bandLumSlider.ramp = intArrayOf(hueColour(c, .7f, .18f), hueColour(c, .7f, .5f), hueColour(c, .7f, .85f))
        hueSlider.label = "色相 · " + Look.BANDS[band].label
        hueSlider.setValueQuiet(look.hsl[band * 3])
        bandSatSlider.setValueQuiet(look.hsl[band * 3 + 1])
        bandLumSlider.setValueQuiet(look.hsl[band * 3 + 2])
    }

    // ── 分级：三个色轮 + 明亮度 + 混合(0..100,默认50) + 平衡 ──

    private fun gradePanel(): View {
        // Zone z owns look.wheels[z*3] (shown in degrees), [z*3+1] (amount) and [z*3+2]
        // (brightness); index 9 is blend and index 10 is balance.
        val wheels = LinearLayout(this).apply {
            setPadding(dp(10), 0, dp(10), 0)
            for ((i, name) in Look.ZONES.withIndex()) {
                addView(LinearLayout(this@EditActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    // Each wheel writes its hue and amount into look itself; its callbacks select
                    // the zone, repaint the notes and regrade, and tick.
                    val wheel = GradeWheel(this@EditActivity, look, i, { z -> chooseZone(z) }, { paintWheels(); regrade() }) { tick() }
                    wheelViews.add(wheel)
                    addView(wheel, LinearLayout.LayoutParams(dp(96), dp(96)))
                    TextView(this@EditActivity).apply {
                        textSize = 11f; gravity = Gravity.CENTER; setTextColor(Style.TEXT_2)
                        Style.numeric(this); tag = name
                        setOnClickListener { chooseZone(i) }
                        wheelNotes.add(this)
                    }.let { addView(it, LinearLayout.LayoutParams(-1, dp(20))) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
        // Always edits the brightness of the zone selected when it changes, at wheels[zone*3+2].
        zoneLumSlider = LineSlider(this, "明亮度").apply {
            onChange = { v -> look.wheels[zone * 3 + 2] = v; paintWheels(); regrade() }
            onTick = { tick() }
        }
        // Blend is the only grading slider running 0..100, with 50 as its default.
        blendSlider = LineSlider(this, "混合", 0f, 100f, 50f).apply {
            onChange = { v -> look.wheels[9] = v; regrade() }
            onTick = { tick() }
        }
        balanceSlider = LineSlider(this, "平衡（偏阴影 ← → 偏高光）").apply {
            onChange = { v -> look.wheels[10] = v; regrade() }
            onTick = { tick() }
        }
        // quiet avoids a haptic tick while the panel is still being built.
        chooseZone(0, quiet = true)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(wheels, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            for (s in listOf(zoneLumSlider, blendSlider, balanceSlider)) addView(s, LinearLayout.LayoutParams(-1, dp(44)))
            addView(View(this@EditActivity), LinearLayout.LayoutParams(-1, dp(4)))
        }
    }

    /** 选中一个色轮，明亮度滑杆跟着换；quiet 时不震 */
    private fun chooseZone(z: Int, quiet: Boolean = false) {
        // With quiet, prev is -1 and no tick plays; otherwise a tick plays only when the zone
        // actually changes.
        val prev = if (quiet) -1 else zone
        if (!quiet && z != prev) tick()
        zone = z
        zoneLumSlider.label = "明亮度 · " + Look.ZONES[z]
        // Loads the chosen zone's brightness into the shared brightness slider.
        zoneLumSlider.setValueQuiet(look.wheels[z * 3 + 2])
        paintWheels()
    }

    private fun paintWheels() {
        for ((i, w) in wheelViews.withIndex()) { w.chosen = i == zone; w.invalidate() }
        // 每个色轮下面：名字 · 色相° 强度 · 明亮度（为零的项不写）
        for ((z, note) in wheelNotes.withIndex()) note.apply {
            // For example a zone with hue 30, amount 12 and brightness -5 reads "name · 30° 12 ·
            // -5"; amount 0 drops the hue part, and brightness 0 drops the last part.
            val amount = look.wheels[z * 3 + 1].roundToInt()
            val lum = look.wheels[z * 3 + 2].roundToInt()
            text = listOfNotNull(
                Look.ZONES[z],
                "${look.wheels[z * 3].roundToInt()}° $amount".takeIf { amount > 0 },
                lum.takeIf { it != 0 }?.let { if (it > 0) "+$it" else "$it" },
            ).joinToString(" · ")
            setTextColor(if (z == zone) Style.TEXT else Style.TEXT_2)
            typeface = if (z == zone) Style.medium else Style.regular
        }
    }

    /** look 被整体还原后，让曲线、混色、分级面板跟上 */
    private fun syncColourPanels() {
        // Refreshes every colour-panel view from look after a full reset, including the brightness
        // slider through chooseZone.
        curveView.invalidate(); paintChannels()
        syncBand(); bandDots.invalidate()
        blendSlider.setValueQuiet(look.wheels[9])
        balanceSlider.setValueQuiet(look.wheels[10])
        chooseZone(zone, quiet = true)
    }

    private fun paintTabs() {
        for ((i, t) in tabs.withIndex()) {
            val on = i == mode
            t.setTextColor(if (on) Style.TEXT else Style.TEXT_2)
            t.typeface = if (on) Style.medium else Style.regular
            // Only the selected tab gets a background: a dot drawn 9 dp above its bottom edge.
            t.background = if (on) UnderDot(Style.ACCENT, dp(3).toFloat(), dp(9).toFloat()) else null
        }
    }

    /** 比例档位是药丸，选中的填强调色 */
    private fun paintAspects() {
        for ((i, t) in aspectChips.withIndex()) {
            // Identity comparison, so the highlight follows the exact Aspect instance held in
            // aspect.
            val on = aspects[i] == aspect
            t.setTextColor(if (on) Style.ON_ACCENT else Style.TEXT_2)
            t.background = GradientDrawable().apply {
                cornerRadius = dp(17).toFloat()
                if (on) setColor(Style.ACCENT)
                else { setColor(Style.SURFACE); setStroke(max(1, dp(1) / 2), Style.HAIRLINE) }
            }
        }
    }

    /** 转过 90° 之后整帧的宽高对调 */
    private fun frameW(): Int = base?.let { if (turns % 2 == 1) it.height else it.width } ?: 1
    /**
     * Both fall back to 1 before the photo is decoded, so ratios built from them never divide by
     * zero.
     */
    private fun frameH(): Int = base?.let { if (turns % 2 == 1) it.width else it.height } ?: 1
    /** 裁切框在 0~1 坐标下的宽高比；自由时为 null，原比例取整帧的 */
    private fun normRatio(): Float? {
        // The pixel width:height ratio becomes a ratio of crop fractions. On a 4000×3000 frame,
        // 1:1 gives 1 × 3000 / 4000 = 0.75, so a box 0.75 wide and 1 tall is square in pixels.
        val r = aspect.ratio ?: return null
        // Zero means the original ratio: it uses the frame's own width:height, which always
        // normalises to 1, the full frame.
        val rr = if (r == 0f) frameW().toFloat() / frameH() else r
        // 换算成相对整帧宽高的比
        return rr * frameH() / frameW()
    }

    /**
     * Builds the largest box of the chosen normalised ratio that fits in the unit frame, keeping
     * the old centre where it fits, and animates the crop box to it.
     */
    private fun chooseAspect(a: Aspect) {
        aspect = a; paintAspects()
        haptics.play(Haptics.Event.SEGMENT)
        val r = normRatio() ?: return        // 自由：框留在原地
        // Starting from full width: with r = 0.75, h = 1.33 exceeds 1, so h becomes 1 and w
        // becomes 0.75.
        var w = 1f; var h = w / r
        if (h > 1f) { h = 1f; w = r }
        // Clamps the centre so the new box stays inside the frame: with w = 0.75, a centre of 0.2
        // moves to 0.375.
        val cx = crop.centerX().coerceIn(w / 2, 1 - w / 2)
        val cy = crop.centerY().coerceIn(h / 2, 1 - h / 2)
        editor.animateCrop(RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2))
    }

    /**
     * Turns a quarter clockwise: the frame's width and height swap, and each crop point (x, y)
     * moves to (1 - y, x).
     */
    private fun turn() {
        turns = (turns + 1) % 4
        // For example, a box (0.1, 0.2, 0.5, 0.6) becomes (0.4, 0.1, 0.8, 0.5); its size is kept
        // with width and height swapped.
        crop.set(1f - crop.bottom, crop.left, 1f - crop.top, crop.right)
        // 转过之后比例档位换成倒数那一档，没有就回到自由
        aspect.ratio?.takeIf { it > 0f && it != 1f }?.let { rr ->
            aspect = aspects.firstOrNull { it.ratio != null && abs(it.ratio * rr - 1f) < .01f } ?: aspects[0]
            paintAspects()
        }
        haptics.play(Haptics.Event.SEGMENT)
        // The canvas starts turned back 90° and eases to 0, so the new orientation appears to
        // rotate into place.
        editor.spin(-90f)
    }

    /** 镜像：角度和裁切框一起左右翻 */
    private fun mirror() {
        // Mirroring also negates the straighten angle and reflects the crop box, so the same part
        // of the picture stays framed, and the slider shows the new angle.
        flip = !flip
        angle = -angle
        straighten.setValueQuiet(angle)
        // Horizontal reflection: the box (0.1, t, 0.5, b) becomes (0.5, t, 0.9, b).
        crop.set(1f - crop.right, crop.top, 1f - crop.left, crop.bottom)
        haptics.play(Haptics.Event.SEGMENT)
        // Animates the horizontal scale from -1 to 1, so the picture flips through edge-on.
        editor.flipIn()
    }

    /**
     * Resets colour and geometry together; it returns at once when edited() finds nothing to undo,
     * so no haptic plays.
     */
    private fun resetAll() {
        if (!edited()) return
        look.resetAll()
        syncColourPanels()
        turns = 0; flip = false; angle = 0f
        aspect = aspects[0]; crop.set(0f, 0f, 1f, 1f)
        slider.setValueQuiet(0f); straighten.setValueQuiet(0f)
        for (c in chips) c.invalidate()
        paintAspects()
        regrade(); editor.invalidate()
        haptics.play(Haptics.Event.SEGMENT)
    }

    /** 离开编辑：没改动直接走，有改动先问放弃还是存储 */
    private fun leave() {
        // While a save is running, back is ignored.
        if (saving != null) return              // 存储还在跑，让它出结果
        // With no edits there is nothing to lose, so the editor closes without asking.
        if (!edited()) { finish(); return }
        // lateinit lets the button callbacks close over sheet before it is assigned further down.
        lateinit var sheet: Sheet
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(18))
            addView(TextView(this@EditActivity).apply {
                text = "这次的调整还没有存储，退出后不会保留。"
                textSize = 13f; setTextColor(Style.TEXT_2)
            })
            addView(LinearLayout(this@EditActivity).apply {
                // Discard closes the sheet and finishes the activity without saving.
                addView(sheetButton("放弃修改", Style.SURFACE_2, Style.TEXT) { sheet.dismiss(); finish() },
                    LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(6) })
                // Save closes the sheet and runs save(), which finishes the activity only when the
                // write succeeds.
                addView(sheetButton("存储", Style.ACCENT, Style.ON_ACCENT) { sheet.dismiss(); save() },
                    LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(6) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }
        sheet = Sheet(this, "放弃修改？", body)
        sheet.show()
    }

    // ── 预览链：只算最新的一份 ────────────────────────────────────────────

    /** 记下最新的参数；后台没在算就开算 */
    private fun regrade() {
        // Only the newest snapshot is kept: each call overwrites wanted, and a new loop is queued
        // only while none is in flight.
        wanted.set(look.copy())
        if (grading) return
        grading = true
        later(grader) { gradeLoop() }
    }

    /** 每轮取走最新的参数来算，中间积压的直接跳过 */
    private fun gradeLoop() {
        while (true) {
            // Takes the latest request and clears it; if three slider moves arrive during one
            // pass, the next iteration grades only the last.
            val state = wanted.getAndSet(null) ?: break
            // Before the decode finishes, the request is dropped here; onCreate calls regrade()
            // again once base and basePx are set.
            val src = base ?: break
            val ix = basePx ?: break
            val g = Grade(state)
            // When Grade reports identity, the decoded base bitmap itself is shown and no pixels
            // are copied.
            if (g.identity) { handOff(src); continue }
            // Reuses the scratch array when its length still matches the base pixels, avoiding a
            // new allocation on every pass.
            val out = work?.takeIf { it.size == ix.size } ?: IntArray(ix.size).also { work = it }
            // Grading runs on a fresh copy each pass, so basePx always keeps the decoded pixels.
            System.arraycopy(ix, 0, out, 0, ix.size)
            g.apply(out, 0, out.size)
            // 两块位图轮流用，正在显示的那块不被改写
            val target = buffers[nextBuffer] ?: Bitmap.createBitmap(
                src.width, src.height, Bitmap.Config.ARGB_8888
            ).also { buffers[nextBuffer] = it }
            target.setPixels(out, 0, src.width, 0, 0, src.width, src.height)
            // Alternates between the two buffers for the next pass.
            nextBuffer = 1 - nextBuffer
            // Blocks the grader until the UI has taken the bitmap or the wait times out.
            handOff(target)
        }
        // Runs on the UI thread after the loop ends; if regrade() stored a request while grading
        // was still true, a new loop is started here, so that request is still graded.
        runOnUiThread {
            grading = false
            if (wanted.get() != null) { grading = true; later(grader) { gradeLoop() } }
        }
    }

    /**
     * 把算好的位图交给界面，并等它换上（最多 600ms）再继续，
     * 免得下一轮改写界面还在画的那块。
     */
    private fun handOff(bitmap: Bitmap) {
        // The latch lets the grader wait for the swap; the wait's result is not checked, so after
        // 600 ms the loop goes on either way.
        val taken = CountDownLatch(1)
        runOnUiThread { editor.shown = bitmap; editor.invalidate(); taken.countDown() }
        taken.await(600, TimeUnit.MILLISECONDS)
    }

    // ── 存成新照片：按原图尺寸重算一遍 ────────────────────────────────

    private fun save() {
        // A second tap while a save is running does nothing.
        if (saving != null) return
        if (!edited()) { Toast.makeText(this, "还没有修改", Toast.LENGTH_SHORT).show(); return }
        // Snapshots look and the geometry now, so edits made while the save runs in the background
        // do not change the output.
        val state = look.copy(); val t0 = turns; val f0 = flip; val a0 = angle; val c0 = RectF(crop)
        // Falls back to a fixed name when the launching intent gives none.
        val srcName = intent.getStringExtra(NAME) ?: "FILM.jpg"
        // 去掉旧的 _edit 尾巴，反复存也不会叠成 _edit_edit
        val name = Regex("_edit\\d*$").replace(srcName.substringBeforeLast('.'), "") +
            "_edit${System.currentTimeMillis() / 1000 % 1000000}.jpg"
        val keepPrivate = intent.getBooleanExtra(PRIVATE, false)
        val desc = intent.getStringExtra(DESCRIPTION) ?: ""
        // The veil goes up first; saving stays non-null until the result arrives, which blocks
        // further saves and leave().
        saving = veil(); later(worker) {
            val r = kotlin.runCatching {
                // error() throws inside runCatching, so an unreadable photo shows up as a failed
                // result with this message.
                val full = decode(8192) ?: error("读不出原图")
                val pic = srgb(full)
                val out = render(pic, state, t0, f0, a0, c0)
                // render has drawn into a new bitmap, so the decoded source is recycled before the
                // JPEG is written.
                pic.recycle()
                val jpeg = store.get("app.jpegq").roundToInt()
                // An empty description is filtered out, so the result is "已编辑" alone or the old
                // description followed by " · 已编辑".
                val d = listOf(desc, "已编辑").filter { it.isNotEmpty() }.joinToString(" · ")
                Photos.saveJpeg(this, out, name, jpeg, d, ShotInfo.read(this, uri), keepPrivate)
                out.recycle()
            }
            runOnUiThread {
                // The veil is removed whether the save succeeds or fails; on failure the editor
                // stays open with all edits intact.
                saving?.let { (it.parent as? ViewGroup)?.removeView(it) }
                saving = null
                r.onSuccess {
                    haptics.play(Haptics.Event.DEVELOPED)
                    Toast.makeText(this, "已存为一张新照片", Toast.LENGTH_SHORT).show()
                    finish()
                }
                r.onFailure { Toast.makeText(this, "存储失败：" + it.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** 存储时盖在最上面的遮罩，带一个不定进度圈 */
    private fun veil(): View {
        // A translucent full-screen layer that consumes clicks and fades in over 160 ms.
        val o = FrameLayout(this).apply {
            setBackgroundColor(0x99000000.toInt())
            isClickable = true                 // 挡住下面的点击
            alpha = 0f
            addView(LinearLayout(this@EditActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(28), dp(22), dp(28), dp(22))
                background = GradientDrawable().apply { setColor(Style.SURFACE); cornerRadius = dp(22).toFloat() }
                elevation = dp(12).toFloat()
                addView(ProgressBar(this@EditActivity).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(Style.ACCENT)
                }, LinearLayout.LayoutParams(dp(40), dp(40)))
                addView(TextView(this@EditActivity).apply {
                    text = "正在按原图尺寸存储…"; textSize = 15f
                    setTextColor(Style.TEXT); typeface = Style.medium
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(14) })
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }
        // Added on top of the existing content, so it covers the whole editor.
        addContentView(o, ViewGroup.LayoutParams(-1, -1))
        o.animate().alpha(1f).setDuration(160).start()
        return o
    }

    /** 解码原图，长边不超过 maxLong；读不出返回 null */
    private fun decode(maxLong: Int): Bitmap? = kotlin.runCatching {
        // Scales so the long edge is at most maxLong and never upscales: a 6000×4000 photo at 1600
        // gets f = 0.267 and a 1600×1066 target.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
            val f = minOf(1f, maxLong.toFloat() / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            // 软件分配，像素才能直接读写
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }.getOrNull()

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    /** 顶栏药丸里的文字按钮 */
    private fun capsule(text: String, color: Int, bold: Boolean, press: () -> Unit) =
        TextView(this).apply {
            this.text = text; textSize = 14f; setTextColor(color); this.typeface = if (bold) Style.medium else Style.regular
            gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { press() }
            layoutParams = LinearLayout.LayoutParams(-2, -1)
        }

    /** 圆形图标钮，和返回钮同一个样子 */
    private fun roundTool(kind: Icon.Kind, desc: String, press: () -> Unit) =
        ImageView(this).apply {
            contentDescription = desc
            setImageDrawable(Icon(kind, Style.TEXT))
            setPadding(dp(11), dp(11), dp(11), dp(11))
            background = Style.surface(this@EditActivity, Style.SURFACE, 22f)
            Style.pressable(this)
            setOnClickListener { press() }
        }

    /** 离开确认弹窗里的按钮 */
    private fun sheetButton(text: String, bg: Int, fg: Int, press: () -> Unit) =
        TextView(this).apply {
            this.text = text; textSize = 14f; setTextColor(fg); this.typeface = Style.medium
            gravity = Gravity.CENTER
            background = Style.surface(this@EditActivity, bg, 14f)
            Style.pressable(this)
            setOnClickListener { press() }
        }

    /**
     * ratio is width over height in pixels; null marks free and 0 marks the original ratio.
     */
    private class Aspect(val label: String, val ratio: Float?)

    companion object {
        /** 原图 + 全部编辑 → 新图：几何同预览用的 frameMatrix，再调色、加暗角 */
        fun render(src: Bitmap, look: Look, turns: Int, flip: Boolean, angle: Float, crop: RectF): Bitmap {
            // Output size is the crop fraction of the rotated frame: a 4000×3000 source turned
            // once gives a 3000×4000 frame, and a crop half as wide gives outW = 1500.
            val frameW = if (turns % 2 == 1) src.height else src.width
            val frameH = if (turns % 2 == 1) src.width else src.height
            val outW = max(1, (crop.width() * frameW).roundToInt())
            val outH = max(1, (crop.height() * frameH).roundToInt())
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            // 裁切 = 同一个帧矩阵再平移
            val m = frameMatrix(src.width, src.height, turns, flip, angle, Matrix())
                .apply { postTranslate(-crop.left * frameW, -crop.top * frameH) }
            // The matrix maps the source into frame space and then shifts the crop's top-left to
            // the origin; anything outside the output bitmap falls off its edges.
            val c = Canvas(out)
            c.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            // 分块调色，每块约一百万像素
            val g = Grade(look)
            // Grading is skipped when the Look changes nothing.
            if (!g.identity) {
                // Processes blocks of rows of about a million pixels each: outW = 4000 gives 250
                // rows per block; a width over a million still processes one row at a time.
                val band = max(1, 1_000_000 / outW)
                val row = IntArray(outW * band)
                var y = 0
                while (y < outH) {
                    // The last block may be shorter than band.
                    val rows = minOf(band, outH - y)
                    out.getPixels(row, 0, outW, 0, y, outW, rows)
                    g.apply(row, 0, outW * rows)
                    out.setPixels(row, 0, outW, 0, y, outW, rows)
                    y += rows
                }
            }
            // Drawn after grading, over the whole output, with the same function EditView uses for
            // the preview.
            vignette(c, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), look.v[Adjust.VIGNETTE.ordinal])
            return out
        }

        /** 暗角：负值压黑、正值提白，用径向渐变直接画在画布上 */
        fun vignette(c: Canvas, r: RectF, amount: Float) {
            // Zero draws nothing; negative values darken and positive values lighten toward the
            // edges.
            if (amount == 0f) return
            val t = abs(amount) / 100f
            val colour = if (amount < 0) 0 else 0xFFFFFF
            // Peak edge opacity: -50 gives t = 0.5 and alpha = 0.78 × 0.5 × 255 ≈ 99; +100 gives
            // 0.6 × 255 = 153.
            val alpha = ((if (amount < 0) .78f else .6f) * t * 255).roundToInt()
            // Half the diagonal, so the gradient reaches the corners.
            val radius = hypot(r.width().toDouble(), r.height().toDouble()).toFloat() / 2f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The colour carries alpha 0 in its top byte, so the centre is fully transparent; a
            // third of the alpha is reached at 0.75 and the full alpha at the edge.
            val colours = intArrayOf(
                colour, colour,
                colour or ((alpha / 3) shl 24),
                colour or (alpha shl 24),
            )
            // The clear centre shrinks as the strength grows: the second stop is 0.36 at t = 0.5
            // and 0.30 at t = 1.
            val stops = floatArrayOf(0f, .42f - .12f * t, .75f, 1f)
            paint.shader = RadialGradient(r.centerX(), r.centerY(), radius, colours, stops, Shader.TileMode.CLAMP)
            c.drawRect(r, paint)
        }

        /** 转成 sRGB 的 ARGB_8888；已经是就原样返回，否则回收原位图 */
        fun srgb(s: Bitmap): Bitmap {
            val sRgb = ColorSpace.get(ColorSpace.Named.SRGB)
            // The same object comes back when it is already ARGB_8888 in sRGB or has no colour
            // space; otherwise the input is recycled, so callers must switch to the returned
            // bitmap.
            if (s.config == Bitmap.Config.ARGB_8888 &&
                (s.colorSpace == null || s.colorSpace == sRgb)) return s
            val out = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888, true, sRgb)
            Canvas(out).drawBitmap(s, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            s.recycle()
            return out
        }

        /**
         * Intent extra keys: URI holds the photo to edit and NAME its file name, which save() uses
         * to build the new name.
         */
        const val URI = "uri"
        const val NAME = "name"
        /** 新照片沿用原图的私密状态 */
        const val PRIVATE = "private"
        /** 原图的说明，存储时后面接「已编辑」 */
        const val DESCRIPTION = "description"

        /**
         * 位图到整帧的矩阵：居中、转 90° 的倍数、镜像、拉直，再放大到转斜后仍铺满整帧。
         * 预览和存储共用这一份。
         */
        fun frameMatrix(w: Int, h: Int, turns: Int, flip: Boolean, angle: Float, out: Matrix): Matrix {
            // Frame size after the quarter turns; for odd turns the bitmap's width and height swap
            // roles.
            val odd = turns % 2 == 1
            val fw = if (odd) h.toFloat() else w.toFloat()
            val fh = if (odd) w.toFloat() else h.toFloat()
            val a = Math.toRadians(abs(angle).toDouble())
            // Zoom that keeps the tilted image covering the frame: a 4000×3000 frame at 10° gives
            // 0.985 + 1.333 × 0.174 ≈ 1.216, and 0° gives 1.
            val cover = (cos(a) + maxOf(fw / fh, fh / fw) * sin(a)).toFloat()
            return out.apply {
                reset()
                // Order matters: centre the bitmap on the origin, quarter-turn, mirror in frame
                // space, straighten, zoom, then move to the frame centre.
                postTranslate(-w / 2f, -h / 2f)
                postRotate(turns * 90f)
                if (flip) postScale(-1f, 1f)
                postRotate(angle)
                postScale(cover, cover)
                postTranslate(fw / 2f, fh / 2f)
            }
        }

        /** 底部工具条；最后一个是裁切 */
        val TOOLS = listOf("调整", "曲线", "混色", "分级", "裁切")
    }

    /** 中间的图：预览、按住看原图、裁切模式下拖框 */
    private inner class EditView(context: Context) : View(context) {
        /**
         * Touch state for crop dragging; drag() measures movement from downX and downY against the
         * box saved at touch-down.
         */
        private var downX = 0f
        private var downY = 0f
        private var dragging = false
        /**
         * Set by the straighten slider while it is held; draws a finer grid.
         */
        var grid = false
        private var showOriginal = false
        /**
         * Latest graded preview, handed in by handOff; it has the same size as base, so the same
         * frame matrix fits either.
         */
        var shown: Bitmap? = null
        /**
         * Extra canvas rotation in degrees that turn() animates back to 0.
         */
        private var spin = 0f
        /** 0 = 调色模式，1 = 裁切模式，中间是过渡 */
        private var t = 0f
        /**
         * Horizontal canvas scale animated from -1 to 1 by flipIn; at 1 the view is not scaled.
         */
        private var mirrorK = 1f
        private val d = resources.displayMetrics.density
        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val m = Matrix()
        /**
         * Maps frame coordinates to view pixels; rebuilt on every draw from the window and scale.
         */
        private val view = Matrix()
        private val full = RectF()
        private val cropPx = RectF()
        private val win = RectF()
        private val frameV = RectF()
        private val cropV = RectF()
        private val path = Path()
        /**
         * Pixels per frame unit from the last draw; onTouchEvent divides drag distances by it.
         */
        private var scale = 1f
        /**
         * Posted on press after a short delay; shows the decoded base instead of the graded
         * preview.
         */
        private val showOld = Runnable {
            showOriginal = true
            haptics.play(Haptics.Event.SEGMENT)
            invalidate()
        }
        /**
         * Which part of the crop box the current drag moves; -1 when none, with codes as described
         * at hit().
         */
        private var handle = -1
        private val start = RectF()

        /**
         * Starts from the current t, so reversing in mid-animation continues from where the view
         * is.
         */
        fun animateMode(on: Boolean) {
            ValueAnimator.ofFloat(t, if (on) 1f else 0f).apply {
                duration = 320L
                interpolator = PathInterpolator(.3f, 0f, .1f, 1f)
                addUpdateListener { t = it.animatedValue as Float; invalidate() }
            }.start()
        }

        /**
         * Interpolates all four edges from the current box to the target, writing crop directly so
         * the rest of the activity sees each step.
         */
        fun animateCrop(to: RectF) {
            val from = RectF(crop)
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 260L
            animator.interpolator = PathInterpolator(.3f, 0f, .1f, 1f)
            animator.addUpdateListener {
                val k = it.animatedValue as Float
                crop.set(from.left + (to.left - from.left) * k, from.top + (to.top - from.top) * k,
                    from.right + (to.right - from.right) * k, from.bottom + (to.bottom - from.bottom) * k)
                invalidate()
            }
            animator.start()
        }

        fun spin(from: Float) {
            ValueAnimator.ofFloat(from, 0f).apply {
                duration = 280L
                interpolator = PathInterpolator(.3f, 0f, .1f, 1f)
                addUpdateListener { spin = it.animatedValue as Float; invalidate() }
            }.start()
        }

        /**
         * Scale passes through 0 at the midpoint; onDraw keeps its size at least 0.02.
         */
        fun flipIn() {
            ValueAnimator.ofFloat(-1f, 1f).apply {
                duration = 300L
                interpolator = PathInterpolator(.3f, 0f, .1f, 1f)
                addUpdateListener { mirrorK = it.animatedValue as Float; invalidate() }
            }.start()
        }

        override fun onDraw(c: Canvas) {
            // Nothing is drawn until the decode has set base.
            val b0 = base ?: return
            // While the compare press is held, the decoded base is drawn instead of the graded
            // preview.
            val b = shown?.takeIf { !showOriginal } ?: b0
            val fw = frameW().toFloat()
            val fh = frameH().toFloat()
            full.set(0f, 0f, fw, fh)
            // The crop box in frame pixels.
            cropPx.set(crop.left * fw, crop.top * fh, crop.right * fw, crop.bottom * fh)
            // 调色模式只看裁切框里的部分，裁切模式看整帧
            win.set(cropPx.left + (full.left - cropPx.left) * t, cropPx.top + (full.top - cropPx.top) * t,
                cropPx.right + (full.right - cropPx.right) * t, cropPx.bottom + (full.bottom - cropPx.bottom) * t)
            // t blends from the crop box (colour tools) to the whole frame (crop tool); padding
            // grows from 14 dp to 32 dp.
            val pad = (t * 18f + 14f) * d
            // Fit-inside scale: a 1080×1500 view with 42 px padding and a 1600×1200 window gives
            // min(996/1600, 1416/1200) = 0.6225.
            scale = minOf((width - 2 * pad) / win.width(), (height - 2 * pad) / win.height())
            view.setTranslate(-win.centerX(), -win.centerY())
            view.postScale(scale, scale)
            view.postTranslate(width / 2f, height / 2f)
            // Frame matrix for the bitmap, followed by the view matrix, so the straightened image
            // lands on screen in the same place render() puts it.
            frameMatrix(b.width, b.height, turns, flip, angle, m)
            m.postConcat(view)
            frameV.set(full)
            // Frame and crop rectangles in view pixels, used for clipping, the vignette, the
            // shading and the handles.
            view.mapRect(frameV)
            cropV.set(cropPx)
            view.mapRect(cropV)
            c.save()
            // Spin and mirror act on the canvas around the view centre, so image, shading and
            // handles turn and flip together.
            c.rotate(spin, width / 2f, height / 2f)
            if (mirrorK != 1f) {
                c.scale(abs(mirrorK).coerceAtLeast(0.02f), 1f, width / 2f, height / 2f)
            }
            c.save()
            // Clipping to the frame keeps the zoomed, tilted image from drawing past the frame
            // edges.
            c.clipRect(frameV)
            c.drawBitmap(b, m, bitmapPaint)
            c.restore()
            if (!showOriginal) {
                // The vignette is drawn live over the crop box in view space, so vignette changes
                // need no regrade; it is left off while the original is shown.
                vignette(c, cropV, values[Adjust.VIGNETTE.ordinal])
            }
            // 裁切框外压暗
            path.reset()
            path.fillType = Path.FillType.EVEN_ODD
            // With even-odd fill, the area between the padded frame and the crop box is shaded; it
            // is opaque background in colour mode (t = 0) and alpha 135 in crop mode.
            path.addRect(frameV.left - 2, frameV.top - 2, frameV.right + 2, frameV.bottom + 2, Path.Direction.CW)
            path.addRect(cropV, Path.Direction.CW)
            p.color = Style.BG
            p.alpha = (255 - 120 * t).roundToInt()
            c.drawPath(path, p)
            // Handles and grid appear only once the crop transition has begun.
            if (t > 0.01f) {
                cropMarks(c)
            }
            c.restore()
            // A dark pill with a white label at the top while the original is shown.
            if (showOriginal) {
                p.color = 0xB0000000.toInt()
                p.textSize = d * 12
                p.typeface = Style.medium
                val label = "原图"
                val tw = p.measureText(label)
                val r = RectF(width / 2f - tw / 2 - d * 12, 10 * d, width / 2f + tw / 2 + 12 * d, 36 * d)
                c.drawRoundRect(r, d * 13, 13 * d, p)
                p.color = Color.WHITE
                p.textAlign = Paint.Align.CENTER
                c.drawText(label, width / 2f, d * 27.5f, p)
                p.textAlign = Paint.Align.LEFT
            }
        }

        /** 裁切框、网格、四角和四边的把手 */
        private fun cropMarks(c: Canvas) {
            // Everything here fades with t, so it appears as the crop tool zooms out.
            val a = (t * 255).roundToInt()
            if (grid || dragging) {
                // Nine divisions while straightening and thirds while dragging the box.
                val n = if (grid) 9 else 3
                line.color = Color.WHITE
                line.alpha = (a * (if (grid) 0.35f else 0.55f)).roundToInt()
                line.strokeWidth = d * 0.75f
                for (i in 1 until n) {
                    val x = cropV.left + cropV.width() * i / n
                    val y = cropV.top + cropV.height() * i / n
                    c.drawLine(x, cropV.top, x, cropV.bottom, line)
                    c.drawLine(cropV.left, y, cropV.right, y, line)
                }
            }
            line.color = Color.WHITE
            line.alpha = (a * 0.9f).roundToInt()
            line.strokeWidth = d * 1f
            c.drawRect(cropV, line)
            line.strokeWidth = d * 3f
            line.alpha = a
            line.strokeCap = Paint.Cap.SQUARE
            // Corner arms are 18 dp long, set 1.5 dp outside the box, with square caps so each
            // corner closes.
            val k = 18 * d
            val o = d * 1.5f
            // The last two values are signs that point each corner's arms along the box edges.
            for (fs in listOf(
                floatArrayOf(cropV.left - o, cropV.top - o, 1f, 1f),
                floatArrayOf(cropV.right + o, cropV.top - o, -1f, 1f),
                floatArrayOf(cropV.left - o, cropV.bottom + o, 1f, -1f),
                floatArrayOf(cropV.right + o, cropV.bottom + o, -1f, -1f),
            )) {
                val x = fs[0]
                val y = fs[1]
                val sx = fs[2]
                val sy = fs[3]
                c.drawLine(x, y, x + k * sx, y, line)
                c.drawLine(x, y, x, y + k * sy, line)
            }
            // 只有自由比例才能单拖一条边
            if (normRatio() == null) {
                val e = 10 * d
                c.drawLine(cropV.centerX() - e, cropV.top - o, cropV.centerX() + e, cropV.top - o, line)
                c.drawLine(cropV.centerX() - e, cropV.bottom + o, cropV.centerX() + e, cropV.bottom + o, line)
                c.drawLine(cropV.left - o, cropV.centerY() - e, cropV.left - o, cropV.centerY() + e, line)
                c.drawLine(cropV.right + o, cropV.centerY() - e, cropV.right + o, cropV.centerY() + e, line)
            }
            line.strokeCap = Paint.Cap.BUTT
        }

        /**
         * In the colour tools, a press compares with the original; in the crop tool, a press grabs
         * a handle or the box.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (base == null) return false
            if (!cropMode) return holdToCompare(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    handle = hit(e.x, e.y)
                    // Returning false when nothing was hit leaves the gesture unclaimed.
                    if (handle < 0) return false
                    dragging = true
                    downX = e.x
                    downY = e.y
                    start.set(crop)
                    // Stops parent views from taking over the gesture while the box is being
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    handle = -1
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> if (dragging) {
                    // Pixel distance becomes a frame fraction: at scale 0.5 on a 1600 px frame, 80
                    // px is 0.1; measuring from the down point against start avoids drift.
                    drag((e.x - downX) / (scale * frameW()), (e.y - downY) / (scale * frameH()))
                    invalidate()
                }
            }
            return true
        }

        /** 按住一会儿显示原图，松手回来 */
        private fun holdToCompare(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // The 160 ms delay keeps a quick tap from flashing the original.
                MotionEvent.ACTION_DOWN -> postDelayed(showOld, 160L)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    removeCallbacks(showOld)
                    if (showOriginal) {
                        showOriginal = false
                        invalidate()
                    }
                }
            }
            return true
        }

        /** 0..3 四角，4..7 上下左右四边，8 框内，-1 没点中 */
        private fun hit(x: Float, y: Float): Int {
            // Corners within 30 dp win, the nearest one first; edges count only in free ratio and
            // within 22 dp; inside the box is a move.
            val r = 30 * d
            val corners = listOf(
                cropV.left to cropV.top, cropV.right to cropV.top,
                cropV.left to cropV.bottom, cropV.right to cropV.bottom,
            )
            var best = -1
            var bestD = r
            for ((i, pt) in corners.withIndex()) {
                val dd = hypot(x - pt.first, y - pt.second)
                if (dd < bestD) {
                    bestD = dd
                    best = i
                }
            }
            // Corners are checked before edges, so near a corner the corner is picked.
            if (best >= 0) return best
            val inX = x > cropV.left && x < cropV.right
            val inY = y > cropV.top && y < cropV.bottom
            if (normRatio() == null) {
                val er = 22 * d
                if (inX && abs(y - cropV.top) < er) return 4
                if (inX && abs(y - cropV.bottom) < er) return 5
                if (inY && abs(x - cropV.left) < er) return 6
                if (inY && abs(x - cropV.right) < er) return 7
            }
            return if (inX && inY) 8 else -1
        }

        /** dx、dy 是相对整帧的位移；框最小 0.08，固定比例时拖角保持比例 */
        private fun drag(dx: Float, dy: Float) {
            // Boxes never shrink below 0.08 of the frame in either direction.
            val minS = 0.08f
            val s = start
            when (val handle = handle) {
                8 -> {
                    // Moving clamps the shift so the whole box stays inside the frame.
                    val ox = dx.coerceIn(-s.left, 1 - s.right)
                    val oy = dy.coerceIn(-s.top, 1 - s.bottom)
                    crop.set(s.left + ox, s.top + oy, s.right + ox, s.bottom + oy)
                }
                // Each edge drag stays inside the frame and keeps at least minS away from the
                // opposite edge.
                4 -> crop.top = (s.top + dy).coerceIn(0f, s.bottom - minS)
                5 -> crop.bottom = (s.bottom + dy).coerceIn(s.top + minS, 1f)
                6 -> crop.left = (s.left + dx).coerceIn(0f, s.right - minS)
                7 -> crop.right = (s.right + dx).coerceIn(s.left + minS, 1f)
                in 0..3 -> {
                    // Corners 1 and 3 lie on the right and corners 2 and 3 on the bottom; the
                    // opposite corner is the fixed anchor.
                    val right = handle == 1 || handle == 3
                    val bottom = handle == 2 || handle == 3
                    // 对角不动，拖的那个角决定宽高
                    val ax = if (right) s.left else s.right
                    val ay = if (bottom) s.top else s.bottom
                    val px = (if (right) s.right else s.left) + dx
                    val py = (if (bottom) s.bottom else s.top) + dy
                    // Room from the anchor to the frame edge; minOf keeps the lower bound of
                    // coerceIn from exceeding the upper one when the anchor is near the edge.
                    val maxW = if (right) 1 - ax else ax
                    val maxH = if (bottom) 1 - ay else ay
                    var w = (if (right) px - ax else ax - px).coerceIn(minOf(minS, maxW), maxW)
                    var h = (if (bottom) py - ay else ay - py).coerceIn(minOf(minS, maxH), maxH)
                    val rn = normRatio()
                    if (rn != null) {
                        // Keeps the ratio by trimming the side that is too long: rn = 1 with w =
                        // 0.5 and h = 0.3 gives w = 0.3.
                        if (w / h > rn) w = h * rn else h = w / rn
                        if (w > maxW) {
                            w = maxW
                            h = w / rn
                        }
                        if (h > maxH) {
                            h = maxH
                            w = h * rn
                        }
                    }
                    // The box is rebuilt from the anchor, so the opposite corner never moves.
                    val l = if (right) ax else ax - w
                    val tp = if (bottom) ay else ay - h
                    crop.set(l, tp, l + w, tp + h)
                }
            }
        }
    }

    /** 参数条上的一格：圆环显示当前值，没改过时画图标；长按归零 */
    private inner class ParamChip(context: Context, val adjust: Adjust) : View(context) {
        /**
         * Draws a ring that fills clockwise for positive values and counterclockwise for negative
         * ones, shows the number when set and an icon when zero.
         */
        private val d = resources.displayMetrics.density
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val oval = RectF()
        private val path = Path()

        init {
            contentDescription = adjust.label
            Style.pressable(this)
            // A long press sets the parameter to zero, syncs the slider only if this chip is
            // selected, and redraws or regrades as for a slider change.
            setOnLongClickListener {
                values[adjust.ordinal] = 0f
                if (selected == adjust) slider.setValueQuiet(0f)
                invalidate()
                if (adjust == Adjust.VIGNETTE) editor.invalidate() else regrade()
                haptics.play(Haptics.Event.SEGMENT)
                true
            }
        }

        override fun onDraw(c: Canvas) {
            val on = selected == adjust
            val v = values[adjust.ordinal]
            val cx = width / 2f
            val cy = 28 * d
            val r = 19 * d
            ring.strokeWidth = d * 1.4f
            ring.color = if (on) Style.TEXT else Style.TEXT_3
            c.drawCircle(cx, cy, r, ring)
            if (v != 0f) {
                ring.color = Style.ACCENT
                ring.strokeWidth = d * 2.6f
                ring.strokeCap = Paint.Cap.ROUND
                oval.set(cx - r, cy - r, cx + r, cy + r)
                // Sweep is proportional to the value from the top of the ring: 25 gives 90°
                // clockwise, and -25 gives 90° counterclockwise.
                c.drawArc(oval, -90f, 360f * v / 100f, false, ring)
                ring.strokeCap = Paint.Cap.BUTT
                p.color = if (on) Style.TEXT else Style.TEXT_2
                p.textSize = 12 * d
                p.typeface = Style.medium
                p.textAlign = Paint.Align.CENTER
                // Tabular figures keep the digits the same width, so numbers do not jitter as they
                // change.
                p.fontFeatureSettings = "tnum"
                val n = v.roundToInt()
                c.drawText(if (n > 0) "+$n" else n.toString(), cx, d * 4.2f + cy, p)
            } else {
                glyph(c, cx, cy, if (on) Style.TEXT else Style.TEXT_2)
            }
            p.color = if (on) Style.TEXT else Style.TEXT_2
            p.textSize = 11 * d
            p.typeface = if (on) Style.medium else Style.regular
            p.textAlign = Paint.Align.CENTER
            c.drawText(adjust.label, cx, 66 * d, p)
        }

        /** 每个参数的小图标 */
        private fun glyph(c: Canvas, cx: Float, cy: Float, colour: Int) {
            // Icons are built from dp units around the ring centre; ring strokes and p fills share
            // one colour.
            val u = d
            ring.color = colour
            ring.strokeWidth = 1.3f * u
            p.color = colour
            p.style = Paint.Style.FILL
            when (adjust) {
                Adjust.EXPOSURE -> {
                    c.drawCircle(cx, cy, 3.6f * u, ring)
                    for (i in 0 until 8) {
                        val a = i * Math.PI / 4
                        val ca = cos(a).toFloat()
                        val sa = sin(a).toFloat()
                        c.drawLine(ca * 6 * u + cx, 6 * sa * u + cy, cx + ca * 8.2f * u, 8.2f * sa * u + cy, ring)
                    }
                }
                Adjust.CONTRAST -> {
                    c.drawCircle(cx, cy, 7 * u, ring)
                    oval.set(cx - 7 * u, cy - 7 * u, 7 * u + cx, 7 * u + cy)
                    c.drawArc(oval, -90f, 180f, true, p)
                }
                Adjust.HIGHLIGHTS -> {
                    c.drawCircle(cx, cy, 7 * u, ring)
                    oval.set(cx - 7 * u, cy - 7 * u, 7 * u + cx, 7 * u + cy)
                    c.drawArc(oval, 180f, 180f, true, p)
                }
                Adjust.SHADOWS -> {
                    c.drawCircle(cx, cy, 7 * u, ring)
                    oval.set(cx - 7 * u, cy - 7 * u, 7 * u + cx, 7 * u + cy)
                    c.drawArc(oval, 0f, 180f, true, p)
                }
                Adjust.WHITES -> {
                    c.drawCircle(cx, cy, 7 * u, ring)
                    c.drawCircle(cx, cy, 3.2f * u, ring)
                }
                Adjust.BLACKS -> c.drawCircle(cx, cy, 7 * u, p)
                Adjust.SATURATION, Adjust.VIBRANCE -> {
                    // 水滴；饱和度实心，自然饱和度空心加一道
                    path.reset()
                    path.moveTo(cx, cy - 8 * u)
                    path.cubicTo(3 * u + cx, cy - u * 3.5f, 6 * u + cx, cy, cx + 6 * u, u * 2.5f + cy)
                    path.cubicTo(cx + 6 * u, cy + 6 * u, cx + 3 * u, cy + 8 * u, cx, cy + 8 * u)
                    path.cubicTo(cx - 3 * u, cy + 8 * u, cx - 6 * u, cy + 6 * u, cx - 6 * u, cy + 2.5f * u)
                    path.cubicTo(cx - 6 * u, cy, cx - 3 * u, cy - 3.5f * u, cx, cy - 8 * u)
                    if (adjust == Adjust.SATURATION) {
                        c.drawPath(path, p)
                    } else {
                        c.drawPath(path, ring)
                        c.drawLine(cx - 3 * u, cy + 3 * u, cx + 3 * u, cy + 3 * u, ring)
                    }
                }
                Adjust.WARMTH -> {
                    c.drawLine(cx, cy - 7.5f * u, cx, cy + 2 * u, ring)
                    c.drawCircle(cx, u * 4.5f + cy, 3 * u, p)
                    for (i in 0 until 3) {
                        c.drawLine(u * 2.5f + cx, cy - 6 * u + i * 2.8f * u, u * 4.5f + cx, cy - 6 * u + i * 2.8f * u, ring)
                    }
                }
                Adjust.TINT -> {
                    c.drawCircle(cx - u * 2.6f, cy, u * 5.2f, ring)
                    c.drawCircle(2.6f * u + cx, cy, 5.2f * u, ring)
                }
                Adjust.FADE -> {
                    for (i in 0 until 3) {
                        // The three lines fade to alpha 255, 175 and 95; the alpha is set back to
                        // 255 at the end of the method.
                        ring.alpha = 255 - i * 80
                        c.drawLine(cx - 7 * u, cy - u * 4.5f + i * 4.5f * u, 7 * u + cx, cy - u * 4.5f + i * 4.5f * u, ring)
                    }
                }
                Adjust.VIGNETTE -> {
                    oval.set(cx - u * 8.5f, cy - u * 6.5f, 8.5f * u + cx, 6.5f * u + cy)
                    c.drawRoundRect(oval, 2 * u, 2 * u, ring)
                    c.drawCircle(cx, cy, 3.6f * u, p)
                }
            }
            ring.alpha = 255
        }
    }

    /** 选中工具下方的小圆点 */
    private class UnderDot(val colour: Int, val r: Float, val below: Float) : Drawable() {
        /**
         * Drawable that paints only a small dot, centred horizontally and set `below` pixels above
         * its bottom edge, with radius r / 1.4; alpha and colour filters are ignored.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour }

        override fun draw(c: Canvas) {
            c.drawCircle(bounds.exactCenterX(), bounds.bottom - below, r / 1.4f, p)
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
