package org.raldavel.film.gallery

import android.app.Activity
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.raldavel.film.ui.Segmented

/**
 * 라이트박스 화면.
 */
class LightboxActivity : Activity() {

    lateinit var root: LinearLayout
    private lateinit var housing: FrameLayout
    private lateinit var modes: Segmented
    private lateinit var modeBar: LinearLayout
    private lateinit var pickButton: TextView
    private lateinit var clean: Button
    private lateinit var shelf: LinearLayout
    private lateinit var shelfScroll: HorizontalScrollView
    private lateinit var tools: LinearLayout
    private lateinit var topBar: LinearLayout
    private lateinit var topMiddle: LinearLayout
    private var topLine: View? = null
    private var bottomLine: View? = null
    private var barsOut = false
    private val tuckBars = Runnable { showBars(false) }
    private var immersive = false                 // 풀블리드: 켜면 바를 완전히 치운다

    /** 방향·풀블리드면 바를 숨긴다 — 사진만. */
    private fun arrange() {
        val land = resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // Posted so it runs after the views below have been re-added.
        root.post { bars(!immersive && !land) }
        // 채울 자식들은 먼저 걷어 둔다(양쪽 레이아웃 모두 같은 부품을 나눠 쓴다)
        listOf(topBar, modeBar, housing, shelfScroll, tools).forEach {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // The loop above is required because in landscape these views sit inside topLine or
        // bottomLine, which this call does not empty; adding a view that still has a parent
        // throws.
        root.removeAllViews()
        val L = LightboxLook.capsule
        fillBars(L)
        dress()
        if (immersive) {                         // 풀블리드: 사진만
            root.addView(housing, LinearLayout.LayoutParams(-1, 0, 1f))
            return
        }
        when {
            // In the capsule look shelfScroll is inside modeBar (see fillBars), so it is not added
            // to root directly.
            L && !land -> {
                root.addView(topBar, ll(-1, dp(56)))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(12); marginEnd = dp(12) })
                root.addView(modeBar, ll(-1))
                root.addView(tools, ll(-1))
            }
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
                // Same reason as in the plain landscape branch: barsOut must match the visible
                // lines or the delayed hide does nothing.
                barsOut = true            // 잠깐 보여 주고 다시 치운다
                barsLater(2000)
            }
            !land -> {   // 세로 — 탑바, 모드, 사진, 스트립, 도구 순
                root.addView(topBar, ll(-1, dp(56)))
                root.addView(modeBar, ll(-1))
                root.addView(housing, ll(-1, 0, 1f).apply { marginStart = dp(10); marginEnd = dp(10) })
                root.addView(shelfScroll, ll(-1))   // 한 줄 넘기기(가로 스크롤)
                root.addView(tools, ll(-1))
            }
            else -> {   // 가로: 윗줄(앱 바 + 모드 셀렉터) + 아랫줄(스트립 + 컨트롤)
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
                // The lines are added visible, so barsOut is set to match; otherwise a stale false
                // would make the scheduled showBars(false) return early and leave the bars shown.
                barsOut = true            // 잠깐 보여 주고 다시 치운다
                barsLater(2000)
            }
        }
    }

    /** 모드 셀렉터·선택 버튼·정리 버튼·스트립을 바에 채운다. */
    private fun fillBars(L: Boolean) {
        // 채울 자식들을 먼저 걷는다(양쪽 레이아웃이 같은 부품을 나눠 쓴다)
        listOf(modes, pickButton, clean, shelfScroll).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        // This also drops the spacer view; a new one is made on each call.
        modeBar.removeAllViews()
        if (L) {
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
            // Spacer with weight 1 pushes clean to the end of the bar.
            modeBar.addView(View(this), ll(0, 1, 1f))
            modeBar.addView(clean, ll(-2, dp(36)))
        }
    }

    private fun landscape(): Boolean =
        resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    /** 바를 ms 뒤에 치우도록 예약한다(이전 예약은 취소). */
    private fun barsLater(ms: Long) {
        // tuckBars is one shared Runnable, so removing it first leaves at most one pending hide.
        root.removeCallbacks(tuckBars)
        root.postDelayed(tuckBars, ms)
    }

    /** 가로(풀블리드 아님)일 때만 윗줄·아랫줄을 보이거나 숨긴다. */
    private fun showBars(show: Boolean) {
        // In portrait or full-bleed the bars stay as laid out and no hide is scheduled.
        if (immersive || !landscape()) return
        // Each show call pushes the hide back to 3 s from now, even when the bars are already out.
        if (show) barsLater(3000)
        if (barsOut == show) return
        barsOut = show
        TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(200))
        val v = if (show) View.VISIBLE else View.GONE
        topLine?.visibility = v
        bottomLine?.visibility = v
    }

    /**
     * -1 is MATCH_PARENT and -2 is WRAP_CONTENT; the height defaults to wrap.
     */
    private fun ll(w: Int, h: Int = -2, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

}
