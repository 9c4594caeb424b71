package org.raldavel.film

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.settings.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkinShotsTmp {
    @Test fun shots() {
        val app = RuntimeEnvironment.getApplication()
        for ((code, land) in listOf(0 to false, 6 to false, 9 to false, 7 to false, 6 to true, 0 to true, 7 to true)) {
            RuntimeEnvironment.setQualifiers(if (land) "w891dp-h411dp-land-xhdpi" else "w411dp-h891dp-port-xhdpi")
            Host.prepare(app); TestCamera.register(app)
            app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
            SettingsStore(app)["app.theme"] = code.toFloat()
            SettingsStore(app)["app.histogram"] = 1f
            val c = Robolectric.buildActivity(CameraActivity::class.java).setup()
            val a = c.get()
            repeat(20) { shadowOf(app.mainLooper).idle(); Thread.sleep(50) }
            val root = a.window.decorView
            val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(b))
            File("/tmp/skins-shots/skin-$code-${if (land) "land" else "port"}.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            c.pause().stop().destroy()
        }
    }
}
