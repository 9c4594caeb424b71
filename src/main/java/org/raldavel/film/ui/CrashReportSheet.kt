/*
 * Builds and shows a crash-report sheet with an explanation, an optional safe-mode notice, a
 * condensed monospace view of the report and a row of actions. ReportSender.enabled, read while
 * the sheet is built, chooses between a send button plus a secondary copy link, or a single copy
 * button. Sending calls ReportSender.send on a background thread and posts the result back with
 * runOnUiThread, which updates the button and the outcome text and, on failure, falls back to
 * copyReport. Every copy path puts the full report.text on the clipboard and then calls onCopied,
 * and any dismissal calls onClosed.
 */
package org.raldavel.film.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt
import org.raldavel.film.CrashReport
import org.raldavel.film.ReportSender

/**
 * 把崩溃报告摊给用户看的单据：标题、说明、只读正文、发送或复制按钮。
 */
object CrashReportSheet {

    /**
     * Used only for the condensed report view below.
     */
    private const val TEXT_SP = 10.5f

    /**
     * 弹出报告单据。
     *
     * @param onCopied 报告被复制或成功发送后回调。
     * @param onClosed sheet 关掉时回调。
     */
    fun show(
        activity: Activity,
        report: CrashReport.Report,
        onCopied: () -> Unit,
        onClosed: () -> Unit,
    ) {
        // Screen density handed to dp() so each size below scales from dp to pixels; at density
        // 2.75, dp(d, 12) gives 33 px.
        val d = activity.resources.displayMetrics.density
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        // body is handed over while still empty and filled below; the sheet reference is needed by
        // the ignore button's click handler.
        val sheet = Sheet(activity, report.title, body)

        // 一句向人说话的解释。发送开关打开时改口。
        body.addView(
            TextView(activity).apply {
                // The first phrase depends on report.fatal and the rest on ReportSender.enabled,
                // so the wording matches the action row built later.
                text = (if (report.fatal) "抱歉。" else "应用已自动恢复，但这些错误值得修好。") +
                    if (ReportSender.enabled) {
                        "把这份报告发给开发者，能帮我们在这台手机上修好它。" +
                        "只发送下面这份报告：机型、系统与出错位置，不含照片。"
                    } else {
                        "复制这份报告发给开发者（GitHub Issues，或小红书 / 抖音私信），" +
                        "能帮我们在这台手机上修好它。只含机型、系统与出错位置，不含照片。"
                    }
                textSize = 14f
                setLineSpacing(0f, 1.25f)
                setTextColor(Style.TEXT_2)
            },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(d, 12) },
        )

        // 安全模式提示：告诉用户哪些设置已被换成安全值。
        if (report.safeMode) {
            // In the LayoutParams here and below, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            body.addView(
                LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(d, 12), dp(d, 10), dp(d, 12), dp(d, 10))
                    background = Style.surface(activity, Style.SURFACE, 12f)
                    // A 7 dp accent dot, then a text with width 0 and weight 1 so it takes all
                    // remaining width and wraps beside the dot.
                    addView(
                        View(activity).apply {
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(Style.ACCENT)
                            }
                        },
                        LinearLayout.LayoutParams(dp(d, 7), dp(d, 7)).apply { marginEnd = dp(d, 10) },
                    )
                    addView(
                        TextView(activity).apply {
                            text = "连续意外退出两次，已换成安全设置：关闭 HDR 与闪光，冲洗尺寸 3072。可在参数里改回。"
                            textSize = 13f
                            setLineSpacing(0f, 1.2f)
                            setTextColor(Style.TEXT)
                        },
                        LinearLayout.LayoutParams(0, -2, 1f),
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(d, 12) },
            )
        }

        // 报告正文：界面上只显示精简版，复制进剪贴板的永远是完整版。
        val padding = dp(d, 12)
        // Selectable so parts of the condensed text can be picked out by hand, while the copy
        // actions always copy report.text in full.
        val reportView = TextView(activity).apply {
            text = condense(report.text)
            textSize = TEXT_SP
            typeface = Typeface.MONOSPACE
            setTextColor(Style.TEXT)
            setLineSpacing(0f, 1.08f)
            setTextIsSelectable(true)
        }
        body.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, dp(d, 10), padding, padding)
                background = Style.surface(activity, Style.SURFACE, 14f)
                addView(
                    TextView(activity).apply {
                        text = "报告（精简显示，复制的是完整版）"
                        textSize = 11f
                        typeface = Style.medium
                        setTextColor(Style.TEXT_3)
                    },
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(d, 6) },
                )
                addView(reportView, LinearLayout.LayoutParams(-1, -2))
            },
            LinearLayout.LayoutParams(-1, -2),
        )

        // Read once; the action row and the copy link both use this value, so the layout of an
        // open sheet stays fixed even if ReportSender.enabled changes later.
        val willSend = ReportSender.enabled

        // 发送结果。点发送之后按钮就地变了，不另开弹窗——失败时告诉用户已经替他复制好了。
        val outcome = TextView(activity).apply {
            textSize = 12.5f
            setLineSpacing(0f, 1.2f)
            setTextColor(Style.TEXT_2)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }

        // 操作区按发送模式二选一。发送模式下主动作变成"发送给开发者"，复制降级为文字链；
        // 可复制模式下主动作是复制。
        val actions = LinearLayout(activity).apply { setPadding(0, dp(d, 14), 0, dp(d, 4)) }

        // One factory for both action buttons so they share styling; the click lambda receives the
        // button itself so handlers can change its text, tag and enabled state.
        fun action(text: String, fill: Int, ink: Int, stroke: Int, onClick: (Button) -> Unit): Button =
            Button(activity).apply {
                this.text = text
                isAllCaps = false
                textSize = 15f
                typeface = Style.medium
                stateListAnimator = null
                Style.compact(this, 12f)
                background = Style.surface(activity, fill, 14f, stroke)
                setTextColor(ink)
                Style.pressable(this)
                setOnClickListener { onClick(this) }
            }

        // Ignore only dismisses; onClosed still runs through the dismiss listener set at the end.
        // With widths 0 and weights 1 and 1.4, this button gets about 1/2.4, roughly 42%, of the
        // row and the main action about 58%, before margins.
        actions.addView(
            action("忽略", Color.TRANSPARENT, Style.TEXT, Style.HAIRLINE) { sheet.dismiss() },
            LinearLayout.LayoutParams(0, dp(d, 50), 1f)
                .apply { marginEnd = dp(d, 6) },
        )

        if (willSend) {
            // 发送中按钮禁用；发送成功后打上 "sent" 标记，再点不会重发。
            actions.addView(
                action("发送给开发者", Style.ACCENT, Style.ON_ACCENT, 0) { btn ->
                    if (btn.tag == "sent") return@action
                    // Disabling blocks a second tap while the thread runs; after a failure the
                    // button is enabled again without the tag, so a tap starts a new send.
                    btn.isEnabled = false
                    btn.text = "发送中…"
                    Thread {
                        // Returns a Result; the success value is the report id shown to the user.
                        val result = ReportSender.send(report.title, report.text, report.fatal)
                        activity.runOnUiThread {
                            outcome.visibility = View.VISIBLE
                            result
                                .onSuccess { id ->
                                    btn.tag = "sent"
                                    btn.isEnabled = true
                                    btn.text = "已发送 ✓"
                                    // 相当于用户自己复制过了。
                                    outcome.text = "报告编号 $id。和开发者联系时报上这个编号就能找到它，谢谢。"
                                    onCopied()
                                }
                                .onFailure { e ->
                                    // 发不出去就降级：替他复制好，让他自己粘出去。
                                    btn.isEnabled = true
                                    btn.text = "再试一次"
                                    // copyReport also calls onCopied, so each failed attempt
                                    // copies again and calls onCopied again.
                                    copyReport(activity, report, onCopied)
                                    outcome.text =
                                        "没发出去（${e.message ?: "网络不通"}），报告已复制，可以粘贴给开发者。"
                                }
                        }
                    }.start()
                },
                LinearLayout.LayoutParams(0, dp(d, 50), 1.4f)
                    .apply { marginStart = dp(d, 6) },
            )
        } else {
            actions.addView(
                action("一键复制报告", Style.ACCENT, Style.ON_ACCENT, 0) { btn ->
                    copyReport(activity, report, onCopied)
                    btn.text = "已复制 ✓"
                    // Restores the label after 1600 ms; tapping again within that time copies
                    // again and schedules another reset.
                    btn.postDelayed({ btn.text = "一键复制报告" }, 1600)
                },
                LinearLayout.LayoutParams(0, dp(d, 50), 1.4f)
                    .apply { marginStart = dp(d, 6) },
            )
        }
        // Order on screen: action row, then the outcome text, then the copy link in send mode.
        body.addView(actions)
        body.addView(
            outcome,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(d, 8) },
        )

        if (willSend) {
            // 发送模式下复制退居次要，但仍保留在界面上。
            val copyLink = TextView(activity).apply {
                text = "复制报告"
                textSize = 13f
                setTextColor(Style.TEXT_2)
                gravity = Gravity.CENTER
                setPadding(0, dp(d, 10), 0, dp(d, 6))
                setOnClickListener {
                    copyReport(activity, report, onCopied)
                    text = "已复制 ✓"
                    postDelayed({ text = "复制报告" }, 1600)
                }
            }
            body.addView(copyLink, LinearLayout.LayoutParams(-1, -2))
        }

        // Set before show so every way of closing, including the ignore button, reaches onClosed.
        sheet.setOnDismissListener { onClosed() }
        sheet.show()
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, which roundToInt turns into 11.
     */
    private fun dp(d: Float, v: Int) = (v * d).roundToInt()

    private fun copyReport(activity: Activity, report: CrashReport.Report, onCopied: () -> Unit) {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Copies report.text, never the condensed text shown on screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("Photo All 问题报告", report.text))
        onCopied()
    }

    // ── 精简显示 ────────────────────────────────────────────────────────────

    /**
     * 精简栈：保留异常头、本应用的栈帧和每个异常头后的前两帧，其余栈帧折叠成一行计数。
     */
    private fun condense(text: String): String {
        // Matches one stack frame such as "at
        // android.os.Handler.dispatchMessage(Handler.java:106)", capturing class, method and the
        // part in parentheses.
        val frame = Regex("""^\s*at ([\w.$]+)\.([\w$<>-]+)\(([^)]*)\)\s*$""")
        val out = StringBuilder()
        // Starts above 2 so frames before any header line are folded unless they come from the
        // app's own package.
        var sinceHeader = 99
        var skipped = 0
        // Writes the pending count of folded lines as one line and resets it; called before each
        // kept line, each header and at the end so every count stays in place.
        fun flush() {
            if (skipped > 0) out.append("   … 系统调用 ").append(skipped).append(" 行\n")
            skipped = 0
        }
        for (raw in text.trimEnd().lines()) {
            val m = frame.find(raw)
            if (m != null) {
                sinceHeader++
                val (cls, method, where) = m.destructured
                val own = cls.startsWith("org.raldavel")
                // After a header such as "java.lang.IllegalStateException: x", frames 1 and 2 are
                // kept whatever their package; from frame 3 on only classes starting with
                // org.raldavel are kept.
                if (own || sinceHeader <= 2) {
                    flush()
                    val name = cls.substringAfterLast('.')
                    // "Handler.java:106" gives "106"; text without a colon, or with non-digits
                    // after the last colon, gives null and no line number is printed.
                    val line = where.substringAfterLast(':', "").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                    // Only the simple class name is printed, with own frames marked by an arrow,
                    // as in " ▸ Handler.dispatchMessage:106" for an own class.
                    out.append(if (own) " ▸ " else "   ").append(name).append('.').append(method)
                        .append(if (line != null) ":$line" else "").append('\n')
                } else {
                    skipped++
                }
                continue
            }
            val trimmed = raw.trim()
            // A "... 12 more" line counts as one folded line, not twelve.
            if (trimmed.matches(Regex("""\.\.\. \d+ more"""))) {
                skipped++
                continue
            }
            // Any other line, blank lines included, counts as a header: it is copied as is and
            // restarts the two-frame allowance.
            flush()
            sinceHeader = 0
            out.append(raw).append('\n')
        }
        flush()
        // Collapses runs of three or more newlines into one blank line.
        return out.toString().replace(Regex("\n{3,}"), "\n\n").trimEnd()
    }
}
