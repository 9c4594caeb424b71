/*
 * Lets the user pick a shutter sound and plays it. The choice and the volume live in
 * SharedPreferences. Each kind maps to a file: an imported copy in filesDir, the system click
 * file, or a WAV that is synthesized into cacheDir on first use. Every file plays through one
 * lazily built SoundPool. The maps loaded, loading and pendingPlay, all keyed by file path, track
 * each file's load state, so a press that arrives before loading finishes is played later by the
 * load-complete callback.
 */
package org.raldavel.film.camera

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaActionSound
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 快门声。
 *
 * 可选静音、系统自带的快门声、几种合成的机械快门声，或者用户从手机里导入的
 * 一段音频。合成的声音首次用到时写成 WAV 缓存起来，播放交给 SoundPool。
 */
object ShutterSound {

    /**
     * The kind is saved as its ordinal, so reordering or inserting entries changes which kind a
     * stored value means.
     */
    enum class Kind(val label: String, val about: String) {
        OFF("静音", "只有震动"),
        SYSTEM("系统快门声", "手机自带的那一声"),
        LEAF("镜间快门", "叶片开合，轻而脆"),
        SLR("单反", "反光板起落，咔嚓有份量"),
        CLOTH("旁轴布帘", "很轻的一声"),
        ADVANCE("快门与过片", "咔嚓之后，扳手过片的棘轮声"),
        INSTANT("拍立得", "咔嚓，然后马达吐出相纸"),
        CUSTOM("自定义", "手机里的一段音频"),
    }

    // ——— 偏好 ———

    private const val PREFS = "shutter_sound"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun kind(c: Context): Kind {
        // A missing value gives OFF, and so does an ordinal outside the enum (a stored 9, say).
        val k = Kind.values().getOrElse(prefs(c).getInt("kind", Kind.OFF.ordinal)) { Kind.OFF }
        // 自定义的文件没了就当静音
        return if (k == Kind.CUSTOM && customFile(c) == null) Kind.OFF else k
    }

    fun setKind(c: Context, k: Kind) {
        prefs(c).edit().putInt("kind", k.ordinal).apply()
        // Loads the new kind's file right away, so the first press after the switch doesn't wait
        // for a load.
        prepare(c)
    }

    fun volume(c: Context): Float = prefs(c).getFloat("volume", 0.5f)

    fun setVolume(c: Context, v: Float) {
        // Out-of-range input is clamped before it is saved: 1.3 is stored as 1.0.
        prefs(c).edit().putFloat("volume", v.coerceIn(0f, 1f)).apply()
    }

    /** 导入时抄来的原文件名；文件不在了就当没有 */
    fun customName(c: Context): String? = prefs(c).getString("custom_name", null)
        ?.takeIf { customFile(c) != null }

    // ——— 音频来源：自定义的是手机里的一个真实音频文件，系统声用系统自带的文件，
    // 其余合成一份 WAV 缓存起来 ———

    private const val SR = 44100

    /** 自定义快门声存的地方——导入时原样拷进来，播放交给 SoundPool。 */
    fun customFile(c: Context): File? =
        File(c.filesDir, "shutter_custom").takeIf { it.isFile && it.length() > 0 }

    // 自定义快门声的上限
    const val CUSTOM_MAX_BYTES = 4L shl 20
    /**
     * CUSTOM_MAX_BYTES is 4 shl 20 = 4,194,304 bytes; importCustom is the only place these limits
     * are checked.
     */
    const val CUSTOM_MAX_MS = 5_000L

    /**
     * 把手机里的一段音频收进来。成功返回 null，失败返回要告诉用户的那一句话。
     *
     * 超过 4 MB 或 5 秒的不收，读不出时长的也不收。
     */
    fun importCustom(c: Context, uri: Uri): String? {
        // 先看体积，免得为一个很大的文件去读时长；说不出长度的交给后面读时长那一步。
        val size = runCatching { c.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
            .getOrNull() ?: -1L
        if (size > CUSTOM_MAX_BYTES) return "这段音频太大了（最多 4 MB）"
        // Any exception, a missing duration or a non-numeric string gives null; release() runs in
        // every case.
        val ms = runCatching {
            MediaMetadataRetriever().run {
                try { setDataSource(c, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() }
                finally { release() }
            }
        }.getOrNull()
        if (ms == null) return "读不出这段音频，换一个文件试试"
        // Integer division truncates, so a 7,800 ms clip is reported as 7 seconds.
        if (ms > CUSTOM_MAX_MS) return "快门声最长 5 秒，这段有 ${ms / 1000} 秒"

        // This is the same path as the previous import. The stream truncates it, and a failed copy
        // deletes it, so the old custom sound is gone too and kind() falls back to OFF.
        val out = File(c.filesDir, "shutter_custom")
        val copied = runCatching {
            // If openInputStream returns null, the expression compares null != null, which is
            // false, and counts as a failed copy.
            c.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { input.copyTo(it) }
            } != null
        }.getOrDefault(false)
        if (!copied) { out.delete(); return "没能读取这段音频" }

        // 取个文件名放设置里看着，拿不到就用默认名。
        val name = runCatching {
            c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        // 文件被新的覆盖了，SoundPool 还缓着旧的，卸掉它下一声自然播新的
        loaded.remove(out.path)?.let { pool?.unload(it) }
        // Drops any in-flight load of the old file; when that load completes, the callback finds
        // no path and ignores it.
        loading.remove(out.path)
        // The kind becomes CUSTOM only after the copy succeeded.
        prefs(c).edit().putString("custom_name", name ?: "我的快门声")
            .putInt("kind", Kind.CUSTOM.ordinal).apply()
        prepare(c)
        return null
    }

    /** 预先生成并加载，按一声时已经在了——首声不卡 */
    fun prepare(c: Context) {
        val k = kind(c)
        // Passes no gain, so this only fills loaded and never plays.
        if (k != Kind.OFF) fileFor(c, k)?.let(::load)
    }

    /** 按一声。不是响铃模式就不出声 */
    fun shot(c: Context) {
        val k = kind(c)
        if (k == Kind.OFF) return
        // If the ringer mode can't be read, it counts as normal and the sound plays.
        val ringer = runCatching {
            (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        }.getOrDefault(AudioManager.RINGER_MODE_NORMAL)
        // Silent and vibrate modes both return here.
        if (ringer != AudioManager.RINGER_MODE_NORMAL) return
        play(c, k, volume(c))
    }

    /** 供设置页试听——不看铃声模式，按一下就该听见 */
    fun play(c: Context, k: Kind, vol: Float = volume(c)) {
        if (k == Kind.OFF) return
        val f = fileFor(c, k)
        // 没有文件：系统声退回 MediaActionSound，其余不响
        if (f == null) { if (k == Kind.SYSTEM) systemSound().play(0); return }
        val gain = gain(vol)
        val p = pool()
        val id = loaded[f.path]
        // The arguments are left and right gain, priority 1, no loop, normal rate.
        if (id != null) p.play(id, gain, gain, 1, 0, 1f)
        else load(f, gainIfFresh = gain)   // 还没加载：SoundPool.load 异步，加载完在回调里播
    }

    // 人耳对响度是指数的：线性音量下半段一整片都在"小声"，滑一半和满的差不出来。
    // 平方把中段拉开，上限压在 MAX_GAIN。
    private const val MAX_GAIN = 0.4f

    /**
     * Worked example: volume 0.5 gives 0.25 × 0.4 = 0.1, and volume 1 gives 0.4.
     */
    private fun gain(v: Float): Float { val c = v.coerceIn(0f, 1f); return c * c * MAX_GAIN }

    private var system: MediaActionSound? = null

    // 系统自带的快门声文件，按顺序找第一个能读的
    private val systemClick: File? by lazy {
        // Evaluated once per process; a file that becomes readable later is not seen.
        listOf(
            "/system/media/audio/ui/camera_click.ogg",
            "/product/media/audio/ui/camera_click.ogg",
            "/system_ext/media/audio/ui/camera_click.ogg",
        ).map { File(it) }.firstOrNull { f -> runCatching { f.isFile && f.canRead() }.getOrDefault(false) }
    }
    /**
     * Created and loaded once, then reused for every later fallback play.
     */
    private fun systemSound() = system ?: MediaActionSound().also { it.load(MediaActionSound.SHUTTER_CLICK); system = it }

    // 有文件的声都走 SoundPool——快，支持同时多声（狂按），快门声又是短促的音效。
    // MediaActionSound 只在找不到系统声文件时用。
    private var pool: SoundPool? = null
    /**
     * A file is in at most one of loaded and loading at a time; loading moves it to loaded on
     * success.
     */
    private val loaded = HashMap<String, Int>()      // 路径 → 已加载 id
    private val loading = HashMap<String, Int>()     // 路径 → 加载中临时 id
    /**
     * Only the most recent requested gain is kept, so a second press during loading overwrites the
     * first.
     */
    private val pendingPlay = HashMap<String, Float>() // 路径 → 加载完成后要立刻播的音量
    /**
     * At most three streams play at once, which covers rapid presses.
     */
    private fun pool(): SoundPool = pool ?: SoundPool.Builder().setMaxStreams(3)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .build())
        .build()
        .also {
            pool = it
            it.setOnLoadCompleteListener { s, id, status ->
                val path = loading.entries.firstOrNull { e -> e.value == id }?.key ?: return@setOnLoadCompleteListener
                loading.remove(path)
                // Status 0 means success; on failure the path is only removed from loading, so a
                // later load tries again.
                if (status == 0) {
                    loaded[path] = id
                    // 加载时就有人要播：加载完立刻补上这一声
                    pendingPlay.remove(path)?.let { gv -> s.play(id, gv, gv, 1, 0, 1f) }
                }
            }
        }

    private fun load(f: File, gainIfFresh: Float? = null) {
        if (loaded.containsKey(f.path)) return
        // The pending gain is recorded before the loading check, so a press during an in-flight
        // load still gets played without starting a second load.
        if (gainIfFresh != null) pendingPlay[f.path] = gainIfFresh
        if (loading.containsKey(f.path)) return
        // The entry is stored after load() returns; the callback depends on finding it.
        loading[f.path] = pool().load(f.path, 1)
    }

    private fun fileFor(c: Context, k: Kind): File? {
        // 自定义和系统声都是现成的文件，直接拿、不现合
        if (k == Kind.CUSTOM) return customFile(c)
        if (k == Kind.SYSTEM) return systemClick
        // For example, LEAF is cached as shutter_leaf_v3.wav. An existing file is reused without
        // being synthesized again.
        val f = File(c.cacheDir, "shutter_${k.name.lowercase()}_v3.wav")
        // If synthesis or writing throws, this returns null and play() stays silent.
        if (!f.isFile) runCatching { writeWav(f, synth(k)) }.getOrElse { return null }
        return f
    }

    // 参数都是试出来的：极短的冲击音人耳听着钝，要么给一点高频，要么整体抬一档电平。
    private fun synth(k: Kind): FloatArray = when (k) {
        // 44,100 samples: a leaf click at 0 s with gain 0.85, then the motor from 0.12 s to 0.95
        // s.
        Kind.INSTANT -> FloatArray((SR * 1.0f).toInt()).also {
            leaf(it, 0f, 0.85f); motor(it, 0.12f, 0.95f)
        }
        // 4,410 samples; the second burst starts 24 ms after the first.
        Kind.CLOTH -> FloatArray((SR * 0.10f).toInt()).also { o ->
            // 里外帘连发，第二下略轻——这才像布，不像蜂鸣
            noise(o, 0f, 0.006f, 0.55f, 0.25f, highPass = false, seed = 5)
            noise(o, 0.024f, 0.005f, 0.38f, 0.30f, highPass = false, seed = 6)
        }
        Kind.LEAF -> FloatArray((SR * 0.10f).toInt()).also { leaf(it, 0f, 1f) }
        // 快门之后，七下棘轮
        Kind.ADVANCE -> FloatArray((SR * 0.62f).toInt()).also {
            leaf(it, 0f, 1f)
            // Ratchet clicks at 0.18, 0.225 … 0.45 s, each with its own seed from 10 to 16.
            repeat(7) { i -> val t = 0.18f + i * 0.045f; noise(it, t, 0.0016f, 0.5f, 0.7f, true, 10 + i); tone(it, t, 4200f, 0.004f, 0.15f) }
            // A last dull burst at 0.525 s.
            noise(it, 0.525f, 0.010f, 0.45f, 0.2f, false, 20)
        }
        // 0.28 s, which is 12,348 samples.
        Kind.SLR -> FloatArray((SR * 0.28f).toInt()).also { o ->
            // 先举（反光板升起），咔，落
            noise(o, 0f, 0.018f, 1.0f, 0.16f, highPass = false, seed = 1)
            tone(o, 0f, 260f, 0.030f, 0.50f, drop = 0.75f)
            noise(o, 0.032f, 0.006f, 0.75f, 0.50f, highPass = true, seed = 2)
            tone(o, 0.032f, 2200f, 0.008f, 0.15f)
            noise(o, 0.088f, 0.022f, 0.8f, 0.14f, highPass = false, seed = 3)
            tone(o, 0.088f, 220f, 0.035f, 0.42f, drop = 0.75f)   // 回程
            noise(o, 0.115f, 0.004f, 0.22f, 0.40f, highPass = true, seed = 4)
        }
        else -> FloatArray(1)
    }.also { even(it) }

    /** 统一电平：最响的 50 ms 窗 RMS 对到 0.13（≈ -18 dBFS），峰值不超过 0.9。 */
    private fun even(o: FloatArray) {
        // An all-zero buffer returns untouched; the single-sample else branch always takes this
        // path.
        val peak = o.maxOf { abs(it) }.takeIf { it > 0f } ?: return
        // w is 2,205 samples and the step is w/4 = 551, so windows overlap. Only full windows are
        // measured.
        val w = (SR * 0.05f).toInt().coerceAtLeast(1)
        var loudest = 0.0
        var i = 0
        while (i + w <= o.size) {
            var sumSq = 0.0
            for (j in i until i + w) sumSq += o[j] * o[j]
            loudest = max(loudest, sqrt(sumSq / w))
            i += w / 4
        }
        // A buffer shorter than one window measures no RMS, so its peak stands in.
        if (loudest <= 0.0) loudest = peak.toDouble()
        val target = 0.13f              // ≈ -18 dBFS
        // The smaller gain wins. With loudest 0.2 and peak 0.8, the options are 0.65 and 1.125, so
        // the gain is 0.65.
        val gain = min(target / loudest.toFloat(), 0.9f / peak)
        for (k in o.indices) o[k] *= gain
    }

    /** 叶片快门：开、合两下 */
    private fun leaf(o: FloatArray, at: Float, g: Float) {
        // The second strike comes 19 ms later. The fixed seeds give the same noise on every call.
        noise(o, at, 0.004f, g * 0.9f, 0.6f, true, 30)
        tone(o, at, 3400f, 0.012f, g * 0.25f)
        noise(o, at + 0.019f, 0.003f, g * 0.6f, 0.7f, true, 31)
        tone(o, at + 0.019f, 2700f, 0.01f, g * 0.18f)
    }

    /** 一段冲量：噪声体 */
    private fun noise(o: FloatArray, at: Float, decay: Float, gain: Float, lp: Float, highPass: Boolean, seed: Int) {
        // Seeded, so the same seed always yields the same burst.
        val rnd = Random(seed.toLong())
        // Start sample, truncated: at = 0.024 gives 1058.
        val i0 = (SR * at).toInt()
        var lpv = 0f
        for (i in i0 until o.size) {
            val t = (i - i0) / SR.toFloat()
            val env = kotlin.math.exp(-t / decay)
            // The envelope falls below 0.001 after about 6.9 decay constants; with decay 0.004
            // that is about 28 ms.
            if (env < 0.001f) break
            val w = rnd.nextFloat() * 2 - 1
            // One-pole low-pass with coefficient lp; highPass keeps the residual w - lpv instead.
            lpv += (w - lpv) * lp
            // Adds into the buffer, so overlapping bursts and tones sum.
            o[i] += ((if (highPass) w - lpv else lpv) * env * gain)
        }
    }

    /** 一段音：正弦扫频 */
    private fun tone(o: FloatArray, at: Float, freq: Float, decay: Float, gain: Float, drop: Float = 1f) {
        val i0 = (SR * at).toInt()
        var phase = 0.0
        for (i in i0 until o.size) {
            val t = (i - i0) / SR.toFloat()
            val env = kotlin.math.exp(-t / decay)
            if (env < 0.001f) break
            // The pitch glides from freq down toward freq × drop as env decays, so 260 Hz with
            // drop 0.75 heads toward 195 Hz. Phase is accumulated, so the glide has no jumps.
            val f = freq * (drop + (1 - drop) * env)
            phase += 2 * Math.PI * f / SR
            o[i] += (kotlin.math.sin(phase) * env * gain).toFloat()
        }
    }

    /** 拍立得出片的那阵马达 */
    private fun motor(o: FloatArray, from: Float, to: Float) {
        val i0 = (SR * from).toInt()
        // The end is clamped to the buffer. For INSTANT the span runs from sample 5,292 to 41,895.
        val i1 = (SR * to).toInt().coerceAtMost(o.size)
        val rnd = Random(40); var lpv = 0f
        var phase = 0.0
        for (i in i0 until i1) {
            val t = (i - i0) / SR.toFloat()
            val dur = (i1 - i0) / SR.toFloat()
            // 50 ms 起，最后 120 ms 收
            val win = minOf(t / 0.05f, 1f) * ((dur - t) / 0.12f).coerceIn(0f, 1f)
            var s = 0.0
            // 95 Hz with a ±2% wobble at 7 Hz.
            val base = 95.0 * (1 + 0.02 * kotlin.math.sin(2 * Math.PI * 7 * t))
            // 最后 150 ms 电机降速
            val rate = if (dur - t < 0.15f) 0.85 + 0.15 * (dur - t) / 0.15 else 1.0
            val f = base * rate
            phase += 2 * Math.PI * f / SR
            for (h in 1..6) s += kotlin.math.sin(phase * h) / h   // 方波味的谐波叠加
            lpv += (rnd.nextFloat() * 2 - 1 - lpv) * 0.15f
            // Harmonic stack plus low-passed noise, shaped by the fade window.
            o[i] += ((s * 0.2 + lpv * 0.08) * win).toFloat()
        }
    }

    /**
     * Writes 16-bit mono PCM at SR with a 44-byte header.
     */
    private fun writeWav(f: File, samples: FloatArray) {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Samples are clamped to ±1 before scaling, so 0.5 becomes 16383.
        for (s in samples) data.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray())
        // RIFF chunk size is the 36 header bytes after this field plus the data length.
        head.putInt(36 + data.capacity())
        head.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        // Byte rate is SR × 2 = 88,200 and block align is 2, which matches one 16-bit channel.
        head.putInt(SR).putInt(SR * 2).putShort(2).putShort(16)
        head.put("data".toByteArray()).putInt(data.capacity())
        // The .part file sits beside the target so the rename stays in the same directory.
        val tmp = File(f.path + ".part")
        tmp.outputStream().use { it.write(head.array()); it.write(data.array()) }
        // 先写 .part 再改名，免得留下写了一半的 wav
        tmp.renameTo(f)
    }
}
