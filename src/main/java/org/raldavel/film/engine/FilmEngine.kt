/*
 * Wraps one native GPU film engine: create chooses safe and burst modes from the GPU probe and the
 * crash record, then builds the handle under a shared lock. Each develop call runs the native
 * render first. The render returns a LongArray whose first two entries size the output bitmap, and
 * copyResult then fills that bitmap, so the two calls must stay in that order on one handle.
 * Parameter maps travel as matching name and value arrays. After close zeroes the handle,
 * checkOpen makes the develop, LUT and device name calls throw.
 */
package org.raldavel.film.engine

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import java.util.Locale
import org.raldavel.film.CrashReport

/*
 * The film rendering engine, backed by the native library behind [FilmNative].
 */

/**
 * Owns one native engine handle.
 */
class FilmEngine private constructor(
    private var handle: Long
) : AutoCloseable {

    /** The GPU this engine renders on. */
    val deviceName: String get() = FilmNative.deviceName(checkOpen())

    /** Develops a picture off-screen on the GPU. */
    fun develop(
        source: Bitmap, params: Map<String, Float> = emptyMap(), options: DevelopOptions = DevelopOptions(),
    ): Developed {
        CrashReport.stage("冲洗 ${source.width}×${source.height}")
        // Only ARGB_8888 pixels reach the native side; any other config is copied into a new
        // immutable bitmap, and the caller's source is left as it is.
        val bmp = if (source.config == Bitmap.Config.ARGB_8888) source
        else source.copy(Bitmap.Config.ARGB_8888, false)
        // True only for a Display P3 tag; a missing color space or any other one counts as false.
        val sourceP3 = bmp.colorSpace?.let { it == ColorSpace.get(ColorSpace.Named.DISPLAY_P3) } ?: false
        // Keys and values come from the same map, so index i of the names pairs with index i of
        // the values.
        val r = FilmNative.develop(
            checkOpen(), bmp, sourceP3, params.keys.toTypedArray(), params.values.toFloatArray(),
            options.maxLongEdge, options.exposureEv, options.seed, options.displayP3,
        )
        // Tagged with the same color space that the output flag asked the native render to use.
        val out = Bitmap.createBitmap(
            r[0].toInt(), r[1].toInt(), Bitmap.Config.ARGB_8888, false,
            ColorSpace.get(if (options.displayP3) ColorSpace.Named.DISPLAY_P3 else ColorSpace.Named.SRGB),
        )
        FilmNative.copyResult(handle, out)
        CrashReport.stage("冲洗完成")
        // r[4] is divided by 1000 into a Double, so 2500 becomes 2.5.
        return Developed(out, r[2].toInt(), r[3], r[4] / 1000.0)
    }

    /** Develops a picture off-screen on the GPU from a stack of RAW frames, upright by its EXIF orientation. */
    fun developDng(
        sources: List<Any>, params: Map<String, Float> = emptyMap(), options: DevelopOptions = DevelopOptions(),
    ): Developed {
        CrashReport.stage("从 RAW 冲洗 ${sources.size} 帧")
        val r = FilmNative.developDng(
            checkOpen(), sources.toTypedArray(), params.keys.toTypedArray(), params.values.toFloatArray(),
            options.maxLongEdge, options.exposureEv, options.seed, options.displayP3,
            options.matchKey, options.localTone, options.chromaDenoise, options.rawDenoise,
            options.neutral, options.noiseScale, options.noiseOffset, options.flash, options.flashWhite,
            options.frameExposure,
        )
        // t2 to t3 times the pixel copy and t3 to t4 the rotation.
        val t2 = System.nanoTime()
        var out = Bitmap.createBitmap(
            r[0].toInt(), r[1].toInt(), Bitmap.Config.ARGB_8888, false,
            ColorSpace.get(if (options.displayP3) ColorSpace.Named.DISPLAY_P3 else ColorSpace.Named.SRGB),
        )
        FilmNative.copyResult(handle, out)
        val t3 = System.nanoTime()
        // Only the three pure rotation codes become angles; mirrored, normal or unknown codes
        // leave the picture unrotated.
        val orientation = when (r[5].toInt()) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (orientation != 0f) {
            val m = Matrix().apply { postRotate(orientation) }
            // A 90 or 270 degree turn swaps the sides, so 4000×3000 becomes 3000×4000; the
            // filtered copy replaces out.
            out = Bitmap.createBitmap(out, 0, 0, out.width, out.height, m, true)
        }
        val t4 = System.nanoTime()
        CrashReport.stage("冲洗完成")
        // Locale.US keeps the digits ASCII; 12,345,678 ns prints as 12 ms.
        val note = FilmNative.lastNote(handle) +
            "冲洗结果\t取图 / 旋转\t%.0f / %.0f ms\n".format(Locale.US, (t3 - t2) / 1e6, (t4 - t3) / 1e6)
        return Developed(out, r[2].toInt(), r[3], r[4] / 1000.0, note)
    }

    fun previewLut(params: Map<String, Float> = emptyMap(), size: Int = 33, displayP3: Boolean = false): ByteArray =
        FilmNative.previewLut(checkOpen(), params.keys.toTypedArray(), params.values.toFloatArray(), size, displayP3)

    fun setCreativeLut(rgb: ByteArray?, size: Int, strength: Float) = FilmNative.setCreativeLut(checkOpen(), rgb, size, strength)

    /**
     * A second call finds the handle zero and skips destroy, so the native engine is freed at most
     * once.
     */
    override fun close() {
        if (handle != 0L) FilmNative.destroy(handle)
        handle = 0L
    }

    /**
     * Throws IllegalStateException once close has zeroed the handle.
     */
    private fun checkOpen(): Long = handle.takeIf { it != 0L } ?: error("FilmEngine is closed")

    /**
     * The name lists are read from the native library once, on first access, and then cached.
     */
    companion object {
        /** Available film simulations. */
        val filmStocks: List<String> by lazy { FilmNative.names(false).toList() }

        /** Available print papers. */
        val papers: List<String> by lazy { FilmNative.names(true).toList() }

        /** Builds the native engine. */
        fun create(assets: AssetManager): FilmEngine {
            CrashReport.stage("启动 GPU 引擎")
            val plan = GpuProbe.plan()
            val crashMode = CrashReport.engineCrashMode()
            // A probe plan with off set aborts with its message before any native work, as does a
            // crash mode of off.
            plan.off?.let { error(it) }
            if (crashMode == "off") error("这台手机的 GPU 驱动编译不了胶片引擎（未优化的着色器也崩溃了）")
            val safe = plan.safe || crashMode == "safe"
            // Burst is requested only when neither probe nor crash record asks for safe mode,
            // crash reporting allows burst kernels and the probe plan enables them.
            val burst = !safe && CrashReport.burstKernelsAllowed() && plan.burst
            // Holding shaderCompileLock serializes native creation with any other code locking the
            // same object.
            val handle = synchronized(shaderCompileLock) { FilmNative.create(assets, burst, safe) }
            val engine = FilmEngine(handle)
            // A failing name lookup is ignored, so the engine is still returned.
            runCatching { engine.deviceName }.getOrNull()?.let { CrashReport.gpuName(it) }
            CrashReport.stage("GPU 引擎就绪")
            return engine
        }

        val shaderCompileLock = Object()

        /** The note to show once for a fresh downgrade of the running build, else null. */
        fun notice(context: Context): String? {
            val verdict = GpuProbe.verdict(context).orEmpty()
            // Safe takes priority when both cases hold; if neither holds, no notice is due.
            val (key, text) = when {
                verdict.startsWith("safe") || CrashReport.engineCrashMode() == "safe" -> "safe" to
                    "这台手机的 GPU 驱动编译胶片引擎时出错，已自动改用兼容模式（效果不变，可能稍慢），HDR+ 多帧合成不可用"
                verdict.startsWith("sealed") || !CrashReport.burstKernelsAllowed() -> "burst" to
                    "这台手机的 GPU 驱动编译多帧合成时出错，HDR+ 已自动关闭，RAW 改用单帧冲洗"
                else -> return null
            }
            val build = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
                .getOrDefault(0L)
            // The id changes with the downgrade kind, the app build and the system build, so the
            // note comes back after an update of either.
            val id = "$key|$build|${Build.FINGERPRINT}"
            val prefs = context.getSharedPreferences("gpu_notice", Context.MODE_PRIVATE)
            if (prefs.getString("told", null) == id) return null
            // The id is stored before the text is returned, so a second call with the same id
            // yields null.
            prefs.edit().putString("told", id).apply()
            return text
        }
    }
}
