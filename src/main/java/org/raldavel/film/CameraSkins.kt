/*
 * Builds the camera screen's controls around the activity's existing views: dials and a readout
 * window in portrait, and in landscape a film body when Skin.kind is CAMERA or a toy body
 * otherwise, each moving the activity's views into new columns. Controls write the settings store,
 * then call apply(), which pushes manual exposure and focus into the current FilmExposure and
 * calls show(). show() runs the refresh closures each builder registered. build() runs first;
 * live() then starts or stops the gyroscope listener, which animates the skin, moves the eyepiece,
 * re-applies when the exposure object changes and refreshes every 250 ms, plus the orientation
 * listener behind the rotate hint.
 */
package org.raldavel.film

import android.animation.ValueAnimator
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import org.raldavel.film.camera.Exposure
import org.raldavel.film.camera.FilmExposure
import org.raldavel.film.camera.Rangefinder
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.gallery.ScopeView
import org.raldavel.film.settings.Settings
import org.raldavel.film.ui.BodyPanel
import org.raldavel.film.ui.BodyPlate
import org.raldavel.film.ui.CameraDial
import org.raldavel.film.ui.Cartridge
import org.raldavel.film.ui.ChromeShutter
import org.raldavel.film.ui.FocusRail
import org.raldavel.film.ui.FrameCounter
import org.raldavel.film.ui.GlassWindow
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.LensBarrel
import org.raldavel.film.ui.LensWell
import org.raldavel.film.ui.LightMeter
import org.raldavel.film.ui.MemoFrame
import org.raldavel.film.ui.RewindCrank
import org.raldavel.film.ui.Roller
import org.raldavel.film.ui.RotateHint
import org.raldavel.film.ui.ScaleWheel
import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.SlideSwitch
import org.raldavel.film.ui.SoftKey
import org.raldavel.film.ui.SpeedDial
import org.raldavel.film.ui.Toy
import org.raldavel.film.ui.ToyBackground
import org.raldavel.film.ui.Well
import org.raldavel.film.ui.WindLever

/**
 * 取景界面的皮肤与机身：竖屏是经典控件（曝光拨盘、读数窗、卡片），横屏是机身——「经典」皮肤为胶片机身，
 * 其余为玩具机身。控件写设置、FilmExposure 与 ZslCamera，并读回相机报告的值。
 */
internal class CameraSkins(private val a: CameraActivity) {
    /**
     * Screen density, passed to the drawables that size themselves in pixels.
     */
    private val d = a.resources.displayMetrics.density
    private val store get() = a.store
    /**
     * Read once at construction; build() picks the whole layout from land and film, and later
     * rotations don't rebuild it.
     */
    private val land = a.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    private val film = land && Skin.kind == Skin.CAMERA
    /**
     * Distinct ISO values Settings.iso gives for positions 0..99, in order; the classic dial lists
     * them after an "A" entry and the toy wheel uses their indices as its range.
     */
    private val isos = (0..99).map { Settings.iso(it.toFloat()) }.distinct()
    /**
     * Shutter labels for positions 0..99 with duplicates removed; timeNs() and at() rely on their
     * "1/…" and "… s" forms.
     */
    private val speeds = (0..99).map { Settings.shutterLabel(it.toFloat()) }.distinct()
    /**
     * Refresh closures added by the chosen builder and by wheel(); show() runs all of them in
     * order.
     */
    private val shows = mutableListOf<() -> Unit>()
    /**
     * Film-body views redrawn on every throttled gyroscope refresh.
     */
    private val parts = mutableListOf<View>()
    private val fx = Skin.ShotFx(a)
    private val hint = RotateHint(a)
    private val scope = ScopeView(a).apply { mode = ScopeView.Mode.WAVEFORM }
    /**
     * Shutter drawable of the classic skin; fx stamps its shotAt and the gyroscope invalidates it.
     */
    private var face: Skin.Shutter? = null
    private var backdrop: Skin.Backdrop? = null
    /** 手动曝光（ISO 与快门取 app.iso / app.shutter）；胶片机身一直是手动。 */
    private var manual = film
    /** 手动对焦，距离取 app.focusdist（屈光度）。 */
    private var mf = false
    /**
     * The FilmExposure last pushed; the gyroscope compares it by identity with a.exp and calls
     * apply() again when they differ.
     */
    private var applied: FilmExposure? = null
    /**
     * Time origin; gyroscope timestamps minus this give Skin.time in seconds.
     */
    private val born = System.nanoTime()
    /**
     * Sensor timestamp of the last throttled refresh.
     */
    private var shownAt = 0L
    /**
     * Orientation the hint currently offers, or the requested one when no offer is pending.
     */
    private var offered = SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * These four are set only in filmBody(); iso() reads barrel only when film is true.
     */
    private lateinit var lever: WindLever
    private lateinit var counter: FrameCounter
    private lateinit var cartridge: Cartridge
    private lateinit var barrel: LensBarrel
    /** 胶片机身：已上弦才能按快门；第几张。 */
    private var cocked = true
    /**
     * Frame number on the roll, starting at 1; at ROLL the lever stops advancing.
     */
    private var frame = 1
    /**
     * Plays STOP when a control reports true and TICK otherwise.
     */
    private val tick: (Boolean) -> Unit = { a.haptics.play(if (it) Haptics.Event.STOP else Haptics.Event.TICK) }

    fun build() {
        // Starts outside the eyepiece view.
        Rangefinder.eye = false
        // In portrait the classic controls go into this column; the landscape builders take vf out
        // of it.
        val col = a.vf.parent as LinearLayout
        if (Skin.active && !land) { backdrop = Skin.Backdrop(d, false); col.background = backdrop }
        when { !land -> classic(col); film -> filmBody(); else -> toy() }
        // The finder sits just above the overlay in the viewfinder's stacking order.
        if (Skin.rangefinder) a.vf.addView(finder, a.vf.indexOfChild(a.overlay) + 1)
        a.vf.addView(scope, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { setMargins(dp(8), dp(8), dp(if (land && !film) 52 else 8), dp(8)) })
        a.vf.addView(hint, FrameLayout.LayoutParams(dp(112), dp(112), Gravity.BOTTOM or Gravity.START))
        a.addContentView(fx, ViewGroup.LayoutParams(-1, -1))
        // Each shot stamps the shutter face with the current skin time.
        fx.onFire = { face?.shotAt = Skin.time }
        // Pinning the current orientation stops automatic rotation, so the screen turns only when
        // the hint is tapped.
        if (a.requestedOrientation == SCREEN_ORIENTATION_UNSPECIFIED)
            a.requestedOrientation = if (land) SCREEN_ORIENTATION_LANDSCAPE else SCREEN_ORIENTATION_PORTRAIT
        // Nothing is offered yet, so the orientation listener starts from the requested
        // orientation.
        offered = a.requestedOrientation
        hint.setOnClickListener { hint.dismiss(); a.requestedOrientation = offered }
        eyepiece()
        // Any settings change refreshes the controls; the direct call shows the initial state.
        store.onChange { show() }
        show()
    }

    /** 每次快门：胶片机身未上弦时不拍；拍了就放闪效、卸弦。 */
    fun shot(): Boolean {
        // Returning false tells the caller not to capture; the message asks for a rewind once the
        // roll is full and for a wind otherwise.
        if (film && !cocked) {
            a.haptics.play(Haptics.Event.LIMIT)
            a.status.text = if (frame >= ROLL) "这卷拍完了：摇倒片把手三圈" else "先扳过片扳手，再按快门"
            return false
        }
        fx.fire()
        // Uncocking and refreshing locks the counter and moves the lever back.
        if (film) { cocked = false; show() }
        return true
    }

    /** 竖屏：ISO / 快门拨盘（A 为自动）夹着读数窗，风格卡片装进卡框，按住曝光刻度三秒换快门位置。 */
    private fun classic(col: LinearLayout) {
        if (Skin.active) a.shutter.background = Skin.Shutter(d).also { face = it }
        a.look.setTextColor(0xFFE6E3D9.toInt())
        col.gravity = Gravity.CENTER_HORIZONTAL
        // The look text is moved into a card frame placed just above the shutter's row.
        col.addView(MemoFrame(a).apply { addView(take(a.look)) }, col.indexOfChild(a.shutter.parent as View),
            LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(12), dp(4), dp(12), dp(4)) })
        // Index 0 is auto; index i stands for isos[i − 1], so turned() stores i − 1 (index 3
        // stores position 2).
        val iso = CameraDial(a, "ISO", listOf("A") + isos.map { "$it" })
        // Labels drop "1/", so "1/250" shows as "250".
        val speed = CameraDial(a, "快门", listOf("A") + speeds.map { it.removePrefix("1/") })
        val glass = TextView(a).apply {
            background = GlassWindow(d); gravity = Gravity.CENTER; textSize = 13f
            setTextColor(0xFFE6E3D9.toInt()); typeface = Skin.figures()
        }
        iso.onTurn = { turned("app.iso", it) }
        speed.onTurn = { turned("app.shutter", it) }
        col.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(iso.lp(0, -1, 1f)); addView(glass.lp(128, 40)); addView(speed.lp(0, -1, 1f))
        }, col.indexOfChild(a.dial), LinearLayout.LayoutParams(-1, dp(64)))
        // In manual the dials sit at the stored position plus one, otherwise at "A"; the window
        // shows the ISO and speed the camera reports, or dashes before any exposure exists.
        shows += {
            iso.select(if (manual) store["app.iso"].roundToInt() + 1 else 0, true); iso.live = manual
            speed.select(if (manual) store["app.shutter"].roundToInt() + 1 else 0, true); speed.live = manual
            glass.text = a.exp?.live?.let { "ISO ${it.iso}  ${Rangefinder.speedText(it.timeNs / 1e9)}" } ?: "ISO –  –"
        }
        // Holding the exposure dial swaps its row with the shutter's row.
        a.dial.onHold = { swap(col, a.dial, a.shutter.parent as View); a.haptics.play(Haptics.Event.LOCKED) }
    }

    /**
     * Either dial switches all exposure to manual or auto; choosing "A" leaves the stored value as
     * it was, so turning back restores it.
     */
    private fun turned(key: String, i: Int) {
        manual = i > 0
        a.haptics.play(Haptics.Event.TICK)
        if (manual) store[key] = i - 1f
        apply()
    }

    /** 横屏「经典」皮肤：胶片机身。速度盘与 ASA、过片扳手、倒片摇把、张数、测光表、镜头的对焦与光圈、片仓。 */
    private fun filmBody() {
        val speed = SpeedDial(a); val meter = LightMeter(a); val crank = RewindCrank(a)
        // Fills the lateinit fields that shot(), show() and iso() use in the film body.
        lever = WindLever(a); counter = FrameCounter(a); cartridge = Cartridge(a); barrel = LensBarrel(a)
        val key = View(a).apply { background = ChromeShutter(d); contentDescription = "快门"; setOnClickListener { a.shoot() } }
        parts += listOf(speed, meter, crank, lever, counter, cartridge, barrel)
        listOf(speed, crank, lever, cartridge, barrel).forEach { it.onTick = tick }
        // Maps a speed-dial label to its index in speeds: "1" becomes "1 s" and "250" becomes
        // "1/250"; a label not in speeds gives −1.
        fun at(s: String) = speeds.indexOf(if (s == "1") "1 s" else "1/$s")
        speed.onSpeed = { store["app.shutter"] = at(speed.speeds[it]).toFloat(); apply() }
        // Steps one stop up: the first ISO at least twice the current one; when none reaches that,
        // it looks up 100 instead, so the dial cycles back.
        speed.onAsa = {
            val now = Settings.iso(store["app.iso"])
            store["app.iso"] = isos.indexOf(isos.firstOrNull { it >= now * 2 } ?: 100).toFloat(); apply()
        }
        // Below 0.5 is autofocus; otherwise the distance label in metres becomes diopters (label
        // "2" gives 0.5) and a non-numeric label gives 0, i.e. infinity.
        barrel.onFocus = { f -> focusTo(if (f < 0.5f) null else barrel.distances[f.roundToInt()].toFloatOrNull()?.let { 1 / it } ?: 0f) }
        barrel.onAperture = { apply() }
        // Winding advances the frame and cocks the shutter unless the roll is full.
        lever.onWound = {
            if (frame >= ROLL) { a.status.text = "这卷拍完了：摇倒片把手三圈"; a.haptics.play(Haptics.Event.LIMIT) }
            else { frame++; cocked = true; cartridge.wind() }
            show()
        }
        // Three crank turns rewind: the counter resets to 1, the shutter is cocked and the film
        // picker opens.
        crank.onTurn = {
            crank.turns++
            if (crank.turns >= 3) { crank.turns = 0; frame = 1; cocked = true; show(); a.status.text = "已倒片，装一卷新的"; a.filmWall() }
        }
        cartridge.onTap = { a.filmWall() }
        // Points the speed dial at the label nearest the stored shutter position; the meter is set
        // only when it moves more than 0.05 stop, so small changes don't reset it.
        shows += {
            speed.index = speed.speeds.indices.minBy { abs(at(speed.speeds[it]) - store["app.shutter"]) }
            speed.asa = Settings.iso(store["app.iso"]).toString()
            lever.cocked = cocked; counter.frame = frame; counter.locked = !cocked; cartridge.frame = frame
            FilmEngine.filmStocks.getOrNull(store["film"].toInt())?.let { cartridge.film = it }
            meterStops().let { if (abs(it - meter.stops) > 0.05f) meter.stops = it }
        }
        val left = column(crank.lp(110, 104), cartridge.lp(110, 116), counter.lp(80, 84)).apply { background = BodyPlate(d) }
        val mid = column(take(a.status).lp(-1, -2), meter.lp(200, 24), take(a.vf).lp(-1, 0, 1f), barrel.lp(340, 92))
        val right = column(speed.lp(124, 124), key.lp(64, 64), lever.lp(180, 110)).apply { background = BodyPlate(d) }
        // Replaces the whole content view; status and vf were already taken from their old
        // parents.
        a.setContentView(LinearLayout(a).apply {
            background = BodyPanel(d, 140 * d, false); setPadding(dp(8), dp(4), dp(8), dp(4))
            addView(left.lp(140, -1)); addView(mid.lp(0, -1, 1f)); addView(right.lp(200, -1))
        })
    }

    /** 横屏其余皮肤：玩具机身。滚轮换胶卷与曝光，波轮调 ISO 与快门，镜头盘选焦距，取景框右侧对焦条。 */
    private fun toy() {
        // Each roller gets three values from Toy describing what it shows.
        val (fl, fm, fd) = Toy.lookRoller(); val (el, em, ed) = Toy.exposureRoller()
        val films = Roller(a, fl, fm, fd); val ev = Roller(a, el, em, ed)
        val iso = ScaleWheel(a); val speed = ScaleWheel(a); val lens = LensWell(a); val hdr = SlideSwitch(a); val rail = FocusRail(a)
        val title = label("")
        val shut = View(a).apply {
            background = SoftKey(d, face = intArrayOf(Toy.lighten(Toy.AMBER, 0.3f), Toy.AMBER, Toy.darken(Toy.AMBER, 0.25f)))
            contentDescription = "快门"; setOnClickListener { a.shoot() }; Toy.press(this, 3 * d)
        }
        // Wraps the film index both ways: with 5 stocks and index 0, a step of −1 gives ((−1 % 5)
        // + 5) % 5 = 4; stepping also turns film on.
        films.onStep = { n ->
            val c = FilmEngine.filmStocks.size
            store["film"] = ((store["film"].toInt() + n) % c + c) % c.toFloat(); store["app.filmon"] = 1f
            a.haptics.play(Haptics.Event.TICK)
        }
        films.onTap = { a.filmWall() }
        // Steps exposure compensation in thirds; a long press resets it to 0.
        ev.onStep = { a.setEv(a.dial.thirds + it) }
        ev.onLongPress = { a.setEv(0) }
        // Binds a wheel to a store key: steps are clamped to its range, a step against an end only
        // plays LIMIT, any real step forces manual, and a long press toggles manual for both
        // wheels.
        fun wheel(w: ScaleWheel, key: String, labels: List<String>) {
            w.range = labels.indices; w.labelOf = { labels[it] }
            w.onStep = { s ->
                val v = (w.value + s).coerceIn(w.range)
                if (v == w.value) a.haptics.play(Haptics.Event.LIMIT)
                else { manual = true; store[key] = v.toFloat(); w.value = v; a.haptics.play(Haptics.Event.TICK); apply() }
            }
            w.onLongPress = { manual = !manual; apply() }
            shows += { w.value = store[key].roundToInt() }
        }
        wheel(iso, "app.iso", isos.map { "$it" }); wheel(speed, "app.shutter", speeds)
        // An index outside the lens list is ignored.
        lens.onSelect = { i -> a.lensOptions().getOrNull(i)?.let { a.switchLens(it); show() } }
        hdr.set(store.flag("app.hdr"))
        // Writes the flag and reads it back; if the store doesn't keep the requested state, the
        // status line explains why.
        hdr.onToggle = { on ->
            store["app.hdr"] = if (on) 1f else 0f
            if (on != store.flag("app.hdr")) a.status.text = "HDR+ 多帧合成已经停用，现在每次拍单张"
            show()
        }
        // 0 means autofocus; otherwise v·10 diopters, so 0.2 focuses at 2 diopters, shown as "0.5
        // m".
        rail.onChange = { v -> focusTo(if (v == 0f) null else v * 10f) }
        rail.onPeak = { store["app.peaking"] = if (store.flag("app.peaking")) 0f else 1f }
        // Detent 0, 1 or 2 picks the matching haptic event.
        rail.onDetent = { a.haptics.play(listOf(Haptics.Event.TICK, Haptics.Event.SEGMENT, Haptics.Event.STOP)[it]) }
        // Marks the lens whose zoom ratio is within 0.02 of the current zoom, or the first; the
        // rail label turns diopters into metres, never beyond 10 m.
        shows += {
            title.text = "ISO · 快门  " + if (manual) "手动" else "自动（长按波轮切换）"
            val o = a.lensOptions()
            lens.show(o.map { "${it.mm}" }, o.indexOfFirst { abs(a.zoomBar.zoom - it.ratio) < 0.02f }.coerceAtLeast(0),
                "${(a.zoomBar.mmPerZoom * a.zoomBar.zoom).roundToInt()}")
            if (hdr.on != store.flag("app.hdr")) hdr.set(store.flag("app.hdr"), true)
            rail.peaking = store.flag("app.peaking")
            rail.label = if (mf) "%.1f m".format(1 / store["app.focusdist"].coerceAtLeast(0.1f)) else "AF"
        }
        // The focus rail covers the whole viewfinder.
        a.vf.addView(rail, FrameLayout.LayoutParams(-1, -1))
        val socket = FrameLayout(a).apply { background = Well(d); setPadding(dp(8), dp(8), dp(8), dp(8)); addView(shut) }
        val left = column(label("胶卷"), films.lp(130, 44), label("曝光"), ev.lp(130, 44), label("HDR"), hdr.lp(64, 28),
            take(a.flashKey).lp(120, 44).apply { background = SoftKey(d); Toy.press(this, 2 * d) })
        val right = column(title, LinearLayout(a).apply { addView(iso.lp(64, 170)); addView(speed.lp(64, 170)) }.lp(-2, -2),
            lens.lp(180, 40), socket.lp(84, 84))
        val mid = column(take(a.status).lp(-1, -2), take(a.vf).lp(-1, 0, 1f))
        a.setContentView(LinearLayout(a).apply {
            background = ToyBackground(d); setPadding(dp(8), dp(4), dp(8), dp(4))
            addView(left.lp(150, -1)); addView(mid.lp(0, -1, 1f)); addView(right.lp(200, -1))
        })
    }

    /** 手动曝光与手动对焦写进当前的 FilmExposure 并推给相机（相机重开后也由帧循环补上）。 */
    private fun apply() {
        // Without an exposure object nothing is pushed, but show() still runs.
        a.exp?.let { e ->
            e.manual = if (manual) Exposure(timeNs(), iso()) else null
            e.focusDiopters = if (mf) store["app.focusdist"] else null
            // Remembered so the gyroscope can tell when a.exp becomes a different object.
            e.push(); applied = e
        }
        show()
    }

    /**
     * Turns the stored shutter position into nanoseconds by dividing one second by the number in
     * its label: "1/250" gives 4,000,000 ns.
     */
    private fun timeNs() = (1e9 / Settings.shutterLabel(store["app.shutter"]).removePrefix("1/").removeSuffix(" s").toDouble()).toLong()

    /** 胶片机身的光圈折进 ISO：以镜头上的 f/5.6 为准，每开一档亮一档、每收一档暗一档。 */
    private fun iso() = (Settings.iso(store["app.iso"]) * if (film) 2.0.pow(4 - barrel.aperture) else 1.0)
        .roundToInt().coerceIn(isos.first(), isos.last())

    /**
     * Null means autofocus and keeps the last stored distance.
     */
    private fun focusTo(diopters: Float?) {
        mf = diopters != null
        diopters?.let { store["app.focusdist"] = it }
        apply()
    }

    /** 取景测光读数：场景亮度相对中灰（18%）差几档。 */
    private fun meterStops() = a.meter.key.let { if (it > 0f) (ln(it / 0.18f) / ln(2f)).coerceIn(-3f, 3f) else 0f }

    fun show() {
        shows.forEach { it() }
        scope.visibility = if (store.flag("app.histogram")) View.VISIBLE else View.GONE
        // Takes a 160×120 frame from the preview; if that throws or gives null, the scope keeps
        // its last picture.
        if (scope.visibility == View.VISIBLE) runCatching { a.texture.getBitmap(160, 120) }.getOrNull()?.let { scope.show(ScopeView.measure(it)) }
    }

    /** 旁轴皮肤的取景器；长按取景框进出目镜。 */
    private val finder = object : View(a) {
        // Draws the finder with the equivalent focal length, the live shutter time in seconds, and
        // meter stops only in manual.
        override fun onDraw(c: Canvas) = Rangefinder.draw(c, width.toFloat(), height.toFloat(), d,
            (a.zoomBar.mmPerZoom * a.zoomBar.zoom).roundToInt(), a.exp?.live?.let { it.timeNs / 1e9 }, if (manual) meterStops() else null)
    }

    private fun eyepiece() {
        // Only the rangefinder skin has an eyepiece.
        if (!Skin.rangefinder) return
        val g = GestureDetector(a, object : GestureDetector.SimpleOnGestureListener() {
            // In the eyepiece a tap shoots; outside it a tap focuses at that point.
            override fun onSingleTapUp(e: MotionEvent): Boolean { if (Rangefinder.eye) a.shoot() else a.focusAt(e.x, e.y); return true }
            override fun onLongPress(e: MotionEvent) = eye(!Rangefinder.eye)
        })
        // Every touch goes to the detector and is consumed.
        a.vf.setOnTouchListener { _, e -> g.onTouchEvent(e); true }
        a.vf.isFocusableInTouchMode = true
        // Back is consumed only while in the eyepiece, and leaves it when the key is released.
        a.vf.setOnKeyListener { _, k, e -> (k == KeyEvent.KEYCODE_BACK && Rangefinder.eye).also { if (it && e.action == KeyEvent.ACTION_UP) eye(false) } }
    }

    /** 目镜：两侧参数收起，画面缩进目镜里随视线（陀螺仪）移动。 */
    private fun eye(on: Boolean) {
        Rangefinder.eye = on
        val col = a.vf.parent as ViewGroup
        // Hides or shows every sibling of the viewfinder.
        for (i in 0 until col.childCount) col.getChildAt(i).takeIf { it !== a.vf }?.visibility = if (on) View.GONE else View.VISIBLE
        val s = if (on) Rangefinder.IMAGE_SCALE else 1f
        // The preview is reset to centre; the gyroscope moves it while the eyepiece is on.
        a.texture.scaleX = s; a.texture.scaleY = s; a.texture.translationX = 0f; a.texture.translationY = 0f
        if (on) a.vf.requestFocus()
        a.haptics.play(Haptics.Event.LOCKED)
        finder.invalidate()
    }

    /**
     * Exchanges two children's positions: the higher index is removed first so the lower stays
     * valid, then the later view goes in at the lower index and the earlier one at the higher.
     */
    private fun swap(col: ViewGroup, x: View, y: View) {
        val i = col.indexOfChild(x); val j = col.indexOfChild(y)
        val (lo, hi) = if (i < j) x to y else y to x
        col.removeView(hi); col.removeView(lo)
        col.addView(hi, min(i, j)); col.addView(lo, maxOf(i, j))
    }

    /** 陀螺仪每来一帧：倾斜（带回弹）、皮肤时间与目镜视线跟着走，读数每 250 ms 刷一次。 */
    private val gyro = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // Decays 3% per event and adds 0.02 of the angular rate, then clamps; a steady 1 rad/s
            // settles near 0.67, and tilt springs back once rotation stops.
            Skin.tiltX = (Skin.tiltX * 0.97f + e.values[1] * 0.02f).coerceIn(-1f, 1f)
            Skin.tiltY = (Skin.tiltY * 0.97f + e.values[0] * 0.02f).coerceIn(-1f, 1f)
            // Skin animation advances only while the skin is active and system animations are on.
            if (Skin.active && !Skin.calm) { Skin.time = (e.timestamp - born) / 1e9f; backdrop?.invalidateSelf(); face?.invalidateSelf() }
            if (Rangefinder.eye) {
                Rangefinder.eyeX = Skin.tiltX; Rangefinder.eyeY = Skin.tiltY
                // Shift scales with the viewfinder's shorter side.
                val f = min(a.vf.width, a.vf.height) * Rangefinder.IMAGE_SHIFT
                a.texture.translationX = Skin.tiltX * f; a.texture.translationY = Skin.tiltY * f
                finder.invalidate()
            }
            // Picks up a new exposure object by pushing the manual settings into it again.
            if (a.exp !== applied) apply()
            // Throttles the full refresh to one every 250 ms of sensor time.
            if (e.timestamp - shownAt > 250_000_000L) { shownAt = e.timestamp; show(); parts.forEach(View::invalidate); finder.invalidate() }
        }
        override fun onAccuracyChanged(s: Sensor, accuracy: Int) {}
    }

    /** 手机转到与界面不同的方向时，取景框左下角浮起扇形；点它换过去（横屏即机身）。 */
    private val turn = object : OrientationEventListener(a) {
        override fun onOrientationChanged(deg: Int) {
            // Readings between these bands change nothing.
            val o = when (deg) {
                in 60..120 -> SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                in 240..300 -> SCREEN_ORIENTATION_LANDSCAPE
                in 0..30, in 330..359 -> SCREEN_ORIENTATION_PORTRAIT
                else -> return
            }
            // When the device already matches the current layout, the hint is withdrawn.
            if ((o != SCREEN_ORIENTATION_PORTRAIT) == land) { offered = a.requestedOrientation; hint.dismiss(); return }
            // The same offer is never shown twice in a row.
            if (o == offered) return
            offered = o
            hint.label = if (land) "竖屏" else "横屏机身"; hint.toLandscape = !land
            // Turns the hint by the angle between the two orientations: portrait (0) to reverse
            // landscape (270) gives 270.
            hint.contentRotation = (angle(o) - angle(a.requestedOrientation) + 360f) % 360f
            hint.appear(4000)
            // Hides after 4 s, replacing any earlier pending hide.
            a.main.removeCallbacks(hide); a.main.postDelayed(hide, 4000)
        }
    }
    /**
     * Clears the pending offer so the same orientation can be offered again.
     */
    private val hide = Runnable { hint.dismiss(); offered = a.requestedOrientation }
    private fun angle(o: Int) = when (o) { SCREEN_ORIENTATION_LANDSCAPE -> 90f; SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 270f; else -> 0f }

    fun live(on: Boolean) {
        // Skin animation stops when the system disables animators.
        Skin.calm = !ValueAnimator.areAnimatorsEnabled()
        val sm = a.getSystemService(SensorManager::class.java)
        if (on) {
            // Without a gyroscope no listener is registered, so the throttled refresh and re-apply
            // never run.
            sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sm.registerListener(gyro, it, SensorManager.SENSOR_DELAY_GAME) }
            turn.enable(); apply()
        } else { sm.unregisterListener(gyro); turn.disable() }
    }

    private fun dp(v: Int) = a.dp(v)
    /**
     * Detaches a view from its parent so it can be added elsewhere.
     */
    private fun <V : View> take(v: V): V = v.also { (it.parent as? ViewGroup)?.removeView(it) }
    private fun <V : View> V.lp(w: Int, h: Int, weight: Float = 0f): V = apply {
        // Positive sizes are dp; 0 (for weighted views), −1 (match parent) and −2 (wrap content)
        // pass through; every view gets a 4 dp top margin.
        layoutParams = LinearLayout.LayoutParams(if (w > 0) dp(w) else w, if (h > 0) dp(h) else h, weight).apply { topMargin = dp(4) }
    }
    private fun column(vararg v: View) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; v.forEach { addView(it) }
    }
    private fun label(t: String) = TextView(a).apply { text = t; textSize = 10f; setTextColor(Toy.INK2); letterSpacing = 0.1f }

    companion object {
        /** 一卷 135 胶卷的张数。 */
        const val ROLL = 36
    }
}
