package org.raldavel.film

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.assertTrue
import org.raldavel.film.engine.GpuProbe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * What the device and system give the app under Robolectric; each test that starts screens calls
 * [prepare] first. The main thread here is the test's own thread, so CrashReport's recovery loop
 * (a nested Looper.loop() posted at start) would never return: the host drops that one message.
 * The probe service's binder is handed to the bind, as the system would. Each test is a fresh
 * process: FileProvider's static cache of the (per-test) file roots is emptied. The native graphics
 * set up their JNI class cache on first use, which fails on a pool thread: one decode here first.
 */
object Host {
    fun prepare(app: Application) {
        val main = CrashReport::class.java.getDeclaredField("main").apply { isAccessible = true }
        (main.get(null) as Handler).removeCallbacksAndMessages(null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val f = File(app.cacheDir, "warm.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(f))
        val probe = Robolectric.buildService(GpuProbe.Probe::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, GpuProbe.Probe::class.java), probe.onBind(null))
    }
}

/** This view and every view below it, parents first. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()
/** The first view whose text or content description is [label]. */
fun View.find(label: String): View? = views().firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
/** Clicks the view showing [label], or the nearest parent that listens for clicks. */
fun View.press(label: String) { var x = find(label)!!; while (!x.hasOnClickListeners()) x = x.parent as View; assertTrue(x.performClick()) }
/** Runs the main looper [step] ms at a time until [done] holds or [ms] of real time pass. */
fun settle(ms: Long = 3000, step: Long = 50, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(20) } while (!done() && System.currentTimeMillis() < end)
}
