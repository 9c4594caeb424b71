/*
 * Checks what the app does at start under Robolectric. It wipes camera quirks after a system build
 * change, records crashes and reports them at the next launch, switches to safe settings after two
 * crashes in a row, and announces a GPU compatibility fallback only once. camera() prepares the
 * host and the test camera, sets the camera flag in the coach preferences, then starts
 * CameraActivity and drains the main looper.
 */
package org.raldavel.film

import android.os.Build
import android.os.Looper
import android.view.WindowInsets
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.raldavel.film.settings.Settings
import org.raldavel.film.ui.Sheet
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs every task already due on the main looper, so work posted during start has finished
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun camera(): CameraActivity {
        Host.prepare(app); TestCamera.register(app)
        app.getSharedPreferences("coach", 0).edit().putBoolean("camera", true).commit()
        return Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { idle() }
    }

    @Test fun startInstallsCrashHandlingWipesQuirksAfterAnUpdateAndHidesTheStatusBar() {
        val quirks = app.getSharedPreferences("camera_quirks", 0)
        // Robolectric has already created the application once, so the current fingerprint is
        // stored before the test changes anything.
        assertEquals(Build.FINGERPRINT, quirks.getString("system_build", null))
        quirks.edit().putBoolean("lean_0", true).putBoolean("stall_reset_v39", true).commit()
        ShadowBuild.setFingerprint("after-update")
        app.onCreate()
        // After a fingerprint change, lean_0 is removed, while stall_reset_v39 is kept and a
        // one-time notice flag is added.
        assertEquals(mapOf("system_build" to "after-update", "stall_reset_v39" to true, "quirks_reset_notice" to true), quirks.all)
        // An uncaught error on a fresh thread goes to the handler installed at start, which leaves
        // a pending report for the next launch.
        Thread { error("worker") }.apply { start(); join() }
        assertEquals("上次运行时出了点问题", CrashReport.pending(app)!!.title)
        assertFalse(camera().window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }

    @Test fun twoCrashesInARowBringSafeSettingsAndTheReportIsCopiedOrSent() {
        for (n in 1..2) {
            // Calls the installed handler directly for the main thread, as a crash there would.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("boom"))
            val a = camera()
            val sheet = (ShadowDialog.getLatestDialog() as Sheet).window!!.decorView.all<TextView>().associateBy { it.text.toString() }
            assertTrue("上次意外退出了" in sheet)
            assertEquals(n == 2, sheet.keys.any { it.startsWith("连续意外退出两次") })
            // The first round turns flash on, so the second round can show that the safe settings
            // reset it to 0.
            if (n == 1) { a.store["app.flash"] = 1f; continue }
            assertEquals(0f, a.store["app.flash"])
            // The safe settings put the long-edge index at 1, which is 3072 px.
            assertEquals(3072, Settings.longEdges[a.store["app.longedge"].toInt()])
            (sheet["发送给开发者"] ?: sheet["一键复制报告"])!!.performClick()
            // Runs the looper with zero steps for up to 10 s of real time, stopping as soon as the
            // status shows the copied message.
            settle(10000, 0) { a.status.text.toString() == "报告已复制" }
            assertEquals("报告已复制", a.status.text.toString())
        }
    }

    @Test fun aGpuDowngradeIsToldOnce() {
        // A probe result stored for this build, already marked as the safe fallback.
        app.getSharedPreferences("gpu_probe", 0).edit().putString("147|${Build.FINGERPRINT}", "safe: 着色器 grain 崩溃").commit()
        assertEquals("这台手机的 GPU 驱动编译胶片引擎时出错，已自动改用兼容模式", camera().status.text.toString().substringBefore('（'))
        // A second launch shows an empty status: the fallback is announced only once.
        assertEquals("", camera().status.text.toString())
    }
}
