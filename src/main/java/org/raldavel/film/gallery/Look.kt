/*
 * Holds one set of edit parameters as mutable arrays: adjustment values, four curves, three values
 * per hue band, and colour wheel values. copy makes a deep copy. The edited checks compare against
 * zero or default contents, and the reset methods restore those contents in place, so holders of
 * the arrays see the reset.
 */
package org.raldavel.film.gallery

// 编辑参数：调整项、曲线、HSL、色轮各一份
class Look(
    val v: FloatArray = FloatArray(EditActivity.Adjust.entries.size),
    val curves: Array<FloatArray> = Array(4) { IDENTITY.copyOf() },   // 4 条曲线，默认为对角线
    val hsl: FloatArray = FloatArray(BANDS.size * 3),                 // 每段 [h,s,l]
    val wheels: FloatArray = WHEELS_DEFAULT.copyOf(),                 // 色轮参数，BLEND/BALANCE 为对应索引
) {
    // Copies every inner curve array too, so edits to the copy never reach the original.
    fun copy() = Look(v.copyOf(), Array(4) { curves[it].copyOf() }, hsl.copyOf(), wheels.copyOf())
    fun curveEdited(i: Int) = !curves[i].contentEquals(IDENTITY)
    val curvesEdited get() = (0..3).any { curveEdited(it) }
    val hslEdited get() = hsl.any { it != 0f }
    // Band b owns hsl slots b*3 to b*3+2, so band 2 reads slots 6, 7 and 8.
    fun bandEdited(b: Int) = hsl[b * 3] != 0f || hsl[b * 3 + 1] != 0f || hsl[b * 3 + 2] != 0f
    val wheelsEdited get() = !wheels.contentEquals(WHEELS_DEFAULT)
    val edited get() = v.any { it != 0f } || curvesEdited || hslEdited || wheelsEdited
    fun resetCurves() { for (i in 0..3) curves[i] = IDENTITY.copyOf() }
    // Copies the defaults into the existing wheels array, because wheels is a val and cannot be
    // replaced.
    fun resetAll() { v.fill(0f); resetCurves(); hsl.fill(0f); WHEELS_DEFAULT.copyInto(wheels) }
    class Band(val label: String, val hue: Float)

    companion object {
        val IDENTITY = floatArrayOf(0f, 0f, 1f, 1f)
        val BANDS = listOf(
            Band("红", 0f), Band("橙", 30f), Band("黄", 58f), Band("绿", 115f),
            Band("青", 180f), Band("蓝", 225f), Band("紫", 275f), Band("洋红", 320f),
        )
        val ZONES = listOf("阴影", "中间调", "高光")
        const val BLEND = 9
        const val BALANCE = 10
        val WHEELS_DEFAULT = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 50f, 0f)
    }
}
