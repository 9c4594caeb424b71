/*
 * Edits a frame design for one photo and saves the framed result as a new JPEG. onCreate builds
 * the screen, then on the single worker thread decodes a preview copy capped at 1600 px and reads
 * shot data and a palette. Only after that does it build the option panels, select the first tab
 * and render. Every control calls changed(), which saves the design, reruns every refresher in
 * paints so the controls show the new state, and queues a render. Renders are numbered so only the
 * newest result reaches the preview, and saving decodes the full photo again at up to 8192 px on
 * the same worker.
 */
package org.raldavel.film.gallery

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Style

/**
 * 边框：给一张照片套上信息带、胶片画幅或主题相纸，实时预览，存成一张新照片。
 * 设计随改随存（FrameDesign.save），下次打开沿用。
 * 预览里拖动暗盒、双指缩放它；主题相纸打开「摆放照片」后拖动 / 缩放照片；胶片画幅里拖动调裁切。
 */
class FrameActivity : Activity() {

    /** 预览上手势在摆什么：IDLE 为暗盒（或胶片裁切），PHOTO 为主题相纸上的照片 */
    enum class PlaceMode { IDLE, PHOTO }

    var design = FrameDesign()
    /**
     * All decoding, rendering and saving run here one at a time, so a save queued behind renders
     * waits for them.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val uri: Uri by lazy { intent.getParcelableExtra<Parcelable>("uri")!! as Uri }
    private var source: Bitmap? = null
    private lateinit var data: FrameDesigner.Data
    private var palette: List<Int> = emptyList()
    /**
     * Incremented for each render request. A job that finds a newer number skips its work or
     * throws away its result.
     */
    @Volatile private var ticket = 0
    /**
     * Blocks a second save while one is in flight; it is cleared on the UI thread after either
     * success or failure.
     */
    private var saving = false
    private lateinit var preview: CartridgePreview
    private lateinit var panelHost: FrameLayout
    /** 每个控件怎样跟着设计刷新 */
    private val paints = ArrayList<() -> Unit>()
    private val tabs = ArrayList<TextView>()
    private val panels = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)
        design = FrameDesign.load(this)
        preview = CartridgePreview(this)
        val top = FrameLayout(this).apply {
            addView(ImageView(this@FrameActivity).apply {
                contentDescription = "返回"
                setImageDrawable(Icon(Icon.Kind.BACK, Style.TEXT))
                setPadding(dp(11), dp(11), dp(11), dp(11))
                background = Style.surface(this@FrameActivity, Style.SURFACE, 22f)
                Style.pressable(this)
                setOnClickListener { finish() }
            }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = dp(16) })
            addView(TextView(this@FrameActivity).apply {
                text = "边框"; textSize = 16f; typeface = Style.medium; setTextColor(Style.TEXT)
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            addView(TextView(this@FrameActivity).apply {
                text = "保存"; textSize = 14f; setTextColor(Style.ACCENT); typeface = Style.medium
                gravity = Gravity.CENTER; setPadding(dp(18), 0, dp(18), 0)
                background = Style.surface(this@FrameActivity, Style.SURFACE, 22f)
                setOnClickListener { save() }
            }, FrameLayout.LayoutParams(-2, dp(44), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(16) })
        }
        val tabBar = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(dp(8), 0, dp(8), 0) }
        for ((i, t) in TABS.withIndex()) tabs += TextView(this).apply {
            text = t; textSize = 14f; gravity = Gravity.CENTER; setOnClickListener { setTab(i) }
        }.also { tabBar.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) }
        panelHost = FrameLayout(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top, LinearLayout.LayoutParams(-1, dp(64)))
            addView(preview, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(panelHost, LinearLayout.LayoutParams(-1, dp(230)))
            addView(Style.hairline(this@FrameActivity), LinearLayout.LayoutParams(-1, max(1, dp(1) / 2)))
            addView(tabBar, LinearLayout.LayoutParams(-1, dp(52)))
        }
        val insetRoot = FrameLayout(this)
        insetRoot.setBackgroundColor(Style.BG)
        insetRoot.addView(column, FrameLayout.LayoutParams(-1, -1))
        insetRoot.setOnApplyWindowInsetsListener { v, i ->
            val b = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom); i
        }
        setContentView(insetRoot)

        // source, data and palette stay unset until this finishes, and buildPanels and render read
        // them, so those calls run only from the callback below.
        later(worker) {
            val d = decode(1600)?.let { EditActivity.srgb(it) }
            val info = FrameDesigner.data(this, ShotInfo.read(this, uri), intent.getStringExtra("description") ?: "",
                intent.getStringExtra("film") ?: "", intent.getIntExtra("frame", 1),
                intent.getLongExtra("taken", System.currentTimeMillis()))
            val pal = d?.let { FrameDesigner.palette(it) } ?: emptyList()
            runOnUiThread {
                // A photo that cannot be decoded closes the screen at once.
                if (d == null) { Toast.makeText(this, "读不出这张照片", Toast.LENGTH_SHORT).show(); finish(); return@runOnUiThread }
                source = d; data = info; palette = pal
                // The panels must exist before setTab can show one of them.
                buildPanels(); setTab(0); render(false)
            }
        }
    }

    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }

    /** 设计改了：存下、刷新控件、重画预览 */
    fun changed() {
        FrameDesign.save(this, design)
        for (p in paints) p()
        render(false)
        preview.invalidate()
    }

    /** 在后台重画预览，只要最新的一份；[live] 时降分辨率跟手 */
    private fun render(live: Boolean) {
        val src = source ?: return
        // The rendered bitmap leaves out the cartridge because the preview draws it live on top,
        // which lets it move without a new render.
        val d = design.copy().apply { cartridge = false }
        val t = ++ticket
        later(worker) {
            // Skips rendering entirely when another request arrived while this one waited in the
            // queue.
            if (t != ticket) return@later
            val pic = RectF()
            val out = FrameDesigner.render(src, d, data, if (live) 800 else 1600, pic)
            // Checked again on the UI thread, since a newer request may have come in while this
            // one was rendering.
            runOnUiThread { if (t == ticket) preview.show(out, pic) }
        }
    }

    private fun buildPanels() {
        val b = FrameDesign.Border.entries
        val fd = FrameDesign
        // Colours taken from the photo's palette get empty labels, so their chips show only a
        // colour dot.
        val colours = listOf("白" to fd.WHITE, "纸" to fd.PAPER, "黑" to fd.BLACK) + palette.map { "" to it }
        val backs = colours + ("毛玻璃" to fd.BLUR)
        val corners = listOf("↖", "↑", "↗", "←", "·", "→", "↙", "↓", "↘")
        // No preset chip ever stays lit. Choosing one rebuilds the whole design from the palette
        // but keeps the current caption.
        panel(choices("预设", fd.presets.map { it.name }, { false }) { design = fd.presets[it].build(palette, design.caption) })
        panel(
            choices("样式", b.map { it.label }, { it == design.border.ordinal }) {
                // Borders with a theme go through design.theme rather than a plain assignment to
                // the border field.
                if (b[it].theme != null) design.theme(b[it]) else design.border = b[it]
            },
            slider("粗细", { design.thickness }) { design.thickness = it },
            slider("圆角", { design.corner }) { design.corner = it },
            choices("阴影", OFF_ON, { it == if (design.shadow) 1 else 0 }) { design.shadow = it == 1 },
            choices("底色", backs.map { it.first }, { backs[it].second == design.background }, backs.map { it.second }) { design.background = backs[it].second },
        )
        val items = FrameDesign.Item.entries
        val inks = listOf("自动" to fd.AUTO) + colours
        panel(
            choices("信息", items.map { it.label }, { items[it] in design.items }) {
                // Toggles the item: remove returns false when the item was absent, and then it is
                // added.
                if (!design.items.remove(items[it])) design.items.add(items[it])
            },
            EditText(this).apply {
                hint = "我的话"; setText(design.caption); textSize = 14f; setTextColor(Style.TEXT); setHintTextColor(Style.TEXT_3)
                isSingleLine = true; addTextChangedListener(CaptionWatcher(this@FrameActivity))
            },
            choices("位置", listOf("边框上", "照片上"), { it == if (design.inPhoto) 1 else 0 }) { design.inPhoto = it == 1 },
            choices("锚点", corners, { it == design.anchor }) { design.anchor = it },
            choices("方向", listOf("横排", "竖排"), { it == if (design.vertical) 1 else 0 }) { design.vertical = it == 1 },
            choices("排列", FrameDesign.Arrange.entries.map { it.label }, { it == design.arrange.ordinal }) { design.arrange = FrameDesign.Arrange.entries[it] },
            choices("字体", FrameDesign.Font.entries.map { it.label }, { it == design.font.ordinal }) { design.font = FrameDesign.Font.entries[it] },
            slider("字号", { design.size }) { design.size = it },
            choices("颜色", inks.map { it.first }, { inks[it].second == design.ink }, inks.map { it.second }) { design.ink = inks[it].second },
            choices("标志", FrameDesign.Logo.entries.map { it.label }, { it == design.logo.ordinal }) { design.logo = FrameDesign.Logo.entries[it] },
            choices("品牌字标", OFF_ON, { it == if (design.brandMark) 1 else 0 }) { design.brandMark = it == 1 },
            choices("自动避让", OFF_ON, { it == if (design.autoPlace) 1 else 0 }) { design.autoPlace = it == 1 },
        )
        panel(
            choices("日期戳", FrameDesign.Stamp.entries.map { it.label }, { it == design.stamp.ordinal }) { design.stamp = FrameDesign.Stamp.entries[it] },
            choices("颜色", fd.STAMP_COLOURS.map { "" }, { fd.STAMP_COLOURS[it] == design.stampColor }, fd.STAMP_COLOURS.toList()) { design.stampColor = fd.STAMP_COLOURS[it] },
            choices("角落", listOf("↖", "↗", "↙", "↘"), { it == design.stampCorner }) { design.stampCorner = it },
        )
        panel(
            choices("比例", FrameDesign.Ratio.entries.map { it.label }, { it == design.ratio.ordinal }) { design.ratio = FrameDesign.Ratio.entries[it] },
            slider("照片大小", { design.photoScale }, .3f) { design.photoScale = it },
            choices("照片位置", corners, { it == design.photoAnchor }) { design.photoAnchor = it },
            choices("画幅方向", listOf("随照片", "横竖对调"), { it == design.turn % 2 }) { design.turn = it },
            choices("雾感", OFF_ON, { it == if (design.fog) 1 else 0 }) { design.fog = it == 1 },
            slider("漏光", { design.leak }) { design.leak = it },
            choices("漏光位置", listOf("换一处"), { false }) { design.leakSeed++ },
        )
        panel(
            choices("暗盒", OFF_ON, { it == if (design.cartridge) 1 else 0 }) { design.cartridge = it == 1 },
            choices("摆放照片", OFF_ON, { it == if (design.placed) 1 else 0 }) { design.placed = it == 1; preview.keepOnSheet() },
            TextView(this).apply {
                text = "拖动暗盒移动，双指缩放；主题相纸打开「摆放照片」后可拖动、缩放照片；胶片画幅里拖动照片调裁切。"
                textSize = 12f; setTextColor(Style.TEXT_3); setPadding(dp(16), dp(8), dp(16), 0)
            },
        )
        // Gives every control its first look from the loaded design.
        for (p in paints) p()
    }

    private fun panel(vararg rows: View) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(4), 0, dp(8)) }
        for (r in rows) box.addView(r, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        // Each panel is a hidden scroll view, and its index in panels matches its tab in TABS.
        panels += ScrollView(this).apply { addView(box); visibility = View.GONE }.also { panelHost.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    }

    private fun setTab(m: Int) {
        for ((i, p) in panels.withIndex()) p.visibility = if (i == m) View.VISIBLE else View.GONE
        for ((i, t) in tabs.withIndex()) {
            t.setTextColor(if (i == m) Style.TEXT else Style.TEXT_2); t.typeface = if (i == m) Style.medium else Style.regular
        }
    }

    /** 一行药丸：标题 + 横滑选项；[on] 决定哪些亮，[dots] 给选项配色点 */
    private fun choices(title: String, labels: List<String>, on: (Int) -> Boolean, dots: List<Int>? = null, pick: (Int) -> Unit): View {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), 0, dp(8), 0) }
        row.addView(TextView(this).apply { text = title; textSize = 12f; setTextColor(Style.TEXT_2) }, LinearLayout.LayoutParams(dp(64), -2))
        val strip = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val chips = labels.mapIndexed { i, s ->
            TextView(this).apply {
                text = s; textSize = 13f; Style.compact(this, 12f)
                dots?.let { d -> setCompoundDrawablesRelativeWithIntrinsicBounds(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(d[i]); setStroke(max(1, dp(1) / 2), Style.HAIRLINE); setSize(dp(14), dp(14)) }, null, null, null)
                    compoundDrawablePadding = if (s.isEmpty()) 0 else dp(6) }
                // Every chip goes through changed(), so one pick saves the design and refreshes
                // all controls, not just this row.
                setOnClickListener { pick(i); changed() }
                Style.pressable(this)
            }.also { strip.addView(it, LinearLayout.LayoutParams(-2, dp(32)).apply { marginEnd = dp(6) }) }
        }
        // Registered once per row. It recolours every chip from on(i): lit chips are filled with
        // the accent colour and the others are outlined.
        paints += {
            for ((i, t) in chips.withIndex()) {
                val lit = on(i)
                t.setTextColor(if (lit) Style.ON_ACCENT else Style.TEXT_2)
                t.background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat()
                    if (lit) setColor(Style.ACCENT) else { setColor(Style.SURFACE); setStroke(max(1, dp(1) / 2), Style.HAIRLINE) }
                }
            }
        }
        row.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(strip)
        }, LinearLayout.LayoutParams(0, dp(40), 1f))
        return row
    }

    /** 0..1 的设计值用 [from]..100 的线滑杆调 */
    private fun slider(title: String, get: () -> Float, from: Float = 0f, set: (Float) -> Unit): View =
        LineSlider(this, title, from * 100, 100f, from * 100).apply {
            onChange = { set(it / 100f); changed() }
            paints += { setValueQuiet(get() * 100f) }
            minimumHeight = dp(52)
        }

    private fun save() {
        // source is null until the preview decode succeeds, and data is set at the same moment, so
        // a save pressed before then is ignored.
        if (saving || source == null) return
        saving = true
        val d = design.copy()
        val srcName = intent.getStringExtra("name") ?: "FILM.jpg"
        // Strips any earlier frame suffix before adding a new one. "IMG_1_frame42.jpg" becomes
        // "IMG_1_frame" plus the current Unix seconds modulo 1,000,000 plus ".jpg", so framing a
        // framed copy does not stack suffixes.
        val name = Regex("_frame\\d*$").replace(srcName.substringBeforeLast('.'), "") +
            "_frame${System.currentTimeMillis() / 1000 % 1000000}.jpg"
        val desc = intent.getStringExtra("description") ?: ""
        later(worker) {
            val r = runCatching {
                // The full-size decode caps the long side at 8192 px and throws if it fails, which
                // lands in onFailure.
                val full = decode(8192)?.let { EditActivity.srgb(it) } ?: error("读不出原图")
                val out = FrameDesigner.render(full, d, data)
                full.recycle()
                // JPEG quality comes from the "app.jpegq" setting, rounded to an integer.
                Photos.saveJpeg(this, out, name, SettingsStore(this).get("app.jpegq").roundToInt(), desc,
                    ShotInfo.read(this, uri), intent.getBooleanExtra("private", false))
                out.recycle()
            }
            runOnUiThread {
                saving = false
                // Success closes the screen; on failure the screen stays open.
                r.onSuccess { Toast.makeText(this, "已存为一张新照片", Toast.LENGTH_SHORT).show(); finish() }
                r.onFailure { Toast.makeText(this, "存储失败：" + it.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun decode(maxLong: Int): Bitmap? = runCatching {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
            val f = minOf(1f, maxLong.toFloat() / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            // Forces a software bitmap, since hardware bitmaps cannot have their pixels read or be
            // drawn on a software canvas.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }.getOrNull()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    /** 预览：画好的相框，叠上实时的暗盒；手势摆暗盒、照片或裁切 */
    inner class CartridgePreview(context: Context) : View(context) {
        // Set on each touch down and cleared on release; the pinch and drag handlers use it to
        // decide what they move.
        var mode = PlaceMode.IDLE
        /** 暗盒被拖动 / 缩放过，抬手时存下 */
        var moved = false
        private var shown: Bitmap? = null
        private val picture = RectF()
        // The area, in view pixels, where the framed bitmap is drawn; touches and the cartridge
        // are measured against it.
        val sheet = RectF()
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val pinch = ScaleGestureDetector(context, CartridgePreviewPinchListener(this, this@FrameActivity))
        private var lastX = 0f
        private var lastY = 0f
        private var grabbed = false

        fun show(b: Bitmap, pic: RectF) { shown = b; picture.set(pic); invalidate() }

        /** 照片缩放到 0.2~1，并整个留在相纸上 */
        fun keepOnSheet() {
            design.placeSize = design.placeSize.coerceIn(.2f, 1f)
            val src = source ?: return
            val r = FrameDesigner.themePhoto(src.width, src.height, design) ?: return
            design.placeX = design.placeX.coerceIn(r.width() / 2, 1 - r.width() / 2)
            design.placeY = design.placeY.coerceIn(r.height() / 2, 1 - r.height() / 2)
        }

        /** 手势中：低分辨率跟手重画 */
        fun live() = render(true)

        override fun onDraw(c: Canvas) {
            val b = shown ?: return
            // Fits the bitmap into 92% of the view, centred, leaving a margin around it.
            val k = min(width * .92f / b.width, height * .92f / b.height)
            sheet.set((width - b.width * k) / 2, (height - b.height * k) / 2, (width + b.width * k) / 2, (height + b.height * k) / 2)
            c.drawBitmap(b, null, sheet, paint)
            if (!design.cartridge) return
            c.save(); c.translate(sheet.left, sheet.top)
            // Drawn in sheet coordinates, with the cartridge's position given as fractions of the
            // sheet; the lambda calls invalidate to ask for another frame.
            FrameDesigner.drawCartridge(c, sheet.width().toInt(), sheet.height().toInt(), design, data.filmKey) { invalidate() }
            c.restore()
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (shown == null) return false
            pinch.onTouchEvent(e)
            // Touch position as a fraction of the sheet, so 0..1 inside it; deltas between events
            // are measured in these fractions.
            val fx = (e.x - sheet.left) / sheet.width(); val fy = (e.y - sheet.top) / sheet.height()
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The cartridge's hit box is a square whose side is cartSize times the sheet's
                    // shorter edge. It stands on the point (cartX, cartY) and is centred on it
                    // horizontally.
                    val h = design.cartSize * min(sheet.width(), sheet.height())
                    grabbed = design.cartridge && RectF(design.cartX * sheet.width() - h * .5f, design.cartY * sheet.height() - h,
                        design.cartX * sheet.width() + h * .5f, design.cartY * sheet.height()).contains(e.x - sheet.left, e.y - sheet.top)
                    // The photo is hit-tested only when placement is on and the touch missed the
                    // cartridge, so the cartridge wins where the two overlap.
                    val photo = if (design.placed && !grabbed) source?.let { FrameDesigner.themePhoto(it.width, it.height, design) } else null
                    mode = if (photo?.contains(fx, fy) == true) PlaceMode.PHOTO else PlaceMode.IDLE
                }
                // Handles single-finger drags only; while a pinch runs, the pinch listener moves
                // things instead.
                MotionEvent.ACTION_MOVE -> if (!pinch.isInProgress && e.pointerCount == 1) {
                    val dx = fx - lastX; val dy = fy - lastY
                    when {
                        // The photo follows the finger, then keepOnSheet pulls it back inside the
                        // sheet, and a low-resolution render follows.
                        mode == PlaceMode.PHOTO -> { design.placeX += dx; design.placeY += dy; keepOnSheet(); live() }
                        // The preview draws the cartridge itself, so moving it needs only a
                        // redraw, not a render.
                        grabbed -> { design.cartX = (design.cartX + dx).coerceIn(0f, 1f); design.cartY = (design.cartY + dy).coerceIn(0f, 1f); moved = true; invalidate() }
                        design.border.film && !picture.isEmpty() -> {
                            // The crop moves opposite to the drag, scaled by the picture rect, so
                            // the photo appears to follow the finger.
                            design.cropX = (design.cropX - dx / picture.width()).coerceIn(0f, 1f)
                            design.cropY = (design.cropY - dy / picture.height()).coerceIn(0f, 1f); moved = true; live()
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Saves and rerenders at full resolution only if something moved. A plain tap
                    // on the photo also counts, since mode is still PHOTO.
                    if (moved || mode != PlaceMode.IDLE) changed()
                    moved = false; mode = PlaceMode.IDLE; grabbed = false
                }
            }
            // Recorded on every event, including the down, so the first move measures from where
            // the finger landed.
            lastX = fx; lastY = fy
            return true
        }
    }

    companion object {
        /**
         * The tab order must match the order of the panel() calls in buildPanels, since tabs and
         * panels are matched by index.
         */
        val TABS = listOf("预设", "边框", "文字", "日期", "画幅", "暗盒")
        private val OFF_ON = listOf("关", "开")
    }
}
