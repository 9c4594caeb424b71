package org.raldavel.film.camera

import java.util.Locale

/**
 * 一次曝光：快门时间 timeNs（纳秒）和 iso。
 */
data class Exposure(val timeNs: Long, val iso: Int) {
    /** 快门×ISO 的乘积 = 相对曝光，越大越亮。 */
    val total: Double get() = timeNs.toDouble() * iso
    /** 形如 `1/500 s ISO 400`。 */
    fun label(): String = if (timeNs >= 1_000_000_000L)
        String.format(Locale.US, "%.1f s ISO %d", timeNs / 1e9, iso)
    else
        String.format(Locale.US, "1/%.0f s ISO %d", 1e9 / timeNs, iso)
}
