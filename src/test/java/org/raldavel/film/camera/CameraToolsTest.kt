/*
 * Exercises the tools sheet and the pickers around CameraActivity under Robolectric, following
 * each control to the activity it starts, the setting it writes or the status line it shows. start
 * builds the activity over the fake camera and, unless the tour is wanted, marks the camera tour
 * as seen. Sheet contents are reached through the latest dialog, rows are found by the start of
 * their label and clicked through the row container two levels up, and the main looper is idled
 * after each step so posted work runs. Results from started activities are fed back with
 * receiveResult.
 */
package org.raldavel.film.camera

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.CameraActivity
import org.raldavel.film.Host
import org.raldavel.film.TestCamera
import org.raldavel.film.all
import org.raldavel.film.settle
import org.raldavel.film.views
import org.raldavel.film.engine.FilmEngine
import org.raldavel.film.engine.NativeDng
import org.raldavel.film.gallery.LightboxActivity
import org.raldavel.film.gallery.TuneActivity
import org.raldavel.film.settings.LutLibrary
import org.raldavel.film.settings.Presets
import org.raldavel.film.settings.SettingsActivity
import org.raldavel.film.ui.CameraBackActivity
import org.raldavel.film.ui.CanisterView
import org.raldavel.film.ui.FilmWall
import org.raldavel.film.ui.LookPicker
import org.raldavel.film.ui.ShelfActivity
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style
import org.raldavel.film.ui.ThemePicker
import org.raldavel.film.ui.ThemeReveal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CameraToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(tour: Boolean = false): ActivityController<CameraActivity> {
        Host.prepare(app)
        TestCamera.register(app)
        if (!tour) app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
        return Robolectric.buildActivity(CameraActivity::class.java).setup()
    }
    private fun launch() = start().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Matches by prefix, so a label that carries extra text after it is still found; the first
     * match in tree order wins.
     */
    private fun find(root: View, text: String) = root.all<TextView>().first { it.text.startsWith(text) }
    private fun sheet() = (ShadowDialog.getLatestDialog() as Sheet).window!!.decorView
    /**
     * The label's grandparent is the clickable row; idling after each click lets the sheet open
     * and the row's action run.
     */
    private fun tool(a: CameraActivity, row: String) { a.tools.performClick(); idle(); (find(sheet(), row).parent.parent as View).performClick(); idle() }
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    /**
     * A 500 px leftward swipe sent as a DOWN then an UP with no MOVE events.
     */
    private fun swipe(v: View) { touch(v, MotionEvent.ACTION_DOWN, 600f, 10f); touch(v, MotionEvent.ACTION_UP, 100f, 10f) }

    @Test fun toolsRowsOpenWhatTheyNameAndTuneShootsForIt() {
        val a = launch()
        val s = shadowOf(a)
        tool(a, "观片台"); assertEquals(LightboxActivity::class.java.name, s.nextStartedActivity.component!!.className)
        tool(a, "胶卷架"); assertEquals(ShelfActivity::class.java.name, s.nextStartedActivity.component!!.className)
        // Settings is clicked on its label itself rather than through a row.
        a.tools.performClick(); idle(); find(sheet(), "设置").performClick()
        assertEquals(SettingsActivity::class.java.name, s.nextStartedActivity.component!!.className)
        tool(a, "快门声"); find(sheet(), "单反").performClick()
        assertEquals(ShutterSound.Kind.SLR, ShutterSound.kind(a))
        // Adds a 40 mm focal length, after which the lens row holds three entries.
        tool(a, "焦段"); sheet().all<EditText>().first().setText("40"); find(sheet(), "添加").performClick()
        assertTrue(a.lensOptions().any { it.mm == 40 } && a.lensRow.childCount == 3)
        tool(a, "调参台")
        val tune = s.nextStartedActivityForResult
        assertEquals(TuneActivity::class.java.name, tune.intent.component!!.className)
        // TuneActivity answers by asking for a shot; no frame is captured, and the status line
        // reports that.
        s.receiveResult(tune.intent, TuneActivity.RESULT_SHOOT, null)
        settle(2000, 300) { a.status.text.startsWith("没拍到") }
        assertTrue(a.status.text.toString(), a.status.text.startsWith("没拍到"))  // no frames arrive under Robolectric
        // toTune must write the shot's DNG to a file and pass its path to TuneActivity in
        // EXTRA_DNG.
        val dng = NativeDng(64).apply { write(byteArrayOf(0x49, 0x49, 0x2A, 0)); flush() }
        a.toTune(ZslCamera.Shot(listOf(dng), floatArrayOf(4e8f), ShadowTotalCaptureResult.newTotalCaptureResult(), false))
        idle()
        assertTrue(File(s.nextStartedActivityForResult.intent.getStringExtra(TuneActivity.EXTRA_DNG)!!).isFile)
    }

    @Test fun theFilmTrayLaysOutACanisterForEachStockAndLoadsThePickedOne() {
        val a = launch()
        // A long click on the look label opens the film tray once 500 ms have passed.
        a.look.performLongClick(); idle(500)
        val cans = a.window.decorView.all<LookPicker>().single().all<CanisterView>()
        assertEquals(FilmEngine.filmStocks.size, cans.size)
        val item = cans[3].parent as View; val row = item.parent as View  // scrolled to the middle (a smooth scroll never runs here), then tapped
        (row.parent as View).scrollTo(item.left - row.paddingLeft, 0); item.performClick(); idle(1500)
        // The pick turns film on and loads stock 3, and the look label shows that stock's display
        // name.
        assertTrue(a.store.flag("app.filmon") && a.store["film"] == 3f)
        assertTrue(a.look.text.toString(), a.look.text.contains(CanisterView.displayName(FilmEngine.filmStocks[3])))
    }

    @Test fun aPickedShutterSoundIsImportedAndPlaysOnTheNextShotButALongOneIsRefused() {
        val a = launch()
        settle(5000, 0) { a.zsl?.state?.startsWith("会话已配置") == true }
        // Imports a file of the given name whose duration metadata reads ms, through the sheet's
        // custom row, and returns the resulting status text.
        fun pick(name: String, ms: Int): String {
            // The file is 2048 zero bytes; its duration comes only from the shadowed metadata.
            val uri = FileProvider.getUriForFile(a, "org.raldavel.film.files", File(a.cacheDir, name).apply { writeBytes(ByteArray(2048)) })
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
            // After one import the custom row shows the imported name, so the label to click
            // depends on what was picked before.
            tool(a, "快门声"); find(sheet(), ShutterSound.customName(a) ?: ShutterSound.Kind.CUSTOM.label).performClick()
            val ask = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
            return a.status.text.toString()
        }
        assertEquals("快门声：click.wav", pick("click.wav", 800))
        assertEquals(ShutterSound.Kind.CUSTOM, ShutterSound.kind(a))
        // 6200 ms is refused against the 5 s limit.
        assertEquals("快门声最长 5 秒，这段有 6 秒", pick("long.wav", 6200))
        // Reads ShutterSound's static pool by reflection so the shadow can mark the imported file
        // as loaded before the shot.
        val pool = ShutterSound::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool
        val path = File(a.filesDir, "shutter_custom").path
        shadowOf(pool).notifyPathLoaded(path, true)
        a.shutter.performClick()
        assertTrue(shadowOf(pool).wasPathPlayed(path))
    }

    @Test fun aPresetSavedIsPutBackByThePeekCard() {
        val a = launch()
        // A preset that only changes raw EV has no summary, and one with film off reads as no
        // film.
        assertNull(a.presetSummary(mapOf("app.rawev" to 1f)))
        assertEquals("无胶片（直出）", a.presetSummary(mapOf("film" to 3f, "app.filmon" to 0f)))
        a.store["film"] = 3f
        tool(a, "预设"); find(sheet(), "保存当前设置").performClick()
        assertEquals(1, Presets.list(a).size)
        a.store["film"] = 7f
        // Holding the tools button for 700 ms shows the preset peek card; releasing over the
        // preset row applies the saved preset.
        touch(a.tools, MotionEvent.ACTION_DOWN, 10f, 10f)
        idle(700)
        val row = find(a.window.decorView, "预设").parent.parent as View
        // Screen position of the row; the move and release land just inside its top-left corner.
        val at = IntArray(2).also { row.getLocationOnScreen(it) }
        touch(a.tools, MotionEvent.ACTION_MOVE, at[0] + 5f, at[1] + 5f)
        touch(a.tools, MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f)
        assertEquals(3f, a.store["film"])
    }

    @Test fun aLutFoundBySearchIsAppliedAndMineComeFirst() {
        val a = launch()
        // A 2×2×2 cube: eight black entries under a title that contains the search term.
        val cube = File(a.cacheDir, "x.cube").apply { writeText("TITLE \"口袋机 mine\"\nLUT_3D_SIZE 2\n" + "0 0 0\n".repeat(8)) }
        val mine = LutLibrary.import(a, Uri.fromFile(cube))
        // Two swipes and a tap on the look label open a sheet with a search field.
        swipe(a.look); swipe(a.look); a.look.performClick(); idle()
        sheet().all<EditText>().first().setText("口袋机")
        val titles = sheet().all<TextView>().map { it.text.toString() }
        // The user's own group header must be present, and it must come before the header titled
        // 卡片机.
        assertTrue(titles.toString(), titles.indexOf(LutLibrary.MINE) in 0 until titles.indexOf("卡片机"))
        find(sheet(), "口袋机 2").performClick()
        // The picked LUT is a library entry with an index from 1 to 999, not the imported one.
        assertTrue(a.store["app.lut"] in 1f..999f && a.store["app.lut"] != mine.toFloat())
    }

    @Test fun theFilmWallLoadsAFilmThroughTheCameraBack() {
        val a = launch()
        a.look.performClick(); idle(100)
        val wall = a.window.decorView.all<FilmWall>().single()
        // Asking the wall to load scene 5 starts the camera back with that index.
        wall.onLoadScene!!(5)
        val back = shadowOf(a).nextStartedActivityForResult
        assertEquals(5, back.intent.getIntExtra(CameraBackActivity.EXTRA_INDEX, -1))
        shadowOf(a).receiveResult(back.intent, Activity.RESULT_OK, Intent().putExtra(CameraBackActivity.EXTRA_INDEX, 5))
        assertEquals(5f, a.store["film"])
        // A successful result loads film 5 and removes the wall from the view tree.
        assertTrue(wall.parent == null)
    }

    @Test fun aThemePickedReThemesWithTheRevealAndTheTourStepsOn() {
        val c = start(tour = true)
        val a = c.get()
        // One second lets the tour's first coach step appear.
        idle(1000)
        val coach = a.coach!!
        swipe(a.look); idle(1000)
        // The tour has moved on to a step naming the tools button.
        find(coach, "工具")
        a.tools.performClick(); idle()
        // Child 4 of the picker is the card that the assertions below show as theme 2.
        val card = sheet().all<ThemePicker>().single().views()[2 + 2]
        card.performClick(); idle()
        assertEquals(2f, a.store["app.theme"])
        assertEquals(2, Style.themeIndex)
        // Picking a theme recreates the activity, and the new one carries a ThemeReveal overlay.
        assertTrue(c.get() !== a && c.get().window.decorView.views().any { it is ThemeReveal })
    }

    @Test fun focalLengthCheckRules() {
        // Limits are 14 to 240 mm, with 24 mm already taken and no custom lengths unless given.
        fun err(s: String, taken: List<Int> = listOf(24), n: Int = 0) = FocalLengths.check(s, 14, 240, taken, n).error
        // Surrounding spaces and an MM suffix in any case are dropped.
        assertEquals(40, FocalLengths.check(" 40MM ", 14, 240, listOf(24), 0).mm)
        assertEquals("只能填数字（单位是 mm）", err("四十"))
        assertEquals("这台手机最广是 14 mm，再广拍不到", err("13"))
        // 51 counts as a clash with 50, and that clash is reported ahead of the limit of 8 custom
        // lengths.
        assertEquals("已经有 50 mm 了", err("51", listOf(50), 8))
        assertEquals("最多 8 个自定义焦段，先删掉一个", err("70", listOf(50), 8))
    }
}
