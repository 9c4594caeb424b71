package org.raldavel.film

import android.app.Application
import android.content.ComponentName
import org.raldavel.film.engine.GpuProbe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the device and system give the app, under Robolectric: the probe service's binder. */
object Host {
    fun prepare(app: Application) {
        val probe = Robolectric.buildService(GpuProbe.Probe::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, GpuProbe.Probe::class.java), probe.onBind(null))
    }
}
