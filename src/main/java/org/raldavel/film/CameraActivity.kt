/*
 * Runs a camera screen that keeps the first rear camera able to output RAW streaming into a
 * TextureView, and develops each shutter press into a saved photo. Control moves in one direction:
 * onResume opens a ZslCamera wired to a FilmExposure and a PreviewMeter, and shoot() takes a
 * frame. The single-thread worker then runs develop(), which sends the RAW through FilmEngine and
 * optionally Digicam, saves the JPEG, an optional DNG and a ShotLog, then posts the result back
 * through the main Handler. Settings live in one SettingsStore, and its onChange listeners push
 * every change into the exposure and the on-screen labels. Per-camera workarounds are kept as
 * flags in the camera_quirks preferences. The rest of the class builds sheets and overlays for
 * presets, LUTs, focal lengths, shutter sounds, themes, the film wall, the first-run tour and
 * screen recording.
 */
package org.raldavel.film

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import org.raldavel.film.camera.Calibration
import org.raldavel.film.camera.Characteristics
import org.raldavel.film.camera.Exposure
import org.raldavel.film.camera.FilmExposure
import org.raldavel.film.camera.HistogramPainter
import org.raldavel.film.camera.LutSheetComparator
import org.raldavel.film.camera.PreviewMeter
import org.raldavel.film.camera.ShutterSound
import org.raldavel.film.camera.ViewfinderFrame
import org.raldavel.film.camera.ZoomBar
import org.raldavel.film.camera.ZslCamera
import org.raldavel.film.engine.DevelopOptions
import org.raldavel.film.engine.Digicam
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.gallery.Photos
import org.raldavel.film.gallery.ShotInfo
import org.raldavel.film.gallery.ShotLog
import org.raldavel.film.reel.Reel
import org.raldavel.film.settings.LookFamilies
import org.raldavel.film.settings.LutLibrary
import org.raldavel.film.settings.Presets
import org.raldavel.film.settings.Settings
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.CrashReportSheet
import org.raldavel.film.ui.FilmLabel
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.RulerDial
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.ShutterCurtain
import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.Style
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.SeekBar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import org.raldavel.film.camera.FocalLengths
import org.raldavel.film.camera.LatestLargeEndListener
import org.raldavel.film.camera.LatestLargePreDrawListener
import org.raldavel.film.camera.LensRatioComparator
import org.raldavel.film.camera.LensRevealEndListener
import org.raldavel.film.camera.LutSearchWatcher
import org.raldavel.film.camera.PresetPeekTouchListener
import org.raldavel.film.camera.ShutterVolumeListener
import org.raldavel.film.gallery.LightboxActivity
import org.raldavel.film.gallery.TuneActivity
import org.raldavel.film.gallery.ViewerActivity
import org.raldavel.film.settings.SettingsActivity
import org.raldavel.film.ui.CameraBackActivity
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.Cartridge3DActivity
import org.raldavel.film.ui.FilmWall
import org.raldavel.film.ui.LensButton
import org.raldavel.film.ui.LookPicker
import org.raldavel.film.ui.ShelfActivity
import org.raldavel.film.ui.StrengthDial
import org.raldavel.film.ui.StudioEntry
import org.raldavel.film.ui.StudioPanel
import org.raldavel.film.ui.Swatch
import org.raldavel.film.ui.ThemePicker
import org.raldavel.film.ui.ThemeReveal

/** 取景与拍摄：后置主摄按 RAW 连续取景（ZslCamera），快门后从 RAW 冲洗成片并存进相册。 */
class CameraActivity : Activity() {
    /**
     * Camera, exposure, meter and worker callbacks post through this handler, so views are only
     * touched on the main thread.
     */
    val main = Handler(Looper.getMainLooper())
    lateinit var store: SettingsStore
    lateinit var haptics: Haptics
    var coach: Coach? = null
    internal val skins by lazy { CameraSkins(this) }
    lateinit var status: TextView
    lateinit var overlay: Overlay
    lateinit var vf: ViewfinderFrame
    lateinit var zoomBar: ZoomBar
    lateinit var dial: RulerDial
    lateinit var flashKey: TextView
    lateinit var holdKey: TextView
    lateinit var shutter: View
    lateinit var texture: TextureView
    private lateinit var curtain: ShutterCurtain
    var flipping = false
    var turning = false
    /**
     * Stays null while no camera is open. open() returns at once when it is set, so it also guards
     * against opening twice, and onPause and cameraError clear it so a later open() can run.
     */
    var zsl: ZslCamera? = null
    var exp: FilmExposure? = null
    /**
     * open() replaces this with a meter whose callbacks point at the new exposure and the overlay.
     */
    var meter = PreviewMeter()
    /**
     * Created the first time develop() runs on the worker, and closed by a task queued on the same
     * worker, so only that thread touches it.
     */
    private var engine: FilmEngine? = null
    /** 冲洗按快门顺序一张张来。 */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Boolean flags keyed by camera id (flash_torch_, ondemand_, lean_ plus the id) that open()
     * reads back, plus the one-shot quirks_reset_notice flag that onCreate reads.
     */
    private val quirks by lazy { getSharedPreferences("camera_quirks", MODE_PRIVATE) }
    /**
     * Set only between onResume and onPause. It keeps the permission callback and the fallback
     * reopen from opening the camera while the activity is paused.
     */
    private var resumed = false
    /**
     * The permission is asked for at most once per activity instance. Later resumes without it
     * only show the message.
     */
    private var asked = false

    fun dp(v: Int): Int = Style.dp(this, v)

    /**
     * mm is a rounded 35 mm equivalent focal length, and ratio is the zoom ratio that gives it.
     */
    class LensOption(val mm: Int, val ratio: Float)

    /** 取景框上层：镜头切换的磨砂帧、对焦框、直方图与取景框边。 */
    inner class Overlay : View(this@CameraActivity) {
        // Snapshot of the preview taken by switchLens, drawn over the live image while frostAlpha
        // fades from 1 to 0.
        var frost: Bitmap? = null
        var frostAlpha = 0f
        // Written through postInvalidate from the meter's histogram callback, and @Volatile, so
        // the writer need not be the UI thread that reads it in onDraw.
        @Volatile var hist: PreviewMeter.Histogram? = null
        var focus: PointF? = null
        private val d = resources.displayMetrics.density
        private val painter = HistogramPainter(d)
        private val pic = Paint(Paint.FILTER_BITMAP_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * d }

        override fun onDraw(c: Canvas) {
            // The alpha maps 0..1 onto 0..255, so frostAlpha 0.5 draws at alpha 127, and the
            // bitmap is stretched to the view's full bounds.
            frost?.let { pic.alpha = (frostAlpha * 255).toInt(); c.drawBitmap(it, null, Rect(0, 0, width, height), pic) }
            // Draws a 64 dp square outline centred on the last tap point.
            focus?.let { ring.color = Style.ACCENT; c.drawRect(it.x - 32 * d, it.y - 32 * d, it.x + 32 * d, it.y + 32 * d, ring) }
            // The histogram is drawn only while the app.histogram setting is on, in a 96×56 dp box
            // inset 12 dp from the top left.
            hist?.takeIf { store.flag("app.histogram") }?.let { painter.draw(c, it, 12 * d, 12 * d, 96 * d, 56 * d) }
            // The finder frame is drawn last so it sits above the frost, the focus box and the
            // histogram.
            Skin.drawFinderFrame(c, width.toFloat(), height.toFloat(), d, Style.BG)
        }
    }

    /** 预设的小色块：胶卷的标签底色与色带。 */
    inner class PresetSwatch(private val stock: String?) : View(this@CameraActivity) {
        /**
         * Draws the stock's label base colour as a rounded tile. If there is no stock or no label,
         * it falls back to SURFACE_2 and draws no band.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            val look = stock?.let { FilmLabel.of(it) }
            p.color = look?.base ?: Style.SURFACE_2
            c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), dp(4).toFloat(), dp(4).toFloat(), p)
            // The band covers the middle 30% of the height, from 0.35 to 0.65.
            look?.let { p.color = it.band; c.drawRect(0f, height * 0.35f, width.toFloat(), height * 0.65f, p) }
        }
    }

    /**
     * The preset stores the film index as a Float. toInt truncates it, and an index outside
     * filmStocks gives null.
     */
    fun presetStock(v: Map<String, Float>): String? = v["film"]?.let { FilmEngine.filmStocks.getOrNull(it.toInt()) }

    /** 预设里的胶卷 · 相纸 · LUT 一行；预设不含这几组时为 null。 */
    fun presetSummary(v: Map<String, Float>): String? {
        // A preset that touches none of the film, paper or LUT keys gets no recipe line.
        if (listOf("film", "paper", "app.lut").none { it in v }) return null
        // A value in the preset wins over the current setting, and 0.5 is the cut-off for reading
        // a float as on. For example, a preset without app.filmon falls back to the store's 1.0
        // and reads as on.
        fun on(k: String) = (v[k] ?: store[k]) >= 0.5f
        val paper = v["paper"]?.let { FilmEngine.papers.getOrNull(it.toInt()) }?.let(LookFamilies::paperName) ?: ""
        // A preset without app.lut counts as slot 0, the same value develop() uses when no LUT is
        // applied.
        return LookFamilies.recipeText(on("app.filmon"), on("app.printon"), presetStock(v) ?: "", paper, (v["app.lut"] ?: 0f).toInt())
    }

    /** 预设页：存当前设置，点一个换上。 */
    fun showPresets() {
        // Builds the presets sheet: a name field, a save button, one row per saved preset, then a
        // list of engine parameter sets.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val sheet = Sheet(this, "预设", body)
        val name = EditText(this).apply { hint = "起个名字"; setTextColor(Style.TEXT); setHintTextColor(Style.TEXT_3) }
        body.addView(name)
        body.addView(Button(this).apply {
            text = "保存当前设置"; Style.button(this)
            setOnClickListener {
                // A blank or whitespace-only name is saved as the default 预设.
                Presets.add(this@CameraActivity, name.text.toString().trim().ifEmpty { "预设" }, store, Presets.lastParts(this@CameraActivity))
                status.text = "已存为预设"; sheet.dismiss()
            }
        })
        // The list position i is what presetMenu later uses to rename, overwrite or delete this
        // preset.
        for ((i, p) in Presets.list(this).withIndex()) body.addView(LinearLayout(this).apply {
            addView(TextView(context).apply {
                text = p.name + (if (Presets.matches(p, store)) " · 当前" else "") + (presetSummary(p.values)?.let { "\n$it" } ?: "")
                textSize = 15f; setTextColor(Style.TEXT); setPadding(dp(4), dp(12), dp(4), dp(12))
                setOnClickListener { Presets.apply(p, store); status.text = "已换上预设「${p.name}」"; sheet.dismiss() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(key { presetMenu(i, p, sheet) }.apply { text = "⋯" }, LinearLayout.LayoutParams(dp(48), -2))
        })
        val engine = Presets.engineSelected(this, store)
        body.addView(TextView(this).apply { text = "引擎参数"; Style.sectionTitle(this) })
        // The default entry uses id 0L and each saved engine set uses its created value. The id
        // that matches engineSelected gets the current mark.
        for ((id, title, act) in listOf(Triple(0L, "默认") { Presets.resetEngine(store) }) +
            Presets.engine(this).map { (_, p) -> Triple(p.created, p.name) { Presets.apply(p, store) } }) body.addView(TextView(this).apply {
            text = title + if (id == engine) " · 当前" else ""
            textSize = 15f; setTextColor(Style.TEXT); setPadding(dp(4), dp(12), dp(4), dp(12))
            // The chosen values are applied first, then the chosen id is recorded as active, so
            // reopening the sheet marks it as current.
            setOnClickListener { act(); Presets.setEngineActive(this@CameraActivity, id); status.text = "引擎参数：$title"; sheet.dismiss() }
        })
        sheet.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs ahead of super.onCreate and before any view below is created.
        Style.apply(this)
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)
        // The haptics level is read from the store on every call, so a change in settings applies
        // without rebuilding Haptics.
        haptics = Haptics(window.decorView) { store["app.haptics"].toInt() }
        ShutterSound.prepare(this)
        LutLibrary.slots(this) // reads the imported LUTs' names that LutLibrary.name gives
        texture = TextureView(this)
        overlay = Overlay()
        curtain = ShutterCurtain(this)
        // The child order sets the drawing order: preview first, then the overlay, then the
        // shutter curtain on top.
        vf = ViewfinderFrame(this).apply {
            landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            addView(texture); addView(this@CameraActivity.overlay); addView(curtain)
            // Only the finger lifting triggers focus. Returning true consumes the whole gesture.
            setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_UP) focusAt(e.x, e.y); true }
        }
        status = TextView(this).apply { textSize = 12f; setTextColor(Style.TEXT_2); gravity = Gravity.CENTER; setPadding(dp(12), dp(8), dp(12), dp(8)) }
        zoomBar = ZoomBar(this)
        // The zoom drag is relative. z0 and x0 hold the zoom and x at touch-down, so each move
        // applies the total offset from that point, and lifting the finger rebuilds the lens
        // buttons to highlight any match.
        var z0 = 1f; var x0 = 0f
        zoomBar.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { z0 = zoomBar.zoom; x0 = e.x }
                MotionEvent.ACTION_MOVE -> zoomTo(zoomBar.dragged(z0, e.x - x0))
                MotionEvent.ACTION_UP -> lenses()
            }
            true
        }
        // The dial counts in thirds of a stop, so -6..6 is ±2 EV. app.rawev 0.667 gives round(2.0)
        // = 2 thirds.
        dial = RulerDial(this).apply {
            range = -6..6
            thirds = Math.round(store["app.rawev"] * 3)
            onStep = { setEv(thirds + it) }
            onReset = { setEv(0) }
        }
        flashKey = key { cycleFlash() }
        holdKey = key { toggleHold() }.apply { text = "AE-L" }
        shutter = View(this).apply { background = Style.shutter(context); setOnClickListener { shoot() } }
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(flashKey, LinearLayout.LayoutParams(0, -2, 1f))
            addView(shutter, LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(holdKey, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // The viewfinder has height 0 and weight 1, so it takes whatever height the fixed-height
        // rows leave.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Style.BG)
            addView(status, LinearLayout.LayoutParams(-1, -2))
            addView(vf, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(zoomBar, LinearLayout.LayoutParams(-1, dp(56)))
            addView(dial, LinearLayout.LayoutParams(-1, dp(44)))
            addView(row, LinearLayout.LayoutParams(-1, dp(96)))
        })
        // This must come after setContentView because joinTools finds the column through vf.parent
        // and inserts views around zoomBar and the button row.
        joinTools(row)
        skins.build()
        showFlash()
        // Any setting change re-syncs the dial, the flash label and the exposure knobs, whoever
        // made the change.
        store.onChange { dial.thirds = Math.round(store["app.rawev"] * 3); showFlash(); knobs() }
        FilmEngine.notice(this)?.let { status.text = it }
        // The notice is shown once, and the flag is removed before the message is set.
        if (quirks.getBoolean("quirks_reset_notice", false)) {
            quirks.edit().remove("quirks_reset_notice").apply()
            status.text = "系统更新过，之前为这台手机记下的相机兼容处理已清空，会重新摸索"
        }
        // After a recreate, such as a theme change, a running screen recording is given the
        // current screen size.
        if (Reel.state.running) resources.displayMetrics.run { Reel.screenChanged(widthPixels, heightPixels, densityDpi) }
        // For a pending crash report in safe mode, HDR and flash are turned off and the long edge
        // is set to the position of 3072 in Settings.longEdges before the report sheet is shown.
        CrashReport.pending(this)?.let { r ->
            if (r.safeMode) {
                store["app.hdr"] = 0f; store["app.flash"] = 0f
                store["app.longedge"] = Settings.longEdges.indexOf(3072).toFloat()
            }
            CrashReportSheet.show(this, r, { status.text = "报告已复制" }, {})
        }
    }

    /**
     * Builds a plain text key that runs click. It is used for the flash, AE-L, preset menu and
     * style card keys.
     */
    private fun key(click: () -> Unit) = TextView(this).apply {
        textSize = 14f; gravity = Gravity.CENTER; setTextColor(Style.TEXT); setPadding(0, dp(12), 0, dp(12))
        setOnClickListener { click() }
    }

    /**
     * The camera opens on every resume when permission is held. The lens buttons, thumbnail and
     * recording state are refreshed on every resume because settings and photos may have changed
     * elsewhere.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open()
        else if (!asked) { asked = true; requestPermissions(arrayOf(Manifest.permission.CAMERA), 1) }
        else status.text = "需要相机权限才能取景"
        lenses(); latest(); reel()
        // The recording listener is cleared again in onPause, so recording status only reaches the
        // status line while the activity is in front.
        Reel.listener = { if (it.detail.isNotEmpty()) status.text = it.detail }
        skins.live(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        // An empty result array, as on a cancelled request, counts as denied. Granting while
        // paused leaves the opening to the next onResume.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) { if (resumed) open() }
        else status.text = "需要相机权限才能取景"
    }

    override fun onPause() {
        // The camera is closed, waiting for the close, before super.onPause, and zsl is cleared so
        // the next onResume can open it again.
        resumed = false
        Reel.listener = null
        skins.live(false)
        zsl?.close(wait = true)
        zsl = null
        super.onPause()
    }

    override fun onDestroy() {
        // Closing the engine is queued behind any develops still waiting, and shutdown lets those
        // tasks finish while refusing new ones.
        worker.execute { engine?.close() }
        worker.shutdown()
        super.onDestroy()
    }

    /** 打开第一颗能连续出 RAW 的后置相机，搭起标定、曝光、测光与取景。 */
    private fun open(onDemand: Boolean = false) {
        // Picks the first back-facing camera id that ZslCamera.supported accepts, in
        // CameraManager's list order.
        if (zsl != null) return
        val mgr = getSystemService(CameraManager::class.java)
        val (id, cc) = mgr.cameraIdList.asSequence().map { it to mgr.getCameraCharacteristics(it) }.firstOrNull { (_, c) ->
            c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK && ZslCamera.supported(c)
        } ?: run { status.text = "没有找到能拍 RAW 的后置相机"; return }
        // Only the permission message is cleared, so any other status text stays.
        if (status.text == "需要相机权限才能取景") status.text = ""
        val chars = object : Characteristics {
            override fun <T> get(key: CameraCharacteristics.Key<T>): T? = cc.get(key)
        }
        // Calibration and Characteristics both read straight from the chosen camera's
        // CameraCharacteristics.
        val e = FilmExposure(chars, Calibration { cc.get(it) }) {}
        e.sensorRotation = orientation(cc)
        if (quirks.getBoolean("flash_torch_$id", false)) e.flashByTorch = true
        // When a flash fires without lighting, the exposure switches to torch flash for this
        // camera, the fact is stored, and knobs() re-runs so steadyLight and armFlash are
        // recomputed.
        e.onFlashMissed = {
            main.post { e.flashByTorch = true; learn("flash_torch_$id", "闪光灯没有亮，这颗镜头之后改用常亮方式拍闪光"); knobs() }
        }
        e.onLive = { main.post(skins::show) }
        exp = e
        meter = PreviewMeter().apply {
            onHighlights = e::onPreviewHighlights
            onHistogram = { overlay.hist = it; overlay.postInvalidate() }
        }
        // Knobs are pushed before the camera opens so the first frames use the saved settings.
        knobs()
        cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { zoomBar.lo = it.lower; zoomBar.hi = it.upper }
        val focal = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        val chip = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        // mmPerZoom is the 35 mm equivalent focal length at 1×, scaling the real focal length by
        // the full-frame diagonal (43.27 mm) over the sensor diagonal. For example, 6.9 mm on a
        // 7.6×5.7 mm sensor (9.5 mm diagonal) gives about 31.4 mm.
        if (focal != null && chip != null) zoomBar.mmPerZoom = focal * 43.27f / hypot(chip.width, chip.height)
        zoomBar.zoom = 1f
        // Camera errors reach cameraError on the main thread. On-demand RAW is used when the
        // caller asks for it or a stored quirk says this camera needs it.
        val z = ZslCamera(this, id, cc, e, meter, { msg, fallback -> main.post { cameraError(id, msg, fallback) } },
            onDemand || quirks.getBoolean("ondemand_$id", false))
        z.onLean = { main.post { learn("lean_$id", "这颗镜头不能同时输出测光流，已去掉测光分析流") } }
        zsl = z
        // Reuses the texture's SurfaceTexture when it already has one, otherwise creates a
        // detached one and attaches it. The buffer size must match previewSize before the Surface
        // is handed over.
        val st = texture.surfaceTexture ?: SurfaceTexture(false).also { texture.setSurfaceTexture(it) }
        st.setDefaultBufferSize(z.previewSize.width, z.previewSize.height)
        z.open(Surface(st))
    }

    /**
     * Always shows the message, but falls back only once per camera. An error that is not marked
     * as a fallback, or one already on on-demand capture, stops here.
     */
    private fun cameraError(id: String, msg: String, fallback: Boolean) {
        status.text = msg
        val z = zsl ?: return
        if (!fallback || z.onDemand) return
        // 连续 RAW 配不起来：记下这颗镜头，改为按快门时单拍 RAW。
        learn("ondemand_$id", "这颗镜头不能连续输出 RAW，改为按快门时单拍 RAW")
        // zsl is cleared before the close so that the reopen in the callback gets past open()'s
        // guard, and the reopen only happens if the activity is still resumed.
        zsl = null
        z.closeThen { main.post { if (resumed) open(onDemand = true) } }
    }

    /** 记下这台手机的兼容处理（camera_quirks，系统更新后清空），并告诉用户一次。 */
    private fun learn(key: String, note: String) {
        // A quirk already recorded is neither logged nor shown again, so each note appears once
        // per key.
        if (quirks.getBoolean(key, false)) return
        quirks.edit().putBoolean(key, true).apply()
        CrashReport.event(note)
        status.text = note
    }

    /**
     * Gives the sensor's clockwise offset from the current display rotation, assuming 90 when the
     * sensor does not report it. Adding 360 keeps it non-negative: a sensor at 90 with display
     * rotation 1 gives (90 − 90 + 360) % 360 = 0.
     */
    @Suppress("DEPRECATION")
    private fun orientation(cc: CameraCharacteristics): Int =
        ((cc.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90) - windowManager.defaultDisplay.rotation * 90 + 360) % 360

    /** 设置里的曝光、测光、白平衡与闪光写进 FilmExposure，并推给相机。 */
    private fun knobs() {
        // Does nothing until open() has made an exposure. The flash modes are 0 off, 1 flash, 2
        // fill and 3 under.
        val e = exp ?: return
        val flash = store["app.flash"].toInt()
        e.filmRules = store.flag("app.filmon")
        e.metering = store["app.metering"].toInt()
        // ISO is 0 when the film ISO option is off, when the stock index is out of range, or when
        // the label's ISO text is not an integer.
        e.filmIso = if (!store.flag("app.filmiso")) 0 else FilmEngine.filmStocks.getOrNull(store["film"].toInt())?.let { FilmLabel.of(it).iso.toIntOrNull() } ?: 0
        e.highlightProtect = store.flag("app.highlight")
        e.antibanding = store["app.flicker"].toInt()
        // A white balance of 0 means no fixed Kelvin value.
        e.fixedKelvin = store["app.wb"].takeIf { it > 0f }?.toDouble()
        e.evStops = store["app.rawev"].toDouble()
        e.under = if (flash == 3) store["app.flashunder"].toDouble() else 0.0
        // Fill mode uses the app.flashfill level. With the torch workaround, any mode other than
        // off becomes a full steady light. Otherwise there is no steady light.
        e.steadyLight = when {
            flash == 2 -> store["app.flashfill"]
            e.flashByTorch && flash != 0 -> 1f
            else -> null
        }
        // The real flash is armed only for modes 1 and 3, and never while the torch workaround is
        // in effect.
        e.armFlash(!e.flashByTorch && (flash == 1 || flash == 3))
    }

    fun setEv(thirds: Int) {
        // Clamps to the dial range and ticks only when the value actually changes. Asking for 7
        // thirds stores 6 / 3 = 2.0 EV, and the store listener then moves the dial.
        val t = thirds.coerceIn(dial.range)
        if (t != dial.thirds) haptics.play(Haptics.Event.TICK)
        store["app.rawev"] = t / 3f
    }

    fun zoomTo(z: Float) {
        zoomBar.zoom = z
        // Passes the bar's value back rather than z, so the camera gets whatever value the bar
        // keeps.
        zsl?.zoomTo(zoomBar.zoom)
    }

    /** 关 → 闪光 → 补光 → 压光；压光要开着 RAW。 */
    private fun cycleFlash() {
        // Steps through the modes and wraps around: 3 goes to 0. Reaching mode 3 while RAW is off
        // skips straight to 0, so 2 goes to 0.
        var f = (store["app.flash"].toInt() + 1) % Settings.flashModes.size
        if (f == 3 && !store.flag("app.raw")) f = 0
        store["app.flash"] = f.toFloat()
    }

    /**
     * The index is coerced to 0..3 so that an out-of-range stored value still labels the key.
     */
    private fun showFlash() { flashKey.text = "闪光 " + Settings.flashModes[store["app.flash"].toInt().coerceIn(0, 3)] }

    /** 锁住当前测光（AE-L），再点解锁。 */
    private fun toggleHold() {
        // Without an exposure nothing happens. Locking needs a live reading, and the key's active
        // state follows held after either branch.
        val e = exp ?: return
        if (e.held != null) { e.release(); knobs() }
        else e.live?.let { e.hold(it); if (status.text == "还没有测光读数") status.text = "" } ?: run { status.text = "还没有测光读数" }
        Style.active(holdKey, e.held != null)
    }

    /** 在取景框 (x, y) 对焦并在那里测光。 */
    fun focusAt(x: Float, y: Float) {
        // The tap is turned into 0..1 coordinates of the viewfinder, the metering point is
        // updated, and the square is drawn before the camera's focus region is requested.
        val e = exp ?: return
        val z = zsl ?: return
        val u = (x / vf.width).toDouble(); val v = (y / vf.height).toDouble()
        e.focusX = u; e.focusY = v; e.push()
        overlay.focus = PointF(x, y); overlay.invalidate()
        // A null result counts as a failed focus, the same as false.
        z.focus(e.regionAt(u, v), false) { ok ->
            main.post { haptics.play(if (ok == true) Haptics.Event.FOCUSED else Haptics.Event.FOCUS_FAILED) }
        }
    }

    fun shoot() {
        // Ignored before the camera and exposure exist, and when skins.shot() returns false.
        val z = zsl ?: return
        val e = exp ?: return
        if (!skins.shot()) return
        haptics.play(Haptics.Event.SHUTTER)
        ShutterSound.shot(this)
        Reel.mark()
        val flash = store["app.flash"].toInt()
        // The still exposure is worked out once here, so the same value drives the capture and
        // develop().
        val still = e.stillExposure(e.under, true)
        // The curtain plays on the main thread when the capture callback fires. A null shot
        // reports stillError, and a real shot is developed on the worker in shutter order.
        z.shoot(1, still, orientation(z.characteristics), { main.post { curtain.fire() } }) { shot ->
            if (shot == null) main.post { status.text = "没拍到：${z.stillError ?: "相机还没有出帧"}" }
            else worker.execute {
                // Any exception thrown while developing becomes a 冲洗失败 status line instead of
                // reaching the worker.
                val msg = runCatching { "已存：" + develop(shot, e, still, flash) }.getOrElse { "冲洗失败：${it.message}" }
                main.post { status.text = msg; latest() }
            }
        }
    }

    /** 把一次快门的 RAW 冲洗成片、存进相册（可另存 DNG），并按片名存下拍摄档案。返回片名。 */
    fun develop(shot: ZslCamera.Shot, e: FilmExposure, still: Exposure?, flash: Int): String {
        // Runs on the worker thread. The finally block releases the shot's buffers even when
        // developing or saving throws.
        try {
            val eng = engine ?: FilmEngine.create(assets).also { engine = it }
            val slot = store["app.lut"].toInt()
            // Slot 0 means no LUT even when the LUT switch is on.
            val lutOn = store.flag("app.luton") && slot != 0
            val cam = if (lutOn) LutLibrary.digicam(slot) else null
            val strength = store["app.lutstrength"]
            // The engine gets a table only for non-Digicam LUTs. Otherwise it gets null, which
            // keeps a previous shot's table from carrying over.
            eng.setCreativeLut(if (lutOn && cam == null) LutLibrary.table(this, slot) else null, LutLibrary.size, strength)
            val (neutral, s, o) = e.stillMetadata(still)
            // The seed is the low 16 bits of nanoTime, 0..65535, and the same value goes to both
            // the engine and Digicam.
            val seed = (System.nanoTime() and 0xFFFF).toInt()
            // The flash neutral is passed only in mode 3, and the flash white only in mode 1 with
            // app.flashwhite on.
            val dev = eng.developDng(shot.dngs.map { it.handle }, store.filmParams(), DevelopOptions(
                maxLongEdge = store.getLongEdge(), seed = seed,
                chromaDenoise = store["app.chromanr"], rawDenoise = store["app.rawdenoise"],
                neutral = neutral, noiseScale = s, noiseOffset = o,
                flash = if (flash == 3) e.flashNeutral() else null,
                flashWhite = if (flash == 1 && store.flag("app.flashwhite")) e.flashWhite() else null,
                frameExposure = shot.exposures,
            ))
            // Without a still exposure, the live reading is used for the ISO and time recorded
            // with the photo, and Digicam falls back to ISO 100.
            val metered = still ?: e.live
            val pic = if (cam != null) Digicam.apply(this, dev.bitmap, cam.key, metered?.iso ?: 100, strength, seed) else dev.bitmap
            val now = System.currentTimeMillis()
            // Millisecond precision in the name keeps two shots taken within the same second
            // apart.
            val name = "RV_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(now))
            val private = store.flag("app.privatephotos")
            val recipe = LookFamilies.recipeText(store.flag("app.filmon"), store.flag("app.printon"),
                FilmEngine.filmStocks.getOrElse(store["film"].toInt()) { "" },
                FilmEngine.papers.getOrNull(store["paper"].toInt())?.let(LookFamilies::paperName) ?: "", if (lutOn) slot else 0)
            Photos.saveJpeg(this, pic, "$name.jpg", store["app.jpegq"].toInt(), recipe,
                ShotInfo(metered?.timeNs, metered?.iso, make = Build.MANUFACTURER, model = Build.MODEL, takenMs = now), private)
            // The DNG is written to a cache file, copied into the gallery only if writing
            // succeeded, and the cache file is deleted either way.
            if (store.flag("app.raw") && store.flag("app.keepraw")) {
                val f = File(cacheDir, "$name.dng")
                if (shot.dngs[0].save(f)) Photos.saveDng(this, f, f.name, private)
                f.delete()
            }
            // The shot log is saved under the JPEG's name, which is also the name develop()
            // returns.
            ShotLog().also { e.record(it); it.putEngine(dev.info) }.save(this, "$name.jpg")
            return "$name.jpg"
        } finally {
            shot.release()
        }
    }

    // ── 工具、风格、镜头、装片、主题、教学与录屏 ──
    lateinit var tools: StudioEntry
    lateinit var look: TextView
    lateinit var lensRow: LinearLayout
    lateinit var thumb: ImageView
    /**
     * Index of the style card's page: 0 is film, 1 is paper, 2 is LUT.
     */
    private var page = 0
    /**
     * The film wall currently on screen, or null. loadFilm and the wall's skip action remove it.
     */
    private var wall: FilmWall? = null
    private var latestPhoto: Photos.Photo? = null
    /**
     * Set once consent has been asked for, and cleared when any app.reel. setting changes, so
     * consent is requested at most once per change.
     */
    private var reelAsked = false
    private val strengthFx by lazy { StrengthDial(resources.displayMetrics.density) }

    /** 工具胶囊、最新一张、风格卡片、焦距钮与画圈调 LUT 强度，接进 onCreate 搭好的界面。 */
    private fun joinTools(row: LinearLayout) {
        // Tapping opens the tools sheet, and the touch listener handles the long-press preset
        // peek.
        tools = StudioEntry(this).apply { setOnClickListener { showTools() }; setOnTouchListener(PresetPeekTouchListener(this@CameraActivity)) }
        thumb = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setOnClickListener { showLatestLarge() } }
        // After these two inserts the row reads thumbnail, flash, tools, shutter, AE-L.
        row.addView(thumb, 0, LinearLayout.LayoutParams(dp(48), dp(48)))
        row.addView(tools, 2, LinearLayout.LayoutParams(dp(64), dp(40)))
        // A tap opens the current page: the film wall, the LUT sheet, or the paper tray.
        look = key { when (page) { 0 -> filmWall(); 2 -> showLutSheet(); else -> tray() } }
        look.setOnLongClickListener { tray(); true }
        var x0 = 0f
        // A lift more than 40 dp from touch-down counts as a swipe. Swiping left adds 1 and
        // swiping right adds 2 (one back, mod 3), so a right swipe on page 0 gives page 2. Press
        // and long-press are cancelled, and only swipes are consumed, so taps still reach the
        // click listener.
        look.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) x0 = e.x
            val swipe = e.actionMasked == MotionEvent.ACTION_UP && abs(e.x - x0) > dp(40)
            if (swipe) { v.isPressed = false; v.cancelLongPress(); page = (page + if (e.x < x0) 1 else 2) % 3; lookText(); coach?.event("look") }
            swipe
        }
        lensRow = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val col = vf.parent as LinearLayout
        // lensRow goes just above the zoom bar, and the style card just above the button row.
        col.addView(lensRow, col.indexOfChild(zoomBar), LinearLayout.LayoutParams(-1, dp(48)))
        col.addView(look, col.indexOfChild(row), LinearLayout.LayoutParams(-1, -2))
        shutter.foreground = strengthFx
        var a0 = 0f; var turned = 0f
        // Only with a LUT on and a slot of 1 or more does turning a finger around the shutter's
        // centre change LUT strength. Otherwise the touch passes straight to the click.
        shutter.setOnTouchListener { v, e ->
            if (!store.flag("app.luton") || store["app.lut"] < 1f) return@setOnTouchListener false
            val a = atan2(e.y - v.height / 2f, e.x - v.width / 2f)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { a0 = a; turned = 0f; strengthFx.active = 1f }
                MotionEvent.ACTION_MOVE -> {
                    // The angle step is wrapped into [−π, π) so crossing atan2's ±π seam does not
                    // jump. A whole turn changes strength by 1.0, so a quarter turn clockwise adds
                    // 0.25, clamped to 0..1.
                    val d = ((a - a0 + 3 * PI) % (2 * PI) - PI).toFloat(); a0 = a; turned += abs(d)
                    store["app.lutstrength"] = (store["app.lutstrength"] + d / (2 * PI).toFloat()).coerceIn(0f, 1f)
                }
                else -> { strengthFx.active = 0f; if (turned > 0.5f) v.isPressed = false }
            }
            // Once the total turn passes 0.5 rad, events are consumed and the press is cleared, so
            // lifting the finger does not also take a picture.
            turned > 0.5f
        }
        looks()
        // A change to any app.reel. setting clears reelAsked so reel() may ask for consent again.
        store.onChange { k -> looks(); if (k.startsWith("app.reel.")) { reelAsked = false; reel() } }
        // pickTheme stores a frame before recreate(). The new activity takes it once, plays
        // ThemeReveal over everything, and removes the reveal when it finishes.
        Skin.lastFrame?.let { old ->
            Skin.lastFrame = null
            val r = ThemeReveal(this, old)
            addContentView(r, ViewGroup.LayoutParams(-1, -1))
            r.play { (r.parent as? ViewGroup)?.removeView(r) }
        }
        // The first-run tour starts 900 ms later.
        main.postDelayed({ tour() }, 900)
    }

    private fun looks() {
        lookText()
        strengthFx.strength = store["app.lutstrength"]
        // The strength ring is shown only when a LUT is actually applied.
        strengthFx.reveal = if (store.flag("app.luton") && store["app.lut"] >= 1f) 1f else 0f
    }

    private fun lookText() {
        look.text = "‹ " + when (page) {
            // The label shows the current choice, or the off wording when that stage's switch is
            // off.
            0 -> "胶卷 · " + if (store.flag("app.filmon")) CanisterView.displayName(FilmEngine.filmStocks.getOrElse(store["film"].toInt()) { "" }) else "直出"
            1 -> "相纸 · " + if (store.flag("app.printon")) LookFamilies.paperName(FilmEngine.papers.getOrElse(store["paper"].toInt()) { "" }) else "直接扫描"
            else -> "LUT · " + if (store.flag("app.luton") && store["app.lut"] >= 1f) LutLibrary.name(store["app.lut"].toInt()) else "无"
        } + " ›"
    }

    /** 这一页的托盘：片盒或色块在取景框里一字排开，第 0 项为不用（直出 / 直接扫描 / 无）。 */
    fun tray(): LookPicker {
        // Picks the on/off key and the value key for the current page.
        val (onKey, key) = listOf("app.filmon" to "film", "app.printon" to "paper", "app.luton" to "app.lut")[page]
        // values[i] is the stored value for tray item i + 1. Film and paper use list indices, and
        // LUTs use slot numbers.
        val values = when (page) { 0 -> FilmEngine.filmStocks.indices.toList(); 1 -> FilmEngine.papers.indices.toList(); else -> LutLibrary.slots(this) }
        fun swatch(k: Swatch.Kind, n: String) = LookPicker.Item(n) { c -> Swatch(c).apply { show(k, n) } }
        val items = when (page) {
            0 -> listOf(swatch(Swatch.Kind.NONE, "直出")) + FilmEngine.filmStocks.map { s -> LookPicker.Item(CanisterView.displayName(s)) { c -> CanisterView(c).apply { stock = s } } }
            1 -> listOf(swatch(Swatch.Kind.SCAN, "直接扫描")) + FilmEngine.papers.map { p -> LookPicker.Item(LookFamilies.paperName(p)) { c -> Swatch(c).apply { show(Swatch.Kind.PAPER, p) } } }
            else -> listOf(swatch(Swatch.Kind.NONE, "无")) + values.map { swatch(Swatch.Kind.LUT, LutLibrary.name(it)) }
        }
        val picker = LookPicker(this)
        // Opens on the stored value's position plus 1, or 0 when that stage is off. A stored value
        // missing from values gives −1 + 1 = 0.
        picker.show(items, if (store.flag(onKey)) values.indexOf(store[key].toInt()) + 1 else 0)
        picker.onHover = { haptics.play(Haptics.Event.TICK) }
        // Item 0 only turns the stage off and keeps the last value. The picker sinks over 220 ms
        // and is removed at 260 ms, after the animation ends.
        picker.onSettle = { i ->
            store[onKey] = if (i > 0) 1f else 0f
            if (i > 0) store[key] = values[i - 1].toFloat()
            picker.sink(dp(60).toFloat(), 220); main.postDelayed({ vf.removeView(picker) }, 260)
        }
        vf.addView(picker, FrameLayout.LayoutParams(-1, dp(96), Gravity.BOTTOM))
        picker.bloom(dp(40).toFloat())
        return picker
    }

    /** LUT 面板：顶上搜索，按分组列出。 */
    fun showLutSheet() {
        // The Ref holders are shared between the search watcher and showLutSheetFill, so the
        // query, group filter and highlighted row survive each refill.
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val search = EditText(this).apply { hint = "搜索 LUT"; setTextColor(Style.TEXT); setHintTextColor(Style.TEXT_3) }
        val sheet = Sheet(this, "LUT 风格", list, search, 0.8f)
        val chosen = Ref.ObjectRef<View?>(); val group = Ref.ObjectRef<String?>()
        val query = Ref.ObjectRef<String>().apply { element = "" }
        search.addTextChangedListener(LutSearchWatcher(query, list, chosen, this, group, sheet))
        showLutSheetFill(list, chosen, this, group, query, sheet)
        sheet.show()
    }

    /** 工具页：主题、设置与 StudioPanel 各行。 */
    fun showTools() {
        // sheet is lateinit because the go and then closures refer to it before it is built.
        // then() dismisses the sheet before running its action.
        lateinit var sheet: Sheet
        fun go(c: Class<*>) { sheet.dismiss(); startActivity(Intent(this, c)) }
        fun then(f: () -> Unit) = { sheet.dismiss(); f() }
        val panel = StudioPanel.build(this, BuildConfig.VERSION_NAME, then(::showPresets),
            then { startActivityForResult(Intent(this, TuneActivity::class.java), REQ_TUNE) },
            then(::showShutterSounds), then(::showFocal), { go(LightboxActivity::class.java) }, { go(ShelfActivity::class.java) },
            { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) })
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Choosing a theme dismisses the sheet with dismissNow before pickTheme captures the
            // screen.
            addView(ThemePicker(context, Style.themeIndex) { sheet.dismissNow(); pickTheme(it) }, LinearLayout.LayoutParams(-1, dp(120)))
            addView(Button(context).apply { text = "设置"; Style.textButton(this); setOnClickListener { go(SettingsActivity::class.java) } })
        }
        sheet = Sheet(this, "工具", panel, head)
        sheet.show()
    }

    /** 换主题：先留下当前画面，重建后由 ThemeReveal 揭开。 */
    fun pickTheme(code: Int) {
        // Choosing the current theme does nothing. Otherwise the screen is captured before the
        // setting changes and the activity is recreated, so joinTools can reveal the new theme
        // over the old frame.
        if (code == Style.themeIndex) return
        Skin.capture(window.decorView)
        store["app.theme"] = code.toFloat()
        recreate()
    }

    private fun presetMenu(i: Int, p: Presets.Preset, sheet: Sheet) {
        // done() runs the action, then closes and reopens the presets sheet so its list shows the
        // change. A blank rename keeps the old name, and delete asks a second time before it acts.
        val name = EditText(this).apply { setText(p.name) }
        fun done(f: () -> Unit) = DialogInterface.OnClickListener { _, _ -> f(); sheet.dismiss(); showPresets() }
        AlertDialog.Builder(this).setTitle(p.name).setView(name)
            .setPositiveButton("重命名", done { Presets.rename(this, i, name.text.toString().trim().ifEmpty { p.name }) })
            .setNeutralButton("用当前设置覆盖", done { Presets.update(this, i, store) })
            .setNegativeButton("删除") { _, _ ->
                AlertDialog.Builder(this).setMessage("删除预设「${p.name}」？").setPositiveButton("删除", done { Presets.delete(this, i) }).show()
            }.show()
    }

    /** 快门声：各种声音（点一下试听）、音量与自定义导入。 */
    fun showShutterSounds() {
        // The current kind is shown in the accent colour. Choosing CUSTOM opens an audio document
        // picker handled in onActivityResult, and any other kind is saved and played at once.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val sheet = Sheet(this, "快门声", body)
        val now = ShutterSound.kind(this)
        for (k in ShutterSound.Kind.values()) body.addView(TextView(this).apply {
            text = (if (k == ShutterSound.Kind.CUSTOM) ShutterSound.customName(context) ?: k.label else k.label) + "\n" + k.about
            textSize = 15f; setTextColor(if (k == now) Style.ACCENT else Style.TEXT); setPadding(dp(4), dp(10), dp(4), dp(10))
            setOnClickListener {
                sheet.dismiss()
                if (k == ShutterSound.Kind.CUSTOM) this@CameraActivity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), REQ_SOUND)
                else { ShutterSound.setKind(context, k); ShutterSound.play(context, k); status.text = "快门声：${k.label}" }
            }
        })
        body.addView(SeekBar(this).apply {
            max = 100; progress = (ShutterSound.volume(context) * 100).roundToInt(); Style.slider(this)
            setOnSeekBarChangeListener(ShutterVolumeListener(this@CameraActivity))
        })
        sheet.show()
    }

    /** 焦距钮：主摄与超广角，加上自定义焦段，去掉隐藏的，按倍率排。 */
    fun lensOptions(all: Boolean = false): List<LensOption> {
        // Offers the ultra-wide (the zoom bar's low end) and 1×, plus custom focal lengths
        // converted to ratios as mm / mmPerZoom. With 24 mm per 1×, a low end of 0.5 gives 12 mm
        // and a custom 50 gives about 2.08. distinctBy keeps the first entry, so a built-in lens
        // wins over a custom one with the same mm.
        val m = zoomBar.mmPerZoom
        val hidden = if (all) emptySet() else FocalLengths.hidden(this)
        return (listOf(zoomBar.lo, 1f).map { LensOption((it * m).roundToInt(), it) } + FocalLengths.custom(this).map { LensOption(it, it / m) })
            .distinctBy { it.mm }.filter { it.mm !in hidden }.sortedWith(LensRatioComparator())
    }

    fun lenses() {
        // Rebuilds the buttons and the zoom bar's stops from the same list. A lens is highlighted
        // when the current zoom is within 0.02 of its ratio.
        lensRow.removeAllViews()
        val opts = lensOptions()
        zoomBar.stops = opts.map { it.ratio to it.mm }
        for (o in opts) lensRow.addView(LensButton(this).apply {
            show(o.mm, abs(zoomBar.zoom - o.ratio) < 0.02f); setOnClickListener { switchLens(o) }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    /** 换焦距：先盖上当前画面的磨砂，变焦后化开。 */
    fun switchLens(o: LensOption) {
        // The frost is set to full opacity before zooming, so the jump is hidden under the last
        // preview frame, then fades over 350 ms.
        overlay.frost = texture.bitmap; overlay.frostAlpha = 1f
        zoomTo(o.ratio); lenses(); haptics.play(Haptics.Event.SEGMENT)
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 350
            addUpdateListener { overlay.frostAlpha = it.animatedValue as Float; overlay.invalidate() }
            addListener(LensRevealEndListener(this@CameraActivity))
        }.start()
    }

    /** 焦段：勾选显示哪些，加上自定义的（长按自定义的删掉）。 */
    fun showFocal() {
        // fill() rebuilds the whole list after every add or delete. Every lens is listed, hidden
        // ones included, so hiding is undone by ticking the box again.
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val sheet = Sheet(this, "焦段", body)
        val note = TextView(this).apply { setTextColor(Style.TEXT_2) }
        val input = EditText(this).apply { hint = "加一个焦段，例如 40"; setTextColor(Style.TEXT); setHintTextColor(Style.TEXT_3) }
        fun fill() {
            body.removeAllViews()
            val custom = FocalLengths.custom(this)
            val all = lensOptions(all = true)
            for (o in all) body.addView(CheckBox(this).apply {
                text = "${o.mm} mm" + if (o.mm in custom) "（自定义，长按删掉）" else ""
                setTextColor(Style.TEXT); isChecked = o.mm !in FocalLengths.hidden(context)
                // Ticking removes the mm from the hidden set and unticking adds it, and the
                // camera's lens row is rebuilt each time.
                setOnCheckedChangeListener { _, on -> FocalLengths.hidden(context).let { FocalLengths.setHidden(context, if (on) it - o.mm else it + o.mm) }; lenses() }
                if (o.mm in custom) setOnLongClickListener { FocalLengths.setCustom(context, custom - o.mm); fill(); lenses(); true }
            })
            body.addView(input); body.addView(note)
            body.addView(Button(this).apply {
                text = "添加"; Style.button(this)
                setOnClickListener {
                    val m = zoomBar.mmPerZoom
                    // The entry is checked against the camera's zoom range in mm, the lengths
                    // already listed, and the number of custom lengths. Any error text goes under
                    // the field, and only a valid mm is saved.
                    val r = FocalLengths.check(input.text.toString(), (zoomBar.lo * m).roundToInt(), (zoomBar.hi * m).roundToInt(), all.map { it.mm }, custom.size)
                    note.text = r.error ?: ""
                    r.mm?.let { FocalLengths.setCustom(context, custom + it); input.setText(""); fill(); lenses() }
                }
            })
        }
        fill()
        sheet.show()
    }

    /** 左下角缩略图：最新的一张。 */
    fun latest() {
        // The thumbnail shows the first photo in Photos.list, and is cleared when there is none.
        latestPhoto = Photos.list(this).firstOrNull()
        thumb.setImageBitmap(latestPhoto?.let { Photos.thumbnail(this, it) })
    }

    /** 最新一张从缩略图处放大铺满；点图进入查看，点边上收回。 */
    fun showLatestLarge() {
        // The starting rectangle is the thumbnail's position in window coordinates, so the
        // enlarged image grows out of it inside the decor view. Tapping the picture opens the
        // viewer at index 0. Tapping the shade plays the animation backwards, and
        // LatestLargeEndListener is handed the root and the holder.
        if (latestPhoto == null) return
        val root = window.decorView as FrameLayout
        val at = IntArray(2).also { thumb.getLocationInWindow(it) }
        val from = RectF(at[0].toFloat(), at[1].toFloat(), at[0] + thumb.width.toFloat(), at[1] + thumb.height.toFloat())
        val holder = FrameLayout(this)
        val shade = View(this).apply { setBackgroundColor(Style.SCRIM) }
        val pic = ImageView(this).apply { setImageDrawable(thumb.drawable) }
        holder.addView(shade, FrameLayout.LayoutParams(-1, -1)); holder.addView(pic, FrameLayout.LayoutParams(-1, -1))
        root.addView(holder, FrameLayout.LayoutParams(-1, -1))
        fun run(a: Float, b: Float) = ValueAnimator.ofFloat(a, b).setDuration(260).apply {
            addUpdateListener { showLatestLargePlaceAt(from, pic, shade, it.animatedValue as Float) }
        }
        holder.viewTreeObserver.addOnPreDrawListener(LatestLargePreDrawListener(holder, run(0f, 1f), from, pic, shade))
        pic.setOnClickListener { root.removeView(holder); startActivity(Intent(this, ViewerActivity::class.java).putExtra(ViewerActivity.INDEX, 0)) }
        shade.setOnClickListener { run(1f, 0f).apply { addListener(LatestLargeEndListener(root, holder)) }.start() }
    }

    /** 胶卷墙：挑一卷，装片的那一幕交给 CameraBackActivity。 */
    fun filmWall() {
        // The wall opens on the stock currently loaded. Loading, skipping, inspecting and the load
        // scene are all routed back to this activity.
        val w = FilmWall(this, FilmEngine.filmStocks, store["film"].toInt())
        w.onTick = { haptics.play(if (it) Haptics.Event.SEGMENT else Haptics.Event.TICK) }
        w.onLoaded = ::loadFilm
        w.onSkip = { (w.parent as? ViewGroup)?.removeView(w); wall = null }
        w.onInspect = { startActivity(Intent(this, Cartridge3DActivity::class.java).putExtra(Cartridge3DActivity.EXTRA_FILM, it)) }
        w.onLoadScene = { i ->
            startActivityForResult(Intent(this, CameraBackActivity::class.java)
                .putExtra(CameraBackActivity.EXTRA_FILM, FilmEngine.filmStocks[i]).putExtra(CameraBackActivity.EXTRA_INDEX, i), REQ_BACK)
        }
        addContentView(w, ViewGroup.LayoutParams(-1, -1))
        wall = w
    }

    private fun loadFilm(i: Int) {
        // Loading a film also turns the film stage on, then removes the wall if it is still
        // showing.
        store["film"] = i.toFloat(); store["app.filmon"] = 1f
        status.text = "已装上 ${CanisterView.displayName(FilmEngine.filmStocks[i])}"
        wall?.let { (it.parent as? ViewGroup)?.removeView(it) }; wall = null
    }

    /** 调参台要主摄现拍一张：取一帧 RAW 存成 DNG，再打开调参台。相机刚打开时环里还没有帧，稍后再试。 */
    private fun shootForTune(tries: Int = 10) {
        // Retries every 300 ms, up to 10 more times (about 3 s), while the camera is not open or
        // has no frame yet, and only then reports the error.
        val z = zsl ?: return run { if (tries > 0) main.postDelayed({ shootForTune(tries - 1) }, 300) }
        z.shoot(1, null, orientation(z.characteristics), {}) { shot ->
            if (shot != null) toTune(shot)
            else main.post { if (tries > 0) main.postDelayed({ shootForTune(tries - 1) }, 300) else status.text = "没拍到：${z.stillError ?: "相机还没有出帧"}" }
        }
    }

    fun toTune(shot: ZslCamera.Shot) {
        // The DNG is written to a fixed cache path, so each shot replaces the last. The shot is
        // released before the result is checked, and the tuning screen is opened on the main
        // thread only if writing succeeded.
        val f = File(cacheDir, "tune.dng")
        val ok = try { shot.dngs[0].save(f) } finally { shot.release() }
        main.post { if (ok) startActivityForResult(Intent(this, TuneActivity::class.java).putExtra(TuneActivity.EXTRA_DNG, f.path), REQ_TUNE) }
    }

    /** 教学：第一次打开时领着走一遍风格卡片、工具与快门。 */
    private fun tour() {
        // Runs once per install. It is skipped while a tour is already showing, while the activity
        // is finishing, or once the coach camera flag is set when the tour ends.
        val seen = getSharedPreferences("coach", MODE_PRIVATE)
        if (coach != null || isFinishing || seen.getBoolean("camera", false)) return
        val c = Coach(this, listOf(
            Coach.Step("胶卷、相纸与 LUT", "快门上方的卡片分三页，左右轻拨换页；轻点打开这一页，长按挑选。", { look }, "look", Coach.Gesture.SWIPE),
            Coach.Step("工具", "轻点打开工具页；长按浮出预设，滑到一个上松开就换上。", { tools }, "tools", Coach.Gesture.HOLD),
            Coach.Step("快门", "轻点拍一张：从 RAW 冲洗成片，存进相册。", { shutter }, button = "开始拍摄"),
        ), { haptics.play(Haptics.Event.SEGMENT) }) { coach = null; seen.edit().putBoolean("camera", true).apply() }
        coach = c
        addContentView(c, ViewGroup.LayoutParams(-1, -1))
        c.start()
    }

    /** 拍摄录屏：设置里打开后先要录屏授权，关掉即停。 */
    private fun reel() {
        // The before and after values are always copied into Reel. Turning the setting off stops a
        // running recording, and turning it on asks for consent only when nothing is recording and
        // it has not already asked.
        Reel.before = store["app.reel.before"]; Reel.after = store["app.reel.after"]
        if (!store.flag("app.reel.on")) { if (Reel.state.running) Reel.stop(this) }
        else if (!Reel.state.running && !reelAsked) { reelAsked = true; startActivityForResult(Reel.consentIntent(this), REQ_REEL) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The tuning screen can ask for a fresh RAW, which shootForTune captures before
            // reopening it. The load scene returns the film index, and an index below 0 is
            // ignored.
            REQ_TUNE -> if (resultCode == TuneActivity.RESULT_SHOOT) shootForTune()
            REQ_BACK -> data?.getIntExtra(CameraBackActivity.EXTRA_INDEX, -1)?.takeIf { it >= 0 }?.let(::loadFilm)
            REQ_SOUND -> data?.data?.let { status.text = ShutterSound.importCustom(this, it) ?: "快门声：${ShutterSound.customName(this)}" }
            // Recording starts only on RESULT_OK with consent data, and is given the current
            // screen size.
            REQ_REEL -> if (resultCode == RESULT_OK && data != null) resources.displayMetrics.run {
                Reel.start(this@CameraActivity, resultCode, data, widthPixels, heightPixels, densityDpi)
            }
        }
    }

    companion object {
        const val REQ_TUNE = 11; const val REQ_BACK = 12; const val REQ_SOUND = 13; const val REQ_REEL = 14

        /** 「最新一张放大」动画：t=0 在缩略图 [from] 处，t=1 铺满。 */
        fun showLatestLargePlaceAt(from: RectF, pic: ImageView, shade: View, t: Float) {
            // Widths are clamped to at least 1 so a view not yet laid out cannot divide by zero.
            // With the pivot at the top left, the scale moves from the thumbnail's size to full
            // size. A 48 px thumbnail on a 1080 px view scales by 0.044 at t = 0 and by (48 + 516)
            // / 1080 ≈ 0.52 at t = 0.5.
            val w = pic.width.coerceAtLeast(1).toFloat(); val h = pic.height.coerceAtLeast(1).toFloat()
            pic.pivotX = 0f; pic.pivotY = 0f
            pic.scaleX = (from.width() + (w - from.width()) * t) / w
            pic.scaleY = (from.height() + (h - from.height()) * t) / h
            // The offset moves from the thumbnail's top left at t = 0 to the origin at t = 1, and
            // the shade fades in with t.
            pic.translationX = from.left * (1 - t); pic.translationY = from.top * (1 - t)
            shade.alpha = t
        }

        /** LUT 面板：按分组（「我的 LUT」在前）列出合乎搜索与分组的 LUT，点一个换上。 */
        internal fun showLutSheetFill(
            list: LinearLayout, chosenRow: Ref.ObjectRef<View?>, activity: CameraActivity,
            group: Ref.ObjectRef<String?>, query: Ref.ObjectRef<String>, sheet: Sheet,
        ) {
            // Keeps the LUTs whose group matches the chosen group (any group when none is chosen)
            // and whose name contains the query, ignoring case. They are grouped, the groups
            // sorted with LutSheetComparator, and the row of the current slot is kept in
            // chosenRow.
            list.removeAllViews(); chosenRow.element = null
            val now = activity.store["app.lut"].toInt()
            LutLibrary.slots(activity)
                .filter { (group.element == null || LutLibrary.group(it) == group.element) && LutLibrary.name(it).contains(query.element, true) }
                .groupBy(LutLibrary::group).entries.sortedWith(compareBy(LutSheetComparator()) { it.key })
                .forEach { (g, slots) ->
                    list.addView(TextView(activity).apply { text = g; Style.sectionTitle(this) })
                    for (slot in slots) list.addView(TextView(activity).apply {
                        text = LutLibrary.name(slot); textSize = 15f
                        setTextColor(if (slot == now) Style.ACCENT else Style.TEXT)
                        setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
                        if (slot == now) chosenRow.element = this
                        setOnClickListener {
                            // Choosing a LUT also turns the LUT stage on, and the store's
                            // listeners refresh the card and the strength ring.
                            activity.store["app.lut"] = slot.toFloat(); activity.store["app.luton"] = 1f
                            activity.status.text = "LUT：${LutLibrary.name(slot)}"; sheet.dismiss()
                        }
                    })
                }
            // A filter that leaves no rows shows the search text in a not-found line instead of an
            // empty sheet.
            if (list.childCount == 0) list.addView(TextView(activity).apply { text = "没有找到「${query.element}」"; setTextColor(Style.TEXT_2) })
        }
    }
}
