/*
 * Records the screen through a MediaProjection into a hardware encoder, keeps the encoded samples
 * in a rolling buffer, and on each shutter press saves the seconds before and after it as an mp4
 * in the gallery. A caller launches consentIntent, then passes its result to start, which runs the
 * foreground Service. The Service obtains the projection and builds a Recorder, whose encoder
 * callbacks, mark, resize, clip cutting and release all run on one HandlerThread, so the sample
 * buffer and clip bounds need no lock. Muxing and the MediaStore copy run on a single-thread
 * writer. Status reaches the UI through post, which replaces state and calls listener on the main
 * thread.
 */
package org.raldavel.film.reel

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToInt

/** 拍摄录屏：用 MediaProjection 和硬件编码器把屏幕录进环形缓冲，
 *  每次按快门把前后各一段存成 mp4，放进相册的 Movies/Photo All。 */
object Reel {

    private const val TAG = "Reel"
    private const val CHANNEL = "reel"
    /**
     * Two notification ids, so the saved notice does not replace the ongoing recording notice that
     * running() updates in place.
     */
    private const val NOTE_RUNNING = 41
    private const val NOTE_SAVED = 42

    /** 录屏短边至少放大到这个像素数。 */
    const val SHORT_SIDE = 1440

    /**
     * Listener calls and stopSelf are posted here, because they arrive from the encoder thread and
     * the writer thread.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** 开始录屏前要用户授权（MediaProjection）。 */
    fun consentIntent(context: Context): Intent =
        context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()

    /**
     * Replaced as a whole by post, never mutated, so any thread reads a consistent snapshot.
     */
    @Volatile var state = State(running = false, detail = "")
        private set
    @Volatile var listener: ((State) -> Unit)? = null

    /**
     * The extras are read back under the same keys in Service.onStartCommand; resultCode and data
     * must come from the consent activity result.
     */
    fun start(context: Context, resultCode: Int, data: Intent, width: Int, height: Int, dpi: Int) {
        context.startForegroundService(
            Intent(context, Service::class.java)
                .putExtra("code", resultCode)
                .putExtra("data", data)
                .putExtra("w", width).putExtra("h", height).putExtra("dpi", dpi)
        )
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, Service::class.java))
    }

    /** 按快门时保存此刻前 [before] 秒、后 [after] 秒的屏幕。 */
    @Volatile var before = 10f
    @Volatile var after = 10f

    /**
     * Does nothing when no recording is active.
     */
    fun mark() {
        recorder?.mark()
    }

    /** 屏幕尺寸变了：编码器和虚拟屏跟着换尺寸。 */
    fun screenChanged(width: Int, height: Int, dpi: Int) {
        recorder?.resize(width, height, dpi)
    }

    /**
     * Set in Service.onStartCommand and cleared in onDestroy; while null, mark and screenChanged
     * are no-ops.
     */
    @Volatile private var recorder: Recorder? = null

    /**
     * state is set at once, but the listener reads the field when the posted call runs, so it may
     * receive a newer state.
     */
    private fun post(running: Boolean, detail: String) {
        state = State(running, detail)
        main.post { listener?.invoke(state) }
    }

    /**
     * data is a private copy of the encoded bytes, pts is in microseconds, and flags are the codec
     * buffer flags.
     */
    private class Sample(val data: ByteArray, val pts: Long, val flags: Int)

    /** 编码和切片都在一个 HandlerThread 上跑，写盘交给单独的单线程池。 */
    private class Recorder(
        private val service: Service,
        private val projection: MediaProjection,
        private val handler: Handler,
        private val thread: HandlerThread,
    ) {
        private var codec: MediaCodec? = null
        private var vd: VirtualDisplay? = null
        /**
         * Output format reported by the encoder, used for the muxer track; finishClip writes
         * nothing while it is null.
         */
        private var format: MediaFormat? = null
        private var plan: Plan? = null
        /**
         * Last nonzero dpi, reused when a resize passes 0.
         */
        private var dpi = 480
        /**
         * Current encoder input surface, released only after the virtual display has switched to
         * its replacement.
         */
        private var surface: Surface? = null

        /** 编码完的样本环形缓冲：按快门时从关键帧切出片段。 */
        private val samples = ArrayDeque<Sample>()
        private var clipFrom = -1L   // 片段起点（us），-1 表示没有在录片段
        private var clipUntil = -1L  // 快门后还要录到几时
        private val writer = Executors.newSingleThreadExecutor()

        fun begin(w: Int, h: Int, dpi: Int) = handler.post { open(w, h, dpi) }

        /**
         * Example: a plan of 1440x3088 and a new size of 1080x2316 share orientation and ratio
         * (both 0.4663), so nothing is rebuilt; rotating to 3088x1440 flips orientation and
         * rebuilds. The 0.02 tolerance absorbs the alignment rounding in plan.
         */
        fun resize(w: Int, h: Int, dpi: Int) = handler.post {
            // 方向和比例都没变就什么都不做；否则重建编码器
            val p = plan
            if (p != null && (p.width >= p.height) == (w >= h) &&
                abs(w.toFloat() / h - p.width.toFloat() / p.height) < 0.02f) return@post
            // 快门还在等后半段：先把片段写完再换尺寸
            if (clipFrom >= 0) finishClip()
            // Resizes from onCapturedContentResize pass dpi 0, which keeps the previous dpi.
            open(w, h, if (dpi > 0) dpi else this.dpi)
        }

        private fun open(w: Int, h: Int, dpi: Int) {
            // Closing the old encoder also empties the sample buffer, so history from before a
            // rebuild is lost.
            closeCodec()
            this.dpi = dpi
            val p = Reel.plan(w, h)
            plan = p
            // No usable hardware encoder: running(null) reports it and stops the service.
            if (p == null) { service.running(null); return }

            val fmt = MediaFormat.createVideoFormat(p.mime, p.width, p.height).apply {
                // 输入走 Surface
                setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, p.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, p.fps)
                // 一秒一关键帧：快门切片要从关键帧起
                setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1f)
                // 画面不动时按帧间隔重复上一帧
                setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000L / p.fps)
                setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            }
            val c = MediaCodec.createByCodecName(p.codec)
            c.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
                override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    // 已被换掉的旧编码器的输出不要
                    if (codec !== this@Recorder.codec) return
                    // Failing to fetch the buffer is treated as no data; the index is still
                    // released below.
                    val buf = runCatching { codec.getOutputBuffer(index) }.getOrNull()
                    // Codec-config buffers are skipped, because the muxer gets that data through
                    // the format passed to addTrack.
                    if (buf != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // 延后写盘的样本得是自己的内存：编码器的缓冲马上要还回去
                        val data = ByteArray(info.size)
                        // Reads exactly info.size bytes starting at info.offset.
                        buf.position(info.offset); buf.get(data)
                        took(Sample(data, info.presentationTimeUs, info.flags))
                    }
                    runCatching { codec.releaseOutputBuffer(index, false) }
                }
                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.w(TAG, "encoder", e)
                    // Errors from a replaced codec are only logged; only the current codec's
                    // errors end the service.
                    if (codec !== this@Recorder.codec) return
                    post(false, "录屏编码出错：${e.message}")
                    main.post { service.stopSelf() }
                }
                override fun onOutputFormatChanged(codec: MediaCodec, f: MediaFormat) {
                    if (codec === this@Recorder.codec) format = f
                }
            }, handler)
            // The input surface must be created between configure and start. Callbacks cannot
            // arrive before codec is assigned, because open itself runs on the same handler.
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val s = c.createInputSurface()
            c.start()
            codec = c

            // 虚拟屏只建一次，之后只改尺寸、换 Surface
            val v = vd
            if (v == null) {
                vd = projection.createVirtualDisplay(
                    "RaldaVelReel", p.width, p.height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    s, null, handler,
                )
            } else {
                // Later rebuilds keep the same display and only point it at the new size and
                // surface.
                v.resize(p.width, p.height, dpi)
                v.surface = s
            }
            surface?.release(); surface = s
            Log.i(TAG, "recording $p")
            service.running(p)
        }

        /** 每个样本进环形缓冲；快门正在等它来收尾就写出片段。 */
        private fun took(s: Sample) {
            // While a clip is pending, trimming stops, so the buffer grows until a sample reaches
            // clipUntil.
            samples.addLast(s)
            if (clipFrom >= 0) {
                if (s.pts >= clipUntil) finishClip()
                return
            }
            // 平时只留最近 before 秒。按关键帧成组裁：丢弃要整组丢，不然开头没关键帧没法解。
            val keep = s.pts - (before * 1_000_000).toLong()
            while (samples.size > 1) {
                // 第二组的关键帧：它之前的样本是最早的一组
                val cut = samples.indexOfFirst {
                    it.pts > samples.first().pts && (it.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                }
                // cut is -1 while only one key frame is buffered; it is never 0, because the first
                // sample's pts is not greater than itself.
                if (cut <= 0 || samples[cut].pts > keep) break
                repeat(cut) { samples.removeFirst() }
            }
        }

        /** 拍摄键：以最新一帧为此刻，片段录到此刻后 after 秒。连按时起点不变，只往后延。 */
        fun mark() = handler.post {
            val now = samples.lastOrNull()?.pts ?: return@post
            if (clipFrom < 0) clipFrom = now
            clipUntil = now + (after * 1_000_000).toLong()
        }

        /** 片段收尾：从 clipFrom 前 before 秒处最近的关键帧切到样本尽头，没有就从第一个关键帧切。 */
        private fun finishClip() {
            val from = clipFrom
            // Pending state is cleared first, so the early returns below still end the clip.
            clipFrom = -1; clipUntil = -1
            val f = format ?: return
            val p = plan ?: return
            // Example: from=30 s and before=10 look for the last key frame at or before 20 s. If
            // none is buffered, for instance after a rebuild cleared the buffer, the first key
            // frame is used.
            val keyAt = samples.indexOfLast {
                (it.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && it.pts <= from - (before * 1_000_000).toLong()
            }
            val start = if (keyAt >= 0) keyAt else samples.indexOfFirst { (it.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 }
            if (start < 0) return
            // toList copies the samples, so the writer thread never touches the deque.
            val clip = samples.toList().subList(start, samples.size)
            // 环从这里重新开始，新的片段从头攒
            while (samples.size > 1) samples.removeFirst()
            writer.execute { write(clip, f, p) }
        }

        /**
         * Runs on the writer thread.
         */
        private fun write(clip: List<Sample>, f: MediaFormat, p: Plan) {
            // The name has one-second resolution.
            val name = "RaldaVel_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4"
            val file = File(service.cacheDir, name)
            try {
                val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val base = clip.first().pts
                try {
                    val track = muxer.addTrack(f)
                    muxer.start()
                    val info = MediaCodec.BufferInfo()
                    for (s in clip) {
                        // Timestamps are rebased so the file starts at 0, and only the key-frame
                        // flag is passed to the muxer.
                        info.set(0, s.data.size, s.pts - base, s.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
                        muxer.writeSampleData(track, ByteBuffer.wrap(s.data), info)
                    }
                    muxer.stop()
                } finally {
                    muxer.release()
                }

                // 存进相册的视频区：公共目录 Movies/Photo All
                val cv = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Photo All")
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val cr = service.contentResolver
                val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: error("no media store entry")
                try {
                    cr.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
                    cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                    cr.update(uri, cv, null, null)
                } catch (e: Throwable) {
                    // A failed copy removes the half-written entry, then rethrows so the outer
                    // handler reports the failure.
                    runCatching { cr.delete(uri, null, null) }
                    throw e
                }
                // Span from the first to the last sample, for example 19.97 s.
                val secs = (clip.last().pts - base) / 1_000_000f
                service.saved(secs, p)
            } catch (e: Throwable) {
                Log.w(TAG, "write", e)
                post(recorder != null, "录屏保存失败：${e.message}")
            } finally {
                // The cache file is deleted whether saving succeeded or not.
                file.delete()
            }
        }

        private fun closeCodec() {
            codec ?: return
            val c = codec!!
            // codec is cleared before stopping, so late callbacks from this encoder fail the
            // identity check and are ignored. Its buffered samples and format are dropped with it.
            codec = null; format = null
            samples.clear()
            // Each step is wrapped separately, so one failure does not skip the release.
            runCatching { c.signalEndOfInputStream() }
            runCatching { c.stop() }
            runCatching { c.release() }
        }

        fun release() {
            // Teardown is posted so it runs after queued encoder output. A pending clip is first
            // cut from whatever is buffered. writer.shutdown lets already queued writes finish.
            handler.post {
                if (clipFrom >= 0) finishClip()
                vd?.release(); vd = null
                closeCodec()
                surface?.release(); surface = null
                writer.shutdown()
                thread.quitSafely()
            }
        }
    }

    /** 挑编码器：先 HEVC 后 AVC，只要硬件编码器。短边放大到至少 [SHORT_SIDE]，
     *  按编码器对齐取整，帧率先试 60 再试 30。 */
    internal fun plan(w: Int, h: Int): Plan? {
        val scale = maxOf(1f, SHORT_SIDE.toFloat() / minOf(w, h))
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AVC)) {
            for (info in list.codecInfos) {
                if (!info.isEncoder || info.isSoftwareOnly) continue
                if (info.supportedTypes.none { it.equals(mime, true) }) continue
                val caps = info.getCapabilitiesForType(mime).videoCapabilities ?: continue
                val align = maxOf(caps.widthAlignment, 16)
                val alignH = maxOf(caps.heightAlignment, 16)
                // Rounding to the nearest multiple can land slightly below the scaled size.
                val pw = (w * scale / align).roundToInt() * align
                val ph = (h * scale / alignH).roundToInt() * alignH
                for (fps in listOf(60, 30)) {
                    if (!caps.areSizeAndRateSupported(pw, ph, fps.toDouble())) continue
                    // 码率按像素率走，HEVC 系数更低
                    val px = pw.toLong() * ph * fps
                    val bps = (px * if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) 0.06 else 0.10).toInt()
                    val bitrate = caps.bitrateRange.clamp(bps)
                    return Plan(info.name, mime, pw, ph, fps, bitrate)
                }
            }
        }
        return null
    }

    class Plan(val codec: String, val mime: String, val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
        /**
         * Used in the log line; Mbps is an integer division.
         */
        override fun toString() = "$codec ${if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) "HEVC" else "H.264"} " +
            "${width}x$height ${fps}fps ${bitrate / 1_000_000}Mbps"
    }

    class State(val running: Boolean, val detail: String)

    /** 前台服务：持有 MediaProjection 和录屏器。 */
    class Service : android.app.Service() {
        private var projection: MediaProjection? = null

        override fun onBind(intent: Intent?): IBinder? = null

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // The service is restarted with a null intent only if it is sticky. It returns
            // not-sticky here, so this path just exits.
            if (intent == null) return START_NOT_STICKY
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "拍摄录屏", NotificationManager.IMPORTANCE_LOW))
            val note = note("拍摄录屏中", "每次按快门保存前 ${before.toInt()} 秒和后 ${after.toInt()} 秒")
            // The foreground service of type mediaProjection must already be running before
            // getMediaProjection is called.
            startForeground(NOTE_RUNNING, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

            val consent = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra("data", Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra("data")
            val mpm = getSystemService(MediaProjectionManager::class.java)
            // A cancelled result or missing consent data throws, which becomes null here.
            val p = runCatching { mpm.getMediaProjection(intent.getIntExtra("code", Activity.RESULT_CANCELED), consent!!) }.getOrNull()
            if (p == null) {
                Reel.post(false, "没能开始录屏"); stopSelf(); return START_NOT_STICKY
            }
            projection = p
            // 回调在建虚拟屏之前注册
            val thread = HandlerThread(CHANNEL).apply { start() }
            val handler = Handler(thread.looper)
            p.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { Reel.main.post { stopSelf() } }
                // Passes dpi 0, so the recorder keeps its previous dpi.
                override fun onCapturedContentResize(width: Int, height: Int) { recorder?.resize(width, height, 0) }
            }, handler)
            val r = Recorder(this, p, handler, thread)
            recorder = r
            // Defaults apply only when start() was not used to build the intent.
            r.begin(intent.getIntExtra("w", 1440), intent.getIntExtra("h", 3088), intent.getIntExtra("dpi", 480))
            return START_NOT_STICKY
        }

        override fun onDestroy() {
            // release only posts the teardown; the handler thread finishes it asynchronously.
            recorder?.release(); recorder = null
            projection?.stop(); projection = null
            post(false, "")
            super.onDestroy()
        }

        private fun note(title: String, text: String): Notification =
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).build()

        /**
         * Called from the writer thread. The status keeps running true only while a recorder still
         * exists.
         */
        internal fun saved(seconds: Float, plan: Plan) {
            val msg = "已保存 %.1f 秒 · %d×%d · 相册 Movies/Photo All".format(seconds, plan.width, plan.height)
            getSystemService(NotificationManager::class.java).notify(NOTE_SAVED,
                Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setContentTitle("录屏已保存").setContentText(msg).setAutoCancel(true).build())
            post(recorder != null, msg)
        }

        /**
         * Called on the recorder thread from open; a null plan stops the service through the main
         * handler.
         */
        internal fun running(plan: Plan?) {
            if (plan == null) {
                post(false, "这台手机的编码器不支持 2K 录屏")
                main.post { stopSelf() }
                return
            }
            val msg = "录屏中 · ${plan.width}×${plan.height} ${plan.fps}fps"
            getSystemService(NotificationManager::class.java).notify(NOTE_RUNNING, note("拍摄录屏中", msg))
            post(true, msg)
        }
    }
}
