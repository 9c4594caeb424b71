/*
 * Holds the app's active color scheme as shared mutable state and styles the window, views and
 * drawables from it. apply or applyTheme must run first: they call use, which picks a built-in
 * palette or a skin from a code, then set the activity theme and system bar colors. The uppercase
 * color getters read palette on every access, so helpers called later pick up the new scheme,
 * while views styled earlier keep the colors they were given. The other helpers only set
 * properties on the view passed in and keep no state of their own.
 */
package org.raldavel.film.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.StateListAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.View
import android.view.WindowInsetsController
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.raldavel.film.R
import org.raldavel.film.settings.SettingsStore
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Photo All 界面主题：配色、字体与控件样式。
 */
object Style {

    /** 内置配色表：四套深色 + 一套相纸（索引 2）。 */
    val palettes = listOf(
        Palette("暗盒", 0xFF0B0B0A.toInt(), 0xFF171615.toInt(), 0xFF22201E.toInt(),
            0xFF2C2A27.toInt(), 0xFFF3EFE7.toInt(), 0xFFA8A29A.toInt(), 0xFF5E5953.toInt(),
            0xFFF2B544.toInt(), 0xFF0B0B0A.toInt(), 0xD90B0B0A.toInt(), false),
        Palette("暗房红灯", 0xFF000000.toInt(), 0xFF140504.toInt(), 0xFF230907.toInt(),
            0xFF3A0E0A.toInt(), 0xFFFF6A55.toInt(), 0xFFD9503C.toInt(), 0xFF6A1E15.toInt(),
            0xFFFF3B22.toInt(), 0xFF000000.toInt(), 0xD9000000.toInt(), false),
        Palette("相纸", 0xFFEFEAE0.toInt(), 0xFFE2DBCD.toInt(), 0xFFD4CBB9.toInt(),
            0xFFC9C0AE.toInt(), 0xFF1B1A18.toInt(), 0xFF5E574D.toInt(), 0xFF9A9286.toInt(),
            0xFF9A360B.toInt(), 0xFFFFFFFF.toInt(), 0xD90B0B0A.toInt(), true),
        Palette("黄铜", 0xFF161813.toInt(), 0xFF20231C.toInt(), 0xFF2B2F25.toInt(),
            0xFF363A2F.toInt(), 0xFFECE6D6.toInt(), 0xFFA9A390.toInt(), 0xFF5F5C50.toInt(),
            0xFFC9A45C.toInt(), 0xFF161813.toInt(), 0xD9101210.toInt(), false),
        Palette("冷银", 0xFF0E1012.toInt(), 0xFF171A1D.toInt(), 0xFF21252A.toInt(),
            0xFF2B3036.toInt(), 0xFFEEF1F4.toInt(), 0xFF9AA3AD.toInt(), 0xFF525A63.toInt(),
            0xFF8CC8E6.toInt(), 0xFF0E1012.toInt(), 0xD90E1012.toInt(), false),
    )

    /** 当前调色板。换肤只换这一处。 */
    var palette = palettes[0]
        /**
         * Only use assigns palette and themeIndex, so the two always change together.
         */
        private set

    /** 当前主题索引（palettes 之外的索引指向自定义皮肤）。 */
    var themeIndex = 0
        /**
         * themeIndex keeps the raw code, only raised to 0 if negative, while palette clamps the
         * code to the list, so the two differ for skin codes.
         */
        private set

    /** 窗口与系统栏底色。 */
    val BG get() = palette.bg
    /** 块面底色：按钮、卡片。 */
    val SURFACE get() = palette.surface
    /** 更高一层的块面，用于强调与选中。 */
    val SURFACE_2 get() = palette.surface2

    /** 画幅线与轻分隔。 */
    val HAIRLINE get() = palette.hairline

    /**
     * TEXT is the primary text color; the helpers below use TEXT_2 for secondary and inactive text
     * and TEXT_3 for disabled text.
     */
    val TEXT get() = palette.text
    val TEXT_2 get() = palette.text2
    val TEXT_3 get() = palette.text3

    /** 重音色：选中、激活的开关。 */
    val ACCENT get() = palette.accent
    val ON_ACCENT get() = palette.onAccent

    /** 遮罩色 */
    val SCRIM get() = palette.scrim

    /** 无衬线体。 */
    val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    /** 读取已存主题（并迁移旧版皮肤设置）后应用。 */
    fun apply(activity: Activity) {
        // 一次性迁移：旧版把皮肤存在 app.skin，迁到 app.theme 后删除旧键。
        val store = SettingsStore(activity)
        // The stored theme is read as a number and truncated with toInt.
        var code = store.get("app.theme").toInt()
        val prefs = activity.getSharedPreferences("film-settings", Activity.MODE_PRIVATE)
        // A missing key yields the default 0, so installs without the legacy setting skip the
        // migration.
        val legacy = prefs.getFloat("app.skin", 0f).toInt()
        if (legacy > 0) {
            // 旧版皮肤 n → 现方案 palettes.size + n - 1
            code = palettes.size + legacy - 1
            prefs.edit().remove("app.skin").apply()  // 一次性迁移，干净收尾
            // The converted code is saved under app.theme, so storedTheme and later launches find
            // it without the legacy key.
            store.set("app.theme", code.toFloat())
        }
        // Runs whether or not a migration happened.
        applyTheme(activity, code)
    }

    /**
     * Example: code 2 gives palettes[2] and Skin.load(0); code 6 first clamps to palettes[4],
     * keeps themeIndex 6 and calls Skin.load(2); a negative code gives palettes[0] and themeIndex
     * 0. A non-null result from Skin.load replaces the palette whatever the code.
     */
    fun use(code: Int) {
        palette = palettes[code.coerceIn(0, palettes.lastIndex)]
        themeIndex = code.coerceAtLeast(0)
        // 自定义皮肤（palettes 之外的索引）整套替换调色板。
        val skin = Skin.load(if (code >= palettes.size) code - palettes.size + 1 else 0)
        if (skin != null) {
            palette = skin
        }
    }

    /**
     * Reads the saved code without applying it or running the legacy migration.
     */
    fun storedTheme(context: Context): Int {
        return SettingsStore(context).get("app.theme").toInt()
    }

    /** 应用一套配色：切换主题、窗口底色与系统栏。 */
    fun applyTheme(activity: Activity, code: Int) {
        // use must come first so the light flag and BG read below come from the new palette.
        use(code)
        // 浅色调色板用浅色主题。
        activity.setTheme(
            if (palette.light) R.style.FilmThemeLight
            else R.style.FilmTheme
        )
        // The window background and both system bars get the same BG, so the bars blend with the
        // content.
        activity.window.setBackgroundDrawable(ColorDrawable(BG))
        activity.window.navigationBarColor = BG
        activity.window.statusBarColor = BG
        // setSystemBarsAppearance changes only the bits named in mask, so passing mask as the
        // value turns both light-bar flags on for a light palette, and 0 turns both off.
        val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        val deco = activity.window.decorView
        // Deferred through the decor view's message queue, and insetsController may still be null,
        // in which case nothing changes; palette is read when the block runs, so a later use call
        // before then decides the appearance.
        deco.post {
            val c = activity.window.insetsController
            if (c != null) {
                c.setSystemBarsAppearance(if (palette.light) mask else 0, mask)
            }
        }
    }

    /**
     * Rounds to the nearest pixel, unlike StudioPanel's truncation: at density 2.625, 0.75dp gives
     * 1.97, which rounds to 2.
     */
    fun dp(context: Context, v: Float): Int =
        (context.resources.displayMetrics.density * v).roundToInt()
    /**
     * Converts the Int and delegates to the Float version.
     */
    fun dp(context: Context, v: Int): Int = dp(context, v.toFloat())

    /** 块面：填充色 + 可选细描边，带按压涟漪。 */
    fun surface(context: Context, fill: Int = SURFACE, radiusDp: Float = 8f, stroke: Int = 0): Drawable {
        val shape = GradientDrawable().apply {
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fill)
            // A stroke color of 0 means no border; when there is one, max keeps it at least 1 px,
            // because at density 1 the 0.75dp width rounds to 1.
            if (stroke != 0) setStroke(max(1, dp(context, 0.75f)), stroke)
        }
        // The opaque mask has the same radius, so the ripple stays inside the rounded shape. The
        // ripple color puts alpha 0x33 (51 of 255) over TEXT's RGB, e.g. TEXT 0xFFF3EFE7 gives
        // 0x33F3EFE7.
        val mask = GradientDrawable().apply {
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(Color.WHITE)
        }
        // 按压涟漪：文字色，约 20% 不透明度。
        return RippleDrawable(ColorStateList.valueOf(0x33 shl 24 or (TEXT and 0x00FFFFFF)),
                              shape, mask)
    }

    /** 按压时轻微缩小，松开回弹。 */
    fun pressable(view: View) {
        // Pressing shrinks the view to 95% in 90 ms; release returns it to full size in 180 ms.
        val down = 0.95f
        val pressIn = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, down),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, down)
        ).setDuration(90)
        val release = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f)
        ).setDuration(180)
        // Tension 2 makes the release pass scale 1 before settling back, which gives the bounce.
        release.interpolator = OvershootInterpolator(2f)
        val anim = StateListAnimator()
        anim.addState(intArrayOf(android.R.attr.state_pressed), pressIn)
        // StateListAnimator runs the first entry that matches, and the empty state set matches
        // every state, so it must be added after the pressed entry.
        anim.addState(intArrayOf(), release)
        // This replaces any animator already on the view; button and textButton set
        // stateListAnimator to null, so calling them afterwards removes this effect.
        view.stateListAnimator = anim
    }

    /** 去掉字体内边距与内建最小尺寸，只留水平内边距，单行省略。 */
    fun compact(b: TextView, horizontalDp: Float = 12f) {
        // TextView's minHeight and minWidth and View's minimumHeight and minimumWidth are separate
        // floors, so all four are cleared to let the view shrink to its text.
        b.includeFontPadding = false
        b.minHeight = 0
        b.minimumHeight = 0
        b.minWidth = 0
        b.minimumWidth = 0
        // Vertical padding is 0, so the height comes only from the text and the layout params.
        b.setPadding(dp(b.context, horizontalDp), 0, dp(b.context, horizontalDp), 0)
        b.gravity = android.view.Gravity.CENTER
        b.isSingleLine = true
        // Long labels are cut with an ellipsis at the end instead of wrapping.
        b.ellipsize = TextUtils.TruncateAt.END
    }

    /** 等宽数字（tnum）。 */
    fun numeric(view: TextView) = view.setFontFeatureSettings("tnum")

    /** 普通按钮：块面底 + medium 字，数字等宽。 */
    fun button(b: Button, sizeSp: Float = 13f) {
        b.includeFontPadding = false
        // Uses surface's defaults: SURFACE fill, 8dp radius and no border, with a new drawable for
        // each call.
        b.background = surface(b.context)
        b.setTextColor(TEXT_2)
        b.textSize = sizeSp
        b.typeface = medium
        b.isAllCaps = false
        // Clearing the state animator and elevation removes the platform button's shadow and press
        // lift.
        b.stateListAnimator = null
        b.elevation = 0f
        numeric(b)
    }

    /** 次要动作：透明底 + medium 字。 */
    fun textButton(b: Button, sizeSp: Float = 14f) {
        b.includeFontPadding = false
        // The transparent fill shows no block but keeps the rounded press ripple.
        b.background = surface(b.context, Color.TRANSPARENT)
        b.setTextColor(TEXT)
        b.textSize = sizeSp
        b.typeface = medium
        b.isAllCaps = false
        b.stateListAnimator = null
        b.elevation = 0f
    }

    /** 开关态文字：开 = 重音色，关 = 次级灰。 */
    fun active(view: TextView, on: Boolean) {
        view.setTextColor(if (on) ACCENT else TEXT_2)
    }

    /** 选中 = 高一层块面 + 重音色，其余 = 透明底。 */
    fun selected(b: Button, chosen: Boolean) {
        // An 18dp radius with no border; rebuilt on each call, so toggling chosen replaces the
        // whole background.
        b.background = surface(b.context, if (chosen) SURFACE_2 else Color.TRANSPARENT, 18f, 0)
        b.setTextColor(if (chosen) ACCENT else TEXT_2)
    }

    /** 可用 = normal 字色，禁用 = TEXT_3。 */
    fun enabled(view: TextView, on: Boolean, normal: Int = TEXT) {
        // The default normal is read from the palette when enabled is called.
        view.setTextColor(if (on) normal else TEXT_3)
    }

    fun sectionTitle(view: TextView) {
        view.textSize = 11f
        // 11sp text with 0.12em letter spacing marks small, widely spaced section labels.
        view.letterSpacing = 0.12f
        view.typeface = medium
        view.setTextColor(TEXT_2)
    }

    /** 细分隔线。 */
    fun hairline(context: Context): View = View(context).apply { setBackgroundColor(HAIRLINE) }

    /** 自绘快门钮，材质跟随当前内置配色。 */
    fun shutter(context: Context): Drawable = ShutterFace(
        context.resources.displayMetrics.density,
        ShutterFace.materials[palettes.indexOf(palette).coerceIn(0, ShutterFace.materials.lastIndex)],
    )

    fun slider(seek: SeekBar) {
        // Progress and thumb share TEXT, and the unfilled track uses HAIRLINE.
        seek.progressTintList = ColorStateList.valueOf(TEXT)
        seek.progressBackgroundTintList = ColorStateList.valueOf(HAIRLINE)
        seek.thumbTintList = ColorStateList.valueOf(TEXT)
    }

    fun switch_(sw: Switch) {
        // ColorStateList takes the first matching entry, so the checked state is listed before the
        // empty default.
        val s = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        // When checked, the thumb is TEXT and the track ACCENT; when unchecked, they are TEXT_2
        // and HAIRLINE.
        sw.thumbTintList = ColorStateList(s,
            intArrayOf(TEXT, TEXT_2))
        sw.trackTintList = ColorStateList(s,
            intArrayOf(ACCENT, HAIRLINE))
    }
}
