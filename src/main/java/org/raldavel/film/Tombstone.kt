/*
 * Turns a protobuf-encoded tombstone into a short crash summary using a hand-written reader.
 * describe walks the top-level fields once, gathering signal, abort message, causes, threads keyed
 * by id and log lines, then formats them in one pass. thread decodes one thread message into its
 * frames. Reader is a cursor over the shared byte array limited by end, and each nested message
 * gets a child Reader over the same array. Fields whose number or wire type don't match are
 * skipped, and any exception makes describe return null.
 */
package org.raldavel.film

/**
 * 极简 protobuf 读取器 + Tombstone 格式化（提取崩溃原因/信号、崩溃线程最上方原生帧、filmjni/vulkan 线程、崩溃前日志）。
 * 只管「我们需要的那几段」，未知字段一律跳过——对格式变化容错，任何解析异常都返回 null 兜底。
 */
object Tombstone {

    /** 从 Tombstone 原始字节生成精简摘要；失败返回 null。*/
    fun describe(bytes: ByteArray, maxFrames: Int = 28, maxLogs: Int = 40): String? = try {
        val r = Reader(bytes)
        // Stays 0 when field 6 is absent; the lookup later then usually misses and the header
        // shows "tid 0".
        var crashedTread = 0
        var signal = ""; var signalAddr: Long? = null
        var abortMsg = ""
        val causes = mutableListOf<String>()
        // Insertion order decides which engine/driver threads are listed first; a repeated id
        // replaces the earlier entry.
        val threads = LinkedHashMap<Int, Thread>()
        val logs = mutableListOf<String>()
        while (r.more()) {
            val (field, wire) = r.tag()
            when {
                field == 6 && wire == 0 -> crashedTread = r.varint().toInt()
                field == 10 && wire == 2 -> { // Signal：字段 2、4 为文本，9 为故障地址
                    val sub = r.bytes(); var n = ""; var sn = ""
                    while (sub.more()) { val (f, w) = sub.tag()
                        when {
                            f == 2 && w == 2 -> n = sub.string()
                            f == 4 && w == 2 -> sn = sub.string()
                            f == 9 && w == 0 -> signalAddr = sub.varint()
                            else -> sub.skip(w)
                        } }
                    // Trim covers either text being empty: n="A", sn="" gives "A", and both empty
                    // give "", which is printed as "?".
                    signal = "${n} ${sn}".trim()
                }
                field == 14 && wire == 2 -> abortMsg = r.string()              // abort_message
                field == 15 && wire == 2 -> { // causes → 字段 1 的原因文本
                    val sub = r.bytes()
                    while (sub.more()) { val (f, w) = sub.tag()
                        if (f == 1 && w == 2) causes += sub.string() else sub.skip(w) } }
                field == 16 && wire == 2 -> { // threads（map<int32, Thread>，每条是嵌套 message{Thread}）
                    val sub = r.bytes()
                    while (sub.more()) { val (f, w) = sub.tag()
                        // Field 2 of each map entry is the Thread value; thread never returns
                        // null, so the let body always runs.
                        if (f == 2 && w == 2) thread(sub.bytes())?.let { threads[it.id] = it } else sub.skip(w) } }
                field == 18 && wire == 2 -> { // LogBuffer → repeated LogMessage(2)
                    val sub = r.bytes()
                    while (sub.more()) { val (f, w) = sub.tag()
                        if (f == 2 && w == 2) {
                            val m = sub.bytes(); var line = ""; var prio = 0; var tag = ""; var text = ""
                            while (m.more()) { val (mf, mw) = m.tag()
                                when {
                                    mf == 1 && mw == 2 -> line = m.string()
                                    mf == 4 && mw == 0 -> prio = m.varint().toInt()
                                    mf == 5 && mw == 2 -> tag = m.string()
                                    mf == 6 && mw == 2 -> text = m.string()
                                    else -> m.skip(mw)
                                } }
                            // prio indexes this string, e.g. prio 4 gives 'I' and 6 gives 'E';
                            // out-of-range values, negatives included, give '?'.
                            val lvl = "??VDIWEF".getOrElse(prio) { '?' }
                            // Drops the first space-separated token of the timestamp and keeps 12
                            // characters; a timestamp with no space is kept whole before take.
                            logs += "${line.substringAfter(' ').take(12)} $lvl $tag: ${text.trim().take(300)}"
                        } else sub.skip(w) }
                }
                else -> r.skip(wire)
            }
        }
        buildString {
            append("信号：").append(signal.ifEmpty { "?" })
            // toHexString prints the address as unsigned, so a negative Long shows all 16 hex
            // digits.
            signalAddr?.let { append(" · 地址 0x").append(java.lang.Long.toHexString(it)) }
            append('\n')
            if (abortMsg.isNotBlank()) append("中止信息：").append(abortMsg.trim().take(600)).append('\n')
            causes.forEach { append("可能原因：").append(it).append('\n') }

            val crashed = threads[crashedTread]
            append("\n—— 崩溃线程 ").append(crashed?.name ?: ("tid $crashedTread")).append(" ——\n")
            // Frames print in decoded order, and only the first maxFrames are shown.
            crashed?.frames?.take(maxFrames)?.forEachIndexed { i, fr ->
                val file = fr.file.substringAfterLast('/').ifEmpty { "?" }
                // The index is zero-padded to two digits (#03); index 100 and above prints three.
                append(String.format("#%02d ", i)).append(file)
                if (fr.function.isNotEmpty()) append(" · ").append(fr.function.take(160)).append("+").append(fr.offset)
                append('\n')
            }
            // 引擎 / 驱动相关线程（崩在底层时最该看的）
            threads.values.filter { it.id != crashedTread &&
                    it.frames.any { f -> f.file.contains("filmjni") || f.file.contains("vulkan") } }
                .take(3).forEach { t ->
                    append("\n—— 线程 ").append(t.name).append("（涉及引擎 / 驱动）——\n")
                    // Unlike the crashed-thread section, an empty file name prints as empty here,
                    // not "?".
                    t.frames.take(10).forEach { fr -> append("   ").append(fr.file.substringAfterLast('/'))
                        .append(" · ").append(fr.function.take(120)).append('\n') }
                }
            if (logs.isNotEmpty()) {
                append("\n—— 崩溃前的日志 ——\n")
                // takeLast keeps the newest maxLogs lines, assuming the buffer is stored oldest
                // first.
                logs.takeLast(maxLogs).forEach { append(it).append('\n') }
            }
        }
    } catch (_: Throwable) { null }

    private class Thread(val id: Int, val name: String, val frames: List<Frame>)
    private class Frame(val pc: Long, val function: String, val offset: Long, val file: String)

    /**
     * Fields missing from the message keep their defaults of 0 and "".
     */
    private fun thread(r: Reader): Thread {
        var id = 0; var name = ""; val frames = mutableListOf<Frame>()
        while (r.more()) { val (f, w) = r.tag()
            when {
                f == 1 && w == 0 -> id = r.varint().toInt()
                f == 2 && w == 2 -> name = r.string()
                f == 4 && w == 2 -> { // repeated BacktraceFrame
                    val fr = r.bytes(); var pc = 0L; var fn = ""; var off = 0L; var file = ""
                    while (fr.more()) { val (ff, fw) = fr.tag()
                        when {
                            ff == 1 && fw == 0 -> pc = fr.varint()
                            ff == 4 && fw == 2 -> fn = fr.string()
                            ff == 5 && fw == 0 -> off = fr.varint()
                            ff == 6 && fw == 2 -> file = fr.string()
                            else -> fr.skip(fw)
                        } }
                    // A frame is added even when none of its fields were found.
                    frames += Frame(pc, fn, off, file)
                }
                else -> r.skip(w)
            }
        }
        return Thread(id, name, frames)
    }

    /** 读 varint / tag / 长度分隔 / fixed；未知字段可跳过——对格式变化宽容。 */
    private class Reader(val b: ByteArray, var p: Int = 0, val end: Int = b.size) {
        fun more(): Boolean = p < end
        fun varint(): Long { var r = 0L; var s = 0
            // Little-endian 7-bit groups, stopping at a byte below 0x80 or at end; bytes 0x96 0x01
            // give 0x16 | (1 shl 7) = 150.
            while (p < end) { val x = b[p++].toInt() and 0xFF; r = r or ((x and 0x7F).toLong() shl s); if (x < 0x80) break; s += 7 }
            return r }
        /**
         * The low 3 bits are the wire type and the rest the field number: tag 0x32 (50) gives
         * field 6, wire 2.
         */
        fun tag(): Pair<Int, Int> { val t = varint(); return (t ushr 3).toInt() to (t and 7).toInt() }
        /**
         * The length is clamped to end, so a truncated length can't make the child or the parent
         * read past the enclosing message.
         */
        fun bytes(): Reader { val n = varint().toInt(); val nr = Reader(b, p, minOf(end, p + n)); p = minOf(end, p + n); return nr }
        /**
         * The parent cursor has already moved past the string; the text is decoded from the
         * child's range.
         */
        fun string(): String { val nr = bytes(); return String(b, nr.p, nr.end - nr.p, Charsets.UTF_8) }
        fun skip(wire: Int) { when (wire) {
            // Fixed 8- and 4-byte skips aren't clamped, but more() stops once p passes end; any
            // other wire type drops the rest of this message.
            0 -> varint(); 1 -> p += 8; 2 -> bytes(); 5 -> p += 4; else -> p = end } }
    }
}
