package org.raldavel.film.gallery

import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.RotateHint
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Style

/**
 * 透写台：片卷大图预览，台面（单帧）与联排两种模式。
 */
class LightboxActivity : Activity() {
    private var favoritesOnly = false
    private var film: String? = null
    private var privateOnly = false              // 从私密相册进来 → 只浏览私密集
    private var rollIndex = -1                   // 当前片卷位置
    private var backdrop: LightboxLook.Backdrop? = null  // 胶囊皮肤下垫在界面后面的背景
    private lateinit var table: LightTable
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var hiRes: LightTable.HiRes
    private lateinit var modes: Segmented
    private lateinit var tools: LinearLayout     // 底部工具条
    private lateinit var modeBar: LinearLayout   // 顶栏模式控件区
    private lateinit var topBar: LinearLayout
    private lateinit var topMiddle: LinearLayout
    private lateinit var clean: Button
    internal lateinit var root: LinearLayout
    private lateinit var pickButton: TextView    // 选片（选片模式才显示）
    private lateinit var empty: TextView         // 空态提示
    private lateinit var lampButton: ImageView   // 背光开关
    private lateinit var housing: FrameLayout    // 台面外框
    private lateinit var tableFrame: FrameLayout // 台面画面层
    private var chosen = 0   // 请求的屏幕方向
    private var pendingMode = LightTable.Mode.TABLE
    private var immersive = false
    private lateinit var immersiveHint: TextView  // 沉浸提示条
    private lateinit var shelfScroll: HorizontalScrollView  // 架子的横向滚动
    private lateinit var shelf: LinearLayout
    private var pickedMode = true                // 仅看选中
    private var tableCorner = 0f                 // 台面圆角
    private var housingLook: Drawable? = null    // 台面外框当前背景
    private lateinit var heart: Tool             // 收藏
    private lateinit var reject: Tool            // 排除
    private lateinit var haptics: Haptics        // 触觉反馈
    private lateinit var loupe: Tool             // 放大镜
    private lateinit var play: Tool              // 播放
    private lateinit var settingsTool: Tool      // 设置
    internal lateinit var rotateHint: RotateHint // 旋转提示
    private lateinit var rejectedNames: MutableSet<String>  // 排除的照片名
    private lateinit var hiddenNames: MutableSet<String>    // 隐藏的照片名

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the window and every view built below
        // pick it up.
        Style.applyTheme(this, LightboxLook.theme(this))
        super.onCreate(savedInstanceState)
        favoritesOnly = intent.getBooleanExtra("favorites", false)
        film = intent.getStringExtra("film")
        privateOnly = intent.getBooleanExtra("private", false)
        // With no saved state, or no "roll" key, this falls back to -1.
        rollIndex = savedInstanceState?.getInt("roll", -1) ?: -1
        // The set from preferences is copied before it is edited, because a set returned by
        // getStringSet must not be modified in place. The default is non-null, so the !! cannot
        // fail.
        rejectedNames = getMarks().getStringSet("rejected", emptySet())!!.toMutableSet()
        hiddenNames = getMarks().getStringSet("hidden", emptySet())!!.toMutableSet()
        val settings = SettingsStore(this)
        haptics = Haptics(window.decorView) { settings.haptics.get() }
        hiRes = LightTable.HiRes(this)
        table = LightTable(this).apply {
            hiRes = this@LightboxActivity.hiRes
            magnification = getPrefs().getFloat("magnification", 3f)
            lensSize = getPrefs().getFloat("lens_size", 0.35f)
            offColor = getPrefs().getInt("off_color", LightboxLook.offDefault(OFF_COLORS[0].second))
            // The table's own default pencil colour is passed through the skin, not read from
            // preferences.
            pencilColor = LightboxLook.pencil(pencilColor)
            brightness = getPrefs().getInt("brightness", 100)
            borders = getPrefs().getBoolean("borders", true)
            secondsPerFrame = getPrefs().getFloat("seconds", 6f)
            stripHorizontal = getPrefs().getBoolean("strip_horizontal", false)
            // These lambdas read the table field only when they are invoked. By then the apply
            // block has returned and the field is assigned.
            onOpen = { onTableOpen(table, it) }
            setLamp(false, false)
            filmName = { filmNameOf(it) }
            rejected = { isRejected(it) }
            fullSize = { fullSizeOf(it) }
            onCurrent = { onCurrentChanged(it) }
            onDoubleTap = { onTableDoubleTap(table, it) }
            onDoubleTapBlank = { toggleImmersive() }
            onArranged = { onTableArranged(table) }
            onPlaying = { onPlayingChanged(it) }
            onLoupe = { onLoupeChanged(it) }
            onTick = { onAutoplayTick() }
        }
        title = TextView(this).apply {
            textSize = 16f
            typeface = Style.medium
            setTextColor(Style.TEXT)
            gravity = Gravity.CENTER
            Style.numeric(this)
            // The skin's face is derived from the typeface already set above, so it must come
            // after Style.numeric. The 18f size overrides the 16f only under a skin.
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
            // This one value is both width and height, giving square buttons: 40dp under the
            // capsule skin and 48dp otherwise.
            val corner = dp(if (capsule) 40 else 48)
            // 胶囊皮肤下顶栏只浮两个圆钮
            if (capsule) setPadding(dp(12), 0, dp(12), 0)
            addView(iconButton(Icon.Kind.BACK, "返回") { onBackPressed() }, LinearLayout.LayoutParams(corner, corner))
            val middle = LinearLayout(this@LightboxActivity).also { topMiddle = it }.apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                // Under the capsule skin the title and subtitle are not attached here, and
                // topMiddle stays empty.
                if (!capsule) { addView(title); addView(subtitle) }
            }
            addView(middle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(lampButton, LinearLayout.LayoutParams(corner, corner))
        }
        modes = Segmented(this, listOf("台面", "联排")).apply {
            onPick = { onModePicked(it) }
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
            setOnClickListener { togglePicked() }
            visibility = View.GONE
        }
        clean = Button(this).apply {
            // The Button minimums are zeroed so it sizes to its text plus the 10dp side padding.
            isAllCaps = false; isSingleLine = true; minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
            Style.textButton(this, 13f)
            setOnClickListener { onClean() }
            // INVISIBLE rather than GONE keeps the button's space reserved, so neighbours in the
            // bar do not shift when it appears.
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
            // It starts fully transparent but stays laid out, so it can be faded in without a
            // relayout.
            alpha = 0f  // 初始隐藏
        }
        // 台面外框：皮肤没给外框时用深色渐变圆角带描边
        housing = FrameLayout(this).apply {
            background = LightboxLook.housing(resources.displayMetrics.density) ?: GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF3A3B3C.toInt(), 0xFF232425.toInt()),
            ).apply { cornerRadius = dp(16).toFloat(); setStroke(dp(1), 0xFF4B4C4D.toInt()) }
            setPadding(dp(7), dp(7), dp(7), dp(7))
            tableFrame = FrameLayout(this@LightboxActivity).apply {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // tableCorner is read on every outline query. After changing it, the
                        // outline has to be invalidated for the new radius to show.
                        outline.setRoundRect(0, 0, view.width, view.height, tableCorner)
                    }
                }
                clipToOutline = true
                // Children are added in z-order: the table at the bottom, then the empty hint, the
                // immersive hint, and the rotate button on top.
                addView(table, FrameLayout.LayoutParams(-1, -1))
                addView(empty, FrameLayout.LayoutParams(-1, -1))
                addView(immersiveHint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(14) })
                rotateHint = RotateHint(this@LightboxActivity).apply { visibility = View.GONE; setOnClickListener { toggleOrientation() } }
                addView(rotateHint, FrameLayout.LayoutParams(dp(96), dp(96), Gravity.START or Gravity.BOTTOM))
            }
            addView(tableFrame, FrameLayout.LayoutParams(-1, -1))
            elevation = dp(3).toFloat()
        }
        // The capsule card replaces the default housing background and drops its elevation.
        if (LightboxLook.capsule) { housing.background = LightboxLook.card(resources.displayMetrics.density); housing.elevation = 0f }
        // This is read after the capsule override, so it holds the housing's final background.
        housingLook = housing.background
        shelf = LinearLayout(this).apply {
            setPadding(dp(14), dp(10), dp(14), dp(4)); gravity = Gravity.CENTER_VERTICAL
        }
        shelfScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            // The fading edge hints that the shelf scrolls further, since the scrollbar is hidden.
            isHorizontalFadingEdgeEnabled = true; setFadingEdgeLength(dp(28))  // 末端淡出提示可滑
            addView(shelf)
        }
        heart = Tool(Icon.Kind.HEART, "收藏") { toggleHeart() }
        reject = Tool(Icon.Kind.CROSS, "排除") { toggleReject() }
        loupe = Tool(Icon.Kind.LOUPE, "放大镜") { table.loupe = !table.loupe }
        play = Tool(Icon.Kind.PLAY, "播放") { togglePlay() }
        settingsTool = Tool(Icon.Kind.TUNE, "设置") { openSettings() }

        tools = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            if (LightboxLook.capsule) {
                setPadding(dp(18), dp(10), dp(18), dp(12))
                addView(LinearLayout(this@LightboxActivity).apply {
                    background = LightboxLook.glass(resources.displayMetrics.density, 0x1FFFFFFF)
                    setPadding(dp(4), dp(4), dp(4), dp(4))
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
            setOnApplyWindowInsetsListener { v, insets -> applyInsets(v, insets) }
        }

        // 旋转重建后从保存的状态恢复
        immersive = savedInstanceState?.getBoolean("immersive", false) ?: false
        chosen = savedInstanceState?.getInt("orientation", chosen) ?: chosen
        requestedOrientation = chosen
        watchOrientation()
        arrange()

        // Under the capsule skin, root is made transparent and stacked over the backdrop so the
        // backdrop shows through. The table's onFrame callback is connected only in this case.
        if (LightboxLook.capsule) {
            val backdrop = LightboxLook.Backdrop(this, table)
            this.backdrop = backdrop
            table.onFrame = { onTableFrame() }
            root.setBackgroundColor(Color.TRANSPARENT)
            setContentView(FrameLayout(this).apply {
                addView(backdrop, FrameLayout.LayoutParams(-1, -1))
                addView(root, FrameLayout.LayoutParams(-1, -1))
            })
        } else setContentView(root)

        // 恢复上次的模式
        val saved = getPrefs().getString("mode", "table")
        // A stored mode of "picked" turns picked mode on just as the on_picked flag does.
        // Otherwise pickedMode ends up false despite its initial true.
        pickedMode = getPrefs().getBoolean("on_picked", false) || saved == "picked"
        // Both "strip" and "picked" open the strip, and any other value or a missing key opens the
        // table. For example, "picked" selects segment 1, STRIP, and shows the pick button.
        val initial = if (saved == "strip" || saved == "picked") LightTable.Mode.STRIP else LightTable.Mode.TABLE
        modes.select(if (initial == LightTable.Mode.TABLE) 0 else 1, false)
        pickButton.visibility = if (pickedMode) View.VISIBLE else View.GONE
        // The mode is only recorded here. updateToolsForMode runs for it now, while the table
        // itself does not switch yet.
        pendingMode = initial
        updateLamp()
        updateToolsForMode(initial)
    }

}
