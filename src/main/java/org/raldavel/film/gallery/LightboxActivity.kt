package org.raldavel.film.gallery

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.OrientationEventListener
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.min
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.RotateHint
import org.raldavel.film.ui.Segmented

class LightboxActivity : Activity() {

    companion object {
        private const val DEFAULT_COLUMNS = 2
        private const val FAVORITE_REQUEST = 1
        private const val LAYOUT_VERSION = 2
        const val ROLL_LENGTH = 36
        private const val TRASH_REQUEST = 2
        private val DESK_COLORS = listOf(
            "\u7c73\u9ec4" to -2107979,
            "\u6696\u7070" to -5921635,
            "\u7070\u9ed1" to -14210002,
        )
    }

    /**
     * At most three loads run at once; further tasks queue.
     */
    private val loader = Executors.newFixedThreadPool(3)
    // 缓存上限：256 MB 与最大堆内存的一半取小
    private val cache = object : LruCache<String, Bitmap>(
        min(256L shl 20, Runtime.getRuntime().maxMemory() / 2).toInt(),
    ) {
        // Entries are weighed in bytes, so the cap is a byte budget rather than a bitmap count. A
        // 4000×3000 ARGB_8888 bitmap costs 48,000,000 bytes. With a 192 MB heap the cap is 96 MB,
        // about two such bitmaps.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    private class Probe(
        val aspect: Float,
        val orientation: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * A concurrent map, so entries can be written and read from different threads without external
     * locking.
     */
    private val probes = ConcurrentHashMap<String, Probe>()
    private var photos: List<Photos.Photo> = emptyList()
    private var rolls: List<List<Photos.Photo>> = emptyList()
    private var rollIndex = -1
    private lateinit var backdrop: LightboxLook.Backdrop
    private lateinit var bottomLine: View
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var reject: Tool
    private lateinit var loupe: Tool
    private lateinit var play: Tool
    private lateinit var pickButton: TextView
    private lateinit var clean: android.widget.Button
    private lateinit var lampButton: ImageView
    private lateinit var housing: FrameLayout
    private lateinit var housingLook: android.graphics.drawable.Drawable
    private var tableCorner = 0f
    private lateinit var empty: TextView
    private lateinit var settingsTool: Tool
    private lateinit var heart: Tool
    internal lateinit var rotateHint: RotateHint
    internal lateinit var root: LinearLayout
    private lateinit var immersiveHint: TextView
    private lateinit var modeBar: LinearLayout
    private lateinit var orientationListener: OrientationEventListener
    private lateinit var shelf: LinearLayout
    private lateinit var shelfScroll: HorizontalScrollView
    private lateinit var table: LightTable
    private lateinit var tableFrame: FrameLayout
    private lateinit var topBar: LinearLayout
    private lateinit var topLine: View
    private lateinit var topMiddle: LinearLayout
    private lateinit var film: String
    private var pendingTrash = emptyList<Photos.Photo>()
    private val prefs by lazy { getSharedPreferences("lightbox", MODE_PRIVATE) }
    // 布局偏好带版本：版本过旧就清空重来
    private val layoutPrefs by lazy {
        val p = getSharedPreferences("lightbox_layout", MODE_PRIVATE)
        // A missing version reads as 1, so a new or pre-versioned file is cleared and stamped 2;
        // files already at 2 or above keep their keys.
        if (p.getInt("layout_version", 1) < 2) p.edit().clear().putInt("layout_version", 2).apply()
        p
    }
    private val marks by lazy { getSharedPreferences("lightbox_marks", MODE_PRIVATE) }
    private lateinit var tools: android.widget.LinearLayout

    private lateinit var modes: Segmented
    private lateinit var hiRes: LightTable.HiRes
    private var rejectedNames: MutableSet<String> = mutableSetOf()
    private var hiddenNames: MutableSet<String> = mutableSetOf()
    private var pendingMode = LightTable.Mode.TABLE
    /**
     * The stored set is copied once on first use, because the instance returned by getStringSet
     * must not be modified.
     */
    private val pickedNames: MutableSet<String> by lazy {
        (marks.getStringSet("picked", emptySet()) ?: emptySet()).toMutableSet()
    }

    private lateinit var coach: Coach
    private var coachAsked = false

    private lateinit var haptics: Haptics
    private var chosen = 1
    private var immersive = false
    private var favoritesOnly = false
    private var privateOnly = false
    private var pickedMode = false
    private var barsOut = true
    private var generation = 0
    internal var held = -1
    internal var offered = 0
    private var touchDownAt = 0L
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Does nothing while the shelf is locked, so the bars stay out.
     */
    private val tuckBars = Runnable { if (!shelfLocked()) setBarsVisible(false) }
    internal val hideHint = Runnable { immersiveHint.visibility = View.GONE }

    private var shelfChosen = -2
}
