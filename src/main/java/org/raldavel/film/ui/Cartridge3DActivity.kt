/*
 * Shows a 3D film-cartridge page by loading a bundled HTML asset into a full-screen WebView, with
 * the label details passed as URL query parameters. onCreate reads the film and paper extras,
 * turns the name into label fields and colours through FilmLabel, and builds the URL. It then puts
 * a back button over the WebView and moves that button clear of the system bars and display
 * cutout. The WebView is kept in a field so that pause, resume and destroy can be passed on to it.
 */
package org.raldavel.film.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

class Cartridge3DActivity : Activity() {

    /**
     * Intent extra keys that callers use to choose which film or paper to show.
     */
    companion object {
        const val EXTRA_FILM = "film"
        const val EXTRA_PAPER = "paper"
    }

    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)

        val paper = intent.getStringExtra(EXTRA_PAPER)
        // With no film extra the paper's own name gives the label, else this fixed film name.
        val name = intent.getStringExtra(EXTRA_FILM) ?: paper ?: "kodak portra 400"
        val look = FilmLabel.of(name)
        // The display name comes from the paper name when it is given: it strips a "(positive)" or
        // "(b/w)" suffix, capitalises each space-separated word, and writes "ii" as "II". For
        // example, "ilford hp5 (b/w)" becomes "Ilford Hp5".
        val pretty = paper?.replace(Regex("\\s*\\((positive|b/w)\\)"), "")
            ?.split(' ')
            ?.joinToString(" ") { w -> if (w == "ii") "II" else w.replaceFirstChar { it.uppercase() } }
            ?: FilmLabel.pretty(name)
        // 向 HTML 传入品牌/品名/色板十六进制
        fun hex(c: Int) = "%06x".format(0xFFFFFF and c)
        // hex masks off the alpha byte and pads to six digits, so 0xFF141311 becomes "141311".
        val url = Uri.parse("file:///android_asset/cartridge3d/index.html")
            .buildUpon()
            .apply {
                // A paper sends its raw name as "paper". Otherwise the film name goes as "id". The
                // HTML receives only one of these two keys.
                if (paper != null) appendQueryParameter("paper", paper)
                else appendQueryParameter("id", name)
            }
            .appendQueryParameter("name", pretty)
            .appendQueryParameter("maker", look.maker)
            .appendQueryParameter("title", look.title)
            .appendQueryParameter("iso", look.iso)
            .appendQueryParameter("base", hex(look.base))
            .appendQueryParameter("band", hex(look.band))
            .appendQueryParameter("ink", hex(look.ink))
            .build()
            .toString()

        val webView = WebView(this).apply {
            setBackgroundColor(0xFF141311.toInt())
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.mediaPlaybackRequiresUserGesture = true
            overScrollMode = View.OVER_SCROLL_NEVER
            loadUrl(url)
        }
        // Kept in a field so that the lifecycle callbacks below can reach the WebView.
        web = webView

        // 关闭按钮
        val closeBtn = ImageView(this).apply {
            setImageDrawable(Icon(Icon.Kind.BACK, 0xFFECE6DA.toInt()))
            contentDescription = "返回"
            // 12 dp padding, converted to pixels through the screen density.
            val p = (12 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            setOnClickListener { finish() }
        }

        val frame = FrameLayout(this).apply {
            setBackgroundColor(0xFF141311.toInt())
            addView(webView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // A 48 dp square button pinned to the top-start corner. Its margins are set later by
            // the insets listener.
            addView(closeBtn, FrameLayout.LayoutParams(
                (48 * resources.displayMetrics.density).toInt(),
                (48 * resources.displayMetrics.density).toInt(),
                Gravity.TOP or Gravity.START
            ))
        }
        // 避让状态栏/挖孔：关闭键下移到安全区内
        frame.setOnApplyWindowInsetsListener { _, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            (closeBtn.layoutParams as FrameLayout.LayoutParams).setMargins(
                bars.left + (8 * resources.displayMetrics.density).toInt(),
                bars.top + (8 * resources.displayMetrics.density).toInt(),
                bars.right + (8 * resources.displayMetrics.density).toInt(), 0
            )
            // The margins were changed on the existing params object, so a new layout is requested
            // for them to take effect.
            closeBtn.requestLayout()
            // The insets are returned unchanged, so other views still receive them.
            insets
        }
        setContentView(frame)
        window.statusBarColor = 0xFF141311.toInt()
        window.navigationBarColor = 0xFF141311.toInt()
    }

    /**
     * The WebView is paused before the activity and resumed after it. onDestroy clears the field
     * so that later calls skip the destroyed view.
     */
    override fun onPause() { web?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }
    override fun onDestroy() { web?.destroy(); web = null; super.onDestroy() }
}
