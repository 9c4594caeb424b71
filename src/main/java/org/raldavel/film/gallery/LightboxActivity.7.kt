package org.raldavel.film.gallery

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.Executors
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.Haptics
import org.raldavel.film.ui.Icon

class LightboxActivity : Activity() {

    internal lateinit var root: LinearLayout
    private lateinit var table: LightTable
    private lateinit var empty: TextView
    private lateinit var lampButton: ImageView
    private lateinit var play: Tool
    private lateinit var pickButton: TextView
    private lateinit var haptics: Haptics

    private var photos: List<Photos.Photo> = emptyList()
    private var rejectedNames: MutableSet<String> = mutableSetOf()
    /** 被清理掉的照片——移出观片台，但照片本身没有删除。 */
    private var hiddenNames: MutableSet<String> = mutableSetOf()
    private val loader = Executors.newFixedThreadPool(3)
    private var immersive = false
    private var coach: Coach? = null
    private var rollIndex = 0
    private var pickedMode = false
    private lateinit var pendingMode: LightTable.Mode

    // ─── 摆放：平铺与收回 ───

    /** 从片盒里摆出来，并记下这一组已不再收着。 */
    private fun unstow() {
        getLayoutPrefs().edit().putBoolean(stowKey(), false).apply()
        table.frames.forEachIndexed { i, f -> f.z = i }
        table.unstow(spreadOf(table.frames))
        showStowHint()
    }

    /** 收进片盒且在平铺模式时，淡入提示；否则收起提示。 */
    private fun showStowHint() {
        // With no frames the hint is not shown or hidden, so the empty view is left as it is.
        if (table.frames.isEmpty()) return
        if (table.stowed && table.mode == LightTable.Mode.TABLE) {
            empty.text = "照片已收进片盒 · 点「平铺」摆出来"
            empty.alpha = 0f
            empty.visibility = View.VISIBLE
            empty.animate().alpha(1f).setStartDelay(500).setDuration(300).start()
        } else if (empty.visibility == View.VISIBLE) {
            // Cancelling stops a pending delayed fade-in from bringing the hint back after it is
            // hidden.
            empty.animate().cancel()
            empty.alpha = 1f
            empty.visibility = View.GONE
        }
    }

    /** 全部平铺 */
    private fun spread() {
        val gone = table.frames
        if (gone.isEmpty()) return
        gone.forEachIndexed { i, f -> f.z = i }
        table.spread(spreadOf(gone))
    }

    /**
     * Picked mode stores positions under a "picked:" prefix, so one photo can sit differently in
     * each view.
     */
    private fun placeKey(f: LightTable.Frame): String =
            (if (pickedMode) "picked:" else "") + f.photo.name

    /**
     * All-photos mode keys the view by the first frame's name; picked mode shares a single key.
     */
    private fun viewKey(first: String): String =
            if (pickedMode) "view:picked" else "view:$first"

    /** 记下每张照片的位置、大小、叠放次序，以及台面的视角。 */
    private fun saveLayout() {
        val frames = table.frames
        // Skips saving when the table has no frames or has not been measured yet.
        if (frames.isEmpty() || table.width == 0) return
        val ed = getLayoutPrefs().edit()
        // 按叠放顺序把 z 压成连续的 0..n-1
        val gone = frames.sortedBy { it.z }
        gone.forEachIndexed { i, f -> f.z = i }
        for (f in frames) ed.putString(placeKey(f),
                "%.1f,%.1f,%.1f,%d".format(Locale.US, f.x, f.y, f.w, f.z))
        val sight = table.savedView()
        ed.putString(viewKey(frames.first().photo.name),
                "%.4f,%.4f,%.4f".format(Locale.US, sight[0], sight[1], sight[2]))
        ed.apply()
    }

    private fun setMode(m: LightTable.Mode) {
        coach?.event("mode")
        pendingMode = m
        getPrefs().edit()
                .putString("mode", if (m == LightTable.Mode.STRIP) "strip" else "table").apply()
        table.mode = m
        showStowHint()
        updateToolsForMode(m)
    }

    /** 在全部照片和已挑选的照片之间切换。 */
    private fun showPicked(on: Boolean, index: Int = rollIndex) {
        // Save before pickedMode flips, so placeKey and viewKey still write under the mode being
        // left.
        if (on == pickedMode && index == rollIndex) return
        saveLayout()
        pickedMode = on
        getPrefs().edit().putBoolean("on_picked", on).apply()
        pickButton.visibility = if (on) View.VISIBLE else View.GONE
        table.stop()
        // A negative index switches mode without showing a roll.
        if (index >= 0) showRoll(index, true)
        // 还没挑过照片时直接打开挑选界面
        if (on && getPickedNames().isEmpty()) root.post { showPicker() }
    }

    private fun updateToolsForMode(m: LightTable.Mode) {
        if (m == LightTable.Mode.STRIP) {
            play.set(if (table.playing) Icon.Kind.PAUSE else Icon.Kind.PLAY,
                    if (table.playing) "暂停" else "播放", table.playing)
            return
        }
        if (table.stowed) {
            play.set(Icon.Kind.SPREAD, "平铺", false)
        } else {
            play.set(Icon.Kind.GATHER, "收回", false)
        }
    }

    // ─── 工具条 ───
    private fun togglePlay() {
        if (table.playing) { table.stop(); return }
        if (immersive) {
            table.play()
        } else {
            // 先进沉浸模式，稍等片刻再开始播放
            goImmersive(true)
            // Re-checked after the delay, since immersive mode may have ended or play may have
            // started in those 300 ms.
            root.postDelayed({ if (immersive && !table.playing) table.play() }, 300)
        }
    }

    private fun toggleLamp() {
        coach?.event("lamp")
        table.setLamp(!table.lampOn)
        getPrefs().edit().putBoolean("lamp", table.lampOn).apply()
        updateLamp()
    }

    private fun updateLamp() {
        val on = table.lampOn
        lampButton.setImageDrawable(
                Icon(Icon.Kind.LAMP, if (on) LightboxLook.accent else LightboxLook.ink, 1.7f, on))
        lampButton.contentDescription = if (on) "关闭背光" else "打开背光"
    }

    private fun toggleLoupe() {
        coach?.event("loupe")
        // 放大镜没有折射效果时只提示一次
        if (!table.refracts && !getPrefs().getBoolean("flat_lens_told", false)) {
            getPrefs().edit().putBoolean("flat_lens_told", true).apply()
            Toast.makeText(this, "这台手机的系统版本低于 Android 13，放大镜没有折射效果",
                    Toast.LENGTH_LONG).show()
        }
        table.toggleLoupe()
    }

    private fun toggleFavorite() {
        coach?.event("favorite")
        val f = table.current ?: return
        val photo = f.photo
        loader.later {
            val request = Photos.setFavorite(this, listOf(photo), !photo.favorite)
            runOnUiThread {
                // 需要用户授权时先去请求，否则直接更新
                if (request != null) {
                    ask(request, 1)
                } else {
                    f.photo = photo.copy(favorite = !photo.favorite)
                    table.refresh()
                    updateLabels()
                    reload()
                }
            }
        }
    }

    /** 标记或取消标记当前照片为淘汰。 */
    private fun toggleReject() {
        val f = table.current ?: return
        // remove returns false when the name was not marked, so one call toggles the mark.
        if (!rejectedNames.remove(f.photo.name)) {
            rejectedNames.add(f.photo.name)
        }
        getMarks().edit().putStringSet("rejected", rejectedNames.toSet()).apply()
        haptics.play(Haptics.Event.TICK)
        table.refresh()
        updateLabels()
    }

    private fun forgetRejects(list: List<Photos.Photo>) {
        rejectedNames.removeAll(list.map { it.name }.toSet())
        getMarks().edit().putStringSet("rejected", rejectedNames.toSet()).apply()
    }

    /** 把台面上标为淘汰的照片移出观片台（只是隐藏，不删除）。 */
    private fun cleanRejects() {
        val gone = table.frames.map { it.photo }.filter { rejectedNames.contains(it.name) }
        if (gone.isEmpty()) return
        hiddenNames += gone.map { it.name }
        rejectedNames.removeAll(gone.map { it.name }.toSet())
        // Hidden and rejected sets are written in one edit so they always change together.
        getMarks().edit()
                .putStringSet("hidden", hiddenNames.toSet())
                .putStringSet("rejected", rejectedNames.toSet())
                .apply()
        haptics.play(Haptics.Event.TICK)
        Toast.makeText(this,
                "${gone.size} 张已移出观片台，照片还在相册里；设置 ›「已清理」可以放回",
                Toast.LENGTH_LONG).show()
        applyList(photos)
    }
}
