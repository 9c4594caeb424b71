/*
 * Builds a scrollable settings screen from Settings.all, keeping only entries that have a
 * non-empty group and pass the only filter, grouped by group name and optionally reordered by
 * groupOrder. Each setting becomes a slider, switch or spinner through row(). Each control reads
 * its value from store when built and registers a sync lambda in refreshers, so refresh() after a
 * bulk write (header reset or long-press reset) brings every control back in line with store.
 * Groups appear either as collapsible cards or, when tabbed, as panes switched by a horizontal tab
 * bar. The open set records which groups are expanded; by default it is the companion's shared
 * set, so it outlives any single panel.
 */
package org.raldavel.film.settings

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import org.raldavel.film.ui.Icon
import org.raldavel.film.ui.Slider
import org.raldavel.film.ui.Style

/**
 * 参数面板——按组列出 [Setting]，改动直接写入 [store]；长按某一项恢复默认。
 */
class SettingsPanel(
    context: Context,
    private val store: SettingValues,
    onBench: (() -> Unit)?,
    onClose: () -> Unit,
    title: String = "参数",
    only: (Setting) -> Boolean = { true },
    /** 展开过的组——默认放在设置模块里，跨次打开都记得，开过的默认就开。 */
    private val open: MutableSet<String> = openOnDevice,
    /** 入口条目——给了就在列表顶部多一栏"使用指南"，底部同时显示关于信息。 */
    onGuide: (() -> Unit)? = null,
    /** 日志入口——给了就多一栏"日志"。 */
    onLog: (() -> Unit)? = null,
    /** 入口——给了就多一栏"V0.3.0 更新内容"。 */
    onWhatsNew: (() -> Unit)? = null,
    /** 分区制：顶部 tab 一次只展开一个组。 */
    private val tabbed: Boolean = false,
    /** 组的优先顺序（全局视图与 tab 排序）——未列出的组排在后面。 */
    groupOrder: List<String> = emptyList(),
    /** 是否在本面板自带标题栏。 */
    showHeader: Boolean = true
) : LinearLayout(context) {

    /** 各控件从 [store] 读回当前值的回调，[refresh] 时逐个调用。 */
    private val refreshers = mutableListOf<() -> Unit>()
    // Assigned only in tabbed mode during init; the final layout step inserts it between the
    // header and the list when it is non-null.
    private var tabBar: View? = null

    // Header, list and the optional extra cards are built first and attached to this layout only
    // at the end, so the on-screen order is header, tab bar, hairline, scroll view, whatever order
    // they were built in.
    init {
        orientation = VERTICAL
        setBackgroundColor(Style.BG)

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(10), dp(8), dp(10))
        }
        // Weight 1 on the title takes the spare width and pushes the action buttons to the right
        // edge.
        header.addView(text(title, 20f).apply { typeface = Style.medium },
            LayoutParams(0, WRAP_CONTENT, 1f))
        if (onBench != null)
            header.addView(action("测试台", Style.TEXT_2) { onBench() })
        header.addView(action("恢复默认", Style.TEXT_2) {
            // 按当前可见范围复位；可见的就是全部时整体复位。
            val mine = Settings.all.filter { it.group.isNotEmpty() && only(it) }
            // Compares the visible count with every grouped setting. With 30 grouped settings and
            // a filter that keeps 12, those 12 keys are set to their defaults one by one; if the
            // filter keeps all 30, store.resetAll() runs instead. refresh() then re-syncs every
            // control.
            if (mine.size == Settings.all.count { it.group.isNotEmpty() }) store.resetAll()
            else for (s in mine) store.set(s.key, s.default)
            refresh()
        })
        header.addView(action("完成", Style.ACCENT) { onClose() })

        val list = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(40))
            // 折叠展开时高度插值而不是硬跳。
            layoutTransition = LayoutTransition().apply {
                enableTransitionType(LayoutTransition.CHANGING)
                setDuration(200L)
            }
        }
        list.addView(text(
            if (tabbed) "长按某一项恢复默认" else "点分类展开 · 长按某一项恢复默认", 12f
        ).apply {
            setTextColor(Style.TEXT_3)
            setPadding(dp(4), dp(4), 0, dp(8))
        })

        // 使用指南入口——留在列表顶部。
        if (onGuide != null) {
            val guideRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(64)
                setPadding(dp(14), dp(10), dp(10), dp(10))
                background = Style.surface(context, Style.SURFACE, 14f, Style.ACCENT)
            }
            val txt = LinearLayout(context).apply { orientation = VERTICAL }
            txt.addView(text("使用指南", 16f).apply {
                typeface = Style.medium
                setTextColor(Style.ACCENT)
            })
            txt.addView(text("每个按键与手势的完整说明", 12f).apply {
                setTextColor(Style.TEXT_2)
            })
            guideRow.addView(txt, LayoutParams(0, WRAP_CONTENT, 1f))
            guideRow.addView(
                ImageView(context).apply {
                    setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.ACCENT, 1.8f))
                },
                LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
            Style.pressable(guideRow)
            guideRow.setOnClickListener { onGuide() }
            list.addView(guideRow, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            })
        }

        // LinkedHashMap keeps groups in the order their first setting appears in Settings.all,
        // which stays the final order when groupOrder is empty.
        val groups = LinkedHashMap<String, MutableList<Setting>>()
        for (s in Settings.all)
            if (s.group.isNotEmpty() && only(s)) groups.getOrPut(s.group) { mutableListOf() }.add(s)

        // 重要范围优先：除非另有指引，按声明顺序。
        if (groupOrder.isNotEmpty()) {
            val ordered = groups.entries.sortedBy {
                // Unlisted groups get index groupOrder.size so they sort after every listed group,
                // and because sortedBy is stable they keep their declaration order among
                // themselves. For example, groupOrder [B, A] with groups A, B, C gives B, A, C.
                groupOrder.indexOf(it.key).let { i -> if (i < 0) groupOrder.size else i }
            }
            // The map is emptied and refilled from the sorted copy, since a LinkedHashMap cannot
            // be reordered in place.
            groups.clear()
            for ((k, v) in ordered) groups[k] = v
        }

        if (tabbed) {
            // 一次只显示一个组的盘。
            val panes = groups.map { (_, items) ->
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    setPadding(dp(14), dp(4), dp(14), dp(6))
                    background = Style.surface(context, Style.SURFACE, 14f)
                    items.forEachIndexed { i, s ->
                        if (i > 0) addView(
                            Style.hairline(context),
                            LayoutParams(MATCH_PARENT, 1)
                        )
                        addView(row(s))
                    }
                }.also { list.addView(it, LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            }
            val names = groups.keys.toList()
            val tabs = mutableListOf<TextView>()
            // Shows only the pane at idx and highlights its tab. It also replaces open with that
            // single group name, so tabbed mode remembers just the selected group.
            val showTab: (Int) -> Unit = { idx ->
                panes.forEachIndexed { i, p -> p.visibility = if (i == idx) VISIBLE else GONE }
                tabs.forEachIndexed { i, t ->
                    t.setTextColor(if (i == idx) Style.ACCENT else Style.TEXT_2)
                    t.typeface = if (i == idx) Style.medium else Style.regular
                }
                open.clear(); open.add(names[idx])
            }
            // 标签可横滑。
            val tabScroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(dp(24))
            }
            val tabRow = LinearLayout(context).apply { setPadding(dp(10), 0, dp(10), 0) }
            names.forEachIndexed { i, name ->
                tabs.add(text(name, 15f).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(12), 0, dp(12), 0)
                    setOnClickListener { showTab(i) }
                    // The tab height of 44dp matches the height given to tabBar when it is added
                    // to this layout.
                    tabRow.addView(this, LayoutParams(WRAP_CONTENT, dp(44)))
                })
            }
            tabScroll.addView(tabRow)
            tabBar = tabScroll
            // Selects the first group already in open; indexOfFirst returns -1 when none matches,
            // and the coercion turns that into tab 0. Because showTab clears open, a set shared
            // with the collapsible view loses its other entries here.
            showTab(names.indexOfFirst { it in open }.coerceAtLeast(0))   // 开过的页默认就开
        } else {
        for ((name, items) in groups) {
            // 没展开过的组默认折叠，只展示组与条目数；点开才见表，高度走 LayoutTransition 插值。
            val body = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(14), 0, dp(14), dp(6))
                // The starting state comes from open, so groups expanded in an earlier panel that
                // used the same set start out expanded.
                visibility = if (name in open) VISIBLE else GONE
            }
            items.forEachIndexed { i, s ->
                if (i > 0)
                    body.addView(Style.hairline(context), LayoutParams(MATCH_PARENT, 1))
                body.addView(row(s))
            }
            val chevron = ImageView(context).apply {
                setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.TEXT_2, 1.8f))
                // The chevron's starting angle matches the body: 90 degrees when expanded, 0 when
                // collapsed.
                rotation = if (name in open) 90f else 0f
            }
            // 点整行展开而非只点三角——手机上热区要够大。
            val headRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(54)
                setPadding(dp(14), 0, dp(10), 0)
            }
            headRow.addView(
                text(name, 16f).apply { typeface = Style.medium },
                LayoutParams(0, WRAP_CONTENT, 1f)
            )
            // The item count stays visible while the group is collapsed, so the size of the group
            // shows without opening it.
            headRow.addView(text("${items.size} 项", 12f).apply { setTextColor(Style.TEXT_3) })
            headRow.addView(chevron, LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
            headRow.setOnClickListener {
                // The body's current visibility decides the toggle. open is updated to match so a
                // later panel opens the same groups, and the chevron animates between 0 and 90
                // degrees.
                val opening = body.visibility != VISIBLE
                body.visibility = if (opening) VISIBLE else GONE
                if (opening) open.add(name) else open.remove(name)
                chevron.animate().rotation(if (opening) 90f else 0f).setDuration(180).start()
            }
            list.addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    background = Style.surface(context, Style.SURFACE, 14f)
                    addView(headRow)
                    addView(body)
                },
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
            )
        }
        }   // else 全局折叠视图

        // V0.3.0 更新入口——醒目单卡；未读时带 NEW 角标。
        if (onWhatsNew != null) {
            val whatsRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(60)
                setPadding(dp(14), dp(10), dp(10), dp(10))
                background = Style.surface(context, Style.SURFACE, 14f, Style.ACCENT)
            }
            val txt = LinearLayout(context).apply { orientation = VERTICAL }
            val titleRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            titleRow.addView(text("V0.3.0 更新内容", 16f).apply {
                typeface = Style.medium
                setTextColor(Style.ACCENT)
            })
            // The NEW tag is added only while WhatsNewActivity.seen returns false. It carries the
            // view tag "new" so the click handler can find and hide it without holding a
            // reference.
            if (!WhatsNewActivity.seen(context)) {
                titleRow.addView(
                    WhatsNewActivity.newTag(context).apply { tag = "new" },
                    LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) }
                )
            }
            txt.addView(titleRow)
            txt.addView(text("离胶片，又近了一格", 12f).apply { setTextColor(Style.TEXT_2) })
            whatsRow.addView(txt, LayoutParams(0, WRAP_CONTENT, 1f))
            whatsRow.addView(
                ImageView(context).apply {
                    setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.ACCENT, 1.8f))
                },
                LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) }
            )
            Style.pressable(whatsRow)
            whatsRow.setOnClickListener {
                // The tag is hidden as soon as the row is clicked, before the callback runs.
                whatsRow.findViewWithTag<View>("new")?.visibility = GONE
                onWhatsNew()
            }
            list.addView(
                whatsRow,
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            )
        }

        // 日志入口。
        if (onLog != null) {
            val logRow = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(60)
                setPadding(dp(14), dp(10), dp(10), dp(10))
                background = Style.surface(context, Style.SURFACE, 14f)
            }
            val t = LinearLayout(context).apply { orientation = VERTICAL }
            t.addView(text("日志", 16f).apply { typeface = Style.medium })
            t.addView(text("诊断信息与出错记录 · 复制给开发者", 12f)
                .apply { setTextColor(Style.TEXT_2) })
            logRow.addView(t, LayoutParams(0, WRAP_CONTENT, 1f))
            logRow.addView(
                ImageView(context).apply {
                    setImageDrawable(Icon(Icon.Kind.CHEVRON, Style.TEXT_2, 1.8f))
                },
                LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) }
            )
            Style.pressable(logRow)
            logRow.setOnClickListener { onLog() }
            list.addView(
                logRow,
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(8); bottomMargin = dp(8)
                }
            )
        }

        // 关于——版本、作者、使用须知，居中低调一块；链接可点。
        if (onGuide != null) {   // 随指南入口一起出现
            val about = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(18), dp(28), dp(18), dp(30))
            }
            // runCatching turns a failed package lookup into null, and the title then drops the
            // version suffix.
            val ver = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull()
            about.addView(text("Photo All" + (ver?.let { " · $it" } ?: ""), 13f).apply {
                typeface = Style.medium
                setTextColor(Style.TEXT_2)
            })
            about.addView(text("作者 sample-dev", 13f).apply {
                setTextColor(Style.TEXT_2)
                setPadding(0, dp(6), 0, 0)
            })
            about.addView(
                text(
                    "本软件以 CC BY-NC 4.0 发布：可使用、修改与分享，须署名作者并注明出处；" +
                        "未经作者书面许可，不得用于任何商业用途。", 12f
                ).apply {
                    setTextColor(Style.TEXT_3)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(10), 0, 0)
                }
            )
            about.addView(
                text("dev.example/sample-dev", 13f).apply {
                    setTextColor(Style.ACCENT)
                    typeface = Style.medium
                    setPadding(dp(12), dp(10), dp(12), dp(10))   // 加大点击热区
                    Style.pressable(this)
                    setOnClickListener {
                        // runCatching swallows a failure to start the view activity, for example
                        // when no app can handle the intent.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://dev.example/sample-dev")
                                )
                            )
                        }
                    }
                },
                LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4) }
            )
            list.addView(
                about,
                LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
        }

        // The header is attached only when showHeader is true; the tab bar, hairline and weighted
        // scroll view follow it. The scroll view has height 0 and weight 1, so it fills the
        // remaining space.
        if (showHeader) addView(header)
        tabBar?.let { addView(it, LayoutParams(MATCH_PARENT, dp(44))) }
        addView(Style.hairline(context), LayoutParams(MATCH_PARENT, 1))
        addView(
            ScrollView(context).apply { addView(list) },
            LayoutParams(MATCH_PARENT, 0, 1f)
        )
    }

    /** 把各控件的值从 [store] 读回。 */
    fun refresh() { for (r in refreshers) r() }

    // Maps each Setting subtype to its control. Every branch registers a sync in refreshers and
    // calls resettable, so refresh() and long-press reset behave the same way for all three kinds.
    private fun row(s: Setting): View = when (s) {
        is Setting.Slider -> sliderRow(s)

        is Setting.Toggle -> Switch(context).apply {
            text = s.label
            textSize = 15f
            setTextColor(Style.TEXT)
            minHeight = dp(52)
            setPadding(0, dp(6), 0, dp(6))
            Style.switch_(this)
            // sync sets isChecked from store, which fires the change listener; the equality check
            // at the top of the listener stops that from writing the same value back.
            val sync = { isChecked = store.flag(s.key) }
            sync(); refreshers.add(sync)
            setOnCheckedChangeListener { _, v ->
                if (v == store.flag(s.key)) return@setOnCheckedChangeListener
                // For app.hdr, switching on does not write to store right away: the switch already
                // shows on, and the value is stored only when the positive button is pressed.
                // Cancel or dismiss sets isChecked back to false, which re-enters this listener
                // with a value equal to the stored flag, so nothing is written.
                if (v && s.key == "app.hdr") {
                    // 实验功能，打开前先确认；取消则开关回到关闭。
                    AlertDialog.Builder(context)
                        .setTitle("打开 HDR+ 多帧合成？")
                        .setMessage(
                            "每张照片连拍多帧 RAW，在 GPU 上对齐合成。这一功能仍在实验中，" +
                            "部分机型可能存在兼容问题：相机打不开、拍摄变慢、冲洗失败，" +
                            "个别 GPU 驱动会让应用闪退。遇到问题请回到这里关闭。"
                        )
                        .setPositiveButton("仍要打开") { _, _ -> store.set(s.key, 1f) }
                        .setNegativeButton("取消") { _, _ -> isChecked = false }
                        .setOnCancelListener { isChecked = false }
                        .show()
                    return@setOnCheckedChangeListener
                }
                // Booleans are stored as floats: 1 means on and 0 means off.
                store.set(s.key, if (v) 1f else 0f)
            }
            resettable(this, s)
        }

        is Setting.Choice -> LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(52)
            addView(text(s.label, 15f), LayoutParams(0, WRAP_CONTENT, 1f))
            val spinner = Spinner(context).apply {
                adapter = object : ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, s.options
                ) {
                    // 框内的选中值靠右。
                    override fun getView(p: Int, cv: View?, parent: ViewGroup) =
                        (super.getView(p, cv, parent) as TextView).apply {
                            setTextColor(Style.TEXT_2); textSize = 14f
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        }
                    // 下拉项用卡片面背景，当前项上色。
                    override fun getDropDownView(p: Int, cv: View?, parent: ViewGroup) =
                        (super.getDropDownView(p, cv, parent) as TextView).apply {
                            setTextColor(if (p == selectedItemPosition) Style.ACCENT else Style.TEXT)
                            textSize = 15f
                            setBackgroundColor(Style.SURFACE_2)
                        }
                }.also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                setPopupBackgroundDrawable(ColorDrawable(Style.SURFACE_2))
                backgroundTintList = ColorStateList.valueOf(Style.TEXT_3)
                // The stored float is truncated to an index and clamped to the option range. With
                // three options, 2.7 becomes 2, and 5 is clamped to 2.
                val sync = { setSelection(store.get(s.key).toInt().coerceIn(0, s.options.lastIndex)) }
                sync(); refreshers.add(sync)
                // 只在值真变时才写。
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        // setSelection inside sync, and the spinner's own initial selection, can
                        // fire onItemSelected; comparing with the stored index keeps those calls
                        // from writing to store.
                        if (pos == store.get(s.key).toInt()) return
                        store.set(s.key, pos.toFloat())
                    }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
            }
            // A weight of 1.4 against the label's 1 gives the spinner 1.4/2.4 of the row width.
            addView(spinner, LayoutParams(0, WRAP_CONTENT, 1.4f))
            resettable(this, s)
        }
    }

    private fun sliderRow(s: Setting.Slider): View {
        // An integer slider gets one step per unit, so min 0 and max 10 give 10 steps; any other
        // slider is split into 1000 steps.
        val steps = if (s.integer) (s.max - s.min).toInt() else 1000
        val readout = text("", 14f).apply {
            gravity = Gravity.END
            minWidth = dp(64)
            setTextColor(Style.TEXT_2)
            Style.numeric(this)   // 等高数字——读数永远不跳
        }
        // 快门与 ISO 有专门读法，其余按设置自带的格式。
        fun label(v: Float): String = when (s.key) {
            "app.shutter" -> Settings.shutterLabel(v)
            "app.iso" -> Settings.iso(v).toString()
            else -> s.format.format(v)
        }
        // The slider's max equals steps, so progress runs from 0 to steps and maps linearly onto
        // min..max.
        val seek = Slider(context).apply { max = steps }
        val sync = {
            val v = store.get(s.key)
            seek.progress = Math.round(((v - s.min) / (s.max - s.min)) * steps)
            readout.text = label(v)
        }
        sync(); refreshers.add(sync)
        seek.onChange = {
            val v = s.min + (s.max - s.min) * it / steps
            readout.text = label(v)
            store.set(s.key, v)   // 任见任得——关掉即持久
        }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(0, dp(12), 0, dp(8))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text(s.label, 15f), LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(readout)
                }
            )
            addView(seek)
            // The long-press reset is attached to the whole row container, so pressing anywhere
            // outside the slider resets the value.
            resettable(this, s)
        }
    }

    /** 长按任一条目模块恢复默认——单点复位，不必开"恢复默认"波及同组其余。 */
    private fun resettable(view: View, s: Setting) {
        // Returns true to consume the long press, so no click follows it. refresh() re-syncs every
        // control, not just this row.
        view.setOnLongClickListener { store.set(s.key, s.default); refresh(); true }
    }

    private fun action(label: String, color: Int, onClick: () -> Unit) = Button(context).apply {
        text = label
        Style.textButton(this)
        setTextColor(color)
        // 标题行专用尺寸：清掉按钮默认最小宽高、内边距紧凑，"恢复默认"才不被截断。
        minHeight = 0; minimumHeight = 0
        minWidth = 0; minimumWidth = 0
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { onClick() }
    }

    // Shared TextView factory; callers override the color or typeface afterwards when they need
    // to.
    private fun text(s: String, sizeSp: Float) = TextView(context).apply {
        text = s
        textSize = sizeSp
        setTextColor(Style.TEXT)
    }

    // Converts dp to pixels for this panel's context through Style.dp.
    private fun dp(v: Int) = Style.dp(context, v)

    /**
     * 展开态的会话记忆——跨面板实例、跨次打开都记得，开过的组默认就开。
     */
    private companion object {
        // Held in memory on the private companion: a single set per process, shared by every panel
        // that does not pass its own open set.
        val openOnDevice = mutableSetOf<String>()
    }
}
