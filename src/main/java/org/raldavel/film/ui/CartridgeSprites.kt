package org.raldavel.film.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * 暗盒精灵图：把 [Cartridge3D.draw] 按胶片名、尺寸、转角渲染成位图缓存起来。
 * 后台单线程渲染（Cartridge3D 的缓存不是线程安全的），就绪后回调重画；没好之前先拿同名的旧图缩放顶上。
 */
object CartridgeSprites {
    /** 位图相对 (cx, base) 的范围，以高 h 为单位：含投影与片头 */
    private const val L = .62f; private const val R = 1.2f; private const val T = 1.12f; private const val B = .34f
    /**
     * A single thread keeps Cartridge3D.draw calls strictly one at a time. Being a daemon thread,
     * it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "cartridge-sprites").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * sizeOf returns byteCount, so the limit is in bytes: one eighth of the maximum heap. The
     * worker writes to this cache while draw reads it from the main thread.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /** 同名最近一张，等新图时缩放了先画 */
    private val latest = HashMap<String, Bitmap>()
    /**
     * A key is present from the moment its render is queued until its result is posted back. While
     * it is present, later requests only add their callbacks.
     */
    private val waiting = HashMap<String, MutableList<() -> Unit>>()
    /**
     * Bitmap filtering smooths the scaling, which always happens because blit draws at the raw
     * height, not the rounded one.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /** 量化：高 4px 一档，转角 2.5° 一档，俯仰 0.05、投影 0.25 一档 */
    private class Spec(val name: String, h: Float, yaw: Float, tilt: Float, shade: Float) {
        // Rounds to a multiple of 4 px with a floor of 4. For example, h 37 gives 37/4 = 9.25,
        // which rounds to 9, so the height becomes 36.
        val h = maxOf(4, (h / 4).roundToInt() * 4).toFloat()
        // yaw arrives in radians and is bucketed in degrees. For example, 0.3 rad is about 17.19°,
        // which is 6.88 steps of 2.5°, rounded to 7 steps, so 17.5°.
        val yaw = (Math.toDegrees(yaw.toDouble()) / 2.5).roundToInt() * 2.5f
        val tilt = (tilt / .05f).roundToInt() * .05f
        val shade = (shade / .25f).roundToInt() * .25f
        // Inputs that fall in the same buckets share this key and therefore share one bitmap.
        val key = "$name|${this.h}|${this.yaw}|${this.tilt}|${this.shade}"
    }

    /**
     * The cache check first means a render queued twice (for example by prefetch and then by draw)
     * is drawn only once. For h 36 the bitmap is round(1.82·36) = 66 by round(1.46·36) = 53 px,
     * with the cartridge origin at (L·h, T·h).
     */
    private fun render(s: Spec): Bitmap = cache.get(s.key) ?: Bitmap.createBitmap(
        ((L + R) * s.h).roundToInt(), ((T + B) * s.h).roundToInt(), Bitmap.Config.ARGB_8888
    ).also {
        Cartridge3D.draw(Canvas(it), L * s.h, T * s.h, s.h, s.name, s.tilt, Math.toRadians(s.yaw.toDouble()).toFloat(), shadow = s.shade)
        cache.put(s.key, it)
    }

    /**
     * The destination rectangle uses the caller's own h, so a bitmap rendered at a rounded height
     * is stretched to the exact size asked for.
     */
    private fun blit(c: Canvas, b: Bitmap, cx: Float, base: Float, h: Float) =
        c.drawBitmap(b, null, RectF(cx - L * h, base - T * h, cx + R * h, base + B * h), paint)

    /** 在后台排队渲染；已在排队的只追加回调 */
    private fun request(s: Spec, onReady: (() -> Unit)?) {
        // A render is already queued: only the callback is added, and no second job is submitted.
        waiting[s.key]?.let { list -> onReady?.let { list += it }; return }
        waiting[s.key] = listOfNotNull(onReady).toMutableList()
        worker.execute {
            // A failed render gives null. The key is still removed and the callbacks still run, so
            // the next draw asks for it again.
            val b = runCatching { render(s) }.getOrNull()
            main.post {
                if (b != null) latest[s.name] = b
                waiting.remove(s.key)?.forEach { it() }
            }
        }
    }

    /** 画一个暗盒：[base] 是底边 y；图没好先画旧图或不画，好了调 [onReady]（UI 线程） */
    fun draw(
        c: Canvas, cx: Float, base: Float, h: Float, name: String,
        yaw: Float = 0f, tilt: Float = 0f, shade: Float = 1f, onReady: () -> Unit,
    ) {
        val s = Spec(name, h, yaw, tilt, shade)
        val b = cache.get(s.key)
        if (b != null) { latest[name] = b; blit(c, b, cx, base, h); return }
        // Draws nothing if this film has never finished a render.
        latest[name]?.let { blit(c, it, cx, base, h) }
        request(s, onReady)
    }

    /** 预先渲染一圈转角（±1.1 弧度，每 [stepDeg] 度一张），拿起时转动不卡 */
    fun prefetch(name: String, h: Float, stepDeg: Float, tilt: Float = .5f, shade: Float = .5f) {
        // −63° to 63° covers about ±1.1 rad. With stepDeg 5 that makes 26 requests (−63, −58, …
        // 62), and stepDeg has to be positive for the loop to end.
        var a = -63f
        while (a <= 63f) { request(Spec(name, h, Math.toRadians(a.toDouble()).toFloat(), tilt, shade), null); a += stepDeg }
    }

    /** 导出用：阻塞等渲染完再画（不可在渲染线程上调） */
    fun drawWaiting(c: Canvas, cx: Float, base: Float, h: Float, name: String, yaw: Float = 0f, tilt: Float = 0f, shade: Float = 1f) {
        val s = Spec(name, h, yaw, tilt, shade)
        // The job goes to the same single worker, so it waits behind renders already queued, and
        // get blocks until it is done. Called on the worker itself, it would wait on its own
        // queue.
        blit(c, worker.submit(Callable { render(s) }).get(), cx, base, h)
    }
}
