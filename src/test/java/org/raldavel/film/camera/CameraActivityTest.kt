package org.raldavel.film.camera

import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.CrashReport
import org.raldavel.film.Host
import org.raldavel.film.TestCamera
import org.raldavel.film.settle
import org.raldavel.film.engine.NativeDng
import org.raldavel.film.gallery.ShotLog
import org.raldavel.film.ui.Sheet
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTotalCaptureResult

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): CameraActivity {
        Host.prepare(app)
        TestCamera.register(app)
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        until { a.zsl?.state?.startsWith("会话已配置") == true }
        return a
    }

    private fun until(ok: () -> Boolean) {
        settle(5000, 0, ok)
        assertTrue(ok())
    }

    private fun touch(v: View, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, v.height / 2f, 0))
    }

    @Test fun opensTheBackCameraInTheViewfinder() {
        val a = launch()
        assertTrue(a.vf.isShown && a.overlay.parent === a.vf && a.shutter.isShown && a.zoomBar.isShown)
        assertTrue(a.status.text.toString(), a.status.text.isEmpty())
    }

    @Test fun tapFocusesAndMetersThere() {
        val a = launch()
        touch(a.vf, a.vf.width / 4f, a.vf.width / 4f)
        assertNotNull(a.zsl!!.focusArea)
        assertEquals(0.25, a.exp!!.focusX, 0.01)
    }

    @Test fun zoomAndExposureControlsAreStoredAndPushed() {
        val a = launch()
        touch(a.zoomBar, 600f, 400f, 200f, 200f)
        assertTrue(a.zsl!!.zoom > 1.5f)
        touch(a.dial, 600f, 500f, 400f, 400f)
        assertTrue(a.store["app.rawev"] > 0f)
        assertEquals(a.store["app.rawev"].toDouble(), a.exp!!.evStops, 1e-6)
        a.flashKey.performClick()
        assertEquals(1f, a.store["app.flash"])
        assertTrue(a.exp!!.flashShot)
    }

    @Test fun shutterShootsAndTheShotIsDevelopedAndSaved() {
        val a = launch()
        a.shutter.performClick()
        until { a.status.text.startsWith("没拍到") }  // no frames arrive under Robolectric
        a.store["app.keepraw"] = 1f
        val dng = NativeDng(64).apply { write(byteArrayOf(0x49, 0x49, 0x2A, 0)); flush() }
        val shot = ZslCamera.Shot(listOf(dng), floatArrayOf(4e8f), ShadowTotalCaptureResult.newTotalCaptureResult(), false)
        val job = Executors.newSingleThreadExecutor().submit(Callable { a.develop(shot, a.exp!!, null, 0) })
        until { job.isDone }
        val name = job.get()
        assertNotNull(ShotLog.load(a, name))
        val saved = a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertTrue(saved.toString(), name in saved && name.replace(".jpg", ".dng") in saved)
    }

    @Test fun aRecordedCrashIsShownOnTheNextLaunch() {
        CrashReport.note(app, "拍摄", IllegalStateException("boom"))
        launch()
        assertTrue(ShadowDialog.getLatestDialog() is Sheet)
    }
}
