/*
 * Persists setting floats in the film-settings SharedPreferences and upgrades old saved data once,
 * at construction, through numbered schema steps. Reads fall back to the default from
 * Settings.byKey. Writes notify every registered listener with the key, and resetAll notifies them
 * with an empty key. The RAW save and RAW keep toggles are kept consistent inside set.
 */
package org.raldavel.film.settings

import android.content.Context

/** 設定値の読み出し/保存。描画向け変換は [SettingValues.filmParams]。 */
class SettingsStore(context: Context) : SettingValues {

    private val prefs = context.getSharedPreferences("film-settings", Context.MODE_PRIVATE)
    /**
     * Listeners are only ever added, and they run on every set and resetAll.
     */
    private val listeners = mutableListOf<(String) -> Unit>()

    fun onChange(listener: (String) -> Unit) { listeners.add(listener) }

    /**
     * Each step rereads the schema number (1 when absent) and then writes the next one. A fresh
     * install therefore runs every step in order, and later launches skip them all.
     */
    init {
        // schema 移行: 旧トグル（app.soft3a・app.raw・app.keepraw）の保存値を消す。
        if (prefs.getInt(SCHEMA, 1) < 2) {
            prefs.edit().remove("app.soft3a").remove("app.raw").remove("app.keepraw")
                .putInt(SCHEMA, 2).apply()
        }
        // schema 移行: process を削除する。process=on だった場合は app.printon を 0 にする。
        if (prefs.getInt(SCHEMA, 1) < 3) {
            val oldProcess = prefs.getFloat("process", 0f)
            val ed = prefs.edit().remove("process")
            if (oldProcess >= 0.5f) ed.putFloat("app.printon", 0f)
            ed.putInt(SCHEMA, 3).apply()
        }
        // schema 移行: app.flash の値 1 以上を 1 つずらす。
        if (prefs.getInt(SCHEMA, 1) < 4) {
            val oldFlash = prefs.getFloat("app.flash", 0f)
            val ed = prefs.edit()
            // Together with the next step: old 1 becomes 2, old 2 becomes 3 and then 0, and old 3
            // becomes 4 and then 3.
            if (oldFlash >= 1f) ed.putFloat("app.flash", oldFlash + 1f)
            ed.putInt(SCHEMA, 4).apply()
        }
        // schema 移行: app.flash の 3 を 0 に、4 を 3 に写す。
        if (prefs.getInt(SCHEMA, 1) < 5) {
            val f = prefs.getFloat("app.flash", 0f).toInt()
            val ed = prefs.edit()
            when (f) { 3 -> ed.putFloat("app.flash", 0f)
                       4 -> ed.putFloat("app.flash", 3f) }
            ed.putInt(SCHEMA, 5).apply()
        }
        // schema 移行: 撤去した app.hdrtone の保存値を消す。
        if (prefs.getInt(SCHEMA, 1) < 6) {
            prefs.edit().remove("app.hdrtone").putInt(SCHEMA, 6).apply()
        }
        // schema 移行: 撤去した app.manual/app.focus の保存値を消す。
        if (prefs.getInt(SCHEMA, 1) < 7) {
            prefs.edit().remove("app.manual").remove("app.focus").putInt(SCHEMA, 7).apply()
        }
        // schema 移行: app.hdr を 0 に戻す。
        if (prefs.getInt(SCHEMA, 1) < 8) {
            val wasOn = prefs.getFloat("app.hdr", 0f) >= 0.5f
            val ed = prefs.edit().putFloat("app.hdr", 0f).putInt(SCHEMA, 8)
            if (wasOn) ed.putBoolean(HDR_RETIRED_NOTICE, true)
            ed.apply()
        }
        // schema 移行: app.hdr が on だったユーザにだけ一度断りを出すため
        // HDR_RETIRED_NOTICE を記録し、app.hdr は 0 に戻す。
        if (prefs.getInt(SCHEMA, 1) < 9) {
            val sawOldOn = prefs.getFloat("app.hdr", 0f) >= 0.5f ||
                prefs.getBoolean(HDR_RETIRED_NOTICE, false)
            prefs.edit().putFloat("app.hdr", 0f)
                .putBoolean(HDR_RETIRED_NOTICE, sawOldOn)
                .putInt(SCHEMA, 9).apply()
        }
    }

    override operator fun get(key: String): Float {
        if (key == "app.hdr") return 0f   // HDR は常に off
        // Unknown keys throw, because getValue finds no entry for them in Settings.byKey.
        return prefs.getFloat(key, Settings.byKey.getValue(key).default)
    }

    override operator fun set(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
        // Listeners run before the linked toggle below is adjusted, so one user change can produce
        // two notifications.
        listeners.forEach { it(key) }
        // RAW 保持は RAW 保存に内包 — 保持を on にしたら保存も自動で on にする。
        // 逆に保存を切ったら保持も下ろす。
        if (key == "app.keepraw" && value >= 0.5f && !flag("app.raw")) set("app.raw", 1f)
        if (key == "app.raw" && value < 0.5f && flag("app.keepraw")) set("app.keepraw", 0f)
    }

    override fun resetAll() {
        // Clearing also removes the schema number, so the next SettingsStore construction reruns
        // every migration step.
        prefs.edit().clear().apply()  // 全値を規定値へ
        listeners.forEach { it("") }
    }

    /** 選択中の長辺ピクセル数。範囲外の選択値は端に丸める。 */
    fun getLongEdge(): Int {
        val v = get("app.longedge").toInt().coerceIn(0, Settings.longEdges.lastIndex)
        // A stored 7.6 becomes index 7, which is clamped to lastIndex if the list is shorter.
        return Settings.longEdges[v].toInt()
    }

    companion object {
        private const val SCHEMA = "schema"
        /** HDR 撤去の断りを出すかどうかを記録する preference キー。Boolean。 */
        const val HDR_RETIRED_NOTICE = "hdr_retired_notice"
    }
}
