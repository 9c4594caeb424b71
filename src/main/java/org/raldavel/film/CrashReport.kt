/*
 * Catches crashes and records app progress so that the next launch can tell the user what went
 * wrong and turn off GPU features that crashed. install() must run first: it stores the
 * application Context that most other calls need, judges the previous run's engine stage, moves
 * the last stage markers into their "prev_" keys and chains the exception handlers. Running code
 * writes to shared preferences through stage(), engineStage() and gpuName(), and writes to two
 * files under filesDir/crash through writeFatal(), recovered() and note(). On a later launch,
 * pending() reads those files together with the system's process-exit records, deletes the files
 * and builds one Report.
 */
package org.raldavel.film

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AndroidRuntimeException
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.raldavel.film.engine.GpuProbe

/**
 * 捕获崩溃 + 阶段打点。
 *
 * 两层：
 *   1. 运行中的异常在主循环/子线程恢复（Toast+存档），不当场闪退；生命周期异常或
 *      10 秒内已恢复 3 次以上时按致命处理（写报告后交给原处理器）。
 *   2. 阶段打点（SharedPreferences，同步落盘）记"闪退时卡在哪"——覆盖原生崩溃/ANR
 *      等进程直接死亡（uncaughtExceptionHandler 拦不住）的情况。
 *
 * pending() 组装给用户看的报告（本地标记 + 进程退出记录，后者用
 * ActivityManager.getHistoricalProcessExitReasons，API 30+）。
 */
object CrashReport {

    private const val TAG = "CrashReport"
    private const val PREFS = "crash"

    /** 恢复一次运行中异常后在主线程回调（线程名, 异常）。 */
    @Volatile
    var onRecovered: ((thread: String, t: Throwable) -> Unit)? = null

    /**
     * Every Toast and onRecovered callback is posted through this Handler, so they run on the main
     * thread whichever thread failed.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the times of recent recoveries, oldest first. tooMany() trims it, and only while
     * holding its lock.
     */
    private val recoveries = ArrayDeque<Long>()

    // 进程级最近事件（最多 60 条）
    private val events = ArrayDeque<String>()

    /** 最近事件列表（副本）。 */
    fun recentEvents(): List<String> = synchronized(events) { events.toList() }

    /**
     * 记一条最近事件（带时间，只留前 200 字符）；与上一条内容相同时不重复入列。
     */
    fun event(text: String) {
        if (text.isBlank()) return
        // The line is stamped with wall-clock time, and the text is cut to 200 characters before
        // the duplicate check below, so two texts that differ only after character 200 count as
        // the same.
        val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "  " + text.take(200)
        synchronized(events) {
            // Only the newest entry is compared, so A, B, A is kept in full while A, A stores A
            // once.
            if (events.lastOrNull()?.substringAfter("  ") == text.take(200)) return
            events.addLast(line)
            // Drops the oldest lines first, so at most the 60 newest remain.
            while (events.size > 60) events.removeFirst()
        }
    }

    /**
     * 运行中已恢复错误的记录（最后 6000 字符），没有时为空串。
     */
    fun recentNotes(context: Context): String =
        runCatching { recoveredFile(context).takeIf { it.exists() }?.readText()?.takeLast(6000) }
            .getOrNull().orEmpty()

    /**
     * Null until install() runs. Every no-context helper (stage(what), engineStage, gpuName,
     * burstKernelsAllowed, engineCrashMode) quietly does nothing or returns its default until
     * then.
     */
    @Volatile
    private var app: Context? = null

    /** install 时记下的应用 Context。 */
    val context: Context? get() = app

    /**
     * Holds one fatal report and is overwritten each time, so only the most recent fatal crash
     * survives until pending() reads it.
     */
    private fun fatalFile(context: Context) = File(context.filesDir, "crash/last.txt")
    private fun recoveredFile(context: Context) = File(context.filesDir, "crash/recovered.txt")

    /**
     * 安装顺序：上次引擎阶段归责 → 阶段转存 → 子线程处理器 → 主线程恢复环。
     */
    fun install(context: Context) {
        val ctx = context.applicationContext
        app = ctx

        val pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This must be read before the stage snapshot below, which copies engine_stage to
        // prev_engine_stage and then removes it for the new process.
        val lastEngine = pref.getString("engine_stage", null)
        if (lastEngine != null && lastEngine.startsWith("hp_")) {
            // 上次进程死在多帧内核（hp_*）编译阶段：按版本+固件关闭多帧合成
            pref.edit().putString("burst_off", burstKey(ctx)).putString("burst_off_kernel", lastEngine).commit()
        } else if (lastEngine != null && lastEngine !in setOf("vulkan", "ready", "failed")) {
            // 上次进程在引擎构建阶段原生崩溃：已判过 safe（或探测结果为 safe）还崩则停用引擎，
            // 否则先改用未优化的着色器
            if (lastExitNative(ctx)) {
                // The key ties each downgrade to this app version and system build, so an update
                // of either clears the earlier verdict in practice.
                val key = burstKey(ctx)
                val prev = pref.getString("engine_safe", null)
                // The downgrade goes in two steps. The first native crash during a build stage
                // stores "engine_safe". A second one under the same key, or one where the probe
                // already said "safe", stores "engine_off".
                val leaning = prev == key || (GpuProbe.verdict(ctx)?.startsWith("safe") == true)
                if (leaning) {
                    pref.edit().putString("engine_off", key).commit()
                } else {
                    pref.edit().putString("engine_safe", key)
                        .putString("engine_safe_kernel", lastEngine).commit()
                }
            }
        }

        // 阶段：把上一次留下的转存为"上次"，再打当前标记
        pref.edit()
            .putString("prev_stage", pref.getString("stage", null))
            .putLong("prev_stage_at", pref.getLong("stage_at", 0L))
            .putString("prev_engine_stage", pref.getString("engine_stage", null))
            .putString("stage", "启动").putLong("stage_at", System.currentTimeMillis())
            .remove("engine_stage") // 引擎阶段由本进程重新记
            .commit()

        // Saved before it is replaced, so fatal cases can still reach the platform's usual crash
        // handling.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val mainThread = Looper.getMainLooper().thread

        // 子线程异常：恢复；主线程或连续过多时写报告后交给原处理器
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (t != mainThread && !tooMany()) {
                // The failed thread's own work is not resumed. Only the process stays alive.
                recovered(t.name, e)
            } else {
                writeFatal(ctx, t, e)
                previous?.uncaughtException(t, e)
            }
        }

        // 主线程异常从 Looper 里抛出：外面套一环，"恢复"= 重新进入 Looper.loop
        // （丢掉的只是那一条消息的后续工作）。生命周期异常按致命处理。
        main.post {
            // This runs as a message inside the main Looper that is already running, so the nested
            // Looper.loop() takes over dispatch. An exception from any later message unwinds to
            // the catch below instead of ending the process.
            while (true) {
                // A normal return means the looper was told to quit, so the wrapper stops as well.
                try { Looper.loop(); break }
                catch (t: Throwable) {
                    if (!inLifecycle(t) && !tooMany()) {
                        recovered("main", t)
                        continue
                    }
                    writeFatal(ctx, mainThread, t)
                    // With no earlier handler, rethrowing lets the exception leave the outer loop
                    // and end the process as usual.
                    if (previous == null) throw t
                    previous.uncaughtException(mainThread, t)
                    break
                }
            }
        }
    }

    /**
     * 多帧内核是否可用：当前版本+固件下未因崩溃关闭。
     */
    fun burstKernelsAllowed(): Boolean {
        val ctx = app ?: return true
        // Blocked only when the stored "burst_off" value equals the current key. A key stored
        // under an older version or build no longer matches, which allows the kernels again.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("burst_off", null) != burstKey(ctx)
    }

    /** 引擎编译崩溃后的降级：null=正常；"safe"=改用未优化的着色器；"off"=停用。 */
    fun engineCrashMode(): String? {
        // Returns null before install().
        val ctx = app ?: return null
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val keyDev = burstKey(ctx) // 换版本或固件后重新判定
        return when (keyDev) {
            // The when branches are checked in order, so "off" wins when both entries hold the
            // current key. The key is never null, so unset entries (null) never match.
            p.getString("engine_off", null) -> "off"
            p.getString("engine_safe", null) -> "safe"
            else -> null
        }
    }

    /** 上次（非 :gpuprobe 进程的）退出是否为原生崩溃；API 30 以下恒为 false。 */
    private fun lastExitNative(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return runCatching {
            // Looks only at the three most recent exit records and takes the first one whose
            // process name does not end in ":gpuprobe". Any failure counts as false.
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 3)
                .firstOrNull { !it.processName.endsWith(":gpuprobe") }
                ?.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
        }.getOrDefault(false)
    }

    /** 记下 GPU 名称，写进报告头。 */
    fun gpuName(name: String) {
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString("gpu", name)?.apply()
    }

    /**
     * 版本号 + 系统指纹：换版本或固件后先前的判定失效。
     */
    private fun burstKey(context: Context): String =
        "${runCatching { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
            .getOrDefault(0L)}|${Build.FINGERPRINT}"

    /**
     * 记录一次已恢复的异常并提示用户。
     */
    private fun recovered(thread: String, t: Throwable) {
        Log.e(TAG, "recovered on $thread", t)
        // The timestamp is recorded before the context check, so recoveries count toward tooMany()
        // even before install() has stored a context.
        synchronized(recoveries) { recoveries.addLast(System.currentTimeMillis()) }
        val ctx = app ?: return
        try {
            val f = recoveredFile(ctx)
            f.parentFile?.mkdirs()
            // When the file already holds more than 48,000 bytes it is emptied first, so the file
            // can grow only a little past that size.
            if (f.length() > 48_000) f.writeText("") // 暂存有限，只留最新
            f.appendText(header(ctx, "已自动恢复的错误（$thread）") + "\n" + stack(t) + "\n\n")
        } catch (_: Throwable) {}
        // 反馈（主线程）：不静默——恢复了用户也该知道刚才"快闪退"过一次
        main.post {
            try { Toast.makeText(ctx, "出了点小问题，已自动恢复（报告已保存）", Toast.LENGTH_SHORT).show() }
            catch (_: Throwable) {}
            // Each callback is wrapped in its own try, so a failing Toast or a failing listener
            // cannot throw into the Looper again and set off another recovery.
            try { onRecovered?.invoke(thread, t) } catch (_: Throwable) {}
        }
    }

    /** 10 秒内已恢复 3 次以上 = 不再恢复，按致命处理 */
    private fun tooMany(): Boolean = synchronized(recoveries) {
        val now = System.currentTimeMillis()
        // The window is 10 seconds. With recoveries at t=0, 4 and 9 seconds and now=12 seconds,
        // the entry at 0 is dropped and two remain, so the check is false.
        while (recoveries.isNotEmpty() && now - recoveries.first() > 10_000) recoveries.removeFirst()
        recoveries.size >= 3
    }

    /** 异常是否来自 Activity/应用生命周期框架（此时状态已坏，不恢复） */
    private fun inLifecycle(t: Throwable): Boolean {
        val marks = listOf(
            "performLaunchActivity", "handleLaunchActivity", "performResumeActivity",
            "handleResumeActivity", "performCreate", "performStart", "performRestart",
            "handleRelaunchActivity", "performPauseActivity", "handlePauseActivity",
            "performStopActivity", "handleStopActivity", "performDestroyActivity",
            "handleDestroyActivity", "handleBindApplication", "handleCreateService",
            "installProvider", "callActivityOnSaveInstanceState",
        )
        // The whole cause chain is checked, because a wrapping exception can hide the lifecycle
        // frames of its cause.
        var cur: Throwable? = t
        while (cur != null) {
            if (cur is AndroidRuntimeException &&
                cur.javaClass.simpleName == "SuperNotCalledException") return true
            for (el in cur.stackTrace) {
                // The check matches by substring on methods of android.app.* classes only, so the
                // app's own methods with these names are not caught.
                if (el.className.startsWith("android.app.") &&
                    marks.any { el.methodName.contains(it) }) return true
            }
            cur = cur.cause
        }
        return false
    }

    /**
     * Errors here are swallowed so that the earlier handler is still called afterward.
     */
    private fun writeFatal(ctx: Context, t: Thread, e: Throwable) {
        try {
            val f = fatalFile(ctx)
            f.parentFile?.mkdirs()
            f.writeText(header(ctx, "闪退（${t.name}）") + "\n" + stack(e))
        } catch (_: Throwable) {}
    }

    // ---- 阶段打点（可能卡死的环节前后各调一次，让下次能看出卡在哪）----
    // commit 同步落盘：这正是记崩溃现场，异步写可能来不及

    fun stage(context: Context, what: String) {
        // commit() writes before returning. This lets the marker survive a native crash or kill
        // right after the call, at the cost of disk I/O on the calling thread.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("stage", what)
            .putLong("stage_at", System.currentTimeMillis())
            .commit()
    }

    fun stage(what: String) { app?.let { stage(it, what) } }

    /**
     * 记 GPU 引擎当前构建阶段（同步落盘）。
     */
    fun engineStage(what: String) {
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString("engine_stage", what)?.commit()
    }

    /**
     * 把非致命异常记入恢复记录。
     */
    fun note(context: Context, what: String, t: Throwable) {
        // Does the same thing as the file part of recovered(), but without counting toward
        // tooMany() and without showing a Toast.
        try {
            val f = recoveredFile(context)
            f.parentFile?.mkdirs()
            if (f.length() > 48_000) f.writeText("") // 暂存有限，只留最新
            f.appendText(header(context, what) + "\n" + stack(t) + "\n\n")
        } catch (_: Throwable) {}
    }

    // ---- 组装报告（下次启动展示给用户）----

    class Report(val title: String, val text: String, val fatal: Boolean, val safeMode: Boolean)

    /**
     * 组装上次运行的报告：本地致命标记 + 进程退出记录 + 运行中已恢复的错误；
     * 都没有时返回 null。15 分钟内第二次致命崩溃时 safeMode = true。
     */
    fun pending(context: Context): Report? {
        val pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fatalParts = ArrayList<String>()

        // HIGH：进程内标记（uncaughtException）
        val f = fatalFile(context)
        /**
         * The local file is read before the exit records, because the Java-crash filter below
         * checks fatalParts.isEmpty() to avoid reporting the same crash twice.
         */
        if (f.exists()) {
            fatalParts += runCatching { f.readText() }.getOrDefault("")
            f.delete()
        }
        // MID：进程退出记录（覆盖 SIGSEGV/ANR 等拦不住的死法）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val am = context.getSystemService(ActivityManager::class.java)
                // This high-water mark of exit timestamps makes each system record appear in at
                // most one report.
                val seen = pref.getLong("exit_seen", 0L)
                val all = am.getHistoricalProcessExitReasons(context.packageName, 0, 5)
                val fresh = all.filter { it.timestamp > seen }
                fresh.maxOfOrNull { it.timestamp }?.let {
                    // The mark advances past every new record, including ones the filter below
                    // leaves out, so those records are never looked at again.
                    pref.edit().putLong("exit_seen", it).apply()
                }
                // 只看新记录、跳过 :gpuprobe 进程：原生崩溃、可见及以上时被系统结束、ANR，
                // 以及本地没有标记的 Java 崩溃才入报告
                fresh.firstOrNull { e ->
                    e.processName?.endsWith(":gpuprobe") != true && (e.reason == 5 ||
                        (
                            (e.reason == 3 && e.importance <= 200) ||
                            e.reason == 6 || (e.reason == 4 && fatalParts.isEmpty())))
                }?.let { fatalParts += exitText(context, it) }
            } catch (_: Throwable) {}
        }

        // 运行中已恢复的错误（最后 ~8000 字符），读后删
        val recoverFile = recoveredFile(context)
        /**
         * The file is deleted even when the read fails. The user sees at most the last 8,000
         * characters once.
         */
        val recovered = if (recoverFile.exists()) {
            (runCatching { recoverFile.readText().takeLast(8_000) }.getOrDefault(""))
                .also { recoverFile.delete() }
        } else ""

        /**
         * A blank recovered log with no fatal parts means there is nothing to show.
         */
        if (fatalParts.isEmpty() && recovered.isBlank()) return null

        /**
         * Recovered errors alone never turn on safe mode and never touch the fatal count.
         */
        val safe = if (fatalParts.isEmpty()) false else {
            val now = System.currentTimeMillis()
            // Keeps earlier fatal times from the last 15 minutes and adds now. Example: one fatal
            // at 10:00 and another at 10:09 gives the list [10:00, 10:09], size 2, so safe mode
            // turns on and the list is cleared. A fatal at 10:20 after one at 10:00 keeps only
            // [10:20].
            val prior = pref.getString("fatal_times", "").orEmpty()
                .split(',').mapNotNull { it.toLongOrNull() }
                .filter { now - it < 15 * 60_000L } + now
            // 15 分钟内第二次致命崩溃 → 安全模式，并清空计数
            (prior.size >= 2).also {
                pref.edit().putString("fatal_times", if (it) "" else prior.joinToString(",")).apply()
            }
        }
        /**
         * Fatal parts come first, then the recovered section with its own heading. Blank parts are
         * dropped so no empty gaps appear between sections.
         */
        val merged = (fatalParts + listOfNotNull(
            recovered.takeIf { it.isNotBlank() }?.let { "—— 运行中已自动恢复的错误 ——\n$it" }
        )).filter { it.isNotBlank() }.joinToString("\n\n")

        val title = when {
            fatalParts.isEmpty() -> "上次运行时出了点问题"
            else -> "上次意外退出了"
        }
        return Report(title, merged, fatalParts.isNotEmpty(), safe)
    }

    /** 最近一次原生崩溃（API 30+），调试用。 */
    fun latestNative(context: Context): Report? {
        // Unlike pending(), this uses no watermark, so the same record is returned on every call.
        // It looks at up to 10 exit records.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = context.getSystemService(ActivityManager::class.java)
            am.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                .firstOrNull { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
                ?.let { return Report("最近一次原生崩溃（调试）", exitText(context, it), true, false) }
        }
        return null
    }

    /**
     * Reasons other than the four named ones fall back to the same label as an ordinary crash.
     */
    private fun exitText(context: Context, e: ApplicationExitInfo): String = buildString {
        val kind = when (e.reason) {
            ApplicationExitInfo.REASON_CRASH -> "闪退"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生崩溃（GPU 引擎或相机驱动）"
            ApplicationExitInfo.REASON_ANR -> "无响应（ANR）"
            ApplicationExitInfo.REASON_LOW_MEMORY -> {
                val d = e.description.orEmpty()
                if (d.contains("cleaner")) "被系统清理结束（多半是卡住后被划掉）" else "内存不足被系统结束"
            }
            else -> "闪退"
        }
        // previousRun is true because the record belongs to the process that died. install() has
        // already moved that process's markers into the "prev_" keys.
        append(header(context, kind, e.timestamp, previousRun = true))
        appendLine("系统描述：${e.description ?: "—"}")
        // PSS and RSS are in kilobytes. Example: 524288 / 1024 = 512 MB.
        appendLine("占用内存：PSS ${e.pss / 1024} MB · RSS ${e.rss / 1024} MB")
        // Checked from most to least important. Each branch covers every value up to its threshold
        // that an earlier branch did not take.
        appendLine("当时状态：" + when {
            e.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "前台"
            e.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "后台冲洗中"
            e.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "可见"
            else -> "后台"
        } + "（${e.importance}）")
        // 原生崩溃/ANR：附带最后一截回溯
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE || e.reason == ApplicationExitInfo.REASON_ANR)
        ) runCatching {
            // A null trace stream adds nothing. Any failure while reading is dropped by
            // runCatching, and whatever text was already added stays.
            e.traceInputStream?.use { stream ->
                // 原生崩溃：用 Tombstone 解析出可读故障点；否则只留可读文本行
                val bytes = stream.readBytes()
                // If Tombstone.describe returns null, the filtered readable text is used instead.
                val report = if (e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) Tombstone.describe(bytes) else null
                append('\n').append(
                    report ?: ("—— 回溯 ——\n" + readable(bytes, 6000))
                )
            }
        }
    }

    // 回溯含十六进制地址/二进制，只留可读文本行（不含控制字符、长度≥5 的片段）
    private fun readable(bytes: ByteArray, limit: Int): String {
        val out = StringBuilder()
        val line = StringBuilder()
        fun flush() {
            if (line.length >= 5) out.appendLine(line)
            line.setLength(0)
        }
        for (c in bytes.toString(Charsets.UTF_8)) {
            if (c == '\n' || Character.isISOControl(c) || c == '\uFFFD') flush()
            else line.append(c)
            // Stops once the output passes the limit, and the final take(limit) trims the
            // overshoot.
            if (out.length > limit) break
        }
        flush()
        return out.toString().take(limit)
    }

    // ---- 内部 ----

    internal fun header(context: Context, what: String, at: Long = System.currentTimeMillis(), previousRun: Boolean = false): String {
        val pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
                .let { "${it.versionName} (${it.longVersionCode})" }
        }.getOrDefault("?")
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE
        val stageKey = if (previousRun) "prev_stage" else "stage"
        val stageAt = pref.getLong("${stageKey}_at", 0L)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // totalMem and availMem are in bytes, divided by 1048576 to give MB. Any failure shows
        // "?".
        val ram = runCatching {
            val info = ActivityManager.MemoryInfo()
            context.getSystemService(ActivityManager::class.java).getMemoryInfo(info)
            "共 ${info.totalMem / 1048576} MB · 可用 ${info.availMem / 1048576} MB"
        }.getOrDefault("?")
        return buildString {
            appendLine("Photo All 问题报告 · $what")
            appendLine("时间：${fmt.format(Date(at))}")
            appendLine("版本：$version")
            appendLine("手机：${Build.MANUFACTURER} ${Build.MODEL}（${Build.DEVICE}）")
            appendLine("芯片：$soc · GPU：${pref.getString("gpu", "未知")}")
            appendLine("系统：Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.DISPLAY}")
            appendLine("内存：$ram")
            // Without a stored stage the line shows "—". The time is added only when a stage time
            // greater than 0 was stored.
            append("最后一步：").append(pref.getString(stageKey, null) ?: "—")
            if (stageAt > 0) append("（${fmt.format(Date(stageAt))}）")
            appendLine()
            // 引擎构建阶段
            pref.getString(if (previousRun) "prev_engine_stage" else "engine_stage", null)?.let { es ->
                appendLine("GPU 引擎：" + if (es in setOf("vulkan", "ready", "failed")) es else "编译 $es")
            }
            // 自动降级状态
            if (pref.getString("burst_off", null) == burstKey(context)) {
                appendLine("多帧合成：已关闭（GPU 驱动编译 ${pref.getString("burst_off_kernel", "hp_*")} 时崩溃，RAW 改用单帧）")
            } else GpuProbe.verdict(context)?.let { v ->
                if (v.startsWith("sealed")) appendLine("多帧合成：已封存（${v.removePrefix("sealed: ")}，RAW 改用单帧）")
            }
            // This check is separate from the "sealed" check above and also runs when burst is
            // off, so a probe verdict of "safe" or "off" is always shown.
            GpuProbe.verdict(context)?.let { v ->
                if (v.startsWith("safe")) appendLine("GPU 引擎：改用未优化的着色器（${v.removePrefix("safe: ")}）")
                if (v.startsWith("off")) appendLine("GPU 引擎：停用（${v.removePrefix("off: ")}）")
            }
            // Depends on the stored context, not on the context argument, so nothing prints here
            // before install().
            engineCrashMode()?.let {
                if (it == "safe") appendLine("GPU 引擎：应用内编译 ${pref.getString("engine_safe_kernel", "?")} 时崩溃，改用未优化的着色器")
                else if (it == "off") appendLine("GPU 引擎：未优化的着色器也崩溃，已停用")
            }
        }
    }

    /**
     * Includes the cause chain and is cut to 12,000 characters.
     */
    private fun stack(t: Throwable): String =
        StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().take(12_000)
}
