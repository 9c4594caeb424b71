/*
 * Drives the settings screen, the pages its rows open and the log page through Robolectric,
 * finding views by their visible label text and checking both what is on screen and what
 * SettingsStore reads back. Host.prepare runs before every test, and the helpers idle the main
 * looper so posted work runs before each assertion. The log tests poll the view tree because the
 * log text and the send status show up only after later looper turns. One of them starts a local
 * Python report server and is skipped unless the build's report URL points at loopback.
 */
package org.raldavel.film.settings

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.raldavel.film.Host
import org.raldavel.film.all
import org.raldavel.film.BuildConfig
import org.raldavel.film.ui.Slider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(org.robolectric.RobolectricTestRunner::class)
class SettingsPagesTest {
    @Before fun host() = Host.prepare(RuntimeEnvironment.getApplication())
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Matches the whole label exactly and takes the first such TextView; Kotlin's first throws if
     * no view carries that text.
     */
    private fun Activity.find(s: String) = window.decorView.all<TextView>().first { it.text.toString() == s }
    /**
     * Labels are often inside a clickable row, so this climbs parents until one has a click
     * listener; the sequence ends at the first parent that is not a View, and first then throws.
     */
    private fun Activity.tap(s: String) = generateSequence(find(s) as View) { it.parent as? View }
        .first { it.hasOnClickListeners() }.performClick()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    /**
     * A getter, so each use builds a fresh SettingsStore rather than sharing the activity's
     * instance.
     */
    private val store get() = SettingsStore(RuntimeEnvironment.getApplication())
    /**
     * The !! fails the test when nothing has been copied.
     */
    private fun Activity.clip() = getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test fun changesPersistAcrossRestart() {
        val c = settings(); val a = c.get()
        val head = a.find("输出").parent as View
        val body = (head.parent as ViewGroup).getChildAt(1)
        // Collapses the section first if it starts expanded, so the next click always expands it
        // whatever state it was left in.
        if (body.visibility == View.VISIBLE) head.performClick()
        head.performClick(); idle()
        assertEquals(View.VISIBLE, body.visibility)
        (a.find("照片只存在本应用相册") as Switch).performClick()
        val seek = (a.find("JPEG 质量").parent.parent as View).all<Slider>().first()
        // obtain(downTime, eventTime, action, x, y, meta): action 0 is ACTION_DOWN and action 1 on
        // the next line is ACTION_UP, both at x = 0, the slider's left end, which the test expects
        // to store 50.
        seek.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 0f, 10f, 0))
        seek.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 0f, 10f, 0))
        (a.find("冲洗长边").parent as View).all<Spinner>().first().setSelection(3); idle()
        head.performClick()
        assertEquals(View.GONE, body.visibility)
        // The activity is torn down before the store is read, so the asserts check what outlives
        // the screen, and the second activity checks that the UI restores it.
        c.pause().stop().destroy()
        assertEquals(1f, store["app.privatephotos"]); assertEquals(50f, store["app.jpegq"])
        assertEquals(8192, store.getLongEdge())
        val b = settings().get()
        assertTrue((b.find("照片只存在本应用相册") as Switch).isChecked)
        assertEquals(3, (b.find("冲洗长边").parent as View).all<Spinner>().first().selectedItemPosition)
    }

    @Test fun longPressResetsOneAndResetAllResetsAll() {
        store["app.jpegq"] = 60f; store["app.privatephotos"] = 1f
        val a = settings().get()
        (a.find("照片只存在本应用相册") as Switch).performLongClick()
        assertEquals(0f, store["app.privatephotos"]); assertEquals(60f, store["app.jpegq"])
        a.find("恢复默认").performClick()
        assertEquals(95f, store["app.jpegq"])
    }

    @Test fun rowsOpenTheirPages() {
        val a = settings().get()
        assertEquals(View.VISIBLE, a.find("NEW").visibility)
        for ((row, page) in listOf("使用指南" to GuideActivity::class.java, "日志" to LogActivity::class.java,
                "V0.3.0 更新内容" to WhatsNewActivity::class.java)) {
            a.tap(row)
            val i = shadowOf(a).nextStartedActivity
            assertEquals(page.name, i.component!!.className)
            Robolectric.buildActivity(page, i).setup()
        }
        // The NEW badge is expected to hide on the same settings activity, with no restart, once
        // the what's-new page has been opened.
        assertEquals(View.GONE, a.find("NEW").visibility)
        assertTrue(WhatsNewActivity.seen(a))
    }

    private fun logPage(): LogActivity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
    private fun Activity.await(ok: (String) -> Boolean): TextView {
        // Up to 300 rounds of 50 ms, about 15 seconds, running the looper each round so posted
        // results reach the views.
        repeat(300) {
            idle()
            window.decorView.all<TextView>().firstOrNull { ok(it.text.toString()) }?.let { return it }
            Thread.sleep(50)
        }
        // fail is declared void, so the throw gives Kotlin an end that returns nothing, as the
        // TextView return type needs.
        fail("never shown"); throw AssertionError()
    }

    @Test fun logSendsToStandInServerAndShowsId() {
        val url = URL(BuildConfig.REPORT_URL)
        assumeTrue("build with -Dreport.url=http://127.0.0.1:PORT/", url.host == "127.0.0.1" || url.host == "localhost")
        val dir = tmp.newFolder()
        val server = ProcessBuilder("python3", "stubs/report-server/server.py", "--port", "${url.port}", "--dir", "$dir")
            .redirectErrorStream(true).start()
        try {
            // Blocks until the server prints its first line (stderr is merged in), so the send
            // does not go out before the server is listening.
            server.inputStream.bufferedReader().readLine()
            val a = logPage()
            val log = a.await { "—— 拍摄设置 ——" in it }.text.toString()
            a.tap("复制日志"); assertEquals(log, a.clip())
            a.tap("发送给开发者")
            val status = a.await { it.startsWith("报告编号") }.text
            val saved = dir.listFiles()!!.single()
            // The saved file's name without its extension is expected to show up in the
            // report-number status text.
            assertTrue(saved.nameWithoutExtension in status)
            assertEquals(log, JSONObject(saved.readText()).getString("text"))
        } finally { server.destroy() }
    }

    @Test fun failedSendCopiesTheLog() {
        val a = logPage()
        val log = a.await { "—— 拍摄设置 ——" in it }.text.toString()
        // Here the send has to fail; the page must then show a retry button and put the same log
        // on the clipboard.
        a.tap("发送给开发者")
        a.await { it.startsWith("没发出去") }
        assertEquals("再试一次", a.find("再试一次").text)
        assertEquals(log, a.clip())
    }
}
