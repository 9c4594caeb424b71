package org.raldavel.film.gallery

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.find
import org.raldavel.film.press
import org.raldavel.film.settle
import org.raldavel.film.ui.Coach
import org.raldavel.film.ui.Segmented
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LightboxActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    @Before fun host() = Host.prepare(app)
    private fun name(i: Int) = "FILM_20240101_%06d_001.jpg".format(i)
    private fun photo(i: Int, film: String = "portra 400", private: Boolean = false) = Photos.saveJpeg(app,
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), name(i), 90, film, null, private)

    private fun open(tour: Boolean = false, extras: Intent.() -> Unit = {}): ActivityController<LightboxActivity> {
        if (!tour) app.getSharedPreferences("coach", 0).edit().putBoolean("lightbox", true).commit()
        return Robolectric.buildActivity(LightboxActivity::class.java, Intent(app, LightboxActivity::class.java).apply(extras))
            .setup().windowFocusChanged(true).also { c -> settle { c.get().table().frames.isNotEmpty() } }
    }
    private fun Activity.table() = window.decorView.all<LightTable>().single()
    private fun Activity.tap(label: String) { window.decorView.press(label); settle(600) }
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun Activity.mode(i: Int) = window.decorView.all<Segmented>().single().let {
        it.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, it.width * (i + 0.5f) / 2, it.height / 2f, 0)); settle(600)
    }

    @Test fun rollsChipsStripAndTapOpensTheViewer() {
        repeat(37) { photo(it) }
        val a = open().get(); val t = a.table()
        assertEquals(1, t.frames.size)                       // 37 = 36 + 1, the newest roll first
        a.tap("ROLL 01"); settle { t.frames.size == 36 }
        assertEquals(36, t.frames.size)
        a.mode(1)
        assertEquals(LightTable.Mode.STRIP, t.mode)
        val r = t.imageRectOf(t.current!!)!!
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            t.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, r.centerX(), r.centerY(), 0))
        settle(800)
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, sent.component!!.className)
        assertEquals(t.current!!.photo.uri, Photos.list(app)[sent.getIntExtra("index", -1)].uri)
    }

    @Test fun pickerPicksAndThePickedSetShows() {
        repeat(37) { photo(it) }
        val a = open().get(); val t = a.table()
        a.tap("自选")
        dialog().all<GridLayout>().single().getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().dismiss(); settle { t.frames.size == 1 }
        assertEquals(1, t.frames.size)
        val b = open().get(); val picked = b.table().frames.single()    // picks and the picked mode are kept
        // Leaving the picked set by another roll's chip keeps the picked place out of the roll's own layout.
        picked.x = 321f; b.tap("ROLL 01"); settle { b.table().frames.size == 36 }
        val places = app.getSharedPreferences("lightbox_layout", 0)
        assertEquals("321.0", places.getString("picked:" + picked.photo.name, "")!!.substringBefore(','))
        assertFalse(places.getString(picked.photo.name, "")!!.startsWith("321.0"))
    }

    @Test fun favouriteRejectCleanAndRestorePersist() {
        photo(0); photo(1)
        var a = open().get()
        val newest = a.table().current!!.photo.name
        a.tap("收藏"); settle { a.table().current!!.photo.favorite }
        a.tap("排除"); a.tap("清理排除 1")
        assertEquals(1, a.table().frames.size)
        a = open().get()
        assertEquals(1, a.table().frames.size)
        assertTrue(Photos.list(app).first { it.name == newest }.favorite)
        a.tap("设置"); dialog().find("全部放回观片台")!!.performClick(); settle { a.table().frames.size == 2 }
        assertEquals(2, open().get().table().frames.size)
    }

    @Test fun lampStowLoupeSettingsStripPlayAndImmersiveSurviveARestart() {
        photo(0)
        val c = open(); val a = c.get(); val t = a.table()
        a.tap("打开背光"); a.tap("收回"); a.tap("放大镜")
        assertTrue(t.lampOn && t.stowed && t.loupeLocked)
        a.tap("放大镜"); a.tap("设置")
        dialog().all<Switch>().single().performClick(); ShadowDialog.getLatestDialog().dismiss()
        a.mode(1); a.tap("播放")
        assertTrue(t.playing)
        c.recreate(); settle { c.get().table().frames.isNotEmpty() }
        assertEquals(1, (c.get().table().parent.parent.parent as ViewGroup).childCount)   // immersive: the table alone
        val b = open().get().table()
        assertTrue(b.lampOn && b.stowed && !b.borders)
        assertEquals(LightTable.Mode.STRIP, b.mode)
    }

    @Test fun turningThePhoneOffersToTurnTheScreen() {
        photo(0)
        val a = open().get()
        WatchOrientationListener(a).onOrientationChanged(270); a.tap("切换到横屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
    }

    @Test fun tourRunsOnce() {
        photo(0)
        val a = open(tour = true).get()
        settle { a.window.decorView.all<Coach>().isNotEmpty() }
        a.tap("退出教程"); settle(800)
        assertTrue(a.window.decorView.all<Coach>().isEmpty())
        val b = open(tour = true).get(); settle(1500)
        assertTrue(b.window.decorView.all<Coach>().isEmpty())
    }

    @Test fun filtersByFavouritesFilmAndPrivate() {
        photo(0); photo(1, "gold 200"); photo(2, private = true)
        Photos.setFavorite(app, Photos.list(app).filter { it.name == name(1) }, true)
        assertEquals(2, open { putExtra("film", "portra 400") }.get().table().frames.size)
        assertEquals(listOf(name(2)), open { putExtra("private", true) }.get().table().frames.map { it.photo.name })
        assertEquals(listOf(name(1)), open { putExtra("favorites", true) }.get().table().frames.map { it.photo.name })
    }

    @Test fun layoutIsSavedPerFrame() {
        photo(0); photo(1)
        val c = open(); val f = c.get().table().frames.first()
        f.x = 123f; c.pause()
        assertEquals(123f, open().get().table().frames.first { it.photo.name == f.photo.name }.x, 0.1f)
    }

    @Test fun longPressOnCleanTrashesTheRejects() {
        photo(0); photo(1); photo(2)
        val a = open().get(); val gone = a.table().current!!.photo.name
        a.tap("排除"); a.window.decorView.find("清理排除 1")!!.performLongClick(); settle(600)
        dialog().press("删除"); settle { a.window.decorView.find("清理排除 0") != null }
        val trashed = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.IS_TRASHED} = 1", null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        assertEquals(listOf(gone), trashed)                 // owned rows are trashed at once, no system request
        assertTrue(shadowOf(a).lastIntentSenderRequest == null && a.window.decorView.find("清理排除 0") != null)
    }
}
