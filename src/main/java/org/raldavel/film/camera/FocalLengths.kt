/*
 * Stores user-added and hidden focal lengths in millimetres as comma-separated integers in a
 * private preferences file, and validates new custom entries. Reads drop malformed or out-of-range
 * entries. Custom lists are deduplicated, sorted and cut to MAX_CUSTOM on both read and write.
 */
package org.raldavel.film.camera

import android.content.Context
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 用户自定义焦段与隐藏焦段的存取与校验。
 *
 * 自定义焦段最多 MAX_CUSTOM 个。
 */
object FocalLengths {
    private const val PREFS = "focal_lengths"
    const val MAX_CUSTOM = 8

    /** 两个焦段相对差小于此值即视为同一焦段。 */
    const val SAME = 0.04f

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 逗号分隔，只保留 1..5000 内的整数。 */
    private fun ints(text: String?): List<Int> =
        (text ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..5000 }

    /**
     * Sorting comes before take, so if more entries are stored, the smallest eight are kept.
     */
    fun custom(c: Context): List<Int> = ints(prefs(c).getString("custom", null)).distinct().sorted().take(MAX_CUSTOM)
    fun hidden(c: Context): Set<Int> = ints(prefs(c).getString("hidden", null)).toSet()

    fun setCustom(c: Context, list: List<Int>) =
        prefs(c).edit().putString("custom", list.distinct().sorted().take(MAX_CUSTOM).joinToString(",")).apply()

    fun setHidden(c: Context, set: Set<Int>) =
        prefs(c).edit().putString("hidden", set.sorted().joinToString(",")).apply()

    /** 两个焦段是否算同一个（相对差小于 SAME）。 */
    fun same(a: Int, b: Int): Boolean = abs(a.toFloat() / b - 1f) < SAME

    /**
     * 校验自定义焦段输入。返回 mm 或错误提示。
     * 须在 [lo, hi] 内、不与 taken 中任一焦段相同、自定义数不超过 MAX_CUSTOM。
     */
    fun check(
        input: String,
        lo: Int,
        hi: Int,
        taken: List<Int>,
        customCount: Int,
    ): Result {
        // Lowercasing first lets "50MM" and " 50 mm " both reduce to "50".
        val s = input.trim().lowercase(Locale.ROOT).removeSuffix("mm").removeSuffix("毫米").trim()
        if (s.isEmpty()) return Result(null, "先填一个焦段，比如 50")
        val v = s.toDoubleOrNull()
        if (v == null || v.isNaN() || v.isInfinite()) return Result(null, "只能填数字（单位是 mm）")
        // Decimals round to whole mm, so 49.6 becomes 50. With 35 already taken, 36 is rejected
        // because |35/36−1| ≈ 0.028 < SAME.
        val mm = v.roundToInt()
        if (mm <= 0) return Result(null, "焦段要大于 0")
        if (mm < lo) return Result(null, "这台手机最广是 ${lo} mm，再广拍不到")
        if (mm > hi) return Result(null, "这台手机最长只能变焦到 ${hi} mm")
        (taken.firstOrNull { same(it, mm) })?.let { return Result(null, "已经有 $it mm 了") }
        // The count test runs last, so a full list still reports range or duplicate errors first.
        if (customCount >= MAX_CUSTOM) return Result(null, "最多 $MAX_CUSTOM 个自定义焦段，先删掉一个")
        return Result(mm, null)
    }

    class Result(val mm: Int?, val error: String?)
}
