/*
 * Returns a direct buffer holding the whole stream, or null. Null comes from a null stream, a
 * short header, an unknown signature, an oversize file, or any exception, which runCatching turns
 * into null.
 */
package org.raldavel.film.gallery

import android.content.ContentResolver
import android.net.Uri
import java.nio.ByteBuffer

// RAW 源：把 content uri 读进直接缓冲；按文件头识别 TIFF 系 RAW、RW2 变体、RAF 与 CR3，其余格式返回 null
object RawSource {
    fun read(resolver: ContentResolver, uri: Uri): ByteBuffer? = runCatching {
        resolver.openInputStream(uri)?.use { stream ->
            val head = ByteArray(16)
            var got = 0
            // read may return fewer bytes than asked, so this loops until 16 bytes arrive or the
            // stream ends.
            while (got < head.size) {
                val n = stream.read(head, got, head.size - got)
                if (n <= 0) break
                got += n
            }
            if (got < 16) return@use null
            fun isByte(i: Int, b: Byte) = head[i] == b
            fun matchesAt(i: Int, s: String) = s.indices.all { head[i + it] == s[it].code.toByte() }
            val le = matchesAt(0, "II"); val be = matchesAt(0, "MM")
            val tiffLe = le && isByte(2, 42) && isByte(3, 0)
            val tiffBe = be && isByte(2, 0) && isByte(3, 42)
            val cr2 = (le && (matchesAt(2, "RO") || matchesAt(2, "RS"))) || (be && matchesAt(2, "OR"))
            val ptw = le && isByte(2, 85) /* 0x55 变体 */ && isByte(3, 0)
            val raf = matchesAt(0, "FUJIFILM")
            val cr3 = matchesAt(4, "ftypcrx ")
            if (!(tiffLe || tiffBe || cr2 || ptw || raf || cr3)) return@use null
            // 容量上限 400MB，超出返回 null
            val rest = stream.readBytes()
            // The cap counts the header too, so 16 header bytes plus 399,999,984 remaining bytes
            // still pass.
            if (rest.size + head.size > 400_000_000) return@use null
            ByteBuffer.allocateDirect(rest.size + head.size).apply {
                // flip sets the limit to the bytes written and the position to 0, ready for
                // reading.
                put(head); put(rest); flip()
            }
        }
    }.getOrNull()
}
