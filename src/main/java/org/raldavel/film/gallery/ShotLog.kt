/*
 * Collects photo metadata as named sections of key/value text, keeping insertion order for both
 * sections and keys. Values become text when added, either singly or from tab-separated engine
 * notes. The log can be rendered as readable text or saved as JSON per photo name, and load
 * rebuilds it by replaying the stored pairs through put.
 */
package org.raldavel.film.gallery

import android.content.Context
import org.json.JSONArray
import java.io.File

class ShotLog {
    val sections = LinkedHashMap<String, LinkedHashMap<String, String>>()

    /**
     * Null values and values whose text is empty are dropped. Floats use four significant digits
     * and arrays four decimals, both in US locale so the decimal mark is a dot, e.g. 0.123456f
     * becomes 0.1235.
     */
    fun put(section: String, key: String, value: Any?) {
        if (value == null) return
        val text = when (value) {
            is Float -> "%.4g".format(java.util.Locale.US, value)
            is Double -> "%.4g".format(java.util.Locale.US, value)
            is FloatArray -> value.joinToString(" ") { "%.4f".format(java.util.Locale.US, it) }
            is DoubleArray -> value.joinToString(" ") { "%.4f".format(java.util.Locale.US, it) }
            is IntArray -> value.joinToString(" ")
            is Boolean -> if (value) "是" else "否"
            else -> value.toString()
        }
        if (text.isEmpty()) return
        sections.getOrPut(section) { LinkedHashMap() }[key] = text
    }

    fun putEngine(note: String) {
        // Only lines that split into exactly three tab-separated fields, section then key then
        // value, are kept.
        note.lineSequence().forEach { line ->
            val parts = line.split('\t')
            if (parts.size == 3) put(parts[0], parts[1], parts[2])
        }
    }

    /**
     * Each section gives a bracketed header, its key lines and a blank line; trimEnd drops the
     * final blank line.
     */
    fun toText(): String = buildString {
        sections.forEach { (section, kv) ->
            append("【").append(section).append("】\n")
            kv.forEach { (k, v) -> append(k).append("：").append(v).append('\n') }
            append('\n')
        }
    }.trimEnd()

    /**
     * Nested arrays of [section, [[key, value], ...]] keep the order that a JSON object would not
     * guarantee.
     */
    private fun toJson(): String {
        val root = JSONArray()
        sections.forEach { (section, kv) ->
            val arr = JSONArray()
            kv.forEach { (k, v) -> arr.put(JSONArray().put(k).put(v)) }
            root.put(JSONArray().put(section).put(arr))
        }
        return root.toString()
    }

    fun save(context: Context, photoName: String) {
        // Any I/O failure is swallowed, so a save can fail silently.
        runCatching {
            val file = file(context, photoName)
            file.parentFile?.mkdirs()
            file.writeText(toJson())
        }
    }

    companion object {
        private fun file(context: Context, photoName: String) =
            File(File(context.filesDir, "photo_info"), "$photoName.json")

        /**
         * Yields null when the file is missing or does not parse; the return inside the lambda
         * exits load directly.
         */
        fun load(context: Context, photoName: String): ShotLog? = runCatching {
            val file = file(context, photoName)
            if (!file.exists()) return null
            val root = JSONArray(file.readText())
            val log = ShotLog()
            for (i in 0 until root.length()) {
                val entry = root.getJSONArray(i)
                val arr = entry.getJSONArray(1)
                for (j in 0 until arr.length()) {
                    val kv = arr.getJSONArray(j)
                    log.put(entry.getString(0), kv.getString(0), kv.getString(1))
                }
            }
            log
        }.getOrNull()
    }
}
