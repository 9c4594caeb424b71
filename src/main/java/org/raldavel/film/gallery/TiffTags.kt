/*
 * Parses a TIFF byte block: it picks the byte order from the first byte, walks the directory whose
 * offset sits at byte 4, then walks the sub-directory that tag 0x8769 points to. Each tag's type,
 * count and value position go into one map. The int, rational and ascii getters read values from
 * those positions only when asked, and each one checks the type and bounds again.
 */
package org.raldavel.film.gallery

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap

/**
 * A minimal TIFF/EXIF tag reader. It reads the TIFF header's first IFD plus the EXIF sub-directory it points at, and
 * only the value types needed below. Directory entries and values are bounds-checked before they are read.
 */
internal class TiffTags(private val data: ByteArray) {
    /**
     * Any first byte other than 'I' is treated as big-endian; the data needs at least 8 bytes so
     * the header offset at byte 4 can be read.
     */
    private val buffer: ByteBuffer = ByteBuffer.wrap(data).order(if (data[0] == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    private val entries = HashMap<Int, Entry>()

    init {
        readIfd(buffer.getInt(4))
        // A LONG offset fits in four bytes, so valueAt is the entry's own value field, and the
        // value there is the sub-directory's offset.
        entries[0x8769]?.let { readIfd(buffer.getInt(it.valueAt)) } // the EXIF sub-directory holds the photo tags
    }

    private fun readIfd(offset: Int) {
        // A directory is a 2-byte entry count followed by 12-byte entries: tag, type, count, then
        // a value or an offset.
        if (offset <= 0 || offset + 2 > data.size) return
        val count = buffer.getShort(offset).toInt() and 0xFFFF
        for (i in 0 until count) {
            val entry = offset + 2 + i * 12
            if (entry + 12 > data.size) return

            val tag = buffer.getShort(entry).toInt() and 0xFFFF
            val type = buffer.getShort(entry + 2).toInt() and 0xFFFF
            val count = buffer.getInt(entry + 4)
            // For example, one RATIONAL needs 8 bytes, more than 4, so its valueAt comes from the
            // offset stored in the entry.
            val width = when (type) { 3 -> 2; 4, 9 -> 4; 5, 10 -> 8; else -> 1 } // SHORT/LONG/RATIONAL/SRATIONAL/else-byte
            // A value that fits in four bytes lives right here in the entry; a bigger one is reached by a 32-bit
            // offset from the start of the data.
            val valueAt = if (width * count <= 4) entry + 8 else buffer.getInt(entry + 8)
            // putIfAbsent keeps the first sighting of a tag, so on a duplicate the main
            // directory's entry wins over the EXIF one.
            entries.putIfAbsent(tag, Entry(type, count, valueAt))
        }
    }

    /** A SHORT/LONG value, or null if the tag isn't present, has another type, or isn't positive. */
    fun int(tag: Int): Int? {
        val entry = entries[tag] ?: return null
        // Four bytes must be in range even for a SHORT, which reads only two of them.
        if (entry.valueAt < 0 || entry.valueAt + 4 > data.size) return null
        val value = when (entry.type) {
            3 -> buffer.getShort(entry.valueAt).toInt() and 0xFFFF // SHORT
            4, 9 -> buffer.getInt(entry.valueAt) // LONG / SLONG
            else -> null
        }
        return value?.takeIf { it > 0 }
    }

    /** A RATIONAL (numerator/denominator) as a single number, or null if it's absent or either part is zero. */
    fun rational(tag: Int): Double? {
        val entry = entries[tag] ?: return null
        if ((entry.type != 5 && entry.type != 10) || entry.valueAt < 0 || entry.valueAt + 8 > data.size) return null

        // Both halves are read as unsigned 32-bit numbers, or signed ones for an SRATIONAL; for example 1 and 250 give 0.004.
        val mask = if (entry.type == 10) -1L else 0xFFFFFFFFL
        val numerator = buffer.getInt(entry.valueAt).toLong() and mask
        val denominator = buffer.getInt(entry.valueAt + 4).toLong() and mask
        return if (denominator == 0L || numerator == 0L) null else numerator.toDouble() / denominator
    }

    /** An ASCII string value with trailing NULs and spaces removed, or null if absent/empty. */
    fun ascii(tag: Int): String? {
        val entry = entries[tag] ?: return null
        if (entry.type != 2 || entry.valueAt < 0 || entry.valueAt + entry.count > data.size) return null

        // The count includes the terminating NUL, which trimEnd removes together with any space
        // padding.
        val text = String(data, entry.valueAt, entry.count, Charsets.US_ASCII).trimEnd(' ', 0.toChar())
        return text.ifEmpty { null }
    }

    private class Entry(val type: Int, val count: Int, val valueAt: Int)
}
