/*
 * Keeps numbered LUT slots: small numbers index the built-in Digicam cameras, numbers above USER
 * are imported .cube files converted into a fixed 33³ RGB byte table. import parses the text,
 * checks the size, resamples trilinearly, then stores the table as <slot>.lut under filesDir/luts
 * and the name in the "luts" preferences; the map mine mirrors those preferences and is filled
 * from them when first needed.
 */
package org.raldavel.film.settings

import android.content.Context
import android.net.Uri
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import org.raldavel.film.engine.Digicam

/**
 * LUT 槽位（存为 app.lut，0 = 无）：1… 是内置的数码卡片机（engine/Digicam），USER 之后是导入的 .cube（「我的 LUT」）。
 * 导入时重采样成 [size]³ 的 RGB 字节表（红色变化最快）。
 */
object LutLibrary {
    /**
     * Grid points per axis; a table is 33³ × 3 = 107,811 bytes.
     */
    const val size = 33
    const val MINE = "我的 LUT"
    private const val USER = 1000

    /**
     * Slot → name for imports; being sorted, it lists them in import order because each new slot
     * is higher.
     */
    private val mine = sortedMapOf<Int, String>()

    fun digicam(slot: Int): Digicam.Camera? = Digicam.cameras.getOrNull(slot - 1)

    /**
     * A built-in key is split into a prefix looked up for display and its last four characters;
     * otherwise the imported name, otherwise empty.
     */
    fun name(slot: Int): String = digicam(slot)?.key?.let {
        mapOf("pocket" to "口袋机", "prosumer" to "准专业机", "compact" to "卡片机", "ultracompact" to "超薄卡片机")[it.dropLast(4)] + " " + it.takeLast(4)
    } ?: mine[slot] ?: ""

    /**
     * Any slot not above USER, slot 0 included, is labelled as built-in.
     */
    fun group(slot: Int): String = if (slot > USER) MINE else "卡片机"

    /** 全部槽位：内置在前，导入的按导入先后。 */
    fun slots(context: Context): List<Int> = (1..Digicam.cameras.size) + load(context).keys

    /**
     * Only imported slots have a file; built-ins return null.
     */
    fun table(context: Context, slot: Int): ByteArray? = File(dir(context), "$slot.lut").takeIf { slot > USER && it.isFile }?.readBytes()

    /** 读入一份 .cube，返回新槽位；不是 3D .cube 时抛出带说明的异常。 */
    fun import(context: Context, uri: Uri): Int {
        val lines = context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readLines() }.map { it.trim() }
        var name = uri.lastPathSegment.orEmpty().substringAfterLast('/').substringBeforeLast('.')
        var n = 0; var lo = doubleArrayOf(0.0, 0.0, 0.0); var hi = doubleArrayOf(1.0, 1.0, 1.0)
        val data = ArrayList<Double>()
        for (l in lines) {
            val w = l.split(Regex("\\s+"))
            when {
                l.isEmpty() || l.startsWith("#") -> {}
                w[0] == "TITLE" -> name = l.substringAfter("TITLE").trim().trim('"').ifEmpty { name }
                w[0] == "LUT_3D_SIZE" -> n = w[1].toInt()
                w[0] == "DOMAIN_MIN" -> lo = DoubleArray(3) { w[it + 1].toDouble() }
                w[0] == "DOMAIN_MAX" -> hi = DoubleArray(3) { w[it + 1].toDouble() }
                // Data rows start with a digit, sign or dot and contribute their first three
                // values. Unlisted keywords such as LUT_1D_SIZE are skipped, leaving n at 0.
                w[0][0].isDigit() || w[0][0] in "-+." -> w.take(3).forEach { data.add(it.toDouble()) }
            }
        }
        // With LUT_3D_SIZE 17 there must be exactly 17³ × 3 = 14,739 numbers.
        require(n >= 2 && data.size == n * n * n * 3) { "不是有效的 3D .cube 文件" }
        val out = resample(data.toDoubleArray(), n, lo, hi)
        // The slot after the highest so far, never below USER + 1: the first import gets 1001.
        val slot = maxOf(USER, load(context).keys.maxOrNull() ?: 0) + 1
        File(dir(context), "$slot.lut").writeBytes(out)
        prefs(context).edit().putString("$slot", name).apply()
        mine[slot] = name
        return slot
    }

    /** 在 size³ 网格的每个显示值上三线性取 .cube 的输出。 */
    private fun resample(c: DoubleArray, n: Int, lo: DoubleArray, hi: DoubleArray): ByteArray {
        val out = ByteArray(size * size * size * 3)
        val i0 = IntArray(3); val f = DoubleArray(3)
        for (b in 0 until size) for (g in 0 until size) for (r in 0 until size) {
            intArrayOf(r, g, b).forEachIndexed { k, v ->
                val t = ((v / (size - 1.0) - lo[k]) / (hi[k] - lo[k])).coerceIn(0.0, 1.0) * (n - 1)
                i0[k] = min(t.toInt(), n - 2); f[k] = t - i0[k]
            }
            for (ch in 0..2) {
                var acc = 0.0
                for (corner in 0..7) {
                    // Bit k of corner picks the upper neighbour on axis k; its weight is the
                    // product of f or 1 − f over the three axes.
                    val o = IntArray(3) { corner shr it and 1 }
                    val w = (0..2).fold(1.0) { a, k -> a * if (o[k] == 1) f[k] else 1 - f[k] }
                    acc += w * c[(((i0[2] + o[2]) * n + i0[1] + o[1]) * n + i0[0] + o[0]) * 3 + ch]
                }
                // Clamped, scaled and rounded to 0..255; toByte keeps the low 8 bits, so values
                // above 127 read back negative as signed bytes.
                out[((b * size + g) * size + r) * 3 + ch] = (acc.coerceIn(0.0, 1.0) * 255).roundToInt().toByte()
            }
        }
        return out
    }

    private fun prefs(context: Context) = context.getSharedPreferences("luts", Context.MODE_PRIVATE)
    private fun dir(context: Context) = File(context.filesDir, "luts").apply { mkdirs() }

    private fun load(context: Context): Map<Int, String> {
        // Filled from preferences only while the map is empty; every key is read as a slot number.
        if (mine.isEmpty()) prefs(context).all.forEach { (k, v) -> mine[k.toInt()] = v as String }
        return mine
    }
}
