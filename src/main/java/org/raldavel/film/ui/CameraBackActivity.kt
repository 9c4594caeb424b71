package org.raldavel.film.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Full-screen view of the back of a film cartridge, rendered by a local web page. The page calls
 * back through `AndroidBack`: done() finishes with RESULT_OK, skip() with RESULT_CANCELED, and both
 * hand back the [EXTRA_INDEX] the activity was started with.
 */
class CameraBackActivity : Activity() {

    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)

        // Fallback film name used when the intent carries none.
        val film = intent.getStringExtra(EXTRA_FILM) ?: "kodak portra 400"
        val look = FilmLabel.of(film)

        // The label's look is handed to the page as query parameters.
        val url = Uri.parse("file:///android_asset/cartridge3d/back.html").buildUpon()
            .appendQueryParameter("name", FilmLabel.pretty(film))
            .appendQueryParameter("maker", look.maker)
            .appendQueryParameter("title", look.title)
            .appendQueryParameter("iso", look.iso)
            .appendQueryParameter("base", hex(look.base))
            .appendQueryParameter("band", hex(look.band))
            .appendQueryParameter("ink", hex(look.ink))
            .build().toString()

        val webView = WebView(this)
        web = webView
        webView.setBackgroundColor(Color.rgb(14, 13, 12))
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        @Suppress("DEPRECATION")
        webView.settings.allowFileAccessFromFileURLs = true
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        webView.addJavascriptInterface(object {
            // JavascriptInterface methods are called off the main thread, so finishing is posted
            // to the UI thread.
            @JavascriptInterface fun done() { runOnUiThread { finishWith(RESULT_OK) } }
            @JavascriptInterface fun skip() { runOnUiThread { finishWith(RESULT_CANCELED) } }
        }, "AndroidBack")

        webView.loadUrl(url)
        setContentView(webView)

        // Match the bars to the page background, then hide them; a swipe brings them back briefly.
        window.statusBarColor = Color.rgb(14, 13, 12)
        window.navigationBarColor = Color.rgb(14, 13, 12)
        // Posted so the window is attached; insetsController can be null before that, and then the
        // bars stay shown.
        window.decorView.post {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Drops the alpha byte and gives six lowercase hex digits: 0xFFD9A441 becomes "d9a441".
     */
    private fun hex(c: Int) = "%06x".format(c and 0xFFFFFF)

    private fun finishWith(code: Int) {
        // Only the first done() or skip() sets the result; later calls are ignored.
        if (isFinishing) return
        // Echoes the caller's index back, or -1 if none was given.
        setResult(code, Intent().putExtra(EXTRA_INDEX, intent.getIntExtra(EXTRA_INDEX, -1)))
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onPause() {
        // A WebView keeps running its page for as long as it is allowed to, even covered.
        web?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onDestroy() {
        // Releases the WebView, then clears the reference so later lifecycle calls skip it.
        web?.destroy()
        web = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FILM = "film"
        const val EXTRA_INDEX = "index"
    }
}
