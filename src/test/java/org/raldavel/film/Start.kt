package org.raldavel.film

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of the start under Robolectric (not a test: surefire runs it only when named).
 * `mvn test -Dtest=Start [-Dstart.activity=CLASS] [-Dstart.extras=k=v,k=v] [-Dstart.seconds=N]`
 * starts the manifest's launcher, or the named Activity, lets it settle, writes its window to
 * target/start-<Activity>.png and prints the texts it shows. The device gives a back camera (TestCamera).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = System.getProperty("start.activity").orEmpty().ifEmpty {
            app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
        }
        val intent = Intent(app, Class.forName(name))
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            v.toIntOrNull()?.let { n -> intent.putExtra(k, n) } ?: intent.putExtra(k, v)
        }
        Host.prepare(app)
        TestCamera.register(app)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        settle(1000L * (System.getProperty("start.seconds")?.toLongOrNull() ?: 4), 0)
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/start-${name.substringAfterLast('.')}.png")
        png.parentFile.mkdirs()
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${root.width}x${root.height}, window in $png")
        root.all<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach { println("  ${it.text.toString().replace('\n', ' ')}") }
    }
}
