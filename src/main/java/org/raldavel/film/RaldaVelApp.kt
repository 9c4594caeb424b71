/*
 * Sets up the app process; the GPU probe process returns before any of this runs. Every other
 * process installs crash reporting and gives GpuProbe the application. It wipes learned camera
 * preferences when the build fingerprint changes. It also registers a lifecycle callback that
 * hides the status bar each time an activity resumes.
 */
package org.raldavel.film

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import org.raldavel.film.engine.GpuProbe

/**
 * 应用入口：安装崩溃报告、交给 GpuProbe 应用上下文、系统更新后重置相机怪癖，
 * 并在每个 Activity 恢复时隐藏状态栏。
 */
class RaldaVelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // GPU 探针子进程不做下面这些初始化。
        if (Application.getProcessName().endsWith(":gpuprobe")) return
        CrashReport.install(this)
        GpuProbe.app = this
        // 系统指纹变化后，清掉在旧系统上学到的相机怪癖。
        resetQuirksAfterSystemUpdate()
        // 每个 Activity 恢复时重新隐藏状态栏。
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = hideStatusBar(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** 指纹变了就把元数据键以外的全部键值抹掉，并记下新指纹；没变则什么都不做。 */
    private fun resetQuirksAfterSystemUpdate() {
        // This one preferences file holds both the learned quirk keys and the bookkeeping keys
        // listed below.
        val p = getSharedPreferences("camera_quirks", MODE_PRIVATE)
        val build = Build.FINGERPRINT
        val old = p.getString("system_build", null)
        if (old == build) return
        // Only these keys survive the wipe, so any new bookkeeping key must be added here or it
        // will be erased as a learned quirk after the next update.
        val metaKeys = setOf(
            "system_build", "stall_reset_v39", "import_raw_inflight",
            "quirks_reset_notice",
        )
        val learned = p.all.keys.filterNot { it in metaKeys }
        // commit writes to disk synchronously, so the wipe is saved before anything later in this
        // process reads quirks.
        p.edit().also { e ->
            // 只有知道上一个系统指纹且确有键要清时，才清除并留下提示标记；全新安装只记指纹。
            if (old != null && learned.isNotEmpty()) {
                learned.forEach(e::remove)
                e.putBoolean("quirks_reset_notice", true)
            }
            e.putString("system_build", build)
        }.commit()
    }

    private fun hideStatusBar(activity: Activity) {
        val window = activity.window ?: return
        // Posting to the decor view defers the work until after the current resume; the safe call
        // skips windows that have no insets controller.
        window.decorView.post {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars())
                // A swipe shows the bars only briefly; they then hide again.
                it.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }
}
