/*
 * Builds a full-screen "what's new" page in code: a gradient banner, one numbered card per change
 * entry and a footer hint, all in a scrolling column between a header bar and a fixed start
 * button. The companion object stores the last shown version string in shared preferences, so
 * callers can check seen before calling open. onCreate records the version as seen, builds the
 * views, then either plays the staggered entrance or, when restored from saved state, just shows
 * the backdrop at full opacity. Every exit path (the start button, "完成" and back) goes through
 * leave, which animates everything out and finishes the activity only when the backdrop fade ends.
 */
package org.raldavel.film.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.raldavel.film.ui.Style

/**
 * 「更新内容」页：口号台、变更卡片与「开始使用」，进出场时逐张错落地动画。
 */
class WhatsNewActivity : Activity() {

    companion object {
        /** 当前版本号，看过与否以此比对。 */
        const val VERSION = "0.3.0"
        /**
         * Name of the preferences file; its single key "seen" holds the version string last
         * recorded by markSeen.
         */
        private const val PREFS = "whats_new"

        /** 口号台上的本版要点。 */
        private val CHIPS = listOf("调参台", "观片台", "更多 RAW")

        /**
         * 变更清单。new 标 NEW；link 是署名区，附作者与可点开的仓库地址；
         * marks 是要在正文里加深标出的关键词/短语（对不上正文文本即静默跳过）。
         */
        private val CHANGES = listOf(
            Change("胶片引擎",
                "每道工序重新校准。白是相纸的白，黑得干净，中灰不动；反转片更浓，亮处有晕，二十种胶卷各有其粒。",
                new = false, marks = listOf("白是相纸的白", "各有其粒")),
            Change("调参台",
                "看不懂参数，也能调出自己的胶片。原片与成片隔着一道线对望，参数每动一格，画面便应声而变。标准讲白话，Pro 见全貌；调好的一套可存为预设，在拍摄设置里随手切换。",
                new = true, marks = listOf("应声而变")),
            Change("观片台",
                "把照片摊在灯箱上：台面随手摆，联排缓缓放，自选只留心头好，放大镜下看颗粒。看罢一键收回片盒；不要的清出台面，相册里依旧安在。底色、片边、镜片皆可自定，五种外观任选。",
                new = true, marks = listOf("自选", "一键收回片盒", "五种外观")),
            Change("胶卷架",
                "每一卷都立在 3D 架上，附一页手记：它的色彩脾性，适合的光与景，拍与冲的诀窍。",
                new = true, marks = listOf("一页手记")),
            Change("预设",
                "把顺手的胶卷、相纸与调子收成一套。长按「工具」，滑过去，松手即换。",
                new = true, marks = listOf("松手即换")),
            Change("柔光镜与滤镜",
                "柔焦、黑柔、泛光重新调过，光从亮处轻轻晕开。新添 UV 与 IR 截止。",
                new = true, marks = listOf("UV 与 IR 截止")),
            Change("导入冲洗",
                "导入的照片，按原图尺寸冲出。",
                new = false, marks = listOf("原图尺寸")),
            Change("更多 RAW",
                "单反与微单的 RAW（NEF、CR3、ARW、RAF……）和三星 Expert RAW，都能送进暗房冲洗。选直出，便是相册里的那一张。",
                new = true, marks = listOf("三星 Expert RAW")),
            Change("镜头与取景",
                "变焦尺随指拨动，焦段可自定；RAW 只认主摄，不以假乱真。旁轴目镜里，读数就在眼前，画面也更顺滑。",
                new = false, marks = listOf("不以假乱真")),
            Change("日志",
                "出了问题，设置底部的「日志」复制一份寄给开发者。只有机型与出错记录，不带走一张照片。",
                new = true, marks = listOf("寄给开发者")),
            Change("许可证", "以 CC BY-NC 4.0 发布：可自由使用、修改与分享，须署名，不得商用。",
                new = false, link = true, marks = listOf("CC BY-NC 4.0")),
        )

        /** 以无转场动画打开本页。 */
        fun open(from: Activity) {
            // Zero for both the enter and exit animation resources means no window transition, so
            // the motion played by arrive is the only entrance the user sees.
            from.startActivity(Intent(from, WhatsNewActivity::class.java),
                ActivityOptions.makeCustomAnimation(from, 0, 0).toBundle())
        }

        /** 当前版本是否看过。 */
        fun seen(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("seen", null) == VERSION

        /** 记下看过这一版——进入本页即记。 */
        fun markSeen(context: Context) {
            // seen compares the stored string with VERSION by equality, so with nothing stored yet
            // (null) or after VERSION changes to any other value, seen returns false until this
            // runs again; apply writes to disk asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("seen", VERSION).apply()
        }

        /** NEW 小标：窄体粗字，强调色圆角底。 */
        fun newTag(context: Context): TextView {
            // Dimensions are density times dp, truncated by toInt; at density 2.75 the 1.5
            // vertical padding becomes 4.125, so 4 px.
            val f = context.resources.displayMetrics.density
            return TextView(context).apply {
                text = "NEW"
                textSize = 9.5f
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
                letterSpacing = 0.08f
                setTextColor(Style.ON_ACCENT)
                setPadding((6 * f).toInt(), (1.5f * f).toInt(), (6 * f).toInt(), (1.5f * f).toInt())
                background = GradientDrawable().apply {
                    cornerRadius = 8 * f
                    setColor(Style.ACCENT)
                }
            }
        }
    }

    /** 整屏底色：进场时透明度 0→255 渐显，退场时 255→0 渐隐。 */
    private val ground = ColorDrawable(Style.BG).apply { alpha = 0 }

    /**
     * Kept so onBackPressed can find the scrolling column inside it.
     */
    private var root: View? = null
    /**
     * header and goButton are kept as fields because leave animates them when it is called from
     * paths that do not pass them in.
     */
    private var header: View? = null
    private var goButton: View? = null
    /**
     * Set on the first leave call and never cleared, so a double tap or a back press during the
     * exit cannot start a second exit or call finish twice.
     */
    private var leaving = false
    /**
     * Cubic curve with control points (0.22, 1) and (0.36, 1): it moves fast at first and settles
     * slowly, used for every entrance and for the button's final expand.
     */
    private val calm = PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f)

    private class Change(val title: String, val text: String, val new: Boolean,
        val marks: List<String> = emptyList(), val link: Boolean = false)

    private fun dp(v: Int) = Style.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)   // 先于 super.onCreate 套用样式
        super.onCreate(savedInstanceState)
        // 窗口底透明，整屏底色交给 ground。
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        markSeen(this)

        // —— 内容列：口号台、变更卡片、结尾提示。
        val stack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(28))
        }
        // The banner must stay child 0 of the column, because arrive and leave give index 0 its
        // own offset, scale and delay.
        stack.addView(banner(),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })

        // Cards are numbered from 1, so the first shows "01"; with eleven entries they fill column
        // indices 1 to 11 and the footer hint becomes index 12.
        CHANGES.forEachIndexed { i, c ->
            stack.addView(card(i + 1, c),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
        stack.addView(TextView(this).apply {
            text = "完整说明见 设置 › 使用指南"
            textSize = 12f
            setTextColor(Style.TEXT_3)
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })

        // 「开始使用」胶囊：点按后随退场化去。
        val go = TextView(this).apply {
            text = "开始使用"
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = Style.medium
            setTextColor(Style.ON_ACCENT)
            background = Style.surface(this@WhatsNewActivity, Style.ACCENT, 23f)
            // Passing the button itself makes leave play the shrink-then-expand on it instead of a
            // plain fade.
            setOnClickListener { leave(stack, this) }
        }
        goButton = go

        // Child order is header (0), hairline (1), ScrollView (2), button frame (3); onBackPressed
        // reaches the column through index 2, so a view inserted above the ScrollView turns back
        // into a plain finish without the exit animation.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // With the window background made transparent, this drawable is the page's only
            // backdrop, so animating its alpha fades the whole page in and out.
            background = ground

            // —— 顶部一条：标题「更新内容」+ 右侧「完成」。
            header = LinearLayout(this@WhatsNewActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(10), dp(8), dp(6))
                // The title gets width 0 and weight 1, which pushes "完成" to the right edge.
                addView(TextView(this@WhatsNewActivity).apply {
                    text = "更新内容"
                    textSize = 20f
                    typeface = Style.medium
                    setTextColor(Style.TEXT)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(TextView(this@WhatsNewActivity).apply {
                    text = "完成"
                    textSize = 15f
                    setTextColor(Style.ACCENT)
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                    Style.pressable(this)
                    // A null button makes leave fade goButton instead.
                    setOnClickListener { leave(stack, null) }
                })
            }
            addView(header)
            // 顶条与内容区之间的分隔线。
            addView(Style.hairline(this@WhatsNewActivity), LinearLayout.LayoutParams(MATCH_PARENT, 1))
            // Height 0 with weight 1 makes the ScrollView take all space left between the header
            // and the button frame, keeping the button fixed at the bottom.
            addView(ScrollView(this@WhatsNewActivity).apply { addView(stack) },
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(FrameLayout(this@WhatsNewActivity).apply {
                setPadding(dp(16), dp(10), dp(16), dp(12))
                // The 23 radius given to Style.surface for this button is half of this 46 height.
                addView(go, FrameLayout.LayoutParams(MATCH_PARENT, dp(46)))
            })
            setOnApplyWindowInsetsListener { v, insets ->
                val b = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                // Padding the root by the combined system bar and display cutout insets keeps the
                // header and button clear of them; the insets are returned unconsumed.
                v.setPadding(b.left, b.top, b.right, b.bottom); insets
            }
        }
        setContentView(root)
        // On recreation the views keep their default full alpha and zero offsets, so only the
        // backdrop, which starts at 0, has to be made visible.
        if (savedInstanceState == null) arrive(stack, go) else ground.alpha = 255
    }

    /** 返回键同样走退场动画；取不到内容列时按默认处理。 */
    override fun onBackPressed() {
        // The safe casts give null if the layout no longer matches, and then the default back
        // behaviour runs.
        val stack = (root as? LinearLayout)?.getChildAt(2)
            ?.let { (it as? ScrollView)?.getChildAt(0) } as? LinearLayout
        if (stack != null) leave(stack, null) else super.onBackPressed()
    }

    // —— 进场：底色渐显，顶条落下，口号台与卡片逐张上升入位（口号台同时由 0.9 放大），「开始使用」最后浮现。
    private fun arrive(stack: LinearLayout, go: View) {
        // With animators disabled (for example animation scale set to zero) the views are already
        // visible at their defaults, so only the backdrop needs setting.
        if (!ValueAnimator.areAnimatorsEnabled()) { ground.alpha = 255; return }
        ValueAnimator.ofInt(0, 255).apply {
            duration = 650; interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { ground.alpha = it.animatedValue as Int }
        }.start()
        header?.apply {
            // The header starts 10 dp above its place and fades in from 220 ms.
            alpha = 0f; translationY = -dp(10).toFloat()
            animate().alpha(1f).translationY(0f).setStartDelay(220).setDuration(700)
                .setInterpolator(calm).start()
        }
        val n = stack.childCount
        for (i in 0 until n) {
            val v = stack.getChildAt(i)
            // The banner rises from 64 dp below and the rest from 52 dp; scaling to 1 below
            // changes nothing for views other than the banner.
            v.alpha = 0f; v.translationY = dp(if (i == 0) 64 else 52).toFloat()
            if (i == 0) { v.scaleX = 0.9f; v.scaleY = 0.9f }
            v.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(if (i == 0) 260 else 420 + minOf(i - 1, 8) * 115L)
                .setDuration(if (i == 0) 1100 else 950).setInterpolator(calm).start()
        }
        go.apply {
            alpha = 0f; translationY = dp(36).toFloat()
            // Starting at 1000 ms, the button rises while the later cards are still arriving.
            animate().alpha(1f).translationY(0f).setStartDelay(1000).setDuration(900)
                .setInterpolator(calm).start()
        }
    }

    // —— 退场：卡片自下而上逐张上移淡出，顶条随后淡去，底色最后 255→0 渐隐，再关闭页面。
    private fun leave(stack: LinearLayout, button: View?) {
        if (leaving) return
        leaving = true
        // With animators disabled the page closes at once.
        if (!ValueAnimator.areAnimatorsEnabled()) { close(); return }
        // Control points (0.45, 0) and (0.75, 0.35) make the motion start slowly and speed up, so
        // views accelerate away.
        val away = PathInterpolator(0.45f, 0f, 0.75f, 0.35f)
        // 点「开始使用」：先缩一下，再放大化去；其余途径只让按钮淡出。
        if (button != null)
            // A view's property animator keeps the start delay set on it, so 1000 ms would
            // otherwise carry over from arrive; resetting it to 0 makes the press feedback
            // immediate.
            button.animate().setStartDelay(0).scaleX(0.9f).scaleY(0.9f).setDuration(150).setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // After the 150 ms shrink, the button grows to 1.06, fades and lifts 12 dp
                    // over 520 ms.
                    button.animate().scaleX(1.06f).scaleY(1.06f).alpha(0f).translationY(-dp(12).toFloat())
                        .setDuration(520).setInterpolator(calm).start()
                }.start()
        else goButton?.animate()?.setStartDelay(0)?.alpha(0f)?.setDuration(420)?.start()
        // 口号台略缩，其余卡片只上移淡出。
        val n = stack.childCount
        for (i in 0 until n) {
            val v = stack.getChildAt(i)
            // Cancelling stops any entrance animation still running, so an early exit starts from
            // the current values instead of fighting them.
            v.animate().cancel()
            v.animate().alpha(0f).translationY(-dp(80).toFloat())
                .scaleX(if (i == 0) 0.96f else 1f).scaleY(if (i == 0) 0.96f else 1f)
                .setStartDelay(120 + minOf(n - 1 - i, 9) * 55L).setDuration(640)
                .setInterpolator(away).start()
        }
        header?.animate()?.alpha(0f)?.translationY(-dp(10).toFloat())?.setStartDelay(500)?.setDuration(500)?.start()
        // Starting from the current alpha avoids a jump back to 255 when leaving during the
        // entrance fade; with a 640 ms delay and 620 ms duration it ends at 1260 ms, and only then
        // does close run.
        ValueAnimator.ofInt(ground.alpha, 0).apply {
            startDelay = 640; duration = 620
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { ground.alpha = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { close() }
            })
        }.start()
    }

    /** 关闭页面，不走系统转场。 */
    private fun close() { finish(); @Suppress("DEPRECATION") overridePendingTransition(0, 0) }

    /** 口号台：强调色渐变底，版本小标、大号版号、口号与本版要点。 */
    private fun banner(): View {
        val accent = Style.ACCENT
        // Each channel of the accent is scaled by 0.55 and truncated, e.g. red 200 becomes 110;
        // the gradient runs from accent at top-left to this darker shade at bottom-right.
        val deep = Color.rgb((Color.red(accent) * 0.55f).toInt(),
            (Color.green(accent) * 0.55f).toInt(), (Color.blue(accent) * 0.55f).toInt())
        val ink = Style.ON_ACCENT            // 统一为按钮上的墨色，口号台全程一个色系
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(22))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(accent, deep))
                .apply { cornerRadius = dp(20).toFloat() }
            elevation = dp(3).toFloat()

            // —— 「版本升级」描边小标 + 大号版号
            addView(TextView(this@WhatsNewActivity).apply {
                    text = "版本升级"
                    textSize = 11.5f
                    typeface = Style.medium
                    letterSpacing = 0.25f
                    setTextColor(ink)
                    alpha = 0.85f
                    setPadding(dp(10), dp(3), dp(10), dp(3))
                    background = GradientDrawable().apply {
                        // The stroke keeps ink's RGB and replaces its alpha with 0x99 (153 of
                        // 255), and the whole label is further drawn at 0.85 alpha.
                        cornerRadius = dp(12).toFloat(); setStroke(dp(1), (ink and 0x00FFFFFF) or 0x99000000.toInt())
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(TextView(this@WhatsNewActivity).apply {
                // Shows "V0.3.0" from the same constant that seen and markSeen use.
                text = "V$VERSION"
                textSize = 46f
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
                letterSpacing = 0.02f
                setTextColor(ink)
                includeFontPadding = false
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(12) })
            addView(TextView(this@WhatsNewActivity).apply {
                text = "离胶片，又近了一格"
                textSize = 16f
                typeface = Style.medium
                setTextColor(ink)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })

            // —— 本版要点
            addView(LinearLayout(this@WhatsNewActivity).apply {
                // Only chips after the first get a start margin, so the row begins flush with the
                // banner text.
                CHIPS.forEachIndexed { i, label ->
                    addView(TextView(this@WhatsNewActivity).apply {
                        text = label
                        textSize = 12.5f
                        typeface = Style.medium
                        setTextColor(ink)
                        setPadding(dp(11), dp(5), dp(11), dp(5))
                        background = GradientDrawable().apply {
                            // Chip fill is ink's RGB with alpha 0x26 (38 of 255), a faint tint of
                            // the text colour.
                            cornerRadius = dp(14).toFloat(); setColor((ink and 0x00FFFFFF) or 0x26000000)
                        }
                    }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        .apply { if (i > 0) marginStart = dp(8) })
                }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        }
    }

    /** 变更卡片：左侧两位序号，右侧标题（可带 NEW）+ 正文；署名条目另附作者与仓库地址。 */
    private fun card(n: Int, c: Change): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(14), dp(14), dp(14), dp(14))
        background = Style.surface(this@WhatsNewActivity, Style.SURFACE, 14f)

        addView(TextView(this@WhatsNewActivity).apply {
            // Zero-padded to two digits: 1 shows as "01", while 100 would still print all three
            // digits.
            text = "%02d".format(n)
            textSize = 20f
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            setTextColor(Style.ACCENT)
            includeFontPadding = false
        }, LinearLayout.LayoutParams(dp(38), WRAP_CONTENT))

        // Width 0 with weight 1 lets the text column take all width left after the 38 dp number
        // column.
        addView(LinearLayout(this@WhatsNewActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@WhatsNewActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@WhatsNewActivity).apply {
                    text = c.title
                    textSize = 16f
                    typeface = Style.medium
                    setTextColor(Style.TEXT)
                })
                if (c.new) addView(newTag(this@WhatsNewActivity),
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) })
            })
            addView(TextView(this@WhatsNewActivity).apply {
                text = marked(c.text, c.marks)
                textSize = 13.5f
                setTextColor(Style.TEXT_2)
                setLineSpacing(0f, 1.35f)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })

            // Only entries with link set get the credit rows; in this list that is the licence
            // entry alone.
            if (c.link) {   // 署名：作者 + 仓库地址（地址可点，跳转浏览器）
                addView(TextView(this@WhatsNewActivity).apply {
                    text = "作者  film-author"
                    textSize = 13f; typeface = Style.medium; setTextColor(Style.TEXT)
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
                addView(TextView(this@WhatsNewActivity).apply {
                    text = "code.example/film-author"
                    textSize = 13f; typeface = Style.medium; setTextColor(Style.ACCENT)
                    setPadding(0, dp(4), dp(12), dp(4))
                    Style.pressable(this)
                    setOnClickListener {
                        // runCatching discards the failure thrown when no app can handle the view
                        // intent, so the tap does nothing instead of crashing.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/film-author"))) }
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    /** 把 marks 中的关键词在正文里加深标出；对不上即静默跳过。 */
    private fun marked(s: String, marks: List<String>): CharSequence {
        val out = SpannableStringBuilder(s)
        for (m in marks) {
            // indexOf finds only the first occurrence, so a phrase appearing twice in the text is
            // styled once.
            val i = s.indexOf(m)
            if (i < 0) continue
            // Colour and bold cover the same range; for "自选" in the 观片台 text both spans span just
            // those two characters.
            out.setSpan(ForegroundColorSpan(Style.TEXT), i, i + m.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(StyleSpan(Typeface.BOLD), i, i + m.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

}
