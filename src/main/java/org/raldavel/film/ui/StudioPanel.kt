/*
 * Builds, in code, a vertical column of tappable card rows grouped under section headings, and
 * returns it as a View. build converts every size to pixels with the screen density and adds views
 * from top to bottom. Each card's look comes from row, which combines text, card and
 * Style.pressable. No state is kept between calls: a tap invokes the matching callback, and the
 * web rows pass a fixed address string to open.
 */
package org.raldavel.film.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 工具页：各功能入口、Photo All 系列链接与关于。
 */
object StudioPanel {

    fun build(
        context: Context, version: String,
        onPresets: () -> Unit, onEngine: () -> Unit, onShutterSound: () -> Unit,
        onFocal: () -> Unit,
        onLightbox: () -> Unit, onShelf: () -> Unit,
        open: (String) -> Unit,
    ): View {
        // d is reused for every size; the local dp truncates with toInt, so at density 2.625
        // dp(18f) gives 47 px, not 47.25.
        val d = context.resources.displayMetrics.density
        val serif = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        val bold = Typeface.create("sans-serif", Typeface.BOLD)
        fun dp(v: Float) = (v * d).toInt()
        // A fresh params object is built on each call, so no two rows share one mutable instance;
        // the 8dp bottom margin is what spaces the cards apart.
        fun gap() = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(8f) }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18f), dp(2f), dp(18f), dp(22f))
        }

        root.addView(text(context, "工具", 30f, Style.TEXT, serif).apply {
            setPadding(0, dp(6f), 0, dp(4f))
        })

        root.addView(section(context, d, bold, "功能"))
        root.addView(
            row(
                context, d, bold,
                "调参台",
                detail = "用自己的照片调胶片：颗粒、反差、色彩、光晕…边调边看",
                strong = true, onClick = onEngine,
            ), gap()
        )
        root.addView(row(context, d, bold, "预设", onClick = onPresets), gap())
        root.addView(row(context, d, bold, "快门声", onClick = onShutterSound), gap())
        root.addView(row(context, d, bold, "焦段", onClick = onFocal), gap())
        root.addView(row(context, d, bold, "观片台", onClick = onLightbox), gap())
        root.addView(row(context, d, bold, "胶卷架", onClick = onShelf), gap())

        root.addView(section(context, d, bold, "Photo All 系列"))
        // Each Triple destructures to label, detail and repository name. The name is appended to
        // the address passed to open and also picks the highlighted card, so only the second entry
        // is drawn strong.
        for ((name, detail, repo) in listOf(
            Triple("电脑版", "Windows 上的观片台与暗房", "Photo-All"),
            Triple("安卓版 · 当前", "手机拍摄，取景即胶片", "Photo-All-Android"),
            Triple("相机版", "单反、微单拍完传到手机", "Photo-All-Tether"),
        )) {
            root.addView(
                row(
                    context, d, bold, name, detail, strong = repo == "Photo-All-Android",
                    onClick = { open("https://github.com/photo-maker/$repo") },
                ), gap()
            )
        }

        root.addView(section(context, d, bold, "关于"))
        // This last row is added without gap(), so it gets the layout's default params with no
        // bottom margin, and root's 22dp bottom padding ends the column.
        root.addView(
            row(context, d, bold, "photo-maker", onClick = {
                open("https://github.com/photo-maker")
            })
        )
        return root
    }

    private fun text(
        context: Context,
        s: String,
        size: Float,
        color: Int,
        face: Typeface? = null,
    ): TextView = TextView(context).apply {
        text = s
        // setTextSize(Float) reads size as sp; a null face leaves the TextView's default typeface
        // in place.
        setTextSize(size)
        setTextColor(color)
        face?.let { typeface = it }
    }

    /**
     * Rounded card with an 18dp radius and a one-dp stroke truncated to whole pixels, e.g. 2 px at
     * density 2.625.
     */
    private fun card(d: Float, fill: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = 18f * d
        setStroke((1f * d).toInt(), Style.HAIRLINE)
    }

    private fun section(context: Context, d: Float, bold: Typeface, title: String): TextView =
        text(context, title, 15f, Style.TEXT, bold).apply {
            // 24dp above and 10dp below give each heading more room from the previous group than
            // from its own rows.
            setPadding(0, (24f * d).toInt(), 0, (10f * d).toInt())
        }

    private fun row(
        context: Context,
        d: Float,
        bold: Typeface,
        title: String,
        detail: String? = null,
        strong: Boolean = false,
        onClick: () -> Unit,
    ): LinearLayout {
        fun dp(v: Float) = (v * d).toInt()
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
            // strong swaps the fill to the higher SURFACE_2 layer; pressable adds the
            // shrink-on-press animation.
            background = card(d, if (strong) Style.SURFACE_2 else Style.SURFACE)
            Style.pressable(this)
        }
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(text(context, title, 17f, Style.TEXT, bold))
        if (detail != null)
            texts.addView(text(context, detail, 13f, Style.TEXT_2).apply {
                setPadding(0, dp(3f), 0, 0)
            })
        // Zero width with weight 1 lets the text column take all the width the chevron leaves, so
        // long detail text wraps and the chevron stays at the right edge.
        row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(text(context, "›", 20f, Style.TEXT_3))
        // The whole card is the tap target; the texts and chevron have no listeners of their own.
        row.setOnClickListener { onClick() }
        return row
    }
}
