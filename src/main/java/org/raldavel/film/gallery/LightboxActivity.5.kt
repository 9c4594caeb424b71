package org.raldavel.film.gallery

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.RotateHint
import org.raldavel.film.ui.Segmented
import org.raldavel.film.ui.Style

class LightboxActivity : Activity() {
    /**
     * At most three list loads run at once; any more wait in the queue.
     */
    private val loader = Executors.newFixedThreadPool(3)
    private lateinit var root: LinearLayout
    private lateinit var table: LightTable
    private lateinit var rotateHint: RotateHint
    private lateinit var modes: Segmented
    private lateinit var empty: TextView
    private lateinit var hiRes: LightTable.HiRes

    private lateinit var photos: List<Photos.Photo>
    private var rolls: List<List<Photos.Photo>> = emptyList()
    private var rollIndex = 0
    private var favoritesOnly = false
    private var film: String? = null
    private var privateOnly = false
    private lateinit var loupe: Tool
    // Photos waiting for the system's confirmation before they are dropped.
    private var pendingTrash: List<Photos.Photo> = emptyList()

    private var hiddenNames: Set<String> = emptySet()
    private lateinit var play: Tool
    private var pendingMode: LightTable.Mode? = null
    private lateinit var haptics: Haptics
    private var barsOut = false
    private lateinit var lampButton: ImageView
    private var touchDownAt = 0L
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var orientationListener: OrientationEventListener? = null
    private var coach: Coach? = null
    private var coachAsked = false

    private var immersive = false
    private lateinit var immersiveHint: TextView

    private val hideHint = Runnable { rotateHint.dismiss() }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // In landscape a quick tap brings the bars back; while they are out, every
        // touch restarts their countdown.
        if (landscape() && !immersive) when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = e.rawX; touchDownY = e.rawY; touchDownAt = SystemClock.uptimeMillis()
                if (barsOut) barsLater(TOOLBAR_IDLE)
            }
            MotionEvent.ACTION_UP -> {
                // A tap means lifted within 400 ms and moved less than 12 dp; at density 3 that is
                // under 36 px. Raw screen coordinates keep the distance independent of which view
                // takes the touch.
                val tap = SystemClock.uptimeMillis() - touchDownAt < 400 &&
                    Math.hypot((e.rawX - touchDownX).toDouble(), (e.rawY - touchDownY).toDouble()) <
                    12 * resources.displayMetrics.density
                // While the bars are out, any lift only restarts their countdown; a tap shows them
                // only when they are hidden.
                when {
                    barsOut -> barsLater(TOOLBAR_IDLE)
                    tap -> showBars(true)
                }
            }
        }
        return super.dispatchTouchEvent(e)
    }

    // The requested-orientation value that matches the display's current rotation.
    private fun shownOrientation(): Int = when (window.decorView.display?.rotation) {
        // A null display falls through to portrait.
        Surface.ROTATION_90 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        Surface.ROTATION_270 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun watchOrientation() {
        orientationListener = WatchOrientationListener(this)
    }

    private fun turnTo(orientation: Int) {
        // Drops a pending hide so it cannot fire after the hint is already gone.
        root.removeCallbacks(hideHint)
        rotateHint.dismiss()
        // Remembered so onResume and the saved state can apply the same orientation again.
        chosen = orientation
        requestedOrientation = orientation
    }
    private var chosen = 0

    // Shown: navigation bars only. Hidden: all system bars, brought back by a swipe.
    private fun bars(show: Boolean) {
        window.insetsController?.run {
            if (show) {
                show(android.view.WindowInsets.Type.navigationBars())
                hide(android.view.WindowInsets.Type.statusBars())
            } else {
                hide(android.view.WindowInsets.Type.systemBars())
                systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private fun goImmersive(on: Boolean) {
        coach?.event("immersive")
        // The tour hears the event even when the mode does not change.
        if (on == immersive) return
        immersive = on
        haptics.play(Haptics.Event.SEGMENT)
        android.transition.TransitionManager.beginDelayedTransition(
            root, android.transition.AutoTransition().setDuration(220),
        )
        arrange()
        // On entering, the hint fades in and then fades out again on its own.
        immersiveHint.animate().cancel()
        if (on) {
            immersiveHint.alpha = 0f
            immersiveHint.animate().alpha(1f).setDuration(200).withEndAction {
                // The hint fades in over 200 ms, stays for 1600 ms and fades out over 400 ms. It
                // is gone about 2.2 s after entering.
                immersiveHint.animate().alpha(0f).setStartDelay(1600).setDuration(400).start()
            }.start()
        } else {
            immersiveHint.alpha = 0f
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        arrange()
    }

    // Back leaves immersive mode first.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (immersive) goImmersive(false) else super.onBackPressed()
    }

    override fun onResume() {
        // Wear the lightbox's own theme while it is shown.
        Style.use(LightboxLook.theme(this))
        super.onResume()
        // Reapplies the orientation chosen with turnTo when the activity comes back.
        if (requestedOrientation != chosen) requestedOrientation = chosen
        if (orientationListener?.canDetectOrientation() == true) orientationListener?.enable()
        reload()
    }

    override fun onPause() {
        orientationListener?.disable()
        rotateHint.dismiss()
        table.stop()
        saveLayout()
        // The table magnification is stored on every pause.
        getPrefs().edit().putFloat(KEY_MAGNIFICATION, table.magnification).apply()
        // Put the stored theme back when leaving.
        Style.use(Style.storedTheme(this))
        super.onPause()
    }

    override fun onDestroy() {
        // Interrupts running loads. A load that still completes is dropped by the isDestroyed
        // check in reload.
        loader.shutdownNow()
        hiRes.close()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("roll", rollIndex)
        outState.putBoolean("immersive", immersive)
        outState.putInt("orientation", chosen)
    }

    @Deprecated("System confirmation for favourites / recycle bin")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Rejects are forgotten only when the system confirmed the trash request. The pending list
        // is cleared and the list reloaded in every case.
        if (requestCode == REQUEST_TRASH && resultCode == RESULT_OK) forgetRejects(pendingTrash)
        pendingTrash = emptyList()
        reload()
    }

    // Identifies a photo by its URI and size.
    private fun key(p: Photos.Photo) = "${p.uri}#${p.bytes}"

    private fun reload() {
        later(loader) {
            val list = Photos.filter(Photos.list(this, favoritesOnly), film, privateOnly)
            // The load finishes on a pool thread, possibly after the activity has gone; applying
            // it then would touch released views.
            runOnUiThread { if (!isDestroyed) applyList(list) }
        }
    }

    private fun applyList(list: List<Photos.Photo>) {
        photos = list
        // Cleared photos stay in the list but are kept off the table.
        val onTable = list.filterNot { it.name in hiddenNames }
        // Rolls hold 36 photos each, taken from the reversed list. With 80 photos on the table
        // that gives rolls of 36, 36 and 8.
        rolls = onTable.reversed().chunked(36)
        empty.visibility = if (onTable.isEmpty()) View.VISIBLE else View.GONE
        empty.text = when {
            list.isEmpty() -> "这个筛选下没有照片"
            onTable.isEmpty() -> "照片都清理出观片台了：设置 ›「已清理」可以放回"
            else -> ""
        }
        if (rolls.isEmpty()) {
            // NO_ROLL marks that there is no roll. The next non-empty list clamps it to the last
            // roll.
            rollIndex = NO_ROLL
            table.show(emptyList(), pendingMode, null, null, false)
            updateShelf()
            updateLabels()
            return
        }
        // Clamps a stale index, including NO_ROLL, to the last roll. If the rolls shrink from 3 to
        // 2, index 2 becomes 1.
        if (rollIndex !in rolls.indices) rollIndex = rolls.lastIndex
        // If the shown roll still holds the same photos, update them in place;
        // otherwise lay the roll out again.
        val shown = table.frames
        val roll = shownRoll()
        // Without a roll to show, the table is left as it is.
        if (roll == null) return
        // Same count and same names in the same order counts as the same roll, so frames keep
        // their layout and only their photo data is swapped.
        if (shown.size == roll.size && shown.map { it.photo.name } == roll.map { it.name }) {
            shown.zip(roll).forEach { (frame, photo) -> frame.photo = photo }
            table.refresh()
            updateShelf()
            updateLabels()
        } else {
            showRoll(rollIndex, true)
        }
    }

    // Starts the tour shortly after opening, unless it has been seen already.
    private fun maybeTour() {
        if (coachAsked || coach != null) return
        if (getSharedPreferences("coach", MODE_PRIVATE).getBoolean(COACH_SEEN, false)) return
        // Set before posting so repeated calls within the 900 ms delay start only one tour.
        coachAsked = true
        root.postDelayed({ startTour() }, 900)
    }

    private fun startTour() {
        // If the tour cannot start now, let maybeTour ask again later.
        if (coach != null || isFinishing || isDestroyed || !hasWindowFocus()) {
            coachAsked = false
            return
        }
        // Show the desk with its bars so the tour can point at them.
        if (immersive) goImmersive(false)
        if (landscape()) showBars(true)
        // A step that waits for an action holds it and pauses longer.
        fun step(
            title: String,
            body: String,
            target: (() -> View?)? = null,
            waitFor: String? = null,
            gesture: Coach.Gesture = Coach.Gesture.NONE,
            button: String? = null,
            pad: Float = 6f,
            place: Coach.Place = Coach.Place.AUTO,
            onEnter: (() -> Unit)? = null,
            onLeave: (() -> Unit)? = null,
        ) = Coach.Step(
            title, body, target, waitFor, gesture, button, null, waitFor != null, pad,
            onEnter, onLeave, null, if (waitFor != null) 700L else 320L, place,
        )
        val steps = listOf(
            step("一卷底片，摆上灯箱",
                "每一卷照片都排在这张台面上，像冲好的底片铺在灯箱上。",
                button = "开始"),
            step(
                "开灯", "点右上角的灯，灯箱亮起来，底片透出颜色；再点一次关灯。",
                target = { lampButton.takeIf { it.isShown } }, waitFor = "lamp",
                gesture = Coach.Gesture.TAP, pad = 2f,
            ),
            step(
                "手势",
                "单击照片　选中，再点一次看大图\n" +
                "双击照片　收藏\n" +
                "双击空白　沉浸，只剩灯箱；再双击退出\n" +
                "长按　　　拿起放大镜\n" +
                "拖动　　　摆片；空白处拖动移动台面\n" +
                "双指　　　缩放台面；按住一张捏合，只改这张\n" +
                "横过来　　角落浮起扇形，点它换横屏",
                button = "记住了",
            ),
            step(
                "放大镜",
                "打开放大镜，拖到哪里，就看哪里的细节；双指捏合改倍数。",
                target = { loupe.view.takeIf { it.isShown } }, waitFor = "loupe",
                gesture = Coach.Gesture.TAP, pad = 2f,
                // Close the loupe again when leaving this step.
                onLeave = { if (table.loupeLocked) toggleLoupe() },
            ),
            step(
                "联排",
                "换到联排，底片排成一条，上下滑动翻看，也能自动播放。",
                target = { modes.takeIf { it.isShown } }, waitFor = "mode",
                gesture = Coach.Gesture.TAP, pad = 4f,
            ),
        )
        val c = Coach(this, steps,
            { haptics.play(Haptics.Event.SEGMENT) },
            { given -> tourCallback(given) },
        )
        coach = c
        // The coach covers the whole window, since -1 is MATCH_PARENT.
        addContentView(c, android.view.ViewGroup.LayoutParams(-1, -1))
        c.start()
    }

}

private const val KEY_MAGNIFICATION = "magnification"
private const val COACH_SEEN = "lightbox"
private const val NO_ROLL = -1
private const val REQUEST_TRASH = 2
private const val TOOLBAR_IDLE = 3000L
