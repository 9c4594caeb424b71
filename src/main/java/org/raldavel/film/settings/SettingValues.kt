/*
 * Builds the parameter map the shader receives. Every non-app key is read through get, then the
 * app.* controls are translated into shader keys (balance, push/pull, format, stage toggles) and
 * low illuminant values are zeroed. Implementers supply only get, set and resetAll.
 */
package org.raldavel.film.settings

/**
 * 設定値を読み書きする共通インターフェース。
 */
interface SettingValues {
    operator fun get(key: String): Float
    operator fun set(key: String, value: Float)
    fun resetAll()

    /** キー名での on/off 判定。 */
    fun flag(key: String): Boolean = this[key] >= 0.5f

    /**
     * シェーダ用のフィルムパラメータへ変換する。
     *
     * app.* のキーはそのまま渡さず、下で対応するパラメータへ写す。
     */
    fun filmParams(): Map<String, Float> {
        // Every key in Settings.all except the app.* ones seeds the map; the getValue calls below
        // throw if a key they need is missing from it.
        val map = Settings.all
            .filterNot { it.key.startsWith("app.") }
            .associate { it.key to this[it.key] }
            .toMutableMap()

        // app.balance (0/1) を描画の `filter c` へ写す。それ以外はそのまま。
        when (get("app.balance").toInt()) {
            0 -> map["filter c"] = -2f
            1 -> map["filter c"] = -1f
        }

        // 2000 未満の照明値は 0 として扱う。
        for (k in listOf("scne ill", "film ill")) {
            val v = map.getValue(k)
            if (v < 2000f) map[k] = 0f
        }

        // プッシュ/プル (-2..+2) に応じて g film・size・露出を補正する。
        val push = get("app.push").coerceIn(-2f, 2f)
        if (push != 0f) {
            // For push = 1, g film is multiplied by 1.12 and size by 1.2, while ev film drops by
            // 0.3 and ev paper by 0.2.
            map["g film"] = (map.getValue("g film") * (0.12f * push + 1f)).coerceIn(0.4f, 1.8f)
            map["size"] = (map.getValue("size") * (push * 0.2f + 1f)).coerceIn(0.01f, 3f)
            map["ev film"] = map.getValue("ev film") - 0.3f * push
            map["ev paper"] = map.getValue("ev paper") - 0.2f * push
        }

        // 選択中のフォーマットの長辺 (36mm 基準) をフレーム寸法へ換算する。
        val format = get("app.format").toInt().coerceIn(0, Settings.formatLongEdge.lastIndex)
        // A 36 mm long edge gives 35 frame mm.
        map["frame mm"] = Settings.formatLongEdge[format] * 35f / 36f

        map["stage film"] = if (flag("app.filmon")) 1f else 0f
        // With the film stage off, the display stage is forced on; otherwise its stored value
        // stands.
        if (!flag("app.filmon")) map["stage display"] = 1f
        map["stage print"] = if (flag("app.printon")) 1f else 0f
        return map
    }
}
