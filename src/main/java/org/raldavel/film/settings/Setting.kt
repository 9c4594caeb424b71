/*
 * Defines three kinds of setting whose values are all kept as Float: sliders with a range, choices
 * stored as an option index, and toggles stored as 0 or 1. Presets uses min, max and options to
 * clamp values, and default to reset them.
 */
package org.raldavel.film.settings

/**
 * 参数定义: 滑块、选项、开关. 值统一按 Float 存; 选项存下标, 开关存 0/1.
 */
sealed class Setting(val key: String, val label: String, val group: String) {
    abstract val default: Float

    class Slider(
        key: String,
        label: String,
        group: String,
        val min: Float,
        val max: Float,
        override val default: Float,
        val integer: Boolean = false,
        val format: String = "%.2f",
    ) : Setting(key, label, group)

    class Choice(
        key: String,
        label: String,
        group: String,
        val options: List<String>,
        index: Int,
    ) : Setting(key, label, group) {
        /**
         * The index is not checked against options here. Presets.apply clamps stored values to
         * 0..options.size-1.
         */
        override val default: Float = index.toFloat()
    }

    class Toggle(key: String, label: String, group: String, on: Boolean) : Setting(key, label, group) {
        override val default: Float = if (on) 1f else 0f
    }
}
