/*
 * Shows a filtered set of device photos as pieces on a LightTable view, one roll at a time or as a
 * hand-picked set. reload lists the photos on the loader pool, then applyList drops hidden names
 * and cuts the rest into 36-frame rolls. showRoll probes size and EXIF off the UI thread, places
 * frames from saved or freshly spread positions, and hands them to the table before loadBitmaps
 * fills in pixels. The generation counter makes late background results for an earlier roll drop
 * out. Name sets for rejected, hidden and picked photos, plus layout, view and stow state, live in
 * SharedPreferences. arrange rebuilds the bar layout for each orientation and for immersive mode.
 */
package org.raldavel.film.gallery

import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.roundToInt
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.RotateHint
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Slider
import org.raldavel.film.ui.Style

/**
 * 观片台（Light Table）。两种浏览方式：
 *   · 按卷浏览。
 *   · 自选：挑出的照片一起看。
 */
class LightboxActivity : Activity() {

    companion object {
        private const val DEFAULT_COLUMNS = 2
        /**
         * Request code passed as the literal 1 from toggleFavorite to ask; onActivityResult only
         * reloads for it.
         */
        private const val FAVORITE_REQUEST = 1
        private const val LAYOUT_VERSION = 2
        /**
         * Frames per roll; applyList cuts the on-table photos into chunks of the same count, 36.
         */
        const val ROLL_LENGTH = 36
        /**
         * Same value as the file-level REQUEST_TRASH that onActivityResult checks before
         * forgetting trashed rejects.
         */
        private const val TRASH_REQUEST = 2
        /**
         * Label and color pairs for the desk tray; the first entry's color is the fallback that
         * LightboxLook.offDefault receives.
         */
        private val DESK_COLORS = listOf(
            "\u7c73\u9ec4" to -2107979,
            "\u6696\u7070" to -5921635,
            "\u7070\u9ed1" to -14210002,
        )
        /** Desk tray colors = the desk palette, with the picker default leading once
         *  (deduped) when the palette doesn't already hold it. */
        private val OFF_COLORS: List<Pair<String, Int>> get() {
            // This is a getter, so it is worked out again on every read. If the palette already
            // holds the default, the palette is returned as it is; otherwise the default leads
            // under its own label, so with three desk colors the list has four entries and the
            // settings custom dot sits at index 4.
            val default = LightboxLook.offDefault(DESK_COLORS[0].second)
            if (DESK_COLORS.any { it.second == default }) return DESK_COLORS
            return listOf("主题" to default) + DESK_COLORS }
    }

    /**
     * Three worker threads run list loading, probing, bitmap decoding, favourite and trash
     * requests, and picker thumbnails; onDestroy shuts them down.
     */
    private val loader = Executors.newFixedThreadPool(3)
    // 缓存上限：256 MB 与最大堆内存的一半取小
    private val cache = object : LruCache<String, Bitmap>(
        min(256L shl 20, Runtime.getRuntime().maxMemory() / 2).toInt(),
    ) {
        // Sizes are counted in bytes, so the constructor cap is also in bytes: a 512 MB heap
        // allows 256 MB, and a 256 MB heap allows 128 MB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Aspect, orientation and pixel size read from a photo. */
    private class Probe(
        val aspect: Float,
        val orientation: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * Keyed by key(photo); loader threads write it while the UI thread reads it, which is why it
     * is a concurrent map. Entries are never removed, so a roll seen before is not probed again.
     */
    private val probes = ConcurrentHashMap<String, Probe>()
    /**
     * Full filtered list, hidden photos included; the picker, the viewer index and the hidden
     * count in settings all read it.
     */
    private var photos: List<Photos.Photo> = emptyList()
    /**
     * On-table photos in reversed list order, cut into chunks of 36; the last chunk may be
     * shorter.
     */
    private var rolls: List<List<Photos.Photo>> = emptyList()
    /**
     * -1 means no roll; applyList clamps any out-of-range value to the last roll.
     */
    private var rollIndex = -1
    /**
     * Set only under the capsule skin; onCreate puts it behind the root layout.
     */
    private var backdrop: LightboxLook.Backdrop? = null  // 胶囊皮肤下垫在界面后面的背景
    private var bottomLine: View? = null
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var reject: Tool
    private lateinit var loupe: Tool
    private lateinit var play: Tool
    private lateinit var pickButton: TextView
    private lateinit var clean: android.widget.Button
    private lateinit var lampButton: ImageView
    private lateinit var housing: FrameLayout
    /**
     * Kept so dress can bring the housing background back after immersive mode cleared it.
     */
    private var housingLook: Drawable? = null    // 台面外框当前背景
    /**
     * Corner radius in pixels that the table frame's outline provider reads; dress sets it and
     * then invalidates the outline.
     */
    private var tableCorner = 0f
    private lateinit var empty: TextView
    private lateinit var settingsTool: Tool
    private lateinit var heart: Tool
    internal lateinit var rotateHint: RotateHint
    internal lateinit var root: LinearLayout
    private lateinit var immersiveHint: TextView
    private lateinit var modeBar: LinearLayout
    private var orientationListener: OrientationEventListener? = null
    private lateinit var shelf: LinearLayout
    private lateinit var shelfScroll: HorizontalScrollView
    private lateinit var table: LightTable
    private lateinit var tableFrame: FrameLayout
    private lateinit var topBar: LinearLayout
    private var topLine: View? = null
    private lateinit var topMiddle: LinearLayout
    /**
     * Film filter taken from the launching intent and passed on to Photos.filter and to the
     * viewer.
     */
    private var film: String? = null
    // Photos waiting for the system's confirmation before they are dropped.
    private var pendingTrash = emptyList<Photos.Photo>()
    private val prefs by lazy { getSharedPreferences("lightbox", MODE_PRIVATE) }
    // 布局偏好带版本：版本过旧就清空重来
    private val layoutPrefs by lazy {
        val p = getSharedPreferences("lightbox_layout", MODE_PRIVATE)
        // Any store written before layout version 2 is wiped once, and the version is recorded so
        // the wipe doesn't run again.
        if (p.getInt("layout_version", 1) < 2) p.edit().clear().putInt("layout_version", 2).apply()
        p
    }
    private val marks by lazy { getSharedPreferences("lightbox_marks", MODE_PRIVATE) }
    private lateinit var tools: android.widget.LinearLayout

    private lateinit var modes: Segmented
    private lateinit var hiRes: LightTable.HiRes
    /**
     * Mirrors the "rejected" set in marks; every change writes a copy back.
     */
    private var rejectedNames: MutableSet<String> = mutableSetOf()
    /** 被清理掉的照片——移出观片台，但照片本身没有删除。 */
    private var hiddenNames: MutableSet<String> = mutableSetOf()
    /**
     * Mode handed to table.show the next time a roll is laid out; onCreate and setMode set it.
     */
    private var pendingMode = LightTable.Mode.TABLE
    /**
     * Loaded lazily from prefs; the picker edits it live and writes it back only when its sheet
     * closes.
     */
    private val pickedNames: MutableSet<String> by lazy {
        (prefs.getStringSet("picked", emptySet()) ?: emptySet()).toMutableSet()
    }

    private var coach: Coach? = null
    /**
     * Keeps maybeTour from scheduling a second start while one is waiting; startTour clears it
     * when it can't run.
     */
    private var coachAsked = false

    private lateinit var haptics: Haptics
    /**
     * Requested orientation that onResume and the saved state reapply; it starts at 1, which is
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
     */
    private var chosen = 1
    private var immersive = false
    private var favoritesOnly = false
    private var privateOnly = false
    private var pickedMode = false
    /**
     * Whether the landscape top and bottom lines are currently visible.
     */
    private var barsOut = false
    /**
     * Bumped by each showRoll; background jobs capture it and give up when it has moved on.
     */
    private var generation = 0
    internal var held = -1
    /**
     * Orientation that onTurnClick passes to turnTo when the rotate hint is tapped.
     */
    internal var offered = 0
    /**
     * Time and raw position of the last touch-down, used by dispatchTouchEvent to tell a quick tap
     * from a drag.
     */
    private var touchDownAt = 0L
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Posted by barsLater; cancelled and re-posted on each touch, so the bars hide only after a
     * quiet spell.
     */
    private val tuckBars = Runnable { showBars(false) }
    internal val hideHint = Runnable { rotateHint.dismiss() }

    /**
     * -2 seeds the first updateShelf, so the chosen-chip bloom doesn't play on the first layout.
     */
    private var shelfChosen = -2

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any view is built, so every view below is created
        // under the lightbox theme.
        Style.applyTheme(this, LightboxLook.theme(this))
        super.onCreate(savedInstanceState)
        favoritesOnly = intent.getBooleanExtra("favorites", false)
        film = intent.getStringExtra("film")
        privateOnly = intent.getBooleanExtra("private", false)
        // The saved roll survives rotation; with nothing saved, -1 lets applyList fall back to the
        // last roll.
        rollIndex = savedInstanceState?.getInt("roll", -1) ?: -1
        // Copied into fresh mutable sets, so later edits don't touch the sets that the preferences
        // returned.
        rejectedNames = marks.getStringSet("rejected", emptySet())!!.toMutableSet()
        hiddenNames = marks.getStringSet("hidden", emptySet())!!.toMutableSet()
        val settings = SettingsStore(this)
        // The lambda reads the haptics level whenever Haptics invokes it, so a settings change
        // applies without recreating the activity.
        haptics = Haptics(window.decorView) { hapticsSetting(settings) }
        hiRes = LightTable.HiRes(this)
        // Table settings come from prefs with defaults of 3x magnification, a 0.35 lens, 100
        // brightness and 6 seconds per frame; each callback routes to a private helper below.
        table = LightTable(this).apply {
            hiRes = this@LightboxActivity.hiRes
            magnification = prefs.getFloat("magnification", 3f)
            lensSize = prefs.getFloat("lens_size", 0.35f)
            offColor = prefs.getInt("off_color", LightboxLook.offDefault(OFF_COLORS[0].second))
            pencilColor = LightboxLook.pencil(pencilColor)
            brightness = prefs.getInt("brightness", 100)
            borders = prefs.getBoolean("borders", true)
            secondsPerFrame = prefs.getFloat("seconds", 6f)
            stripHorizontal = prefs.getBoolean("strip_horizontal", false)
            onOpen = { onFrameOpen(table, this@LightboxActivity, it) }
            // The second argument is false here, as it is for the other restore-time calls such as
            // modes.select.
            setLamp(prefs.getBoolean("lamp", false), false)
            filmName = { frameLabel(this@LightboxActivity, it) }
            rejected = { isFrameRejected(this@LightboxActivity, it) }
            fullSize = { frameSize(this@LightboxActivity, it) }
            onCurrent = { onFrameSelected(this@LightboxActivity, it) }
            onDoubleTap = { onFrameFavorite(table, this@LightboxActivity, it) }
            onDoubleTapBlank = { onTableTap(this@LightboxActivity) }
            onArranged = { onLayoutChanged(this@LightboxActivity, table) }
            onPlaying = { onPlayChanged(this@LightboxActivity, it) }
            onLoupe = { onLoupeChanged(this@LightboxActivity, it) }
            onTick = { onTableTick(this@LightboxActivity) }
        }
        title = TextView(this).apply {
            textSize = 16f
            typeface = Style.medium
            setTextColor(Style.TEXT)
            gravity = Gravity.CENTER
            Style.numeric(this)
            typeface = LightboxLook.titleFace(typeface)
            if (LightboxLook.skinned) textSize = 18f
        }
        subtitle = TextView(this).apply {
            textSize = 10f
            typeface = Typeface.MONOSPACE
            setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER
            letterSpacing = 0.06f
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
        lampButton = iconButton(Icon.Kind.LAMP, "背光") { toggleLamp() }
        topBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
            val capsule = LightboxLook.capsule
            // Side length of the square back and lamp buttons: 40 dp under the capsule skin, 48 dp
            // otherwise.
            val corner = dp(if (capsule) 40 else 48)
            // 胶囊皮肤下顶栏只浮两个圆钮
            if (capsule) setPadding(dp(12), 0, dp(12), 0)
            addView(iconButton(Icon.Kind.BACK, "返回") { onBackPressed() }, LinearLayout.LayoutParams(corner, corner))
            val middle = LinearLayout(this@LightboxActivity).also { topMiddle = it }.apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                // Under the capsule skin, title and subtitle stay out of the bar; fillBars puts
                // the mode selector into topMiddle instead.
                if (!capsule) { addView(title); addView(subtitle) }
            }
            addView(middle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(lampButton, LinearLayout.LayoutParams(corner, corner))
        }
        // Segment 0 maps to TABLE and segment 1 to STRIP in onModePicked.
        modes = Segmented(this, listOf("台面", "联排")).apply {
            onPick = { onModePicked(this@LightboxActivity, it) }
            if (LightboxLook.capsule) {
                pill = true
                background = LightboxLook.glass(resources.displayMetrics.density, 0x1AFFFFFF)
                trackColor = 0
                indicatorColor = LightboxLook.indicator; onText = LightboxLook.chosenInk; offText = LightboxLook.inkSoft
            }
        }
        pickButton = TextView(this).apply {
            text = "选片"; textSize = 13f; gravity = Gravity.CENTER
            setTextColor(Style.ACCENT); typeface = Style.medium
            setPadding(dp(12), 0, dp(12), 0)
            Style.pressable(this)
            setOnClickListener { onPickerClick(this@LightboxActivity, it) }
            visibility = View.GONE
        }
        clean = Button(this).apply {
            isAllCaps = false; isSingleLine = true; minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
            Style.textButton(this, 13f)
            setOnClickListener { onCleanClick(this@LightboxActivity, it) }
            // A long press sends the rejected photos to the system trash after a confirmation; a
            // short press only hides them.
            setOnLongClickListener { trashRejects(); true }
            // INVISIBLE keeps the button's space in the bar; updateLabels shows it once there is
            // at least one reject.
            visibility = View.INVISIBLE
        }
        modeBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // 胶囊皮肤下按钮也做成玻璃胶囊
        if (LightboxLook.capsule) {
            for (b in listOf<TextView>(pickButton, clean)) {
                b.background = LightboxLook.glass(resources.displayMetrics.density, 0x1AFFFFFF, shadow = false)
                b.setTextColor(LightboxLook.accent)
                b.typeface = LightboxLook.labelFace(Style.medium)
                b.textSize = 13f
                b.setPadding(dp(14), 0, dp(14), 0)
                b.gravity = Gravity.CENTER
            }
        }

        empty = TextView(this).apply {
            textSize = 14f; setTextColor(if (LightboxLook.skinned) Style.TEXT_2 else 0xFF5D5A52.toInt())
            gravity = Gravity.CENTER; visibility = View.GONE
        }
        // 沉浸提示
        immersiveHint = TextView(this).apply {
            text = "双击空白处退出"; textSize = 12f; setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER; setPadding(dp(14), dp(7), dp(14), dp(7))
            background = GradientDrawable().apply { setColor(0x99000000.toInt()); cornerRadius = dp(16).toFloat() }
            // goImmersive fades this hint in and back out; it starts fully transparent.
            alpha = 0f  // 初始隐藏
        }
        // 台面外框：皮肤没给外框时用深色渐变圆角带描边
        housing = FrameLayout(this).apply {
            // A skin that supplies no housing gets a dark vertical gradient with 16 dp corners and
            // a 1 dp stroke.
            background = LightboxLook.housing(resources.displayMetrics.density) ?: GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF3A3B3C.toInt(), 0xFF232425.toInt()),
            ).apply { cornerRadius = dp(16).toFloat(); setStroke(dp(1), 0xFF4B4C4D.toInt()) }
            setPadding(dp(7), dp(7), dp(7), dp(7))
            tableFrame = FrameLayout(this@LightboxActivity).apply {
                // The outline is read from tableCorner on each invalidation, so dress can change
                // the rounding without replacing the provider.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, tableCorner)
                    }
                }
                // Clipping to the outline rounds the table, the empty text and the hints together.
                clipToOutline = true
                addView(table, FrameLayout.LayoutParams(-1, -1))
                addView(empty, FrameLayout.LayoutParams(-1, -1))
                addView(immersiveHint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(14) })
                rotateHint = RotateHint(this@LightboxActivity).apply { visibility = View.GONE; setOnClickListener { onTurnClick(this@LightboxActivity, it) } }
                addView(rotateHint, FrameLayout.LayoutParams(dp(96), dp(96), Gravity.START or Gravity.BOTTOM))
            }
            addView(tableFrame, FrameLayout.LayoutParams(-1, -1))
            elevation = dp(3).toFloat()
        }
        // The capsule skin swaps in a card background with no elevation; housingLook then stores
        // whichever background won.
        if (LightboxLook.capsule) { housing.background = LightboxLook.card(resources.displayMetrics.density); housing.elevation = 0f }
        housingLook = housing.background
        shelf = LinearLayout(this).apply {
            setPadding(dp(14), dp(10), dp(14), dp(4)); gravity = Gravity.CENTER_VERTICAL
        }
        shelfScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            // A 28 dp fading edge at the ends shows that the roll chips scroll.
            isHorizontalFadingEdgeEnabled = true; setFadingEdgeLength(dp(28))  // 末端淡出提示可滑
            addView(shelf)
        }
        heart = Tool(Icon.Kind.HEART, "收藏") { onFavoriteTool(this) }
        reject = Tool(Icon.Kind.CROSS, "排除") { toggleReject() }
        loupe = Tool(Icon.Kind.LOUPE, "放大镜") { onLoupeTool(this) }
        play = Tool(Icon.Kind.PLAY, "播放") { onPlayTool(this) }
        settingsTool = Tool(Icon.Kind.TUNE, "设置") { onSettingsTool(this) }

        tools = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            if (LightboxLook.capsule) {
                setPadding(dp(18), dp(10), dp(18), dp(12))
                addView(LinearLayout(this@LightboxActivity).apply {
                    background = LightboxLook.glass(resources.displayMetrics.density, 0x1FFFFFFF)
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    // All five tools get equal weight, so they share the row width evenly in the
                    // same order as the non-capsule branch.
                    listOf(heart, reject, loupe, play, settingsTool).forEach { addView(it.view, LinearLayout.LayoutParams(0, -1, 1f)) }
                }, LinearLayout.LayoutParams(-1, dp(50)))
            } else {
                setPadding(dp(8), dp(2), dp(8), dp(6))
                listOf(heart, reject, loupe, play, settingsTool).forEach { addView(it.view, LinearLayout.LayoutParams(0, dp(58), 1f).apply {
                    if (LightboxLook.skinned) { marginStart = dp(3); marginEnd = dp(3) }
                }) }
            }
        }

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Style.BG)
            // The root is padded by the system bar and cutout insets; applyInsets drops the
            // padding while immersive.
            setOnApplyWindowInsetsListener { v, insets -> applyInsets(v, this@LightboxActivity, insets) }
        }

        // 旋转重建后从保存的状态恢复
        immersive = savedInstanceState?.getBoolean("immersive", false) ?: false
        // The restored orientation is requested again right away, and the orientation listener is
        // created before arrange builds the layout.
        chosen = savedInstanceState?.getInt("orientation", chosen) ?: chosen
        requestedOrientation = chosen
        watchOrientation()
        arrange()

        // Under the capsule skin the backdrop sits under a transparent root, and every table frame
        // pokes it.
        if (LightboxLook.capsule) {
            val backdrop = LightboxLook.Backdrop(this, table)
            this.backdrop = backdrop
            table.onFrame = { pokeBackdrop(this) }
            root.setBackgroundColor(Color.TRANSPARENT)
            setContentView(FrameLayout(this).apply {
                addView(backdrop, FrameLayout.LayoutParams(-1, -1))
                addView(root, FrameLayout.LayoutParams(-1, -1))
            })
        } else setContentView(root)

        // 恢复上次的模式
        val saved = prefs.getString("mode", "table")
        // A stored "picked" mode string also turns picked mode on, together with the on_picked
        // flag.
        pickedMode = prefs.getBoolean("on_picked", false) || saved == "picked"
        // "strip" and "picked" both open in STRIP; anything else, including a missing value, opens
        // in TABLE.
        val initial = if (saved == "strip" || saved == "picked") LightTable.Mode.STRIP else LightTable.Mode.TABLE
        modes.select(if (initial == LightTable.Mode.TABLE) 0 else 1, false)
        pickButton.visibility = if (pickedMode) View.VISIBLE else View.GONE
        // No photos are shown yet; onResume calls reload, which lays out the first roll in this
        // mode.
        pendingMode = initial
        updateLamp()
        updateToolsForMode(initial)
    }

    /** Picked photos that aren't hidden, in reverse order of [photos]. */
    private fun pickedList(): List<Photos.Photo> =
        photos.reversed().filter { it.name in pickedNames && it.name !in hiddenNames }

    /** The strip to show: the picked list, or the current roll. */
    private fun shownRoll(): List<Photos.Photo>? =
        if (pickedMode) pickedList() else rolls.getOrNull(rollIndex)

    /** Applies the housing, table corner and cutout mode for the current immersive state. */
    private fun dress() {
        // Immersive mode strips the housing down: no background, padding, elevation or corner, so
        // the photos run edge to edge.
        housing.background = if (immersive) null else housingLook
        val classic = LightboxLook.capsule
        // The non-immersive padding is the skin's card padding under the capsule skin and 7 dp
        // otherwise.
        val pad = if (immersive) 0 else dp(if (classic) LightboxLook.cardPadDp else 7)
        housing.setPadding(pad, pad, pad, pad)
        housing.elevation = if (!immersive && !classic) dp(3).toFloat() else 0f
        // Corner radius: 0 when immersive, the skin's value times density under the capsule skin,
        // 10 dp otherwise.
        tableCorner = if (immersive) 0f
            else if (classic) LightboxLook.tableCornerDp * resources.displayMetrics.density
            else dp(10).toFloat()
        tableFrame.invalidateOutline()
        // The attributes are assigned back to the window so the new cutout mode takes effect;
        // short edges lets immersive photos reach into the cutout.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = if (immersive)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Reruns applyInsets, which reads the immersive flag to decide whether the root keeps its
        // bar padding.
        root.requestApplyInsets()
    }

    private fun hapticsSetting(settings: SettingsStore): Int {
        // Converts whatever value SettingsStore holds under "app.haptics" into the level Haptics
        // asks for.
        return settings["app.haptics"].toInt()
    }

    private fun onFrameOpen(table: LightTable, activity: LightboxActivity, f: LightTable.Frame) {
        // The frame is selected without the table's extra effect (false) before the viewer opens,
        // so openViewer reads it as current.
        table.select(f, false)
        activity.openViewer()
    }

    private fun frameLabel(activity: LightboxActivity, f: LightTable.Frame): String {
        return activity.filmLabel(f.photo)
    }

    private fun isFrameRejected(activity: LightboxActivity, f: LightTable.Frame): Boolean {
        return f.photo.name in activity.rejectedNames
    }

    private fun frameSize(activity: LightboxActivity, f: LightTable.Frame): Pair<Int, Int>? {
        // Stays null until the frame's photo has been probed; probe failures leave it null for
        // good.
        val pr = activity.probes[activity.key(f.photo)]
        return if (pr == null) null
        else pr.width to pr.height
    }

    private fun onFrameSelected(activity: LightboxActivity, it: LightTable.Frame) {
        activity.updateLabels()
    }

    private fun onFrameFavorite(table: LightTable, activity: LightboxActivity, f: LightTable.Frame) {
        // Selecting first makes toggleFavorite act on the frame that was double-tapped, not on the
        // previous current frame.
        table.select(f, false)
        activity.toggleFavorite()
    }

    private fun onTableTap(activity: LightboxActivity) {
        // A double tap on blank table toggles immersive mode both ways.
        activity.goImmersive(!activity.immersive)
    }

    private fun onLayoutChanged(activity: LightboxActivity, table: LightTable) {
        // Each rearrangement is saved at once, and the play tool is refreshed because stowing and
        // spreading change its label.
        activity.saveLayout()
        activity.updateToolsForMode(table.mode)
    }

    private fun onPlayChanged(activity: LightboxActivity, on: Boolean) {
        // Pause icon and label while playing; play icon and label otherwise.
        activity.play.set(
            if (on) Icon.Kind.PAUSE else Icon.Kind.PLAY,
            if (on) "暂停" else "播放",
            on,
        )
    }

    private fun onLoupeChanged(activity: LightboxActivity, on: Boolean) {
        activity.loupe.set(Icon.Kind.LOUPE, "放大镜", on)
    }

    private fun onTableTick(activity: LightboxActivity) {
        activity.haptics.play(Haptics.Event.TICK)
    }

    private fun onLampTool(activity: LightboxActivity) {
        activity.toggleLamp()
    }

    private fun onClose(activity: LightboxActivity) {
        activity.finish()
    }

    private fun onModePicked(activity: LightboxActivity, i: Int) {
        // Segment 0 is the table; any other index is the strip.
        activity.setMode(if (i == 0) LightTable.Mode.TABLE else LightTable.Mode.STRIP)
    }

    private fun onPickerClick(activity: LightboxActivity, it: View) {
        activity.showPicker()
    }

    private fun onCleanClick(activity: LightboxActivity, it: View) {
        activity.cleanRejects()
    }

    private fun onTurnClick(activity: LightboxActivity, it: View) {
        // The hint turns the screen to the orientation last offered by the orientation watcher.
        activity.haptics.play(Haptics.Event.SEGMENT)
        activity.turnTo(activity.offered)
    }

    private fun onFavoriteTool(activity: LightboxActivity) {
        activity.toggleFavorite()
    }

    private fun onRejectTool(activity: LightboxActivity) {
        activity.toggleReject()
    }

    private fun onLoupeTool(activity: LightboxActivity) {
        activity.toggleLoupe()
    }

    private fun onPlayTool(activity: LightboxActivity) {
        // The same tool plays or pauses in STRIP mode, and in TABLE mode spreads the stowed pieces
        // or gathers them back.
        if (activity.table.mode == LightTable.Mode.STRIP) activity.togglePlay()
        else if (activity.table.stowed) activity.unstow() else activity.stow()
    }

    private fun onSettingsTool(activity: LightboxActivity) {
        activity.showSettings()
    }

    private fun applyInsets(view: View, activity: LightboxActivity, insets: WindowInsets): WindowInsets {
        // The insets are returned unconsumed, so children still see them; only the root's padding
        // changes.
        val bars = if (activity.immersive) Insets.NONE
            else insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    private fun pokeBackdrop(activity: LightboxActivity) {
        activity.backdrop?.poke()
    }

    /** 방향·풀블리드면 바를 숨긴다 — 사진만. */
    private fun arrange() {
        // The orientation is read from the current configuration, not from the requested
        // orientation, so it matches what is shown.
        val land = resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // System bars stay visible only in portrait outside immersive mode; the call is posted to
        // run after the current pass.
        root.post { bars(!immersive && !land) }
        // 채울 자식들은 먼저 걷어 둔다(양쪽 레이아웃 모두 같은 부품을 나눠 쓴다)
        listOf(topBar, modeBar, housing, shelfScroll, tools).forEach {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // Shared pieces are detached from whatever parent they last had, since a view with a
        // parent can't be added again; topLine and bottomLine are rebuilt each time.
        root.removeAllViews()
        val L = LightboxLook.capsule
        // fillBars runs before the branches below because it decides whether the shelf sits inside
        // modeBar or is added to the root directly.
        fillBars(L)
        dress()
        // Immersive mode keeps only the housing, which takes the whole height by weight.
        if (immersive) {                         // 풀블리드: 사진만
            root.addView(housing, LinearLayout.LayoutParams(-1, 0, 1f))
            return
        }
        when {
            // Capsule portrait adds no shelfScroll of its own: fillBars has already put the shelf
            // inside modeBar.
            L && !land -> {
                root.addView(topBar, ll(-1, dp(56)))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(12); marginEnd = dp(12) })
                root.addView(modeBar, ll(-1))
                root.addView(tools, ll(-1))
            }
            // Capsule landscape puts the top bar and modes in one line and the tools in another
            // around the table; both lines are shown at first and hidden after 2 s.
            L -> {   // 가로 — 윗줄(앱 바 + 모드) + 아랫줄(도구), 사이에 사진
                topLine = android.widget.LinearLayout(this).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(topBar, ll(dp(300), dp(48)))
                    addView(modeBar, ll(0, -2, 1f))
                }
                bottomLine = android.widget.LinearLayout(this).apply {
                    gravity = android.view.Gravity.CENTER
                    addView(tools, ll(dp(400), -2))
                }
                root.addView(topLine, ll(-1))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(12); marginEnd = dp(12) })
                root.addView(bottomLine, ll(-1))
                // Marked as out so that the first tap after they hide brings them back instead of
                // being taken for a restart.
                barsOut = true            // 잠깐 보여 주고 다시 치운다
                barsLater(2000)
            }
            // Plain portrait stacks top bar, mode bar, table, roll shelf and tools from top to
            // bottom.
            !land -> {   // 세로 — 탑바, 모드, 사진, 스트립, 도구 순
                root.addView(topBar, ll(-1, dp(56)))
                root.addView(modeBar, ll(-1))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(10); marginEnd = dp(10) })
                root.addView(shelfScroll, ll(-1))   // 한 줄 넘기기(가로 스크롤)
                root.addView(tools, ll(-1))
            }
            else -> {   // 가로: 윗줄(앱 바 + 모드 셀렉터) + 아랫줄(스트립 + 컨트롤)
                // Plain landscape pairs the top bar with a 250 dp mode selector and the shelf with
                // 300 dp of tools, then hides both lines after 2 s like the capsule branch.
                topLine = android.widget.LinearLayout(this).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(topBar, ll(0, dp(48), 1f))
                    addView(modeBar, android.widget.LinearLayout.LayoutParams(dp(250), -2)
                        .apply { topMargin = dp(6) })
                }
                bottomLine = android.widget.LinearLayout(this).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(shelfScroll, ll(0, -2, 1f))
                    addView(tools, ll(dp(300), -2))
                }
                root.addView(topLine, ll(-1))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(10); marginEnd = dp(10) })
                root.addView(bottomLine, ll(-1))
                barsOut = true            // 잠깐 보여 주고 다시 치운다
                barsLater(2000)
            }
        }
    }

    /** 모드 셀렉터·선택 버튼·정리 버튼·스트립을 바에 채운다. */
    private fun fillBars(L: Boolean) {
        // 채울 자식들을 먼저 걷는다(양쪽 레이아웃이 같은 부품을 나눠 쓴다)
        listOf(modes, pickButton, clean, shelfScroll).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        // The mode selector, pick button, clean button and shelf are pulled from their old parents
        // first, so the same views can be placed again for either skin.
        modeBar.removeAllViews()
        if (L) {
            // Under the capsule skin the selector sits in the top bar, and modeBar carries the
            // shelf with the pick and clean buttons after it.
            topMiddle.addView(modes, ll(dp(168), dp(34)))   // 모드 셀렉터는 탑바 가운데로
            modeBar.setPadding(dp(18), dp(10), dp(18), 0)
            shelf.setPadding(0, 0, dp(6), 0)
            modeBar.addView(shelfScroll, ll(0, -2, 1f))
            modeBar.addView(pickButton, ll(-2, dp(32)).apply { marginStart = dp(6) })   // 내용 폭만큼
            modeBar.addView(clean, ll(-2, dp(32)).apply { marginStart = dp(6) })
        } else {
            modeBar.setPadding(dp(14), 0, dp(6), dp(8))
            modeBar.addView(modes, ll(dp(150), dp(34)))
            modeBar.addView(pickButton, ll(-2, dp(34)))
            // A weighted empty view pushes the clean button to the far end of the bar.
            modeBar.addView(View(this), ll(0, 1, 1f))
            modeBar.addView(clean, ll(-2, dp(36)))
        }
    }

    private fun landscape(): Boolean =
        resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    /** 바를 ms 뒤에 치우도록 예약한다(이전 예약은 취소). */
    private fun barsLater(ms: Long) {
        // Removing first keeps at most one pending hide, counted from the latest call.
        root.removeCallbacks(tuckBars)
        root.postDelayed(tuckBars, ms)
    }

    /** 가로(풀블리드 아님)일 때만 윗줄·아랫줄을 보이거나 숨긴다. */
    private fun showBars(show: Boolean) {
        // Only the landscape non-immersive layouts have the collapsible lines; elsewhere this does
        // nothing.
        if (immersive || !landscape()) return
        // Showing restarts the 3 s countdown even when the bars are already out, which keeps them
        // up while the user works.
        if (show) barsLater(3000)
        // With no change of state, the transition and the visibility writes are skipped.
        if (barsOut == show) return
        barsOut = show
        TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(200))
        val v = if (show) View.VISIBLE else View.GONE
        topLine?.visibility = v
        bottomLine?.visibility = v
    }

    /**
     * -1 is MATCH_PARENT and -2 is WRAP_CONTENT; height defaults to wrap.
     */
    private fun ll(w: Int, h: Int = -2, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

    /**
     * A tap here means under 400 ms and less than 12 dp of travel, which is 36 px at density 3.
     * While the bars are out, every down and up restarts their 3 s hide; otherwise a tap brings
     * them back. The event always continues to super.
     */
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // In landscape a quick tap brings the bars back; while they are out, every
        // touch restarts their countdown.
        if (landscape() && !immersive) when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = e.rawX; touchDownY = e.rawY; touchDownAt = SystemClock.uptimeMillis()
                if (barsOut) barsLater(TOOLBAR_IDLE)
            }
            MotionEvent.ACTION_UP -> {
                val tap = SystemClock.uptimeMillis() - touchDownAt < 400 &&
                    Math.hypot((e.rawX - touchDownX).toDouble(), (e.rawY - touchDownY).toDouble()) <
                    12 * resources.displayMetrics.density
                when {
                    barsOut -> barsLater(TOOLBAR_IDLE)
                    tap -> showBars(true)
                }
            }
        }
        return super.dispatchTouchEvent(e)
    }

    // The requested-orientation value that matches the display's current rotation.
    internal fun shownOrientation(): Int = when (window.decorView.display?.rotation) {
        // Rotation 90 maps to landscape and 270 to reverse landscape; 0, 180 or a missing display
        // all map to portrait.
        Surface.ROTATION_90 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        Surface.ROTATION_270 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun watchOrientation() {
        // The listener is only created here; onResume enables it and onPause disables it.
        orientationListener = WatchOrientationListener(this)
    }

    private fun turnTo(orientation: Int) {
        // A pending auto-hide is cancelled before the hint is dismissed, so it can't fire later
        // against a new hint.
        root.removeCallbacks(hideHint)
        rotateHint.dismiss()
        // Stored in chosen so onResume and the saved instance state keep the turn after
        // recreation.
        chosen = orientation
        requestedOrientation = orientation
    }

    // Shown: navigation bars only. Hidden: all system bars, brought back by a swipe.
    private fun bars(show: Boolean) {
        // No insets controller means no change at all. Shown keeps navigation bars and hides the
        // status bar; hidden removes all system bars until a swipe brings them back briefly.
        window.insetsController?.run {
            if (show) {
                show(android.view.WindowInsets.Type.navigationBars())
                hide(android.view.WindowInsets.Type.statusBars())
            } else {
                hide(android.view.WindowInsets.Type.systemBars())
                systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private fun goImmersive(on: Boolean) {
        // The coach hears the gesture even when the state doesn't change, so a waiting tour step
        // still sees it.
        coach?.event("immersive")
        if (on == immersive) return
        immersive = on
        haptics.play(Haptics.Event.SEGMENT)
        android.transition.TransitionManager.beginDelayedTransition(
            root, android.transition.AutoTransition().setDuration(220),
        )
        // arrange runs inside the delayed transition, so the relayout animates over 220 ms.
        arrange()
        // On entering, the hint fades in and then fades out again on its own.
        immersiveHint.animate().cancel()
        if (on) {
            immersiveHint.alpha = 0f
            immersiveHint.animate().alpha(1f).setDuration(200).withEndAction {
                immersiveHint.animate().alpha(0f).setStartDelay(1600).setDuration(400).start()
            }.start()
        } else {
            immersiveHint.alpha = 0f
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The bar layout depends on orientation, so any configuration change delivered here
        // rebuilds it.
        arrange()
    }

    // Back leaves immersive mode first.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back leaves immersive mode first and only then closes the activity.
        if (immersive) goImmersive(false) else super.onBackPressed()
    }

    override fun onResume() {
        // Wear the lightbox's own theme while it is shown.
        Style.use(LightboxLook.theme(this))
        super.onResume()
        // The stored orientation is requested again in case it was lost while paused.
        if (requestedOrientation != chosen) requestedOrientation = chosen
        if (orientationListener?.canDetectOrientation() == true) orientationListener?.enable()
        // Reloads on every resume, so changes made in the viewer or the system gallery show up.
        reload()
    }

    override fun onPause() {
        orientationListener?.disable()
        rotateHint.dismiss()
        // Playback stops before the layout is saved, and the magnification is stored alongside it.
        table.stop()
        saveLayout()
        prefs.edit().putFloat(KEY_MAGNIFICATION, table.magnification).apply()
        // Put the stored theme back when leaving.
        Style.use(Style.storedTheme(this))
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow interrupts running loader jobs; results they post back check isDestroyed or
        // generation.
        loader.shutdownNow()
        hiRes.close()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("roll", rollIndex)
        outState.putBoolean("immersive", immersive)
        outState.putInt("orientation", chosen)
    }

    @Deprecated("System confirmation for favourites / recycle bin")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Rejects are forgotten only for a confirmed trash; the pending list is cleared and the
        // photos reloaded after any result, favourite confirmations included.
        if (requestCode == REQUEST_TRASH && resultCode == RESULT_OK) forgetRejects(pendingTrash)
        pendingTrash = emptyList()
        reload()
    }

    // Identifies a photo by its URI and size.
    private fun key(p: Photos.Photo) = "${p.uri}#${p.bytes}"

    private fun reload() {
        later(loader) {
            // Listing and filtering run on the loader; the result is applied only if the activity
            // still exists.
            val list = Photos.filter(Photos.list(this, favoritesOnly), film, privateOnly)
            runOnUiThread { if (!isDestroyed) applyList(list) }
        }
    }

    private fun applyList(list: List<Photos.Photo>) {
        photos = list
        // Cleared photos stay in the list but are kept off the table.
        val onTable = list.filterNot { it.name in hiddenNames }
        // Example: 80 photos on the table are reversed and cut into rolls of 36, 36 and 8.
        rolls = onTable.reversed().chunked(36)
        empty.visibility = if (onTable.isEmpty()) View.VISIBLE else View.GONE
        // An empty filter and a fully cleared table get different messages; the text is blank when
        // photos remain.
        empty.text = when {
            list.isEmpty() -> "这个筛选下没有照片"
            onTable.isEmpty() -> "照片都清理出观片台了：设置 ›「已清理」可以放回"
            else -> ""
        }
        // With no rolls the table is shown empty in the pending mode, and the shelf and labels are
        // reset.
        if (rolls.isEmpty()) {
            rollIndex = NO_ROLL
            table.show(emptyList(), pendingMode, null, null, false)
            updateShelf()
            updateLabels()
            return
        }
        // -1 or a roll lost to a shrinking list falls back to the last roll.
        if (rollIndex !in rolls.indices) rollIndex = rolls.lastIndex
        // If the shown roll still holds the same photos, update them in place;
        // otherwise lay the roll out again.
        val shown = table.frames
        val roll = shownRoll()
        if (roll == null) return
        // When the shown frames hold the same names in the same order, only their photo objects
        // are swapped, which keeps positions and bitmaps; otherwise the roll is laid out afresh.
        if (shown.size == roll.size && shown.map { it.photo.name } == roll.map { it.name }) {
            shown.zip(roll).forEach { (frame, photo) -> frame.photo = photo }
            table.refresh()
            updateShelf()
            updateLabels()
        } else {
            showRoll(rollIndex, true)
        }
    }

    // Starts the tour shortly after opening, unless it has been seen already.
    private fun maybeTour() {
        // The tour is asked for at most once at a time and never after it has been seen.
        if (coachAsked || coach != null) return
        if (getSharedPreferences("coach", MODE_PRIVATE).getBoolean(COACH_SEEN, false)) return
        coachAsked = true
        // The 900 ms delay lets the first roll settle before the tour starts.
        root.postDelayed({ startTour() }, 900)
    }

    private fun startTour() {
        // If the tour cannot start now, let maybeTour ask again later.
        if (coach != null || isFinishing || isDestroyed || !hasWindowFocus()) {
            coachAsked = false
            return
        }
        // Show the desk with its bars so the tour can point at them.
        if (immersive) goImmersive(false)
        // Bars hidden in landscape are shown, since the tour points at the lamp, loupe and mode
        // controls.
        if (landscape()) showBars(true)
        // A step that waits for an action holds it and pauses longer.
        fun step(
            title: String,
            body: String,
            target: (() -> View?)? = null,
            waitFor: String? = null,
            gesture: Coach.Gesture = Coach.Gesture.NONE,
            button: String? = null,
            pad: Float = 6f,
            place: Coach.Place = Coach.Place.AUTO,
            onEnter: (() -> Unit)? = null,
            onLeave: (() -> Unit)? = null,
        ) = Coach.Step(
            title, body, target, waitFor, gesture, button, null, waitFor != null, pad,
            onEnter, onLeave, null, if (waitFor != null) 700L else 320L, place,
        )
        // Five steps; the lamp, loupe and mode steps wait for the "lamp", "loupe" and "mode"
        // events that toggleLamp, toggleLoupe and setMode send, and each target returns null while
        // its view isn't shown.
        val steps = listOf(
            step("一卷底片，摆上灯箱",
                "每一卷照片都排在这张台面上，像冲好的底片铺在灯箱上。",
                button = "开始"),
            step(
                "开灯", "点右上角的灯，灯箱亮起来，底片透出颜色；再点一次关灯。",
                target = { lampButton.takeIf { it.isShown } }, waitFor = "lamp",
                gesture = Coach.Gesture.TAP, pad = 2f,
            ),
            step(
                "手势",
                "单击照片　选中，再点一次看大图\n" +
                "双击照片　收藏\n" +
                "双击空白　沉浸，只剩灯箱；再双击退出\n" +
                "长按　　　拿起放大镜\n" +
                "拖动　　　摆片；空白处拖动移动台面\n" +
                "双指　　　缩放台面；按住一张捏合，只改这张\n" +
                "横过来　　角落浮起扇形，点它换横屏",
                button = "记住了",
            ),
            step(
                "放大镜",
                "打开放大镜，拖到哪里，就看哪里的细节；双指捏合改倍数。",
                target = { loupe.view.takeIf { it.isShown } }, waitFor = "loupe",
                gesture = Coach.Gesture.TAP, pad = 2f,
                // Close the loupe again when leaving this step.
                onLeave = { if (table.loupeLocked) toggleLoupe() },
            ),
            step(
                "联排",
                "换到联排，底片排成一条，上下滑动翻看，也能自动播放。",
                target = { modes.takeIf { it.isShown } }, waitFor = "mode",
                gesture = Coach.Gesture.TAP, pad = 4f,
            ),
        )
        // The second callback plays the segment haptic; the third runs when the tour ends and
        // records it as seen.
        val c = Coach(this, steps,
            { haptics.play(Haptics.Event.SEGMENT) },
            { given -> clearCoachAndMark(given) },
        )
        coach = c
        // The coach view is added over the whole content, on top of the layout that arrange built.
        addContentView(c, android.view.ViewGroup.LayoutParams(-1, -1))
        c.start()
    }

    private fun clearCoachAndMark(seen: Boolean) {
        // The flag is written whatever the argument is, under the same key that maybeTour reads as
        // COACH_SEEN.
        coach = null
        getSharedPreferences("coach", MODE_PRIVATE).edit().putBoolean("lightbox", true).apply()
    }

    private fun showRoll(index: Int, firstEntry: Boolean = false) {
        if (index !in rolls.indices) return
        // The outgoing roll's layout is saved only when switching rolls in roll mode, because its
        // keys depend on the mode and showPicked saves for itself.
        if (index != rollIndex && !pickedMode) saveLayout()
        rollIndex = index
        // Bumping the generation makes the probe and decode jobs of any earlier call drop their
        // results.
        generation++
        val gen = generation

        val list = if (pickedMode) pickedList() else rolls[index]
        // In picked mode an empty pick list shows a hint on how to pick photos.
        empty.visibility = if ((pickedMode && list.isEmpty()) || photos.isEmpty()) View.VISIBLE else View.GONE
        if (pickedMode && list.isEmpty()) empty.text = "还没有选片：点「选片」或再点一次「自选」，挑想展示的照片"
        // An empty list clears the table and returns before any background work.
        if (list.isEmpty()) {
            table.show(emptyList(), pendingMode, null, null, false)
            updateShelf()
            updateLabels()
            return
        }

        updateShelf()
        val target = list
        later(loader) {
            // Only photos missing from probes are probed; a failed probe stores nothing and is
            // tried again on the next showRoll.
            for (p in target) if (probes[key(p)] == null) probe(p)?.let { probes[key(p)] = it }
            runOnUiThread {
                // A newer showRoll or a destroyed activity makes this result obsolete.
                if (gen != generation || isDestroyed) return@runOnUiThread
                val items = target.mapIndexed { i, p ->
                    val pr = probes[key(p)]
                    // Frames are numbered from 1; an unprobed photo defaults to a 3:4 aspect and
                    // normal orientation, and any cached bitmap is attached at once.
                    LightTable.Frame(p, i + 1, pr?.aspect ?: 3f / 4f, pr?.orientation ?: ExifInterface.ORIENTATION_NORMAL)
                        .also { f -> f.bitmap = cache.get(key(p)) }
                }
                // Saved view of this roll, if one with three values was stored.
                place(items)
                // The saved view is used only when exactly three numbers parse; anything else
                // passes null.
                val sv = layoutPrefs.getString(viewKey(target.first().name), null)
                    ?.split(',')?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 3 }?.toFloatArray()
                // The last frame becomes current, matching loadBitmaps, which decodes from the
                // last frame outward.
                table.show(items, pendingMode, items.lastOrNull(), sv, firstEntry)
                // Each roll, and the picked set, remembers on its own whether it was stowed.
                table.setStowed(layoutPrefs.getBoolean(stowKey(), false))
                showStowHint()
                updateToolsForMode(pendingMode)
                updateLabels()
                if (items.isNotEmpty()) maybeTour()
                // Decoding starts last, after the frames are on the table, so pictures appear as
                // they arrive.
                loadBitmaps(items, gen)
            }
        }
    }

    /** Reads EXIF orientation and image bounds without decoding pixels. */
    private fun probe(p: Photos.Photo): Probe? = runCatching {
        var ori = ExifInterface.ORIENTATION_NORMAL
        // EXIF is read from one stream; the bounds-only decode needs a second one because the
        // first is consumed.
        contentResolver.openInputStream(p.uri)?.use { ori = ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(p.uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        var w = opt.outWidth; var h = opt.outHeight
        // When the decoder reports no size, the width and height stored on the photo are used
        // instead.
        if (w <= 0 || h <= 0) { w = p.width; h = p.height }
        if (w <= 0 || h <= 0) return null
        // Only ROTATE_90 and ROTATE_270 swap the sides, so 4000x3000 tagged ROTATE_90 becomes
        // 3000x4000 with aspect 0.75.
        when (ori) { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> { val t = w; w = h; h = t } }
        val a = w.toFloat() / h
        Probe(a, ori, w, h)
    }.getOrNull()

    /** Decodes missing bitmaps capped to a screen-based size, nearest to the last frame first; never upscales. */
    private fun loadBitmaps(items: List<LightTable.Frame>, gen: Int) {
        val dm = resources.displayMetrics
        // The pixel cap is 1.25 times the screen width, clamped to 720..1600: 1080 gives 1350, 480
        // gives 720, 1440 gives 1600.
        val screenPx = (dm.widthPixels * 1.25f).toInt().coerceIn(720, 1600)
        val centre = items.lastIndex
        // Sorted by distance from the last index, so with five frames the order is 4, 3, 2, 1, 0.
        val ordered = items.sortedBy { kotlin.math.abs(items.indexOf(it) - centre) }
        for (f in ordered) {
            // Frames that already carry a bitmap, such as cache hits from showRoll, get no job.
            if (f.bitmap != null) continue
            later(loader) {
                // Checked again when the job starts, so queued jobs for a roll that was left do no
                // decoding.
                if (gen != generation) return@later
                val k = key(f.photo)
                // The cache is checked again on the worker, since another job may have filled it
                // in the meantime.
                val bmp = cache.get(k) ?: runCatching {
                    val src = ImageDecoder.createSource(contentResolver, f.photo.uri)
                    ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                        val s = kotlin.math.min(1f, screenPx.toFloat() / maxOf(info.size.width, info.size.height))
                        decoder.setTargetSize(maxOf(1, (info.size.width * s).toInt()), maxOf(1, (info.size.height * s).toInt()))
                    }
                }.getOrNull()?.also { cache.put(k, it) } ?: return@later
                runOnUiThread {
                    // The bitmap is dropped if the roll changed while it was decoding.
                    if (gen != generation) return@runOnUiThread
                    f.bitmap = bmp
                    table.refresh()
                }
            }
        }
    }

    /** Frames with a saved placement keep it; new frames are spread out below the placed ones
     *  and stacked above them. */
    private fun place(items: List<LightTable.Frame>) {
        val fresh = ArrayList<LightTable.Frame>()
        for (f in items) {
            val s = layoutPrefs.getString(placeKey(f), null)?.split(',')?.mapNotNull { it.toFloatOrNull() }
            // A saved entry needs four numbers and a positive width, read as x, y, width and z;
            // anything else makes the frame fresh.
            if (s != null && s.size == 4 && s[2] > 0f) { f.x = s[0]; f.y = s[1]; f.w = s[2]; f.z = s[3].toInt() } else fresh.add(f)
        }
        if (fresh.isEmpty()) return
        val kept = items - fresh.toSet()
        // Fresh frames start below the lowest bottom edge of the kept frames, as reported by
        // table.pieceBelow, or at 0 when nothing is kept.
        val top: Float = if (kept.isEmpty()) 0f else kept.maxOf { it.y + table.pieceBelow(it) }
        val maxZ = kept.maxOfOrNull { it.z } ?: 0
        for ((f, p) in spreadOf(fresh)) {
            f.x = p.first; f.y = p.second + top; f.w = p.third
        }
        // Fresh frames stack above every kept one in list order: with a kept maximum z of 5, two
        // fresh frames get 6 and 7.
        fresh.forEachIndexed { i, f -> f.z = maxZ + i + 1 }
    }

    /** Fixed-column grid (columns pref, 2 to 6), scaled so the widest natural piece fills a cell. */
    private fun spreadOf(items: List<LightTable.Frame>): Map<LightTable.Frame, Triple<Float, Float, Float>> {
        val out = LinkedHashMap<LightTable.Frame, Triple<Float, Float, Float>>()
        if (items.isEmpty()) return out
        // The stored column count is clamped to 2..6, whatever was saved.
        val cols = prefs.getInt("columns", 2).coerceIn(2, 6)
        // Cells across a 1000-unit width: 2 columns give a gap of 79 and cells of 381.5; 4 columns
        // give a gap of 44.5 and cells of 194.375.
        val gap = 138f / cols + 10f
        val cellW = (1000f - (cols + 1) * gap) / cols
        var nat = table.pieceSize(spreadWidth(items[0], 1f), items[0].aspect).first
        for (f in items.drop(1)) nat = kotlin.math.max(nat, table.pieceSize(spreadWidth(f, 1f), f.aspect).first)
        // nat is the widest piece at scale 1, so k scales that piece to exactly one cell width and
        // every other piece to the same factor.
        val k = cellW / nat
        var y = gap
        for (row in items.chunked(cols)) {
            val sizes = row.map { table.pieceSize(spreadWidth(it, k), it.aspect) }
            val rowH = sizes.maxOf { it.second }
            // Each value is the piece's center x, center y and width; the row height is its
            // tallest piece and rows are a gap apart.
            row.forEachIndexed { i, f -> out[f] = Triple(gap + cellW / 2f + i * (cellW + gap), y + rowH / 2f, spreadWidth(f, k)) }
            y += rowH + gap
        }
        // A LinkedHashMap keeps the order of the input frames.
        return out
    }

    /**
     * Landscape frames get width k and portrait frames k times their aspect, so a 3:4 frame gets
     * 0.75k.
     */
    private fun spreadWidth(f: LightTable.Frame, k: Float) = if (f.aspect >= 1f) k else k * f.aspect

    /**
     * Stow state is keyed by the first photo name of the roll, or by a single key for the picked
     * set.
     */
    private fun stowKey() = if (pickedMode) "stowed:picked" else "stowed:${rolls.getOrNull(rollIndex)?.firstOrNull()?.name}"
    /**
     * The flag is stored first, then the table gathers its pieces and the hint is updated.
     */
    private fun stow() { layoutPrefs.edit().putBoolean(stowKey(), true).apply(); table.stow(); showStowHint() }

    // ─── 摆放：平铺与收回 ───

    /** 从片盒里摆出来，并记下这一组已不再收着。 */
    private fun unstow() {
        layoutPrefs.edit().putBoolean(stowKey(), false).apply()
        // z is reset to list order before spreading, so the stacking follows frame order once
        // more.
        table.frames.forEachIndexed { i, f -> f.z = i }
        table.unstow(spreadOf(table.frames))
        showStowHint()
    }

    /** 收进片盒且在平铺模式时，淡入提示；否则收起提示。 */
    private fun showStowHint() {
        // With no frames the empty text belongs to applyList and showRoll, so it is left alone.
        if (table.frames.isEmpty()) return
        if (table.stowed && table.mode == LightTable.Mode.TABLE) {
            // The empty text view doubles as this hint and fades in after a 500 ms delay.
            empty.text = "照片已收进片盒 · 点「平铺」摆出来"
            empty.alpha = 0f
            empty.visibility = View.VISIBLE
            empty.animate().alpha(1f).setStartDelay(500).setDuration(300).start()
        } else if (empty.visibility == View.VISIBLE) {
            // A fade still running is cancelled and alpha restored, so the view is fully opaque
            // when used again.
            empty.animate().cancel()
            empty.alpha = 1f
            empty.visibility = View.GONE
        }
    }

    /** 全部平铺 */
    private fun spread() {
        // Spreads the current frames without touching the stow flag; a borders change uses this.
        val gone = table.frames
        if (gone.isEmpty()) return
        gone.forEachIndexed { i, f -> f.z = i }
        table.spread(spreadOf(gone))
    }

    private fun placeKey(f: LightTable.Frame): String =
            (if (pickedMode) "picked:" else "") + f.photo.name

    private fun viewKey(first: String): String =
            if (pickedMode) "view:picked" else "view:$first"

    /** 记下每张照片的位置、大小、叠放次序，以及台面的视角。 */
    private fun saveLayout() {
        val frames = table.frames
        // Nothing is saved before the table has frames and has been laid out, so zero sizes can't
        // overwrite good data.
        if (frames.isEmpty() || table.width == 0) return
        val ed = layoutPrefs.edit()
        // 按叠放顺序把 z 压成连续的 0..n-1
        val gone = frames.sortedBy { it.z }
        gone.forEachIndexed { i, f -> f.z = i }
        // Locale.US keeps the decimal point a dot; a locale using a comma would split into extra
        // fields when read back.
        for (f in frames) ed.putString(placeKey(f),
                "%.1f,%.1f,%.1f,%d".format(Locale.US, f.x, f.y, f.w, f.z))
        val sight = table.savedView()
        // The view is saved with four decimals, because place and showRoll read back three
        // numbers.
        ed.putString(viewKey(frames.first().photo.name),
                "%.4f,%.4f,%.4f".format(Locale.US, sight[0], sight[1], sight[2]))
        ed.apply()
    }

    private fun setMode(m: LightTable.Mode) {
        // The tour's mode step is waiting for this event.
        coach?.event("mode")
        pendingMode = m
        // The new mode is stored first, so it is restored on the next launch even if this run ends
        // before the next save.
        prefs.edit()
                .putString("mode", if (m == LightTable.Mode.STRIP) "strip" else "table").apply()
        table.setMode(m)
        showStowHint()
        updateToolsForMode(m)
    }

    /** 在全部照片和已挑选的照片之间切换。 */
    private fun showPicked(on: Boolean, index: Int = rollIndex) {
        // Nothing changes when the mode and the roll already match.
        if (on == pickedMode && index == rollIndex) return
        // Saved under the old mode's keys before pickedMode flips, because placeKey and viewKey
        // depend on it.
        saveLayout()
        // Already saved above, so showRoll must not save these frames again under the new mode.
        if (index in rolls.indices) rollIndex = index
        pickedMode = on
        prefs.edit().putBoolean("on_picked", on).apply()
        pickButton.visibility = if (on) View.VISIBLE else View.GONE
        table.stop()
        // A negative index means no roll exists, so nothing is laid out.
        if (index >= 0) showRoll(index, true)
        // 还没挑过照片时直接打开挑选界面
        if (on && pickedNames.isEmpty()) root.post { showPicker() }
    }

    private fun updateToolsForMode(m: LightTable.Mode) {
        if (m == LightTable.Mode.STRIP) {
            // In STRIP mode the tool follows playback, showing pause while playing.
            play.set(if (table.playing) Icon.Kind.PAUSE else Icon.Kind.PLAY,
                    if (table.playing) "暂停" else "播放", table.playing)
            return
        }
        // In TABLE mode the same tool shows spread when stowed and gather otherwise, and is never
        // highlighted.
        if (table.stowed) {
            play.set(Icon.Kind.SPREAD, "平铺", false)
        } else {
            play.set(Icon.Kind.GATHER, "收回", false)
        }
    }

    // ─── 工具条 ───
    private fun togglePlay() {
        // A second press stops playback without leaving immersive mode.
        if (table.playing) { table.stop(); return }
        if (immersive) {
            table.play()
        } else {
            // 先进沉浸模式，稍等片刻再开始播放
            goImmersive(true)
            // Playback starts 300 ms later, after the immersive transition, and only if the user
            // hasn't left immersive mode or started playback meanwhile.
            root.postDelayed({ if (immersive && !table.playing) table.play() }, 300)
        }
    }

    private fun toggleLamp() {
        coach?.event("lamp")
        table.setLamp(!table.lampOn)
        // The state stored is read back from the table after the toggle, not computed here.
        prefs.edit().putBoolean("lamp", table.lampOn).apply()
        updateLamp()
    }

    private fun updateLamp() {
        val on = table.lampOn
        lampButton.setImageDrawable(
                Icon(Icon.Kind.LAMP, if (on) LightboxLook.accent else LightboxLook.ink, 1.7f, on))
        lampButton.contentDescription = if (on) "关闭背光" else "打开背光"
    }

    private fun toggleLoupe() {
        coach?.event("loupe")
        // 放大镜没有折射效果时只提示一次
        if (!table.refracts && !prefs.getBoolean("flat_lens_told", false)) {
            prefs.edit().putBoolean("flat_lens_told", true).apply()
            Toast.makeText(this, "这台手机的系统版本低于 Android 13，放大镜没有折射效果",
                    Toast.LENGTH_LONG).show()
        }
        table.toggleLoupe()
    }

    private fun toggleFavorite() {
        coach?.event("favorite")
        // Nothing happens with no current frame; the frame is captured so the result lands on it
        // even if the selection moves.
        val f = table.current ?: return
        val photo = f.photo
        loader.later {
            // setFavorite runs on the loader; a returned PendingIntent means the system must
            // confirm the change first.
            val request = Photos.setFavorite(this, listOf(photo), !photo.favorite)
            runOnUiThread {
                // 需要用户授权时先去请求，否则直接更新
                if (request != null) {
                    // Confirmation goes through ask with code 1; onActivityResult then reloads.
                    ask(request, 1)
                } else {
                    // Without a confirmation step the frame gets a copy with the flag flipped at
                    // once, and a reload brings in the stored state.
                    f.photo = photo.copy(favorite = !photo.favorite)
                    table.refresh()
                    updateLabels()
                    reload()
                }
            }
        }
    }

    /** 标记或取消标记当前照片为淘汰。 */
    private fun toggleReject() {
        val f = table.current ?: return
        // remove returns false when the name wasn't there, so one call both clears and sets the
        // mark.
        if (!rejectedNames.remove(f.photo.name)) {
            rejectedNames.add(f.photo.name)
        }
        // A copy is written, so the stored set is separate from the live one.
        marks.edit().putStringSet("rejected", rejectedNames.toSet()).apply()
        haptics.play(Haptics.Event.TICK)
        table.refresh()
        updateLabels()
    }

    private fun forgetRejects(list: List<Photos.Photo>) {
        // Only the names of the given photos are dropped from the reject set.
        rejectedNames.removeAll(list.map { it.name }.toSet())
        marks.edit().putStringSet("rejected", rejectedNames.toSet()).apply()
    }

    /** 把台面上标为淘汰的照片移出观片台（只是隐藏，不删除）。 */
    private fun cleanRejects() {
        // Only rejects on the current table are hidden; rejects in other rolls are kept.
        val gone = table.frames.map { it.photo }.filter { rejectedNames.contains(it.name) }
        if (gone.isEmpty()) return
        // Names move from the reject set to the hidden set, and both are written in one edit.
        hiddenNames += gone.map { it.name }
        rejectedNames.removeAll(gone.map { it.name }.toSet())
        marks.edit()
                .putStringSet("hidden", hiddenNames.toSet())
                .putStringSet("rejected", rejectedNames.toSet())
                .apply()
        haptics.play(Haptics.Event.TICK)
        Toast.makeText(this,
                "${gone.size} 张已移出观片台，照片还在相册里；设置 ›「已清理」可以放回",
                Toast.LENGTH_LONG).show()
        // applyList re-cuts the rolls without the hidden photos, so roll boundaries after this one
        // shift.
        applyList(photos)
    }

    /** 长按「清理排除」：把台面上标为淘汰的照片扔进系统回收站（先问一次）。 */
    private fun trashRejects() {
        // Takes the same current-table rejects as cleanRejects, but sends them to the system
        // trash.
        val gone = table.frames.map { it.photo }.filter { it.name in rejectedNames }
        if (gone.isEmpty()) return
        DeleteConfirm.show(this, gone) {
            later(loader) {
                // Photos.trash runs on the loader; a returned PendingIntent means the system asks
                // the user, and the outcome comes back through onActivityResult.
                val request = Photos.trash(this, gone)
                runOnUiThread {
                    // Rejects are forgotten at once only when no confirmation is needed; otherwise
                    // pendingTrash holds them until the result arrives.
                    if (request != null) { pendingTrash = gone; ask(request, REQUEST_TRASH) }
                    else { forgetRejects(gone); reload() }
                }
            }
        }
    }

    private fun restoreHidden() {
        // Every hidden name is cleared, not just those in the current filter, and the rolls are
        // rebuilt.
        if (hiddenNames.isEmpty()) return
        hiddenNames.clear()
        marks.edit().putStringSet("hidden", emptySet()).apply()
        applyList(photos)
    }

    private fun ask(request: PendingIntent, code: Int) {
        // The result arrives in onActivityResult with the given code.
        startIntentSenderForResult(request.intentSender, code, null, 0, 0, 0)
    }

    private fun openViewer() {
        val shot = table.current ?: return
        // The index points into the full filtered list, hidden photos included; the same filter
        // extras go to the viewer.
        val i = photos.indexOfFirst { it.uri == shot.photo.uri }
        if (i < 0) return
        // Playback stops before the viewer opens.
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
        // Playback stops while settings are open.
        table.stop()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(24))
        }
        // A holder that section repoints at each new section, so the rows added after it land
        // inside that section's collapsible content.
        val at = Ref.ObjectRef<LinearLayout>()
        at.element = body

        section(body, at, "皮肤")
        at.element.addView(
            TextView(this).apply { text = "观片台的样式，不随软件主题变化"; textSize = 13f; setTextColor(Style.TEXT_2) },
        )
        val skins = LightboxLook.SKINS
        at.element.addView(
            Segmented(this, skins.map { it.second }).apply {
                select(skins.indexOfFirst { it.first == LightboxLook.skin(this@LightboxActivity) }.coerceAtLeast(0), false)
                onPick = { onSkinPicked(skins, it) }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8); bottomMargin = dp(4) },
        )

        section(body, at, "关灯底色")
        // A stored custom color is used when there is one, otherwise a fixed fallback.
        val customBackground = prefs.getInt("custom_color", -9741756)
        var backgroundDots: MutableList<ColorDot> = mutableListOf()
        val customRow = LinearLayout(this@LightboxActivity).apply { orientation = LinearLayout.VERTICAL }
        val customOn = prefs.getBoolean("off_custom", false)
        at.element.addView(
            LinearLayout(this@LightboxActivity).apply {
                // One tile per tray color plus a trailing custom tile, so the custom dot is always
                // last and its index equals OFF_COLORS.size.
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
                    // Copied into locals so each tile's listener captures its own color and label.
                    val indicator = color
                    val label = name
                    val mine = backgroundDots
                    val customPanel = customRow
                    tile.setOnClickListener { onOffColorDotClick(label, mine, indicator, customPanel) }
                    addView(tile, LinearLayout.LayoutParams(0, -2, 1f))
                }
            },
        )
        // One HSV array shared by the three sliders; each edits one component and rebuilds the
        // custom color from all three.
        val hsv = FloatArray(3)
        Color.colorToHSV(customBackground, hsv)
        at.element.addView(customRow)
        customSlider(customRow, hsv, backgroundDots, "色相", 0f, 360f, 0)
        customSlider(customRow, hsv, backgroundDots, "饱和度", 0f, 1f, 1)
        customSlider(customRow, hsv, backgroundDots, "明度", 0f, 1f, 2)
        // The table's current color and custom flag are applied once, which lights the right dot
        // and shows or hides the sliders.
        pick(backgroundDots, customRow, table.offColor, customOn)

        section(body, at, "背光")
        // Brightness runs from 40 to 160 and reads as a percentage.
        slider(at, "背光亮度", 40f, 160f, table.brightness.toFloat(), { "${it.roundToInt()}%" }) { onBrightness(it) }

        section(body, at, "片边")
        // Turning borders on or off also spreads the table again.
        at.element.addView(Switch(this).apply { text = "自动加片边（片孔、片边字）"; textSize = 14f; setTextColor(Style.TEXT); isChecked = table.borders; Style.switch_(this)
        }.also { it.setOnCheckedChangeListener { b, on -> onBordersChanged(b, on) } },
        LinearLayout.LayoutParams(-1, dp(44)))

        section(body, at, "平铺")
        at.element.addView(TextView(this).apply { text = "每行几张（点「平铺」时按此排列）"; textSize = 14f; setTextColor(Style.TEXT) })
        val columns = listOf(2, 3, 4, 5, 6)
        at.element.addView(
            Segmented(this, columns.map { it.toString() }).apply {
                // A stored count that isn't in the list selects the first segment.
                select(columns.indexOf(prefs.getInt("columns", 2)).coerceAtLeast(0), false)
                onPick = { onColumnsPicked(columns, it) }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8) },
        )

        section(body, at, "已清理")
        // Counts only hidden photos in the current filtered list.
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
        // The restore button appears only when something here is hidden.
        if (hiddenHere > 0) {
            at.element.addView(
                Button(this).apply {
                    text = "全部放回观片台"
                    isAllCaps = false
                    Style.textButton(this, 14f)
                    setOnClickListener { onRestoreHidden(this) }
                },
                LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(6) },
            )
        }

        section(body, at, "放大镜")
        // The lens size runs from 0.12 to 0.45 and reads as a percentage, so 0.35 shows 35%.
        slider(at, "镜片大小", 0.12f, 0.45f, table.lensSize, { "${(it * 100f).roundToInt()}%" }) { onLensSize(it) }
        // Magnification runs from 1.5x to 8x with one decimal.
        slider(at, "倍率", 1.5f, 8f, table.magnification, { "x${"%.1f".format(it)}" }) { onMagnification(it) }

        section(body, at, "联排播放")
        at.element.addView(TextView(this).apply { text = "方向（联排与自选）"; textSize = 14f; setTextColor(Style.TEXT) })
        at.element.addView(
            Segmented(this, listOf("竖向", "横向")).apply {
                // Segment 1 means horizontal strip playback.
                select(if (table.stripHorizontal) 1 else 0, false); onPick = { onStripDirection(it) }
            },
            LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8); bottomMargin = dp(4) },
        )
        // Seconds per frame run from 2 to 15, shown without decimals.
        slider(at, "每张停留", 2f, 15f, table.secondsPerFrame, { "${"%.0f".format(it)}s" }) { onSeconds(it) }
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
                // page.element is read when the click happens, after the sheet below has been
                // assigned.
                setOnClickListener { onTourClick(page.element) }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) },
        )

        val scroll = ScrollView(this).apply { addView(body) }
        // The sheet is fixed at 72 fraction of the screen height, given as 0.72.
        page.element = Sheet(this, "观片台设置", scroll, fixedHeight = 0.72f)
        page.element.show()
    }

    /** Collapsible settings section: a tappable title row with a rotating arrow; the content container goes to [target]. */
    private fun section(body: LinearLayout, target: Ref.ObjectRef<LinearLayout>, text: String) {
        // Every section starts collapsed.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val arrow = TextView(this).apply {
            this.text = "\u203a"
            textSize = 20f
            setTextColor(Style.TEXT_3)
            rotation = 0f
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14), 0, dp(10))
            val title = TextView(this@LightboxActivity).apply {
                this.text = text
                Style.sectionTitle(this)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(arrow)
            Style.pressable(this)
            // Each tap flips the content's visibility and turns the arrow to 90 degrees when open
            // or back to 0 when closed.
            setOnClickListener {
                val open = content.visibility != View.VISIBLE
                content.visibility = if (open) View.VISIBLE else View.GONE
                arrow.animate().rotation(if (open) 90f else 0f).setDuration(160L).start()
            }
        }
        body.addView(header, LinearLayout.LayoutParams(-1, -2))
        body.addView(content, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
        // Rows added through the holder now go into this section.
        target.element = content
    }

    /** Labelled slider row mapping the 0..1000 slider range onto [min]..[max]. */
    private fun slider(
        target: Ref.ObjectRef<LinearLayout>,
        label: String,
        min: Float,
        max: Float,
        value: Float,
        format: (Float) -> String,
        onChange: (Float) -> Unit
    ) {
        val readout = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
            Style.numeric(this)
            text = format(value)
        }
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val title = TextView(this@LightboxActivity).apply {
                text = label
                textSize = 14f
                setTextColor(Style.TEXT)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(readout)
        }
        target.element.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        val slider = Slider(this).apply {
            this.max = 1000
            // Maps the value onto 0..1000: brightness 100 in 40..160 gives progress 500.
            this.progress = ((value - min) / (max - min) * 1000).roundToInt()
            this.onChange = { p ->
                val v = (max - min) * p / 1000f + min
                readout.text = format(v)
                onChange(v)
            }
        }
        target.element.addView(slider, LinearLayout.LayoutParams(-1, -2))
    }

    /** Stores a newly picked skin and recreates the activity shortly after so it takes effect. */
    private fun onSkinPicked(skins: List<Pair<Int, *>>, i: Int) {
        // Picking the skin already in use does nothing.
        if (skins[i].first != LightboxLook.skin(this)) {
            prefs.edit().putInt("skin", skins[i].first).apply()
            // The activity is recreated 180 ms later, unless it is finishing, so onCreate builds
            // everything under the new skin.
            root.postDelayed({
                if (!isFinishing) recreate()
            }, 180L)
        }
    }

    private fun pick(dots: List<ColorDot>, customRows: LinearLayout, color: Int, isCustom: Boolean) {
        // The color and the custom flag are stored together, so the next onCreate restores both.
        table.offColor = color
        prefs.edit().putInt("off_color", color).putBoolean("off_custom", isCustom).apply()
        // Preset dots light up on a matching color; the trailing custom dot lights up in custom mode.
        dots.forEachIndexed { i, dot ->
            dot.on = if (i < OFF_COLORS.size) {
                // A preset dot lights only outside custom mode and only when its color matches
                // exactly.
                !isCustom && OFF_COLORS[i].second == color
            } else {
                isCustom
            }
        }
        customRows.visibility = if (isCustom) View.VISIBLE else View.GONE
    }

    private fun onOffColorDotClick(name: String, dots: List<ColorDot>, color: Int, customRows: LinearLayout) {
        // A match on the fixed label means the custom tile; it applies the dot's current color,
        // which the sliders may have changed, rather than the color captured when the tile was
        // built.
        pick(
            dots, customRows,
            if (name == "\u81ea\u5b9a\u4e49") dots.last().color else color,
            name == "\u81ea\u5b9a\u4e49"
        )
    }

    private fun setCustom(hsv: FloatArray, dots: List<ColorDot>, customRows: LinearLayout) {
        // The custom dot is repainted, the color stored, and custom mode applied to the table.
        val c = Color.HSVToColor(hsv)
        dots.last().color = c
        prefs.edit().putInt("custom_color", c).apply()
        pick(dots, customRows, c, true)
    }

    /** Slider editing component [i] of [hsv] for the custom color. */
    private fun customSlider(
        customRows: LinearLayout,
        hsv: FloatArray,
        dots: List<ColorDot>,
        label: String,
        min: Float,
        max: Float,
        i: Int
    ) {
        val readout = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
            Style.numeric(this)
        }

        // Hue is shown in degrees, saturation and value as percentages.
        fun show() {
            readout.text = if (i == 0) {
                "${hsv[0].roundToInt()}\u00b0"
            } else {
                "${(hsv[i] * 100).roundToInt()}%"
            }
        }

        show()
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val title = TextView(this@LightboxActivity).apply {
                text = label
                textSize = 13f
                setTextColor(Style.TEXT)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(readout)
        }
        customRows.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        val slider = Slider(this).apply {
            this.max = 1000
            // Hue uses 0..360 and the others 0..1: hue 180 gives progress 500.
            this.progress = ((hsv[i] - min) / (max - min) * 1000).roundToInt()
            this.onChange = { p ->
                hsv[i] = (max - min) * p / 1000f + min
                show()
                setCustom(hsv, dots, customRows)
            }
        }
        customRows.addView(slider, LinearLayout.LayoutParams(-1, -2))
    }

    private fun formatPercent(it: Float): String = "${it.roundToInt()}%"

    private fun onBrightness(v: Float) {
        table.brightness = v.roundToInt()
        prefs.edit().putInt("brightness", table.brightness).apply()
    }

    private fun onBordersChanged(button: CompoundButton, on: Boolean) {
        table.borders = on
        prefs.edit().putBoolean("borders", on).apply()
        // Every frame is laid out in the grid again, replacing its manual position on the table.
        spread()
    }

    private fun onColumnsPicked(columns: List<Int>, i: Int) {
        // Only stored; it takes effect at the next spread, unstow or placement of new frames.
        prefs.edit().putInt("columns", columns[i]).apply()
    }

    private fun onRestoreHidden(button: Button) {
        // The button is disabled after use, since nothing is left to restore.
        restoreHidden()
        button.text = "\u5df2\u653e\u56de"
        button.isEnabled = false
    }

    private fun formatLensSize(it: Float): String = "${(200 * it).roundToInt()}%"

    private fun onLensSize(v: Float) {
        table.lensSize = v
        prefs.edit().putFloat("lens_size", v).apply()
    }

    private fun formatMagnification(it: Float): String = String.format("%.1f\u00d7", it)

    private fun onMagnification(v: Float) {
        table.magnification = v
        // The table is refreshed so the loupe shows the new power at once.
        table.refresh()
        prefs.edit().putFloat("magnification", v).apply()
    }

    private fun onStripDirection(i: Int) {
        table.stripHorizontal = i == 1
        prefs.edit().putBoolean("strip_horizontal", i == 1).apply()
    }

    private fun formatSeconds(it: Float): String = String.format("%.1f \u79d2", it)

    private fun onSeconds(v: Float) {
        table.secondsPerFrame = v
        prefs.edit().putFloat("seconds", v).apply()
    }

    /** Closes the settings sheet and starts the tour once it has slid away. */
    private fun onTourClick(sheet: Sheet) {
        // The tour starts 350 ms after the sheet is dismissed.
        sheet.dismiss()
        root.postDelayed({ startTour() }, 350L)
    }

    /** 选片 sheet：平铺勾选 */
    private fun showPicker() {
        // Playback stops while picking. Taps change pickedNames at once; the set is stored and the
        // table refreshed only when the sheet closes.
        table.stop()
        val all = photos
        // A snapshot of the picks at opening, compared on dismiss to decide whether to re-lay the
        // picked roll.
        val before = pickedNames.toSet()
        var count: TextView? = null
        fun refreshCount() {
            count?.text = "已选 ${pickedNames.size} 张 · 点照片选上或取消"
        }
        val cnt = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
        }
        count = cnt
        val grid = GridLayout(this).apply { columnCount = 4 }
        // Four cells share the width minus 64 dp of padding, with 56 dp as the floor: 1080 px at
        // density 3 gives 222 px per cell.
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

            // Tiles show a check, full opacity and an accent outline when picked, and 0.8 opacity
            // with no outline otherwise.
            fun sync() {
                val on = p.name in pickedNames
                mark.visibility = if (on) View.VISIBLE else View.GONE
                img.alpha = if (on) 1f else 0.8f
                wrap.foreground = if (on) GradientDrawable().apply {
                    setStroke(dp(3), Style.ACCENT)
                } else null
            }
            sync()
            wrap.setOnClickListener {
                val s = pickedNames
                // The same remove-or-add toggle as toggleReject.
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
                pickedNames.clear()
                refreshCount()
                // Tiles, marks and grid children are added in the same order, so one index reaches
                // all three.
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
        // Cleared on dismiss, so the thumbnail loop stops and finished thumbnails aren't set on a
        // closed sheet.
        var alive = true
        later(loader) {
            // Thumbnails load one at a time on the loader in list order; a failed thumbnail is
            // skipped.
            for ((i, p) in all.withIndex()) {
                if (!alive) break
                val bmp = runCatching {
                    contentResolver.loadThumbnail(p.uri, Size(cell, cell), null)
                }.getOrNull() ?: continue
                runOnUiThread { if (alive) tiles[i].setImageBitmap(bmp) }
            }
        }
        Sheet(this, "选片", content, fixedHeight = 0.82f).apply {
            setOnDismissListener {
                alive = false
                prefs.edit().putStringSet("picked", pickedNames.toSet())
                    .apply()
                // 自选里挑的变了：重排显示
                if (pickedMode && pickedNames != before && rollIndex >= 0) {
                    showRoll(rollIndex, firstEntry = true)
                }
                updateShelf()
            }
        }.show()
    }

    private fun filmLabel(p: Photos.Photo): String {
        val f = Photos.filmOf(p)
        return when {
            // An empty film name shows "PHOTO ALL" and "直出" shows "DIGITAL"; any other film goes
            // through CanisterView.displayName.
            f.isEmpty() -> "PHOTO ALL"
            f == "直出" -> "DIGITAL"
            else -> CanisterView.displayName(f)
        }
    }

    /** 刷新标题、副标题与工具按钮状态 */
    private fun updateLabels() {
        // With no roll the title is reset and the clean button hidden.
        val items = shownRoll() ?: run {
            title.text = "观片台"
            subtitle.text = ""
            clean.visibility = View.INVISIBLE
            return
        }
        // Example: roll index 0 with 36 frames shows "ROLL 01 · 36 EXP"; picked mode shows the
        // picked count instead.
        title.text = if (pickedMode) "自选 · %d 张".format(items.size)
        else "ROLL %02d · %d EXP".format(rollIndex + 1, items.size)
        val cur = table.current
        // The favourite and reject counts cover the frames on the table, which the clean button
        // also acts on.
        val fav = table.frames.count { it.photo.favorite }
        val rej = table.frames.count { it.photo.name in rejectedNames }
        subtitle.text = buildString {
            // The current frame's number is padded to two digits and followed by the roll size and
            // the film label in upper case.
            if (cur != null) append(
                "%02d / %d · %s".format(cur.number, items.size, filmLabel(cur.photo).uppercase())
            )
            append("  ♥ $fav  ✕ $rej")
        }
        clean.text = "清理排除 $rej"
        // With no rejects the capsule skin removes the button, while other skins keep its space.
        clean.visibility =
            if (rej > 0) View.VISIBLE else if (LightboxLook.capsule) View.GONE else View.INVISIBLE
        heart.set(Icon.Kind.HEART, if (cur?.photo?.favorite == true) "已收藏" else "收藏", cur?.photo?.favorite == true)
        // Both tools follow the current frame and turn off when there is none.
        reject.set(Icon.Kind.CROSS, if (cur?.photo?.name in rejectedNames) "已排除" else "排除", cur?.photo?.name in rejectedNames)
    }

    /** Picked = the curated "自选" set, drawn live from the global picks; its chip is only shown when rolls exist. */
    private fun updateShelf() {
        shelf.removeAllViews()
        // The picked chip exists only when there are rolls, so roll chip i sits at child i + 1.
        if (rolls.isNotEmpty()) {
            val picked = Button(this).apply {
                text = if (pickedNames.isEmpty()) "自选" else "自选 ${pickedList().size}"
                isAllCaps = false
                setSingleLine(true)
                textSize = 12f
                stateListAnimator = null
                Style.compact(this, 12f)
                Style.pressable(this)
                // A chip that isn't chosen uses the skin's key drawable when there is one; the
                // chosen chip and the fallback use a surface in accent or hairline colors.
                background = (if (!pickedMode) LightboxLook.key(resources.displayMetrics.density, 15f) else null)
                    ?: Style.surface(this@LightboxActivity, if (pickedMode) Style.ACCENT else 0, 15f,
                        if (pickedMode) 0 else Style.ACCENT)
                setTextColor(if (pickedMode) Style.ON_ACCENT else Style.ACCENT)
                typeface = LightboxLook.labelFace(Style.medium)
                if (LightboxLook.capsule) classicChip(this, pickedMode, true)
                contentDescription = "自选：只放挑出的照片"
                // Outside picked mode the chip enters it; inside, it reopens the picker.
                setOnClickListener { if (!pickedMode) showPicked(true) else showPicker() }
            }
            shelf.addView(picked, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (LightboxLook.capsule) 32 else 30)).apply {
                    marginEnd = dp(if (LightboxLook.capsule) 8 else 10)
            })
        }
        rolls.forEachIndexed { i, r ->
            val on = i == rollIndex && !pickedMode
            val chip = Button(this).apply {
                text = String.format("ROLL %02d", i + 1)
                isAllCaps = false
                setSingleLine(true)
                textSize = 12f
                stateListAnimator = null
                Style.compact(this, 12f)
                Style.pressable(this)
                Style.numeric(this)
                background = (if (!on) LightboxLook.key(resources.displayMetrics.density, 15f) else null)
                    ?: Style.surface(this@LightboxActivity, if (on) Style.TEXT else 0, 15f,
                        if (on) 0 else Style.HAIRLINE)
                setTextColor(if (on) Style.BG else Style.TEXT_2)
                typeface = LightboxLook.labelFace(if (on) Style.medium else Style.regular)
                if (LightboxLook.capsule) classicChip(this, on, false)
                contentDescription = "第 ${i + 1} 卷，${r.size} 张"
                // From picked mode a roll chip returns to that roll; in roll mode only a different
                // roll is shown.
                setOnClickListener { if (pickedMode) showPicked(false, i) else if (i != rollIndex) showRoll(i, true) }
            }
            shelf.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(if (LightboxLook.capsule) 32 else 30)).apply { marginEnd = dp(6) }) // tighter chip gap
        }
        // Classic signature: the newly-chosen chip blooms once. Fires only on a real chosen change —
        // not the initial layout (the -2 seed) or reduce-motion — so the sheet settles quietly.
        val chosen = if (pickedMode) 0 else rollIndex + 1
        // Only capsule, only after the first layout, only when the chosen chip actually changes,
        // and only with animators enabled.
        if (LightboxLook.capsule && shelfChosen != -2 && chosen != shelfChosen &&
            ValueAnimator.areAnimatorsEnabled()) {
            shelf.getChildAt(chosen)?.let { chip ->
                chip.scaleX = 0.86f; chip.scaleY = 0.86f
                chip.animate().scaleX(1f).scaleY(1f).setDuration(420)
                    .setInterpolator(OvershootInterpolator(2.2f)).start()
            }
        }
        shelfChosen = chosen
        // Posted so chip positions are measured; the chosen chip is centered, with the scroll
        // clamped at 0 for chips near the start.
        shelf.post {
            val child = shelf.getChildAt(if (pickedMode) 0 else rollIndex + 1) ?: return@post
            shelfScroll.smoothScrollTo((child.left - shelfScroll.width / 2 + child.width / 2).coerceAtLeast(0), 0)
        }
    }

    private fun iconButton(kind: Icon.Kind, description: String, onClick: () -> Unit): ImageView =
        ImageView(this).apply {
            contentDescription = description
            // Capsule buttons get an ink icon on glass with 10 dp padding; other skins get a
            // text-colored icon on the key or surface with 13 dp.
            if (LightboxLook.capsule) {
                setImageDrawable(Icon(kind, LightboxLook.ink, 1.7f))
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = LightboxLook.glass(resources.displayMetrics.density, 0x1FFFFFFF)
                Style.pressable(this)
                setOnClickListener { onClick() }
            } else {
                setImageDrawable(Icon(kind, Style.TEXT))
                setPadding(dp(13), dp(13), dp(13), dp(13))
                background = LightboxLook.key(resources.displayMetrics.density)
                    ?: Style.surface(this@LightboxActivity, 0, 24f)
                setOnClickListener { onClick() }
            }
        }

    /** Capsule skin: restyles a shelf chip as glass; [gold] tints the unchosen label with the accent. */
    private fun classicChip(b: TextView, on: Boolean, gold: Boolean) {
        // A chosen chip gets a stronger glass tint and the chosen ink; otherwise the accent when
        // gold is set, or the soft ink.
        b.background = LightboxLook.glass(resources.displayMetrics.density,
            if (on) 0x4DFFFFFF else 0x14FFFFFF)
        b.setTextColor(if (on) LightboxLook.chosenInk else if (gold) LightboxLook.accent else LightboxLook.inkSoft)
        b.typeface = LightboxLook.labelFace(Style.medium)
        b.textSize = 13f
        b.letterSpacing = 0.01f
        b.setPadding(dp(14), 0, dp(14), 0)
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which becomes 39.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /**
     * A toolbar button whose view the activity adds to the tools row; set changes its icon, label
     * and highlight after creation.
     */
    private inner class Tool(kind: Icon.Kind, label: String, onClick: () -> Unit) {
        // Capsule skin: every tool is a glass pill carrying only its label.
        private val pill = LightboxLook.capsule
        private val icon = ImageView(this@LightboxActivity)
        private val text = TextView(this@LightboxActivity).apply {
            // Capsule tools carry a 13.5 sp label only; other skins get a 10 sp label under a 26
            // dp icon.
            textSize = if (pill) 13.5f else 10f; gravity = Gravity.CENTER; maxLines = 1
            typeface = LightboxLook.labelFace(if (pill) Style.medium else typeface)
        }
        val view = LinearLayout(this@LightboxActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            if (pill) {
                background = LightboxLook.glass(resources.displayMetrics.density, 0x14FFFFFF)
                Style.pressable(this)
                addView(text, LinearLayout.LayoutParams(-2, -2))
            } else {
                // Other skins keep the small key face or surface, icon above label.
                background = LightboxLook.key(resources.displayMetrics.density, 14f)
                    ?: Style.surface(this@LightboxActivity, 0, 14f)
                if (LightboxLook.skinned) setPadding(0, dp(4), 0, dp(4))
                Style.pressable(this)
                addView(icon, LinearLayout.LayoutParams(dp(26), dp(26)))
                addView(text, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            }
            setOnClickListener { onClick() }
        }
        // The label is empty at this point, so the first set never plays the label animation.
        init { set(kind, label, false) }
        fun set(kind: Icon.Kind, label: String, on: Boolean) {
            // Ink by default, accent only when highlighted; a highlighted heart is drawn filled.
            icon.setImageDrawable(Icon(kind, if (on) Style.ACCENT else Style.TEXT, 1.7f, on && kind == Icon.Kind.HEART))
            // An animation is due only under the capsule skin, when a label was already shown and
            // the new one differs.
            val changed = pill && text.text.isNotEmpty() && text.text.toString() != label; text.text = label
            text.setTextColor(if (pill) { if (on) LightboxLook.accent else LightboxLook.ink } else if (on) Style.ACCENT else Style.TEXT_2)
            // The new label rises 6 dp and fades in over 260 ms, unless the system has animations
            // off.
            if (changed && android.animation.ValueAnimator.areAnimatorsEnabled()) {
                text.alpha = 0f; text.translationY = dp(6).toFloat()
                text.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(android.view.animation.DecelerateInterpolator(1.8f)).start()
            }
            view.contentDescription = label // stable accessibility name
        }
    }

    /**
     * A round color swatch for the off-color picker; changing color or on repaints it at once.
     */
    private class ColorDot(context: Context, color: Int) : android.view.View(context) {
        var color = color; set(v) { field = v; invalidate() }
        var on = false; set(v) { field = v; invalidate() }
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: android.graphics.Canvas) {
            val w = width.toFloat(); val h = height.toFloat(); val d = resources.displayMetrics.density
            val r = minOf(w, h) / 2f
            paint.style = android.graphics.Paint.Style.FILL; paint.color = color
            // The fill and a hairline ring sit 6 dp inside the view's radius; the selection ring
            // is drawn 2 dp inside, outside the fill.
            canvas.drawCircle(w / 2f, h / 2f, r - 6f * d, paint)
            paint.style = android.graphics.Paint.Style.STROKE; paint.strokeWidth = 1f * d
            paint.color = Style.HAIRLINE; canvas.drawCircle(w / 2f, h / 2f, r - 6f * d, paint)
            if (on) { paint.strokeWidth = 2f * d; paint.color = Style.TEXT; canvas.drawCircle(w / 2f, h / 2f, r - 2f * d, paint) }
        }
    }
}

/**
 * The same "magnification" key that onCreate reads when setting up the table.
 */
private const val KEY_MAGNIFICATION = "magnification"
/**
 * Key in the "coach" prefs that maybeTour checks and clearCoachAndMark sets.
 */
private const val COACH_SEEN = "lightbox"
/**
 * Roll index used when there are no rolls.
 */
private const val NO_ROLL = -1
/**
 * Request code for the trash confirmation; onActivityResult matches it.
 */
private const val REQUEST_TRASH = 2
/**
 * Milliseconds of no touches before the landscape bars hide again; showBars uses the same 3000.
 */
private const val TOOLBAR_IDLE = 3000L
