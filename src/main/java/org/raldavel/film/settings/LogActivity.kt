/*
 * Builds the diagnostics log screen in code and fills it from a background thread. onCreate lays
 * out a header, a scrolling log body and a bottom bar, then starts a thread that runs
 * Diagnostics.collect and writes the result into `log` and the body view on the UI thread. The
 * copy and send buttons both read `log` and do nothing while it is still empty, so taps before
 * collection finishes are ignored. Sending runs on its own thread and reports back through the
 * status line: on success it marks the button as sent, and on failure it copies the log to the
 * clipboard instead.
 */
package org.raldavel.film.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.raldavel.film.Diagnostics
import org.raldavel.film.ReportSender
import org.raldavel.film.ui.Style

/**
 * 诊断日志页。把 [Diagnostics] 采集到的内容原样展示给用户，可以复制出去；采集放在页面
 * 打开之后的后台线程里进行。当 [ReportSender] [可用][ReportSender.enabled] 时多出一个
 * 「发送给开发者」按钮，成功后显示报告编号。
 */
class LogActivity : Activity() {

    /**
     * Every size and padding on this screen goes through this helper, which passes this activity
     * to Style.dp.
     */
    private fun dp(v: Int): Int = Style.dp(this, v)

    /**
     * Shared by the collector thread and both button handlers; it stays empty until collection
     * completes, and the emptiness check is what makes the buttons inert before then.
     */
    private var log = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)

        // Shows a placeholder until the collector thread replaces it; selectable so the user can
        // also copy part of the text by hand.
        val body = TextView(this).apply {
            text = "正在收集…"
            textSize = 11.5f
            typeface = Typeface.MONOSPACE
            setTextColor(Style.TEXT_2)
            setTextIsSelectable(true)
            setLineSpacing(0f, 1.25f)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = Style.surface(this@LogActivity, Style.SURFACE, 14f)
        }
        val status = TextView(this).apply {
            textSize = 12.5f
            setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(6), dp(16), 0)
            // Hidden until a copy or a send result first writes a message into it.
            visibility = View.GONE
        }
        val copyBtn = button("复制日志", primary = true) {
            if (log.isNotEmpty()) {
                val clipboard = getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("Photo All 日志", log))
                status.text = "已复制。可以发到 GitHub Issues，或小红书 / 抖音私信作者"
                status.visibility = View.VISIBLE
            }
        }
        // 只有 ReportSender 启用时才有发送按钮；日志页本身照常可用。
        val sendBtn = if (!ReportSender.enabled) null else button("发送给开发者", primary = false) send@{ btn ->
            if (log.isEmpty() || btn.tag == "sent") return@send
            // Disabled while the request is in flight so repeated taps cannot start a second send;
            // both outcomes re-enable it below.
            btn.isEnabled = false
            btn.text = "发送中…"
            // 发送走网络，移出主线程。
            Thread {
                // Blocks this worker thread and returns a Kotlin Result, whose success value is
                // the report id shown to the user.
                val result = ReportSender.send("日志", log, false)
                runOnUiThread {
                    // If the screen is closing when the result arrives, nothing is updated, and
                    // the failure path does not copy to the clipboard either.
                    if (isFinishing) return@runOnUiThread
                    btn.isEnabled = true
                    status.visibility = View.VISIBLE
                    result.onSuccess { reportId ->
                        btn.tag = "sent"
                        // The "sent" tag makes every later tap return at the guard above, so the
                        // button stays enabled but a report goes out at most once per screen.
                        btn.text = "已发送 ✓"
                        status.text = "报告编号 $reportId。和开发者联系时报上这个编号就能找到它，谢谢。"
                    }.onFailure {
                        // The tag is left unset here, so the next tap sends again.
                        btn.text = "再试一次"
                        // 发送失败时落回手动复制。
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(ClipData.newPlainText("Photo All 日志", log))
                        // Exceptions without a message fall back to the network-unreachable
                        // wording.
                        status.text = "没发出去（${it.message ?: "网络不通"}），日志已复制，可以粘贴给开发者。"
                    }
                }
            }.start()
        }

        val title = TextView(this).apply {
            text = "日志"; textSize = 20f; typeface = Style.medium; setTextColor(Style.TEXT)
        }
        val back = TextView(this).apply {
            text = "完成"; textSize = 15f; setTextColor(Style.ACCENT)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            Style.pressable(this)
            setOnClickListener { finish() }
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(10), dp(8), dp(6))
            // With width 0 and weight 1, the title takes the remaining width and pushes the done
            // button to the right edge.
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(back)
        }
        val intro = TextView(this).apply {
            text = "遇到问题时，把这份日志发送或复制给开发者：里面只有机型、系统、相机能力、" +
                "拍摄设置与最近的出错记录，不含任何照片。下面就是会发出去的全部内容。"
            textSize = 13f; setTextColor(Style.TEXT_2); setLineSpacing(0f, 1.3f)
        }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(24))
            addView(intro, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(12))
            addView(status)
            addView(
                LinearLayout(this@LogActivity).apply {
                    sendBtn?.let {
                        // When the send button exists, both buttons get weight 1 and split the row
                        // evenly; without it, the copy button fills the row alone.
                        addView(it, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                            marginEnd = dp(10)
                        })
                    }
                    addView(copyBtn, LinearLayout.LayoutParams(0, dp(46), 1f))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
            )
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Style.BG)
            addView(header)
            addView(Style.hairline(this@LogActivity),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            // Height 0 with weight 1 lets the scroll area fill the space between header and bottom
            // bar, so the buttons stay pinned at the bottom.
            addView(ScrollView(this@LogActivity).apply { addView(list) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Style.hairline(this@LogActivity),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            addView(bottom)
        }
        // Pads the root by the system-bar and cutout insets so the header and buttons are not
        // drawn under them; the insets are returned unchanged.
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(root)

        Thread {
            // Any exception from collection is turned into a failure message, which then becomes
            // `log`, so it can still be copied or sent.
            val text = runCatching { Diagnostics.collect(this) }
                .getOrElse { "收集失败：${it.message}" }
            runOnUiThread {
                if (!isFinishing) {
                    log = text
                    body.text = text
                }
            }
        }.start()
    }

    /** 两个底部按钮共用的款式，避免重复同一段字体、背景与触感。 */
    private fun button(label: String, primary: Boolean, onClick: (TextView) -> Unit): TextView =
        TextView(this).apply {
            text = label; textSize = 15f; gravity = Gravity.CENTER
            typeface = Style.medium
            setTextColor(if (primary) Style.ON_ACCENT else Style.TEXT)
            background = if (primary) Style.surface(this@LogActivity, Style.ACCENT, 22f)
            else Style.surface(this@LogActivity, Style.SURFACE, 22f, Style.HAIRLINE)
            Style.pressable(this)
            // The handler receives the button itself, so the send handler can change its text, its
            // enabled state and its tag.
            setOnClickListener { onClick(this) }
        }
}
