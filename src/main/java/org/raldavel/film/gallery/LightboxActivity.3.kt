package org.raldavel.film.gallery

import android.app.Activity
import android.graphics.Insets
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.concurrent.ConcurrentHashMap
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon

class LightboxActivity : Activity() {

    /** Aspect, orientation and pixel size read from a photo. */
    private class Probe(val aspect: Float, val orientation: Int, val width: Int, val height: Int)

    private lateinit var root: LinearLayout

    private lateinit var play: Tool

    private lateinit var loupe: Tool

    private lateinit var haptics: Haptics
    private lateinit var housing: FrameLayout
    private var immersive = false
    private var offered = 0
    private var tableCorner = 0f

    private lateinit var table: LightTable
    private lateinit var tableFrame: FrameLayout
    private var housingLook: Drawable? = null
    private var backdrop: LightboxLook.Backdrop? = null

    /** Probed photo facts, keyed by [key]. */
    private val probes = ConcurrentHashMap<String, Probe>()

    private var photos: List<Photos.Photo> = emptyList()

    /** The photos split into rolls. */
    private var rolls: List<List<Photos.Photo>> = emptyList()
    private var rollIndex = 0
    private var pickedMode = false

    private var rejectedNames: Set<String> = emptySet()
    private var hiddenNames: Set<String> = emptySet()
    /** Read from the preferences on first use. */
    private val pickedNames: MutableSet<String> by lazy {
        // A copy is made so the set can be changed without touching the set the preferences
        // returned.
        getPrefs().getStringSet("picked", emptySet())!!.toMutableSet()
    }

    /** Picked photos that aren't hidden, in reverse order of [photos]. */
    private fun pickedList(): List<Photos.Photo> =
        photos.reversed().filter { it.name in pickedNames && it.name !in hiddenNames }

    /** The strip to show: the picked list, or the current roll. */
    private fun shownRoll(): List<Photos.Photo>? =
        if (pickedMode) pickedList() else rolls.getOrNull(rollIndex)

    /** Applies the housing, table corner and cutout mode for the current immersive state. */
    private fun dress() {
        housing.background = if (immersive) null else housingLook
        val classic = LightboxLook.capsule
        // The padding is 0 when immersive, the card padding for the capsule look, and otherwise
        // 7dp.
        val pad = if (immersive) 0 else dp(if (classic) LightboxLook.cardPadDp else 7)
        housing.setPadding(pad, pad, pad, pad)
        housing.elevation = if (!immersive && !classic) dp(3).toFloat() else 0f
        // Converts dp to pixels as a float, so fractional densities keep the exact radius. For
        // example, 12dp at density 2.75 gives 33px.
        tableCorner = if (immersive) 0f
            else if (classic) LightboxLook.tableCornerDp * resources.displayMetrics.density
            else dp(10).toFloat()
        // Makes the view ask its outline provider again, so a new corner radius is picked up.
        tableFrame.invalidateOutline()
        // The attributes are assigned back rather than only mutated, because the window applies a
        // changed cutout mode only when its attributes are set.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = if (immersive)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Reruns applyInsets so the bar padding follows the new immersive state.
        root.requestApplyInsets()
    }

    private fun hapticsSetting(settings: SettingsStore): Int {
        return settings.get<Int>("app.haptics")
    }

    private fun onFrameOpen(table: LightTable, activity: LightboxActivity, f: LightTable.Frame) {
        table.select(f, false)
        activity.openViewer()
    }

    private fun frameLabel(activity: LightboxActivity, f: LightTable.Frame): String {
        return activity.filmLabel(f.photo)
    }

    private fun isFrameRejected(activity: LightboxActivity, f: LightTable.Frame): Boolean {
        return f.photo.name in activity.rejectedNames
    }

    private fun frameSize(activity: LightboxActivity, f: LightTable.Frame): Pair<Int, Int>? {
        val pr = activity.probes[activity.key(f.photo)]
        // Null until the photo has been probed.
        return if (pr == null) null
        else pr.width to pr.height
    }

    private fun onFrameSelected(activity: LightboxActivity, it: LightTable.Frame) {
        activity.updateLabels()
    }

    private fun onFrameFavorite(table: LightTable, activity: LightboxActivity, f: LightTable.Frame) {
        table.select(f, false)
        activity.toggleFavorite()
    }

    private fun onTableTap(activity: LightboxActivity) {
        // Each tap on the table flips immersive mode.
        activity.goImmersive(!activity.immersive)
    }

    private fun onLayoutChanged(activity: LightboxActivity, table: LightTable) {
        activity.saveLayout()
        activity.updateToolsForMode(table.mode)
    }

    private fun onPlayChanged(activity: LightboxActivity, on: Boolean) {
        activity.play.set(
            if (on) Icon.Kind.PAUSE else Icon.Kind.PLAY,
            if (on) "暂停" else "播放",
            on,
        )
    }

    private fun onLoupeChanged(activity: LightboxActivity, on: Boolean) {
        activity.loupe.set(Icon.Kind.LOUPE, "放大镜", on)
    }

    private fun onTableTick(activity: LightboxActivity) {
        activity.haptics.play(Haptics.Event.TICK)
    }

    private fun onLampTool(activity: LightboxActivity) {
        activity.toggleLamp()
    }

    private fun onClose(activity: LightboxActivity) {
        activity.finish()
    }

    private fun onModePicked(activity: LightboxActivity, i: Int) {
        // Index 0 picks TABLE, and any other index picks STRIP.
        activity.setMode(if (i == 0) LightTable.Mode.TABLE else LightTable.Mode.STRIP)
    }

    private fun onPickerClick(activity: LightboxActivity, it: View) {
        activity.showPicker()
    }

    private fun onCleanClick(activity: LightboxActivity, it: View) {
        activity.cleanRejects()
    }

    private fun onTurnClick(activity: LightboxActivity, it: View) {
        activity.haptics.play(Haptics.Event.SEGMENT)
        activity.turnTo(activity.offered)
    }

    private fun onFavoriteTool(activity: LightboxActivity) {
        activity.toggleFavorite()
    }

    private fun onRejectTool(activity: LightboxActivity) {
        activity.toggleReject()
    }

    private fun onLoupeTool(activity: LightboxActivity) {
        activity.toggleLoupe()
    }

    private fun onPlayTool(activity: LightboxActivity) {
        // In strip mode this tool toggles playback. In other modes it stows or unstows the table.
        if (activity.table.mode == LightTable.Mode.STRIP) activity.togglePlay()
        else if (activity.table.stowed) activity.unstow() else activity.stow()
    }

    private fun onSettingsTool(activity: LightboxActivity) {
        activity.showSettings()
    }

    private fun applyInsets(view: View, activity: LightboxActivity, insets: WindowInsets): WindowInsets {
        // When immersive, the padding is zero so content runs under the bars and, with
        // SHORT_EDGES, into the cutout. The insets are returned unconsumed, so child views still
        // receive them.
        val bars = if (activity.immersive) Insets.NONE
            else insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    private fun pokeBackdrop(activity: LightboxActivity) {
        activity.backdrop?.poke()
    }

}
