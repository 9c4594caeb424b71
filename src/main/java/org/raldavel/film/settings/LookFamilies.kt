package org.raldavel.film.settings

/**
 * LUT 家族、输出形式与配方摘要。
 *
 * 只负责把文件名解析成界面的词汇：家族归类、相纸推导与胶片 / 输出的文案拼装，全部无状态。
 */
object LookFamilies {

    /** 胶片家族。 */
    val FILM = listOf("彩色负片", "反转片", "黑白", "电影卷")

    /** 文件名带 (positive)/(b/w) 进反转 / 黑白；带 vision3 进电影卷；其余为彩色负片。 */
    fun film(name: String): String = when {
        "(positive)" in name -> "反转片"
        "(b/w)" in name -> "黑白"
        "vision3" in name -> "电影卷"
        else -> "彩色负片"
    }

    /** 名字里带 2383 / 2393 / 2302 的是电影拷贝，其余为彩色相纸。 */
    fun paper(name: String): String =
        if (Regex("""\b23(83|93|02)\b""").containsMatchIn(name)) "电影拷贝" else "彩色相纸"

    /** "kodak portra 400 paper" → "Portra 400 Paper"。 */
    fun paperName(name: String): String =
        name.split(' ').filter { it.isNotEmpty() && it !in setOf("kodak", "fujifilm", "fuji") }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    /**
     * 把胶片 / 相纸 / LUT 名拼成一行摘要：无胶片为直出，不冲印为「胶片 · 直接扫描」，
     * 否则为「胶片 · 相纸」；空项略去。
     */
    fun recipeText(filmOn: Boolean, printOn: Boolean, stock: String, paper: String, lut: Int): String = when {
        // A LUT name is still appended here, so a direct output can read "no film · LUT name".
        !filmOn -> listOf("无胶片（直出）")
        // Empty parts, including an empty stock or lut 0, are filtered out before joining with " ·
        // ".
        !printOn -> listOf(stock, "直接扫描")
        else -> listOf(stock, paper)
    }.let { parts ->
        (parts + (if (lut != 0) LutLibrary.name(lut) else ""))
            .filter { it.isNotEmpty() }.joinToString(" · ")
    }
}
