/*
 * Runs a Camera2 session that streams RAW frames next to the preview and an optional small YUV
 * meter stream, and turns shutter presses into in-memory DNG files. In ring mode, RAW frames
 * collect in a short ring and capture results in a map, both keyed by sensor timestamp. A shot
 * pairs each frame with its result and hands the pairs to a writer pool. In on-demand mode there
 * is no ring, and each shot requests one RAW still. All camera callbacks and all ring and result
 * bookkeeping run on one handler thread, so those fields need no locks; the DNG writers and the
 * final shot callback run on pool threads. open must come before shoot or focus, and close ends
 * the thread for good.
 */
package org.raldavel.film.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import org.raldavel.film.CrashReport
import org.raldavel.film.engine.NativeDng
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * onError's second argument is true only when the session could not be configured with these
 * streams; open failures, disconnects and the watchdog report false.
 */
class ZslCamera(
    context: Context,
    val cameraId: String,
    val characteristics: CameraCharacteristics,
    private val exposure: FilmExposure,
    private val meter: PreviewMeter,
    private val onError: (message: String, fallback: Boolean) -> Unit,
    /** No continuous RAW ring: each shot requests its own RAW frame. */
    val onDemand: Boolean = false,
) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Every camera, reader and capture callback is delivered on this thread, and closeAsync quits
     * it, so an instance cannot be reopened after close.
     */
    private val thread = HandlerThread("zsl").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Executor for SessionConfiguration that forwards onto the same handler, keeping session
     * callbacks on the one thread.
     */
    private val executor = Executor { handler.post(it) }
    /**
     * finish queues a waiter on this pool after the encode jobs, so the waiter starts only once
     * every job has been taken by a thread.
     */
    private val writers = Executors.newFixedThreadPool(4)

    /**
     * Last stage reached, readable from any thread; the watchdog and the still failure messages
     * quote it.
     */
    @Volatile
    var state = "等取景画面"
        private set

    /** Records the stage this session reached, for crash reports and the log. */
    private fun step(what: String) {
        state = what
        CrashReport.stage("Camera2：$what")
        Log.i(TAG, "state: $what")
    }

    /**
     * Largest RAW output not above MAX_RAW_PIXELS; when every size is larger, the smallest one is
     * used instead. Example: with about 50 MP and 12.5 MP sizes on offer, the 12.5 MP one is
     * chosen.
     */
    val rawSize: Size =
        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(ImageFormat.RAW_SENSOR)
            .filter { it.width.toLong() * it.height <= MAX_RAW_PIXELS }
            .maxByOrNull { it.width.toLong() * it.height }
            ?: characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.RAW_SENSOR)
                .minBy { it.width.toLong() * it.height }
    /** How many frames the RAW ring keeps: what fits a 600 MB budget, between 2 and 6. */
    val keep: Int = (((600_000_000L / (rawSize.width.toLong() * rawSize.height * 2) - 4) / 2).toInt())
        .coerceIn(2, 6)
    /**
     * Widest 4:3 size up to 1920 wide, with |w·3 − h·4| < 8 as slack for rounding: 1440×1080 gives
     * 0 and passes, 1920×1080 gives 1440 and fails; 1440×1080 is the fallback when nothing
     * matches.
     */
    val previewSize: Size =
        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(SurfaceTexture::class.java)
            .filter { kotlin.math.abs(it.width * 3 - it.height * 4) < 8 && it.width <= 1920 }
            .maxByOrNull { it.width }
            ?: Size(1440, 1080)

    /**
     * Set in onOpened and cleared on disconnect, error or close; every request path returns early
     * while device or session is null.
     */
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var rawReader: ImageReader? = null
    private var yuvReader: ImageReader? = null
    private var preview: Surface? = null

    /**
     * Newest RAW frames, oldest first; the ring owns these images until shoot moves them to
     * pendingFrames or trimming closes them.
     */
    private val ring = ArrayDeque<Image>()
    /** Capture results by sensor timestamp. */
    private val results = LinkedHashMap<Long, TotalCaptureResult>()
    /**
     * -1 while the long frame's result has not arrived, 0 once the frame is given up after a
     * failure or timeout, otherwise the sensor timestamp to match; takeLong acts only on a
     * positive value.
     */
    private var longWanted = -1L
    /**
     * Holds the long frame when onRaw catches it, until takeLong passes it to finish.
     */
    private var longFrame: Image? = null

    @Volatile
    var zoom = 1f
        private set
    /** AF region used by every request. */
    @Volatile
    var focusArea: MeteringRectangle? = null

    /**
     * While true, repeating requests use AF_MODE_AUTO, so the lens stays where the last scan left
     * it.
     */
    @Volatile
    private var focusLocked = false
    /**
     * watchFocus clears this before calling it, so each focus caller is answered once.
     */
    private var focusDone: ((Boolean?) -> Unit)? = null
    private var focusStart = 0L
    private var focusDeadline = 0L

    /**
     * Becomes false when configure drops the YUV stream; repeat and focus then leave the meter
     * surface out of their requests.
     */
    var metering = true
        private set
    @Volatile
    var activePhysical: String? = null
        private set
    /**
     * Set by closeAsync from any thread before the release job runs; callbacks check it to drop
     * late opens, sessions and errors.
     */
    @Volatile private var closed = false
    /**
     * Flips on the first completed result, so the first-frame stage is recorded only once.
     */
    private var firstFrame = false

    /** Called when the session runs without the meter stream. */
    @Volatile var onLean: (() -> Unit)? = null

    // Frame-rate diagnostics, logged every 5 s.
    private var frameCount = 0
    private var gaps = 0
    private var restarts = 0
    private var lastFrame = 0L
    private var statsSince = 0L

    /** The shot in progress. */
    private var pending: ((Shot?) -> Unit)? = null
    /**
     * Runs only once finish has found the reference frame's result, before the DNGs are written.
     */
    private var pendingTaken: (() -> Unit)? = null
    private var pendingOrientation = 0
    /**
     * Frames handed from the ring to the current shot, newest first; from then on finish or
     * closeAsync closes them.
     */
    private var pendingFrames: List<Image> = emptyList()
    /** Result of the newest burst frame, held from shoot until finish. */
    private var pendingReference: TotalCaptureResult? = null

    /** Called when the still capture starts. */
    @Volatile var stillStarted: (() -> Unit)? = null
    /** Why the last still failed. */
    @Volatile var stillError: String? = null
    /** Whether the last still failed by timing out. */
    @Volatile var stillTimedOut = false

    /**
     * Called once with the viewfinder surface before anything else; the readers are built here
     * because configure and every request use them. In ring mode the RAW reader allows keep·2 + 4
     * buffers (16 when keep is 6); on-demand mode needs only 3.
     */
    fun open(viewfinder: Surface) {
        preview = viewfinder
        // The reader holds more frames than the ring keeps, so the camera
        // always has a free buffer.
        rawReader = ImageReader.newInstance(
            rawSize.width, rawSize.height, ImageFormat.RAW_SENSOR, if (onDemand) 3 else keep * 2 + 4,
        ).apply { setOnImageAvailableListener({ onRaw(it) }, handler) }
        // Small YUV stream for live metering.
        yuvReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3)
            .apply { setOnImageAvailableListener({ it.acquireLatestImage()?.use { i -> meter.analyzeYuv(i) } }, handler) }
        // Each exposure change rebuilds the repeating request on the handler thread, so new
        // settings reach the preview without a reopen.
        exposure.onSettings = { handler.post { repeat() } }
        step("正在打开相机 $cameraId")
        // Watchdog: report when no session was configured within 12 s.
        handler.postDelayed({
            // session is set only in onConfigured, so this fires for a slow open as well as a slow
            // configure; closed keeps it quiet after close.
            if (!closed && session == null) onError("Camera2 会话 12 秒没建好，停在：$state", false)
        }, 12_000)
        openDevice(0)
    }

    // A camera that is still in use is retried with the growing back-offs in RETRIES.
    private fun openDevice(attempt: Int) {
        // Retries posted with a delay can land after close; this check stops them.
        if (closed) return
        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // An open that completes after close is released at once so the camera is not
                    // held.
                    if (closed) { camera.close(); return }
                    step("相机已打开，配置会话")
                    device = camera
                    try { configure(camera) } catch (e: Exception) {
                        Log.w(TAG, "configure", e)
                        if (!closed) onError("这颗镜头不能同时连续输出 RAW 和预览：${e.message}", true)
                    }
                }
                override fun onDisconnected(camera: CameraDevice) {
                    step("相机被断开（别的应用或系统占用）")
                    camera.close(); device = null
                    if (!closed) onError("相机被断开：被占用", false)
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    step("相机报错 $error")
                    camera.close(); device = null
                    if (closed) return
                    // Only the two in-use errors are retried; every other code is reported
                    // straight away. With five RETRIES entries a busy camera is tried six times in
                    // all, waiting 300 + 700 + 1500 + 2500 + 4000 = 9000 ms in total.
                    val busy = error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                        error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                    if (busy && attempt < RETRIES.size) {
                        step("相机还被占用（$error），${RETRIES[attempt]} ms 后重试第 ${attempt + 1} 次")
                        handler.postDelayed({ openDevice(attempt + 1) }, RETRIES[attempt])
                    } else onError("相机打开失败（$error${if (busy) "：被占用" else ""}）", false)
                }
            }, handler)
        } catch (e: Exception) { onError("相机打开失败：${e.message}", false) }
    }

    /**
     * Runs on the handler thread inside onOpened; a throw here is caught there and reported with
     * fallback true.
     */
    private fun configure(camera: CameraDevice) {
        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (closed) { s.close(); return }
                step("会话已配置${if (metering) "" else "（无测光流）"}，开始预览")
                session = s; repeat()
                // Tell the caller the session runs without live metering.
                if (!metering) onLean?.invoke()
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                step("会话配置失败")
                if (!closed) onError("这颗镜头不能同时输出 RAW 和预览", true)
            }
        }
        // Ask the system first whether preview + meter + RAW can run together.
        var config = configureConfig(callback, true)
        val supported = configureSupported(camera, config)
        if (supported == false) {
            // Drop the meter stream and ask again; keep the full set if that is refused too.
            val leanConfig = configureConfig(callback, false)
            val lean = configureSupported(camera, leanConfig)
            step("预览+测光+RAW 不支持，预览+RAW ${if (lean == false) "也不支持" else if (lean == true) "支持" else "未知"}")
            // An unknown answer (null) also switches to the lean set, because the full set is
            // already known to be refused.
            if (lean != false) {
                config = leanConfig
                metering = false
            }
        } else {
            val why = if (supported != true) "系统未答" else "支持"
            step("会话组合：预览 $previewSize + 测光 + RAW $rawSize（$why）")
        }
        // The session's state callbacks arrive through executor, that is, on the handler thread.
        camera.createCaptureSession(config)
    }

    private fun configureConfig(callback: CameraCaptureSession.StateCallback, withMeter: Boolean): SessionConfiguration {
        // Output order is preview, optional YUV, RAW; takeIf yields null when withMeter is false,
        // and listOfNotNull drops it.
        val streams = listOfNotNull(preview!!, yuvReader!!.surface.takeIf { withMeter }, rawReader!!.surface)
        return SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            streams.map { OutputConfiguration(it) },
            executor, callback,
        )
    }

    /**
     * Returns null when the platform cannot answer: below API 31, or when the query throws.
     */
    private fun configureSupported(camera: CameraDevice, config: SessionConfiguration): Boolean? =
        if (Build.VERSION.SDK_INT >= 31)
            runCatching { camera.isSessionConfigurationSupported(config) }.getOrNull()
        else null

    /**
     * Rebuilds the repeating request from the current metering, onDemand, zoom, focus and exposure
     * state and replaces the previous one; it does nothing before the session exists, which is why
     * onConfigured calls it once.
     */
    private fun repeat() {
        val camera = device ?: return
        val s = session ?: return
        try {
            val b = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(preview!!)
                if (metering) addTarget(yuvReader!!.surface)
                // In on-demand mode RAW is only requested per shot.
                if (!onDemand) addTarget(rawReader!!.surface)
                settings(this)
            }
            s.setRepeatingRequest(b.build(), resultCallback, handler)
            // Counts request rebuilds for the 5 s diagnostics log.
            restarts++
        } catch (e: Exception) { Log.w(TAG, "repeat", e) }
    }

    /**
     * Shared by preview, focus and still requests, so they all carry the same AF mode, region,
     * zoom and exposure; exposure.fill runs last, so any key it sets wins over the ones above.
     */
    private fun settings(b: CaptureRequest.Builder) {
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        // Once a focal distance is locked, hold it instead of rehunting.
        b.set(CaptureRequest.CONTROL_AF_MODE,
            if (focusLocked) CameraMetadata.CONTROL_AF_MODE_AUTO
            else CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        focusArea?.let { b.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(it)) }
        // CONTROL_ZOOM_RATIO exists from API 30; below that, zoom is not applied.
        if (Build.VERSION.SDK_INT >= 30) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        b.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST)
        exposure.fill(b)
    }

    /** Runs an AF scan on [area]; [done] gets true or false when it settles,
     * null on timeout or failure. With [lock] the focal distance is held afterwards. */
    fun focus(area: MeteringRectangle?, lock: Boolean, done: (Boolean?) -> Unit) {
        // Set before posting, so the requests built on the handler thread already carry the new
        // region.
        focusArea = area
        handler.post {
            // A new tap releases the previous caller before replacing its callback.
            focusLocked = false
            focusDone?.invoke(null)
            // The lock is applied only when the scan ends; repeat then restores the repeating
            // request, held in AUTO if locked and continuous otherwise.
            focusDone = { ok -> focusLocked = lock; repeat(); done(ok) }
            // watchFocus ignores results for 150 ms after focusStart and gives up with null 2500
            // ms after it.
            focusStart = SystemClock.uptimeMillis(); focusDeadline = focusStart + 2500
            // Without a device or session the callback stays armed but no scan starts; the
            // previous caller has already been answered above.
            val camera = device ?: return@post
            val s = session ?: return@post
            try {
                // One-shot AUTO request that starts the scan.
                val b = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(preview!!)
                    settings(this)
                    set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                }
                // No callback here: AF progress is read from the repeating request's results in
                // watchFocus.
                s.capture(b.build(), null, handler)
                // The repeating request switches to AUTO too, so the continuous
                // loop does not undo the scan.
                val r = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(preview!!)
                    if (metering) addTarget(yuvReader!!.surface)
                    if (!onDemand) addTarget(rawReader!!.surface)
                    settings(this); set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                }
                s.setRepeatingRequest(r.build(), resultCallback, handler)
            } catch (e: Exception) { Log.w(TAG, "focus", e); focusDone?.let { f -> focusDone = null; f(null) } }
        }
    }

    /** Returns focus to continuous hunting. */
    fun unlockFocus() {
        // Clearing focusDone means a scan in flight never reports back to its caller.
        handler.post {
            focusLocked = false
            focusDone = null
            repeat()
        }
    }

    private fun watchFocus(result: TotalCaptureResult) {
        // Waits for a locked AF state; the deadline ends the wait when the scan never settles.
        val done = focusDone ?: return
        // Results within 150 ms of the trigger are skipped, so a state reported before the new
        // scan is under way is not taken as its outcome.
        if (SystemClock.uptimeMillis() - focusStart < 150) return
        val state = result.get(CaptureResult.CONTROL_AF_STATE)
        // Example: FOCUSED_LOCKED at 400 ms ends the wait with true; if results keep showing a
        // scanning state, the first one after 2500 ms ends it with null.
        val ok = when (state) {
            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> true
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> false
            else -> if (SystemClock.uptimeMillis() > focusDeadline) null else return
        }
        focusDone = null
        done(ok)
    }

    /**
     * The ratio is stored at once and takes effect through the rebuilt repeating request.
     */
    fun zoomTo(ratio: Float) {
        zoom = ratio
        handler.post { repeat() }
    }

    private fun onRaw(reader: ImageReader) {
        while (true) {
            // Drains every queued image per callback; acquireNextImage throws
            // IllegalStateException when all of the reader's maxImages are held, and that ends
            // this drain.
            val image = try { reader.acquireNextImage() } catch (_: IllegalStateException) { null } ?: break
            if (onDemand) {
                // Only a frame a waiting shutter asked for is kept.
                if (pending != null && stillImage == null) {
                    // In this mode repeating and focus requests never target the RAW surface, so a
                    // frame here comes from a still request; the first one after a shutter press
                    // is kept.
                    stillImage = image
                    takeStill()
                } else {
                    image.close()
                }
                continue
            }
            // The long frame may arrive after its result; catch it on the way in.
            if (pending != null && image.timestamp == longWanted) {
                longFrame = image
                takeLong()
                continue
            }
            ring.addLast(image)
            // keep is (600,000,000 / (w·h·2) − 4) / 2, clamped to 2..6. At 4000×3000 a frame is
            // 24,000,000 bytes: 25, minus 4 is 21, halved is 10, clamped to 6. At 26,000,000
            // pixels: 52,000,000 bytes, 11, 7, 3, and the reader's keep·2 + 4 = 10 buffers take
            // 520 MB.
            while (ring.size > keep) ring.removeFirst().close()
        }
    }

    /** Pair a delivered still with its request's result and assemble. */
    private var stillImage: Image? = null
    /**
     * -1 until the still request's result arrives; takeStill falls back to it when no result
     * carries the image's own timestamp.
     */
    private var stillResult = -1L

    /**
     * Called from both onRaw and the result callback; it proceeds only once both the image and a
     * result are present, whichever arrives last.
     */
    private fun takeStill() {
        if (!onDemand || pending == null) return
        val image = stillImage ?: return
        val result = results[image.timestamp] ?: results[stillResult] ?: return
        // Stored under the image's timestamp because finish looks the reference up by frame
        // timestamp.
        results[image.timestamp] = result
        stillImage = null
        pendingFrames = listOf(image)
        finish(null)
    }

    /** Ends a pending still with null, recording why. */
    private fun stillFailed(why: String, timeout: Boolean = false) {
        // Clearing pending first makes any later arrival for this shot do nothing.
        val done = pending ?: return
        pending = null
        stillError = why
        stillTimedOut = timeout
        stillImage?.close()
        stillImage = null
        done(null)
    }

    /** Requests a single RAW still for the on-demand mode. */
    private fun shootStill(orientationDegrees: Int, taken: () -> Unit, done: (Shot?) -> Unit) {
        handler.post {
            val camera = device
            val s = session
            // Fails at once, recording the stage reached, before any shot state is changed.
            if (camera == null || s == null) { stillError = "相机还没准备好（停在：$state）"; done(null); return@post }
            // An earlier still that is still in flight is ended first.
            pending?.let { pending = null; it(null) }
            pendingTaken = taken
            pendingOrientation = orientationDegrees
            pending = done
            stillError = null
            stillTimedOut = false
            // Reset so that a result from an earlier still cannot be paired with this one.
            stillResult = -1L
            // Discard a still from an earlier request.
            stillImage?.close(); stillImage = null
            try {
                val b = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(preview!!)
                    addTarget(rawReader!!.surface)
                    settings(this)
                }
                // The tag lets the result callback tell this request apart from repeating frames,
                // record stillResult and signal stillStarted.
                b.setTag(TAG_STILL)
                s.capture(b.build(), resultCallback, handler)
                // The timeout grows with the exposure time.
                val exposureMs = ((exposure.live?.timeNs ?: 50_000_000L) / 1_000_000)
                // Example: with no live exposure the 50 ms default gives 5000 + 150 = 5150 ms; a 1
                // s exposure gives 8000 ms.
                val wait = 5_000 + 3 * exposureMs
                handler.postDelayed({
                    // Identity check: the timeout acts only if this same shot is still pending,
                    // not a later one.
                    if (pending === done)
                        stillFailed("相机 $wait ms 内没有交回 RAW", timeout = true)
                }, wait)
            } catch (e: Exception) {
                Log.w(TAG, "still RAW", e)
                stillFailed("拍摄请求被拒绝：${e.message}")
            }
        }
    }

    /** Takes up to [frames] newest ring frames, newest first.
     * @param exposure when set, one more RAW is captured at this manual exposure.
     * @param orientationDegrees display rotation, written as the DNG orientation tag. */
    fun shoot(frames: Int, exposure: Exposure?, orientationDegrees: Int,
              taken: () -> Unit, done: (Shot?) -> Unit) {
        // In on-demand mode frames and exposure are ignored.
        if (onDemand) {
            // No ring in on-demand mode: request a single still.
            return shootStill(orientationDegrees, taken, done)
        }
        handler.post {
            pendingTaken = taken
            // takeLast and then reversed gives newest first: a ring [a, b, c, d] with frames 2
            // yields [d, c]; these are then removed from the ring so trimming cannot close them.
            // Only frames whose capture result has arrived are taken.
            val taken = ring.toList().filter { results.containsKey(it.timestamp) }.takeLast(frames).reversed()
            ring.removeAll(taken.toSet())
            // An empty ring, as right after start, ends the shot with null before pending is set.
            if (taken.isEmpty()) return@post done(null)
            // A shot still waiting is ended first, releasing its frames.
            pending?.let { pendingFrames.forEach { f -> f.close() }; it(null) }
            pendingFrames = taken
            pendingReference = results[taken.first().timestamp]
            pendingOrientation = orientationDegrees
            pending = done
            // Without a manual exposure the burst is written straight away.
            if (exposure == null) return@post finish(null)
            // One extra RAW at the given manual exposure, appended to the burst.
            longWanted = -1L; longFrame = null
            val camera = device
            val s = session
            if (camera == null || s == null) return@post finish(null)
            try {
                // The frame duration is at least 33,333,333 ns, one frame at 30 fps, and never
                // shorter than the exposure itself.
                val b = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(preview!!)
                    addTarget(rawReader!!.surface)
                    settings(this) // keeps the locked focal distance, if any
                    set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
                    set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure.timeNs)
                    set(CaptureRequest.SENSOR_SENSITIVITY, exposure.iso)
                    set(CaptureRequest.SENSOR_FRAME_DURATION, maxOf(exposure.timeNs, 33_333_333L))
                }
                b.setTag(TAG_LONG)
                // The give-up delay is 600 ms plus three times the exposure: a 1 s exposure waits
                // 3600 ms, then longWanted = 0 stops takeLong and the burst is written alone.
                s.capture(b.build(), resultCallback, handler)
                // If the long frame never arrives, finish with the burst alone.
                handler.postDelayed({ if (pending === done) { longWanted = 0L; finish(null) } }, 600 + 3 * exposure.timeNs / 1_000_000)
            } catch (e: Exception) {
                Log.w(TAG, "long frame", e)
                finish(null)
            }
        }
    }

    /**
     * Called from onRaw and from every result; it finishes only when a frame caught in onRaw, or
     * one still in the ring, matches a positive longWanted.
     */
    private fun takeLong() {
        if (pending == null || longWanted <= 0) return
        if (longFrame == null) {
            // When the frame reached the ring before its result, it is pulled out so trimming
            // cannot close it.
            val image = ring.firstOrNull { it.timestamp == longWanted } ?: return
            ring.remove(image)
            longFrame = image
        }
        val frame = longFrame ?: return
        if (frame.timestamp != longWanted) return
        longFrame = null
        finish(frame)
    }

    /**
     * Runs on the handler thread; long is null for a plain burst or when the long frame was given
     * up.
     */
    private fun finish(long: Image?) {
        val done = pending ?: return
        pending = null
        // The long frame goes last, so index 0 is still the newest burst frame and serves as the
        // reference.
        val frames = pendingFrames + listOfNotNull(long)
        pendingFrames = emptyList()
        val reference = results[frames.first().timestamp] ?: pendingReference
        pendingReference = null
        if (reference == null) {
            Log.w(TAG, "no capture result for the reference frame")
            frames.forEach { it.close() }
            return done(null)
        }
        // Reached only once a reference result exists, so a failed pairing never reports the shot
        // as taken.
        pendingTaken?.invoke()
        pendingTaken = null
        // Write the DNGs in parallel on the writer pool, each with its own capture result.
        val orientation = pendingOrientation
        val exposures = FloatArray(frames.size)
        // Each frame uses its own result when it is still in results; the reference result fills
        // in for frames whose result was already pruned.
        val jobs = frames.mapIndexed { i, image ->
            val r = results[image.timestamp] ?: reference
            val time = r.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
            val iso = r.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
            // Example: ISO 100 at 10 ms (10,000,000 ns) gives 1e9; a missing key counts as 0.
            exposures[i] = (iso.toDouble() * time).toFloat()
            writers.submit(Callable { writeDng(r, image, orientation, i) })
        }
        // The waiter blocks on each future in order; writeDng returns null when it fails, and a
        // thrown exception also becomes null, so both count as failed.
        writers.execute {
            val dngs = jobs.map {
                try { it.get() } catch (_: Throwable) { null }
            }
            if (dngs.any { it == null }) {
                // A single failed DNG fails the whole shot.
                dngs.forEach { it?.release() }
                return@execute done(null)
            }
            // done runs on a pool thread, not on the handler thread; long marks that the last DNG
            // came from the manual exposure.
            done(Shot(dngs.filterNotNull(), exposures, reference, long = long != null))
        }
    }

    /**
     * Always closes frame; on success the caller owns the returned buffer and must release it.
     */
    private fun writeDng(result: TotalCaptureResult, frame: Image, orientationDegrees: Int, index: Int): NativeDng? {
        // Pre-size the buffer to the RAW pixel data plus 512 KiB for the header.
        val out = NativeDng(rawSize.width.toLong() * rawSize.height * 2 + 512 * 1024)
        // Example: at 4000×3000 the buffer is sized 24,000,000 + 524,288 bytes.
        return try {
            DngCreator(characteristics, result).use { creator ->
                creator.setOrientation(exifOrientation(orientationDegrees))
                creator.writeImage(out, frame)
            }
            out.flush()
            out
        } catch (e: Exception) {
            Log.e(TAG, "DNG $index", e)
            out.release()
            null
        } finally {
            frame.close()
        }
    }

    /** Release the device and its native DNG buffers. When [wait] is set, hold the
     * caller until the release is done (bounded, never from the HandlerThread —
     * that would deadlock) so an immediate re-open can take the camera. */
    fun close(wait: Boolean = false) {
        // The latch is counted down inside the handler job, once the device and buffers are
        // released.
        val done = CountDownLatch(1)
        closeAsync(done, null)
        // Waiting on the handler thread would block the very job that counts down the latch; the
        // 1500 ms bound returns even if the release is slow, and runCatching absorbs an interrupt.
        if (wait && Thread.currentThread() !== thread) runCatching { done.await(1500, TimeUnit.MILLISECONDS) }
    }

    /** Run [then] after the release, inside close's handler job, without
     * blocking the caller. */
    fun closeThen(then: () -> Unit) {
        // Nobody waits on this latch; then carries the follow-up instead.
        val done = CountDownLatch(1)
        closeAsync(done, then)
    }

    private fun closeAsync(done: CountDownLatch, then: (() -> Unit)?) {
        // Set before posting, so callbacks already queued see closed and return.
        closed = true
        exposure.onSettings = null
        handler.post {
            // Session before device, then images and readers; writers.shutdown lets queued DNG
            // jobs finish but accepts no new ones.
            runCatching { session?.close() }; device?.close()
            session = null; device = null
            ring.forEach { runCatching { it.close() } }; ring.clear()
            pendingFrames.forEach { runCatching { it.close() } }
            longFrame?.close()
            rawReader?.close(); yuvReader?.close(); results.clear()
            writers.shutdown()
            done.countDown()   // device + buffers released: the next open may proceed
            if (then != null) runCatching { then() }
            // quitSafely still runs messages that are already due but drops delayed ones such as
            // the watchdog, open retries and shot timeouts.
            thread.quitSafely()
        }
    }

    /**
     * Shared by repeating, focus-repeating, still and long requests; every call runs on the
     * handler thread.
     */
    private val resultCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
            // The exposure controller sees every result before this class does.
            exposure.captureCallback.onCaptureCompleted(s, r, result)
            if (!firstFrame) { firstFrame = true; step("预览已出帧") }
            // Result and image can arrive in either order, so pairing runs
            // from both sides.
            val ts = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
            // Consecutive sensor timestamps more than 50 ms apart, slower than 20 fps, count as a
            // gap.
            if (lastFrame > 0 && ts - lastFrame > 50_000_000) gaps++
            lastFrame = ts; frameCount++
            val now = SystemClock.uptimeMillis()
            if (statsSince == 0L) statsSince = now
            if (now - statsSince >= 5_000) {
                Log.i(TAG, "%.1f fps, %d gaps over 50 ms, %d restarts in %.1f s, zoom %.2f, active lens %s".format(
                    Locale.US, frameCount * 1000.0 / (now - statsSince), gaps, restarts, (now - statsSince) / 1000.0, zoom, activePhysical))
                statsSince = now; frameCount = 0; gaps = 0; restarts = 0
            }
            results[ts] = result
            result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)?.let { activePhysical = it }
            // results keeps insertion order, so the first key is the oldest; it is capped at
            // keep·3 entries, 18 when keep is 6.
            while (results.size > keep * 3) results.remove(results.keys.first())
            if (r.tag == TAG_STILL) stillResult = ts
            if (r.tag == TAG_LONG) longWanted = ts
            // A frame already waiting in onRaw is paired here once its result arrives.
            takeLong()
            takeStill()
            watchFocus(result)
        }
        override fun onCaptureStarted(s: CameraCaptureSession, r: CaptureRequest, timestamp: Long, frameNumber: Long) {
            if (r.tag == TAG_STILL) stillStarted?.invoke()
        }
        override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, failure: CaptureFailure) {
            // Setting 0 stops takeLong from waiting; the burst then finishes on the delayed
            // timeout posted in shoot.
            if (r.tag == TAG_LONG) longWanted = 0L
            if (r.tag == TAG_STILL) {
                Log.w(TAG, "still RAW failed: reason ${failure.reason}")
                stillFailed("拍摄请求失败（原因 ${failure.reason}）")
            }
        }
    }

    /**
     * Result of one shutter press; the receiver owns the native DNG buffers and must call release.
     */
    class Shot(
        val dngs: List<NativeDng>,
        /** Per-frame ISO × exposure time in ns. */
        val exposures: FloatArray,
        val reference: TotalCaptureResult,
        val long: Boolean,
    ) { fun release() = dngs.forEach { it.release() } }

    companion object {
        private const val TAG = "ZslCamera"
        private const val TAG_LONG = "long"
        private const val TAG_STILL = "still"
        /**
         * Upper bound used when choosing rawSize.
         */
        const val MAX_RAW_PIXELS = 26_000_000L
        const val RING = 6

        /** Back-off before each successive open retry while the camera is still in use. */
        private val RETRIES = longArrayOf(300, 700, 1500, 2500, 4000)
        /**
         * True only when the camera lists the RAW capability; a missing capability list gives
         * false.
         */
        fun supported(characteristics: CameraCharacteristics) =
            characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) == true

        /** EXIF orientation for a display rotation in degrees; DngCreator only
         * records it as a tag, the pixels are not rotated. */
        fun exifOrientation(degrees: Int): Int = when ((degrees % 360 + 360) % 360) {
            // Negative degrees are normalized first: -90 becomes 270 and maps to ROTATE_270; any
            // value that is not a multiple of 90 gives NORMAL.
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }
    }
}
