package org.raldavel.film

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Handler
import androidx.core.content.FileProvider
import org.raldavel.film.engine.GpuProbe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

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
