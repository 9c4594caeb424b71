/*
 * Starts the camera screen with haptics off and checks that the shutter does not vibrate, then
 * switches haptics to 2 on the activity's own store and checks that the shutter now vibrates with
 * touch usage. The "camera" flag in the "coach" preferences is set before launch.
 */
package org.raldavel.film.ui

import android.os.VibrationAttributes
import android.os.Vibrator
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.Host
import org.raldavel.film.TestCamera
import org.raldavel.film.settings.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticsTest {
    @Test fun theShutterTapsOnlyWhenHapticsAreOn() {
        val app = RuntimeEnvironment.getApplication()
        Host.prepare(app); TestCamera.register(app)
        app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
        SettingsStore(app)["app.haptics"] = 0f
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val v = shadowOf(app.getSystemService(Vibrator::class.java))
        a.shutter.performClick()
        // No vibration since launch leaves these attributes null.
        assertNull(v.vibrationAttributesFromLastVibration)
        // Changed through the running activity's store, so no restart is needed for the new value
        // to take effect.
        a.store["app.haptics"] = 2f
        a.shutter.performClick()
        assertEquals(VibrationAttributes.USAGE_TOUCH, (v.vibrationAttributesFromLastVibration as VibrationAttributes).usage)
    }
}
