/*
 * Drives the skinned camera bodies through their controls under Robolectric. A fully set-up
 * CameraActivity is launched with a chosen theme and orientation, and touch gestures are
 * dispatched straight to the dial, wheel, lever and switch views. Results are read back from the
 * settings store, the exposure controller and the views themselves. launch waits until the fake
 * camera reports a configured session, so every gesture meets a live exposure controller. drag,
 * across and along build one gesture as DOWN, MOVEs and UP 20 ms apart, and repeating the last
 * point makes the release land where the final move did.
 */
package org.raldavel.film.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.Host
import org.raldavel.film.TestCamera
import org.raldavel.film.all
import org.raldavel.film.settle
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.settings.Settings
import org.raldavel.film.settings.SettingsStore
import org.raldavel.film.ui.CameraDial
import org.raldavel.film.ui.Cartridge
import org.raldavel.film.ui.FilmWall
import org.raldavel.film.ui.FocusRail
import org.raldavel.film.ui.FrameCounter
import org.raldavel.film.ui.LensBarrel
import org.raldavel.film.ui.LensWell
import org.raldavel.film.ui.MemoFrame
import org.raldavel.film.ui.RewindCrank
import org.raldavel.film.ui.Roller
import org.raldavel.film.ui.ScaleWheel
import org.raldavel.film.ui.Skin
import org.raldavel.film.ui.SlideSwitch
import org.raldavel.film.ui.SpeedDial
import org.raldavel.film.ui.Toy
import org.raldavel.film.ui.WindLever
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CameraSkinsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The theme as the tools sheet stores it (0..4 palettes, 5.. skins; 6 is the camera skin), the phone held [land]. */
    private fun launch(theme: Int, land: Boolean = false): CameraActivity {
        // Host and the fake camera are registered before the activity is built.
        Host.prepare(app)
        TestCamera.register(app)
        if (land) RuntimeEnvironment.setQualifiers("w891dp-h411dp-land-xhdpi")
        // Setting this flag keeps the coach tour from starting.
        app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
        // The theme is stored before the activity is built so the first layout already uses it.
        SettingsStore(app)["app.theme"] = theme.toFloat()
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // Polls for up to 5 s until the camera state begins with the session-configured text.
        settle(5000, 0) { a.zsl?.state?.startsWith("会话已配置") == true }
        return a
    }

    /**
     * Finds views of a type anywhere under the decor view in tree order, so destructuring picks
     * them by position.
     */
    private inline fun <reified T : View> CameraActivity.all() = window.decorView.all<T>()
    private inline fun <reified T : View> CameraActivity.one() = all<T>().first()

    /** Drags through the points (x, y) in the view's own coordinates. */
    private fun drag(v: View, vararg p: Pair<Float, Float>) {
        // One time base for the whole gesture; event i is stamped i × 20 ms after it.
        val t = SystemClock.uptimeMillis()
        // With only two points the gesture is a DOWN and an UP with no MOVE in between.
        p.forEachIndexed { i, (x, y) ->
            val act = if (i == 0) MotionEvent.ACTION_DOWN else if (i == p.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, act, x, y, 0))
        }
    }
    /**
     * Horizontal drag at half the view's height through the given x values.
     */
    private fun across(v: View, vararg xs: Float) = drag(v, *xs.map { it to v.height / 2f }.toTypedArray())
    /**
     * Vertical drag at a fixed x through the given y values.
     */
    private fun along(v: View, x: Float, vararg ys: Float) = drag(v, *ys.map { x to it }.toTypedArray())

    @Test fun classicControlsSetManualExposureAndMoveTheShutterUp() {
        val a = launch(0)
        assertTrue(a.look.parent is MemoFrame)
        val (iso, speed) = a.all<CameraDial>()
        // Drags 196 px left in steps; the repeated last point lifts the finger without further
        // movement.
        across(iso, 300f, 250f, 200f, 150f, 104f, 104f)
        // The store holds the ISO as an index, and index 3 reaches the manual exposure as ISO 100.
        assertEquals(3f, a.store["app.iso"])
        assertEquals(100, a.exp!!.manual!!.iso)
        // A long drag to the right clears the manual exposure.
        across(speed, 100f, 1100f, 1100f)
        assertEquals(null, a.exp!!.manual)
        val row = a.shutter.parent as View
        val col = row.parent as ViewGroup
        // A press on the dial followed by 3.1 s of idle time must move the shutter row above the
        // dial in their shared column.
        a.dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 20f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertTrue(col.indexOfChild(row) < col.indexOfChild(a.dial))
    }

    @Test fun rangefinderSkinWearsItsChromeAndLongPressLooksThroughTheEyepiece() {
        val a = launch(9)
        // Theme 9 turns the rangefinder skin on, with its shutter background and exactly one shot
        // effect view.
        assertTrue(Skin.rangefinder && a.shutter.background is Skin.Shutter && a.all<Skin.ShotFx>().size == 1)
        assertTrue((a.vf.parent as View).background is Skin.Backdrop)
        // A DOWN with no UP, held for a second of looper time, acts as a long press.
        a.vf.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, a.shutter.parent.let { it as View }.visibility)
        assertEquals(0.8f, a.texture.scaleX, 1e-6f)
    }

    @Test fun filmBodyDialsBarrelAndChamberDriveTheCamera() {
        val a = launch(6, land = true)
        val speed = a.one<SpeedDial>()
        // A 70 px leftward drag sets the speed to 1/30 s, stored as an index that
        // Settings.shutterLabel turns into text.
        across(speed, 200f, 165f, 130f, 130f)
        assertEquals("1/30", Settings.shutterLabel(a.store["app.shutter"]))
        // The manual exposure takes 1e9 / 30 = 33,333,333 ns.
        assertEquals(1_000_000_000L / 30, a.exp!!.manual!!.timeNs)
        // A tap at the centre of the speed dial changes the ISO instead, here to 200.
        drag(speed, speed.width / 2f to speed.height / 2f, speed.width / 2f to speed.height / 2f)
        assertEquals(200, Settings.iso(a.store["app.iso"]))
        val lens = a.one<LensBarrel>()
        // Dragging left across the upper band of the barrel sets the focus to 0.1 diopters.
        drag(lens, 400f to lens.height * 0.3f, 300f to lens.height * 0.3f, 200f to lens.height * 0.3f, 200f to lens.height * 0.3f)
        assertEquals(0.1f, a.exp!!.focusDiopters!!, 1e-4f)
        // The same kind of drag in the lower band, stopping 30 px sooner, sets the aperture to 6,
        // and the exposure ISO becomes 50.
        drag(lens, 400f to lens.height * 0.8f, 300f to lens.height * 0.8f, 230f to lens.height * 0.8f, 230f to lens.height * 0.8f)
        assertEquals(6, lens.aperture)
        assertEquals(50, a.exp!!.manual!!.iso)
        // Tapping the cartridge opens one film wall.
        a.one<Cartridge>().performClick()
        assertEquals(1, a.all<FilmWall>().size)
    }

    @Test fun filmBodyShootsOnlyWhenWoundAndCountsFrames() {
        val a = launch(6, land = true)
        val lever = a.one<WindLever>(); val counter = a.one<FrameCounter>()
        // A shot uses up the wind: the lever drops and the counter locks, so the next shot is
        // refused with a status hint.
        a.shoot()
        assertTrue(!lever.cocked && counter.locked)
        a.shoot()
        assertEquals("先扳过片扳手，再按快门", a.status.text.toString())
        // Lever pivot in view pixels; the gesture follows a 110 px arc from 0° to -120° in 20°
        // steps, and because screen y grows downward the arc rises.
        val hx = 50 * 2f; val hy = lever.height - 68f
        drag(lever, *(0..6).map { hx + 110 * cos(-it * 20 * Math.PI / 180).toFloat() to hy + 110 * sin(-it * 20 * Math.PI / 180).toFloat() }.toTypedArray())
        val c = Canvas(Bitmap.createBitmap(lever.width, lever.height, Bitmap.Config.ARGB_8888))
        // The cocked state is read only after 60 draws about 16 ms apart, roughly a second of
        // drawing.
        repeat(60) { lever.draw(c); Thread.sleep(16) }
        assertTrue(lever.cocked && !counter.locked)
        // One shot plus one wind moves the counter to frame 2.
        assertEquals(2, counter.frame)
        val crank = a.one<RewindCrank>()
        // Three rewind clicks bring the counter back to 1 and open the film wall.
        repeat(3) { crank.performClick() }
        assertEquals(1, counter.frame)
        assertEquals(1, a.all<FilmWall>().size)
    }

    @Test fun toyBodyRollersWheelsLensAndRailDriveTheCamera() {
        // Theme 0 in landscape gives the toy body; in portrait the same theme gave the classic
        // dials tested above.
        val a = launch(0, land = true)
        val (iso, speed) = a.all<ScaleWheel>()
        // Upward drags of 60 px move the ISO to index 5 (ISO 160) and the shutter to index 20.
        along(iso, 60f, 200f, 170f, 140f, 140f)
        assertEquals(5f, a.store["app.iso"])
        assertEquals(160, a.exp!!.manual!!.iso)
        along(speed, 60f, 200f, 170f, 140f, 140f)
        assertEquals(20f, a.store["app.shutter"])
        val (films, ev) = a.all<Roller>()
        // A 50 px leftward roll of the EV roller adds a third of a stop to the raw EV.
        across(ev, 200f, 150f, 150f)
        assertEquals(1 / 3f, a.store["app.rawev"], 1e-6f)
        // Rolling the film roller the other way lands on the last stock in the list.
        across(films, 100f, 150f, 150f)
        assertEquals(FilmEngine.filmStocks.lastIndex.toFloat(), a.store["film"])
        val lens = a.one<LensWell>()
        // A tap near the left edge of the lens well selects the 0.6× zoom.
        across(lens, 10f, 10f)
        assertEquals(0.6f, a.zsl!!.zoom, 1e-6f)
        val rail = a.one<FocusRail>()
        // A tap near the right end of the focus rail sets the focus above 4 diopters.
        along(rail, rail.width - 20f, rail.height / 2f, rail.height / 2f)
        assertTrue(a.exp!!.focusDiopters!! > 4f)
        // The switch starts on, so one click turns HDR off in both the view and the store.
        a.one<SlideSwitch>().performClick()
        assertFalse(a.one<SlideSwitch>().on || a.store.flag("app.hdr"))
        val hdr = a.one<SlideSwitch>().apply { set(true) }
        val shot = Bitmap.createBitmap(hdr.width, hdr.height, Bitmap.Config.ARGB_8888)
        hdr.draw(Canvas(shot))
        // Pixel at the centre of the square at the switch's right end, where the lamp is drawn.
        val lamp = shot.getPixel(hdr.width - hdr.height / 2, hdr.height / 2)
        assertTrue("lit lamp shows on the key: ${Integer.toHexString(lamp)}", lamp == Toy.AMBER)
    }

    @Test fun scaleWheelAtTheEndOfItsRangeStaysThere() {
        val a = launch(0, land = true)
        // Index 21 set after launch is shown by the wheel, and dragging further up must not move
        // it past 21.
        a.store["app.iso"] = 21f
        val iso = a.all<ScaleWheel>()[0]
        along(iso, 60f, 200f, 150f, 100f, 100f)
        assertEquals(21f, a.store["app.iso"])
        assertEquals(21, iso.value)
    }
}
