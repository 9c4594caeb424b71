/*
 * Collects bytes in a 256 KiB heap array and passes them to a native buffer identified by handle,
 * so streamed writes reach native memory in few calls.
 */
package org.raldavel.film.engine

import java.io.File
import java.io.OutputStream

class NativeDng(capacity: Long) : OutputStream() {

    val handle = FilmNative.bufferCreate(capacity)

    private var released = false

    private val chunk = ByteArray(1 shl 18)
    private var filled = 0

    override fun write(b: Int) {
        if (filled == chunk.size) flush()
        chunk[filled++] = b.toByte()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Writes of at least one chunk bypass the array, after pending bytes are flushed to keep
        // order.
        if (len >= chunk.size) {
            flush()
            FilmNative.bufferWrite(handle, b, off, len)
            return
        }
        // Example: 200000 bytes pending plus 100000 exceeds 262144, so the pending bytes go out
        // first.
        if (filled + len > chunk.size) flush()
        System.arraycopy(b, off, chunk, filled, len)
        filled += len
    }

    override fun flush() {
        if (filled > 0) FilmNative.bufferWrite(handle, chunk, 0, filled)
        filled = 0
    }

    /**
     * close() only flushes; the native buffer stays available to save() until release(), which
     * frees it once.
     */
    override fun close() = flush()

    fun save(file: File): Boolean = FilmNative.bufferSave(handle, file.path)

    fun release() {
        if (released) return
        released = true
        FilmNative.bufferRelease(handle)
    }
}
