/*
 * Saves named snapshots of setting values as a JSON array in the "presets" SharedPreferences, and
 * writes them back into a SettingValues store. Every key in Settings.all except EXCLUDED belongs
 * to one Part: a few groups are listed explicitly, and every other key falls into DEVELOP. capture
 * reads the chosen parts' keys, and apply writes them back clamped to each setting's range. Each
 * change (add, update, rename, delete) reloads the whole list through list and rewrites it through
 * write, so presets are addressed by their position in that list. Presets holding only DEVELOP and
 * DENOISE keys also serve as engine recipes, identified by their created timestamp.
 */
package org.raldavel.film.settings

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 预设的"分组": 勾上的组被记进预设, 应用时只覆盖这些组. 引擎配方只含冲洗参数与降噪两组. */
object Presets {

    enum class Part(val label: String) {
        FILM("胶片"), PAPER("相纸"), LUT("LUT 与强度"), DEVELOP("冲洗参数"),
        EXPOSURE("曝光与测光"), DENOISE("降噪"), FRAME("边框"),
    }

    /** 可进预设的 key: 全部设置去掉 EXCLUDED 里的那些. */
    val keys: List<String> by lazy {
        // Computed once, on first access. capture only reads keys in this list, and apply and
        // matches skip stored keys outside it.
        Settings.all.map { it.key }.filter { it !in EXCLUDED }
    }

    /** 决定 key 归属哪个预设组; 没列出的 key 归 DEVELOP. */
    private val PART_KEYS = mapOf(
        Part.FILM to setOf("app.filmon", "film"),
        Part.PAPER to setOf("app.printon", "paper"),
        Part.LUT to setOf("app.lut", "app.luton", "app.lutstrength"),
        Part.EXPOSURE to setOf(
            "app.manual", "app.iso", "app.shutter", "app.wb", "app.metering", "app.rawev",
            "app.filmiso", "app.soft3a", "app.highlight", "app.flashunder", "app.flashfill", "app.flashwhite",
        ),
        Part.DENOISE to setOf("app.chromanr", "app.rawdenoise"),
        Part.FRAME to setOf(
            "app.frame", "app.frametext", "app.framedate", "app.frameinfo", "app.framedevice", "app.framerecipe",
        ),
    )

    /**
     * The sets are disjoint, so order does not matter. Any key absent from every set, such as a
     * new setting, lands in DEVELOP.
     */
    fun partOf(key: String): Part = PART_KEYS.entries.firstOrNull { key in it.value }?.key ?: Part.DEVELOP

    /** 不进预设的 key: 界面与拍摄偏好. */
    private val EXCLUDED = setOf(
        "app.theme", "app.haptics", "app.frameauto",
        // RAW 与输出相关的偏好
        "app.raw", "app.keepraw", "app.privatephotos", "app.longedge", "app.jpegq",
        // 取景器与胶卷相关的选择
        "app.finder.ev", "app.finder.lut", "app.finder.soft", "app.finder.sat", "app.finder.grain",
        "app.reel.on", "app.reel.before", "app.reel.after",
        // HDR / 闪光 / 防闪烁 / 界面叠加 / 对焦
        "app.hdr", "app.hdrframes", "app.hdrunder", "app.hdrlong", "app.hdrtone",
        "app.flash", "app.flicker",
        "app.guides", "app.histogram", "app.peaking", "app.focus", "app.focusdist",
    )

    fun list(context: Context): List<Preset> {
        // If nothing has been saved yet, the result is an empty list rather than an error.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Any parse failure drops the whole stored list and yields empty, so a later add would
        // rewrite storage with only the new preset.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Malformed entries are skipped, so list indexes can be lower than their
                    // positions in the raw array.
                    val o = arr.optJSONObject(i) ?: continue
                    val values = o.optJSONObject("values") ?: continue
                    val map = mutableMapOf<String, Float>()
                    val keys = values.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        // org.json's optDouble gives NaN for non-numeric values, so such a key is
                        // kept as NaN.
                        map[k] = values.optDouble(k).toFloat()
                    }
                    // A missing name falls back to "预设", and a missing created falls back to 0.
                    add(Preset(o.optString("name", "预设"), o.optLong("created"), map))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Always replaces the whole array. apply() commits asynchronously.
     */
    private fun write(context: Context, presets: List<Preset>) {
        val array = JSONArray()
        presets.forEach { preset ->
            array.put(JSONObject().apply {
                put("name", preset.name)
                put("created", preset.created)
                val values = JSONObject()
                preset.values.forEach { (k, v) -> values.put(k, v.toDouble()) }
                put("values", values)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }

    /** 上次新建预设时记下的组; 没有记录时为全部组 */
    fun lastParts(context: Context): Set<Part> {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(LAST_PARTS, null)
            ?: return Part.values().toSet()
        // Stored names that match no current Part are dropped. If none survive, every part is
        // returned, the same as when nothing is recorded.
        return Part.values().filter { it.name in saved }.toSet()
            .takeIf { it.isNotEmpty() } ?: Part.values().toSet()
    }

    /** 取出 parts 这些组里各 key 的当前值. */
    fun capture(store: SettingValues, parts: Set<Part> = Part.values().toSet()): Map<String, Float> =
        keys.filter { partOf(it) in parts }.associateWith { store.get(it) }

    /**
     * Appends at the end, so the new preset's index is the old list size. Its timestamp becomes
     * its engine-recipe id.
     */
    fun add(context: Context, name: String, store: SettingValues, parts: Set<Part>, remember: Boolean = true) {
        // 只有 remember=true 时才记下这次选的组
        if (remember) context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(LAST_PARTS, parts.map { it.name }.toSet()).apply()
        write(context, list(context) + Preset(name, System.currentTimeMillis(), capture(store, parts)))
    }

    /** 把当前参数写进某个已存预设(覆盖),保留它的名字、创建时间和组 */
    fun update(context: Context, index: Int, store: SettingValues) {
        // The preset's parts come from its stored keys, so the same groups are re-captured. An
        // index out of range rewrites the list unchanged.
        write(context, list(context).mapIndexed { i, preset ->
            if (i == index) Preset(preset.name, preset.created, capture(store, preset.parts)) else preset
        })
    }

    fun rename(context: Context, index: Int, name: String) {
        write(context, list(context).mapIndexed { i, preset ->
            if (i == index) Preset(name, preset.created, preset.values) else preset
        })
    }

    fun delete(context: Context, index: Int) {
        // Every preset after index moves down one position.
        write(context, list(context).filterIndexed { i, _ -> i != index })
    }

    /** 只应用预设里"确实有值"的参数, 返回实际改动的个数. */
    fun apply(preset: Preset, store: SettingValues): Int {
        var changed = 0
        preset.values.forEach { (k, v) ->
            if (k !in keys) return@forEach
            // Stale keys, and keys with no definition, are ignored rather than failing.
            val setting = Settings.byKey[k] ?: return@forEach
            // 先 clamp 到 setting 当前 range 内: 旧预设里越界的值不会原样写进去
            val coerced = when (setting) {
                is Setting.Slider -> v.coerceIn(setting.min, setting.max)
                is Setting.Choice -> v.coerceIn(0f, (setting.options.size - 1).toFloat())
                else -> v
            }
            // Exact Float comparison. Only real changes are written and counted.
            if (store.get(k) != coerced) { store.set(k, coerced); changed++ }
        }
        return changed
    }

    /** 引擎配方: 只含 ENGINE_PARTS 组参数的非空预设 (带原下标). */
    fun engine(context: Context): List<IndexedValue<Preset>> =
        list(context).withIndex().filter { it.value.parts.isNotEmpty() && ENGINE_PARTS.containsAll(it.value.parts) }

    /** 引擎配方覆盖的组: 冲洗参数与降噪. engineDefault / resetEngine 共用. */
    val ENGINE_PARTS: Set<Part> = setOf(Part.DEVELOP, Part.DENOISE)
    /**
     * Recomputed on every call from keys.
     */
    private fun engineKeys(): List<String> = keys.filter { partOf(it) in ENGINE_PARTS }

    /** 引擎组参数是否都是默认值 — 任一不一致即 false. */
    fun engineDefault(store: SettingValues): Boolean = engineKeys().all { k ->
        val s = Settings.byKey[k] ?: return@all true   // schema 暂缺的 key 不影响判定
        // Exact Float equality, so any drift from the default counts as non-default.
        store.get(k) == s.default
    }

    /** 把引擎组参数重置到各 setting.default, 返回改动的个数. */
    fun resetEngine(store: SettingValues): Int {
        var changed = 0
        engineKeys().forEach { k ->
            val s = Settings.byKey[k] ?: return@forEach
            val def = s.default
            // Only values that differ are rewritten, so the count is 0 when the engine groups are
            // already at their defaults.
            if (store.get(k) != def) { store.set(k, def); changed++ }
        }
        return changed
    }

    /** 记下上次应用的引擎配方 (created 时间戳, 0L 表示默认). */
    fun setEngineActive(context: Context, id: Long) {
        // Presets.add uses System.currentTimeMillis() as created, so this id can be matched
        // against a preset's created value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(ENGINE_ACTIVE, id).apply()
    }

    /** 当前选中的引擎配方 id —— 默认值 (=0L) 或某个 Preset.created 或 -1L (未匹配). */
    fun engineSelected(context: Context, store: SettingValues): Long {
        // Engine recipes in stored order. When several match, the earliest one wins.
        val active = engine(context).map { it.value }
        // 上次显式应用的那条若仍与当前参数一致, 优先沿用
        val recorded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(ENGINE_ACTIVE, -1L)
        // -1 means nothing was recorded. A recorded id that no longer matches falls through, for
        // example 0L after any engine value was edited.
        if (recorded >= 0 && engineSelectedHolds(store, active, recorded)) return recorded
        // 否则: 当前是默认值 → 0L; 否则按 matches 自动找一条; 都不匹配 → -1L
        return when {
            // Defaults are checked before searching, so all-default values report 0L even if some
            // recipe matches too.
            engineDefault(store) -> 0L
            else -> active.firstOrNull { matches(it, store) }?.created ?: -1L
        }
    }

    /**
     * 0L stands for the defaults and never for a preset's created value.
     */
    private fun engineSelectedHolds(store: SettingValues, active: List<Preset>, id: Long): Boolean =
        if (id == 0L) engineDefault(store)
        else active.any { it.created == id && matches(it, store) }

    /**
     * parts is recomputed from the keys on each access. A preset with no values has no parts and
     * is never an engine recipe.
     */
    class Preset(val name: String, val created: Long, val values: Map<String, Float>) {
        /** 预设里带有哪几个组的参数 */
        val parts: Set<Part> get() = values.keys.map { partOf(it) }.toSet()
    }

    /** 当前参数是否与预设里存的各 key 一致; 空预设算 true. */
    fun matches(preset: Preset, store: SettingValues): Boolean =
        preset.values.all { (k, v) -> k !in keys || Settings.byKey[k] == null || store.get(k) == v }

    /**
     * Name of the SharedPreferences file shared by every function here.
     */
    private const val PREFS = "presets"
    /**
     * Key holding the JSON array that list and write use.
     */
    private const val KEY = "list"
    /**
     * Key holding the Part names from the last add with remember=true.
     */
    private const val LAST_PARTS = "last_parts"
    /**
     * Key holding the created id of the engine recipe last passed to setEngineActive.
     */
    private const val ENGINE_ACTIVE = "engine_active"
}
