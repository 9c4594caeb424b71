/*
 * Hosts a full-screen WebView page that lists film stocks and papers, with a back button floating
 * over it. onCreate builds the item JSON once, before the page loads. A JavaScript bridge named
 * AndroidShelf then hands that fixed string to the page and turns the page's picks into launches
 * of Cartridge3DActivity carrying a film or paper extra. The web field keeps the WebView so the
 * pause, resume and destroy callbacks can forward to it.
 */
package org.raldavel.film.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.raldavel.film.engine.FilmEngine

/**
 * 胶片架：WebView 加载 shelf.html，经 AndroidShelf 接口把胶片/相纸列表交给页面；
 * 页面点选后打开 Cartridge3DActivity 看详情。
 */
class ShelfActivity : Activity() {

    private var web: WebView? = null

    /** 颜色值转 6 位小写 hex（无 #）。 */
    private fun hex(c: Int): String = "%06x".format(c and 0xFFFFFF)

    /** 胶片与相纸条目 JSON。胶片按显示名（不分大小写）去重，保留首条与原顺序。 */
    private fun itemsJson(): String {
        val arr = JSONArray()
        val seen = HashSet<String>()
        for (s in FilmEngine.filmStocks) {
            // HashSet.add returns false on a repeat, which is what skips the later stock;
            // lowercasing makes names that differ only in case collide.
            if (!seen.add(FilmLabel.pretty(s).lowercase())) continue  // 按显示名去重（保首条）
            val f = FilmLabel.of(s)
            arr.put(JSONObject().apply {
                put("id", s); put("name", FilmLabel.pretty(s)); put("maker", f.maker); put("title", f.title); put("iso", f.iso)
                // Colours pass through hex, which drops the alpha byte and zero-pads, so
                // 0xFF0A0B0C is sent as 0a0b0c.
                put("base", hex(f.base)); put("band", hex(f.band)); put("ink", hex(f.ink))
            })
        }
        // 相纸只给 id。
        val papers = JSONArray()
        for (p in FilmEngine.papers) {
            papers.put(JSONObject().apply { put("id", p) })
        }
        // The page receives one object holding a films array and a papers array.
        return JSONObject().apply { put("films", arr); put("papers", papers) }.toString()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)

        val d = resources.displayMetrics.density
        // 构 JSON 出任何异常都降级为空对象，页面照样能起来。
        val itemsJson = try { itemsJson() } catch (t: Throwable) { JSONObject().toString() }

        val wv = WebView(this).apply {
            setBackgroundColor(Color.rgb(20, 18, 16))
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            overScrollMode = View.OVER_SCROLL_NEVER
            addJavascriptInterface(object : Any() {
                // Returns the string built in onCreate on every call, so the list is not rebuilt
                // while the activity lives.
                @JavascriptInterface fun items(): String = itemsJson
                // Bridge methods are called on a WebView thread rather than the main thread, so
                // the launch is posted to the UI thread.
                @JavascriptInterface fun inspect(name: String) = runOnUiThread {
                    startActivity(Intent(this@ShelfActivity, Cartridge3DActivity::class.java)
                        .putExtra("film", name))
                }
                @JavascriptInterface fun inspectPaper(name: String) = runOnUiThread {
                    startActivity(Intent(this@ShelfActivity, Cartridge3DActivity::class.java)
                        .putExtra("paper", name))
                }
            }, "AndroidShelf")
            // The bridge is registered before loadUrl so the page sees AndroidShelf on this load.
            loadUrl("file:///android_asset/cartridge3d/shelf.html")
        }
        // Kept only so the lifecycle callbacks below can reach the WebView.
        web = wv

        // 左上角返回按钮。
        val back = ImageView(this).apply {
            setImageDrawable(Icon(Icon.Kind.BACK, 0xFFECE6DA.toInt()))
            contentDescription = "返回"
            // 12dp of padding inside the 48dp square leaves 24dp for the icon.
            setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
            setOnClickListener { finish() }
        }

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(20, 18, 16))
            addView(wv, FrameLayout.LayoutParams(-1, -1))
            // Added after the WebView so it draws on top of the page.
            addView(back, FrameLayout.LayoutParams(
                (48 * d).toInt(), (48 * d).toInt(), Gravity.START or Gravity.TOP
            ).apply { leftMargin = (8 * d).toInt(); topMargin = (8 * d).toInt() })
        })

        // 全沉浸：隐藏状态栏/导航栏，从边缘滑动可临时呼出。
        window.decorView.post {
            // Posting defers this until the decor view is attached, and the safe call skips it
            // when no controller is available.
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * The WebView is paused before the activity and resumed after it; onDestroy clears the field
     * so no later call reaches a destroyed view.
     */
    override fun onPause() { web?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }
    override fun onDestroy() { web?.destroy(); web = null; super.onDestroy() }
}
