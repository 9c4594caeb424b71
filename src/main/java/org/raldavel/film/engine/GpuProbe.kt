/*
 * Decides how the film engine may run on this device by building it once in a separate service
 * process, so a driver crash or hang during shader compilation cannot take down the caller. plan()
 * returns a cached verdict or calls probe(), which binds Probe, sends two flags over a raw Binder
 * transaction and waits on latches with timeouts. Probe writes each compile stage to a shared file
 * through FilmNative.stageSink, so when the probe process dies or hangs the caller can read which
 * shader it was on. The verdict string's prefix (ok, safe, off, sealed, unknown) selects the
 * returned Plan.
 */
package org.raldavel.film.engine

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object GpuProbe {

    /**
     * Matched against running process names to find and kill a hung probe process.
     */
    const val PROCESS_SUFFIX = ":gpuprobe"

    /**
     * While null, plan() skips probing and returns a burst plan.
     */
    @Volatile
    var app: android.content.Context? = null

    class Plan(val burst: Boolean, val safe: Boolean = false, val off: String? = null)

    private const val PREFS = "gpu_probe"
    private const val CODE_PROBE = 1

    fun verdict(context: android.content.Context): String? =
        context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            .getString(key(context), null)

    /**
     * Runs under lock, so a concurrent caller waits for the running probe and then finds its
     * stored verdict.
     */
    fun plan(): Plan {
        val context = app ?: return Plan(burst = true)
        return synchronized(lock) {
            var verdict = this.verdict(context) ?: run {
                var result = probe(context, burst = true, safe = false)
                // After the first probe, the stage file holds the last stage the probe process
                // reported; a missing or unreadable file counts as empty.
                val stage = try { stageFile(context).readText().trim() } catch (_: Throwable) { "" }
                // Stages starting with hp_ or named vulkan, ready or failed do not count as a
                // shader compile, so a failure there skips the retry.
                val realShader = stage.isNotEmpty() && !stage.startsWith("hp_") && stage !in setOf("vulkan", "ready", "failed")
                // A failure inside a real shader gets a second try with the unoptimized shaders.
                if (result.startsWith("sealed") && realShader) {
                    Thread.sleep(800)
                    val safeResult = probe(context, burst = false, safe = true)
                    val first = result.removePrefix("sealed: ")
                    // Example: first "sealed: X" and retry "ok" give "safe: X"; a sealed retry
                    // gives "off: X" with the retry's message appended; an unknown retry keeps the
                    // first sealed result.
                    result = when {
                        safeResult == "ok" -> "safe: $first"
                        safeResult.startsWith("unknown") -> result
                        else -> "off: $first；未优化的着色器也不行（${safeResult.substringAfter(": ")}）"
                    }
                }
                Log.i("GpuProbe", "verdict: $result")
                // Unknown results are not cached, so the next call probes again; this return
                // leaves plan() itself, not just the run block.
                if (result.startsWith("unknown")) return Plan(burst = true)
                // clear() drops verdicts stored under older version or build keys, and commit()
                // writes synchronously.
                context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                    .edit().clear().putString(key(context), result).commit()
                result
            }
            when {
                verdict == "ok" -> Plan(burst = true)
                verdict.startsWith("safe") -> Plan(burst = false, safe = true)
                verdict.startsWith("off") -> Plan(burst = false, off = "这台手机的 GPU 驱动编译不了胶片引擎（${verdict.removePrefix("off: ")}）")
                else -> Plan(burst = false)
            }
        }
    }

    private val lock = Any()

    private const val COMPILE_SECONDS = 45L
    private const val CONNECT_SECONDS = 10L

    /**
     * Deletes the stage file first so a stage left from an earlier run is not reported for this
     * one.
     */
    private fun probe(context: android.content.Context, burst: Boolean, safe: Boolean): String {
        val staging = stageFile(context)
        staging.delete()
        val bound = CountDownLatch(1)
        var proxy: IBinder? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                proxy = service
                bound.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName) {}
            // Binding death or a null binding release the wait with proxy still null, which
            // reports unknown instead of waiting out the timeout.
            override fun onBindingDied(name: ComponentName) { bound.countDown() }
            override fun onNullBinding(name: ComponentName) { bound.countDown() }
        }
        val executor = Executors.newSingleThreadExecutor()
        val intent = Intent(context, Probe::class.java)
        return try {
            val started = context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connection)
            if (!bound.await(CONNECT_SECONDS, TimeUnit.SECONDS) || proxy == null) {
                return "unknown: 检测进程没有启动（bindService=$started）"
            }
            var verdict: String? = null
            val done = CountDownLatch(1)
            // transact blocks until Probe finishes compiling, so it runs on its own thread and the
            // caller can give up after COMPILE_SECONDS.
            val worker = Thread({
                val request = Parcel.obtain()
                val reply = Parcel.obtain()
                // Order must match Probe's reads: burst first, then safe.
                request.writeInt(if (burst) 1 else 0)
                request.writeInt(if (safe) 1 else 0)
                try {
                    proxy!!.transact(CODE_PROBE, request, reply, 0)
                    verdict = reply.readString()
                } catch (_: RemoteException) {
                    // The probe process died; the stage file names the shader it was compiling.
                    val kernel = try { staging.readText().trim() } catch (_: Throwable) { "" }
                    verdict = "sealed: GPU 驱动编译 ${kernel.ifEmpty { "着色器" }} 时崩溃"
                } finally {
                    request.recycle()
                    reply.recycle()
                }
                done.countDown()
            }, "gpu-probe")
            worker.start()
            if (done.await(COMPILE_SECONDS, TimeUnit.SECONDS)) return verdict ?: "sealed: 没有结果"
            // The compile hangs: kill the probe process.
            try {
                // Killing the probe process makes the blocked transact on the worker thread fail.
                context.getSystemService(android.app.ActivityManager::class.java)
                    .runningAppProcesses.orEmpty()
                    .filter { it.processName.endsWith(PROCESS_SUFFIX) }
                    .forEach { android.os.Process.killProcess(it.pid) }
            } catch (_: Throwable) {}
            val kernel = try { staging.readText().trim() } catch (_: Throwable) { "" }
            "sealed: GPU 驱动编译 ${kernel.ifEmpty { "着色器" }} 超时"
        } catch (error: Throwable) {
            "sealed: ${error.javaClass.simpleName}"
        } finally {
            // Runs on every path, including the early unknown return.
            try { context.unbindService(connection) } catch (_: Throwable) {}
            executor.shutdown()
        }
    }

    private fun key(context: android.content.Context): String {
        // A failed lookup uses version 0; the key changes with the app version or the system
        // build, which forces a new probe.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        }.getOrDefault(0L)
        return "$version|${android.os.Build.FINGERPRINT}"
    }

    internal fun stageFile(context: android.content.Context) = java.io.File(context.filesDir, "gpu_probe_stage")

    class Probe : Service() {

        private val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != CODE_PROBE) return super.onTransact(code, data, reply, flags)
                val staging = stageFile(this@Probe)
                // Each reported stage overwrites the file, so it holds the latest one written.
                FilmNative.stageSink = { stage ->
                    try { staging.writeText(stage) } catch (_: Throwable) {}
                }
                // With both ints present (8 bytes) burst is read first and 4 bytes remain for
                // safe; absent data falls back to burst on and safe off.
                val burst = if (data.dataAvail() >= 8) data.readInt() == 1 else true
                val safe = if (data.dataAvail() >= 4) data.readInt() == 1 else false
                val result = try {
                    // Success only means the engine could be created with these flags; it is
                    // destroyed at once.
                    val handle = FilmNative.create(assets, burst, safe)
                    FilmNative.destroy(handle)
                    "ok"
                } catch (error: Throwable) {
                    "sealed: ${error.message ?: error.javaClass.simpleName}"
                }
                reply?.writeString(result)
                // The probe process ends itself shortly after answering.
                Handler(mainLooper).postDelayed({
                    Process.killProcess(Process.myPid())
                }, 300)
                return true
            }
        }

        override fun onBind(intent: Intent?): IBinder = binder
    }
}
