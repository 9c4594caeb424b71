/*
 * Plays short vibration feedback for camera UI events. Construction resolves the vibrator once and
 * records whether it has amplitude control and which composition primitives it supports. Each play
 * call reads the level setting and the quiet flag, then rate-limits TICK, SEGMENT and STOP through
 * one shared timestamp. It builds a primitive composition when the device allows one and otherwise
 * uses a predefined effect, and vibrate swallows any failure.
 */
package org.raldavel.film.ui

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View

/**
 * 触感反馈。两层降档：原语组合（API 30+，需振幅控制且支持 click/tick 原语）→ 预设效果。
 * [level] 由设置驱动：≤0 关闭 / 1 轻（强度减弱）/ 其余为标准强度；
 * [quiet] 置位时不再触发任何反馈。
 */
class Haptics(
    private val view: View,
    private val level: () -> Int,
) {
    enum class Event(val essential: Boolean) {
        SHUTTER(true),
        TICK(false),         // 高频，限频
        STOP(true),          // 限频
        LIMIT(true),
        FOCUSED(false),
        FOCUS_FAILED(false), // 两短振
        LOCKED(false),       // 软→硬序列
        SEGMENT(false),      // 限频
        DEVELOPED(false),
        ERROR(true),
    }

    /**
     * Uses VibratorManager on API 31+ and the legacy service below that; a device without
     * vibration hardware yields null, which turns every later call into a no-op.
     */
    private val vibrator: Vibrator? = run {
        val ctx = view.context
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (v != null && v.hasVibrator()) v else null
    }

    private val amplitude: Boolean = vibrator?.hasAmplitudeControl() == true

    private val primitives: Set<Int> = run {
        val v = vibrator
        when {
            v == null -> emptySet()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val all = mutableListOf(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    all += VibrationEffect.Composition.PRIMITIVE_THUD
                    all += VibrationEffect.Composition.PRIMITIVE_LOW_TICK
                }
                // The returned boolean array is parallel to the input list, so filterIndexed keeps
                // exactly the supported ids; for example, on API 30 with only CLICK supported the
                // set is {CLICK}, and compose stays false.
                val supported = v.arePrimitivesSupported(*all.toIntArray())
                all.filterIndexed { i, _ -> supported[i] }.toSet()
            }
            else -> emptySet()
        }
    }

    /** 安静模式：开启时关闭全部触感反馈。 */
    @Volatile var quiet: Boolean = false

    /**
     * Shared by all three rate-limited events, so a TICK arriving right after a STOP can be
     * dropped too.
     */
    private var lastTick = 0L

    /**
     * Requires amplitude control plus both CLICK and TICK, because every event falls back to one
     * of these two primitives.
     */
    private val compose get() = amplitude && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            primitives.containsAll(listOf(
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_TICK,
            ))

    /** 当前档位的文字描述。 */
    val tier: String get() = when {
        vibrator == null -> "无振动马达"
        compose -> "原语"
        amplitude -> "预设效果"
        else -> "预设效果（无振幅控制）"
    }

    fun play(event: Event) {
        val lvl = level()
        if (lvl <= 0) return
        if (quiet) return
        val v = vibrator ?: return
        // 轻档只降低绝对强度，保留反馈的形状。
        val scale = if (lvl == 1) 0.6f else 1f

        // 限频：高频事件在有振幅控制的设备上 ≥40ms 一次，无振幅设备 ≥70ms 一次。
        if (event == Event.TICK || event == Event.SEGMENT || event == Event.STOP) {
            // For example, on an amplitude device with lastTick at 1000, a call at 1030 is dropped
            // (30 < 40) and lastTick stays 1000; a call at 1041 plays and sets lastTick to 1041.
            val now = SystemClock.uptimeMillis()
            val minGap = if (amplitude) 40L else 70L
            if (now - lastTick < minGap) return
            lastTick = now
        }

        if (compose) {
            // A null composition falls through to the predefined effect below.
            composition(event, scale)?.let { return vibrate(v, it) }
        }
        vibrate(v, predefined(event))
    }

    /** 原语组合合成。所需原语不受支持时返回 null，降级为预设效果。 */
    private fun composition(event: Event, scale: Float): VibrationEffect? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val click = VibrationEffect.Composition.PRIMITIVE_CLICK
        val tick = VibrationEffect.Composition.PRIMITIVE_TICK
        // Below API 31, -1 never appears in primitives, so the in checks below pick the click or
        // tick fallback.
        val thud = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) VibrationEffect.Composition.PRIMITIVE_THUD else -1
        val low = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) VibrationEffect.Composition.PRIMITIVE_LOW_TICK else -1

        // (原语, 强度, 延迟ms)
        val parts: List<Triple<Int, Float, Int>> = when (event) {
            Event.SHUTTER -> listOf(Triple(click, 0.8f, 0))
            Event.TICK -> listOf(Triple(tick, 0.3f, 0))
            Event.STOP -> listOf(Triple(tick, 0.7f, 0))
            Event.LIMIT -> listOf(Triple(if (thud in primitives) thud else click, 0.6f, 0))
            Event.FOCUSED -> listOf(Triple(tick, 0.5f, 0))
            Event.FOCUS_FAILED -> {
                val p = if (low in primitives) low else tick
                listOf(Triple(p, 0.5f, 0), Triple(p, 0.5f, 40))
            }
            Event.LOCKED -> listOf(Triple(click, 0.7f, 0), Triple(tick, 0.35f, 30))
            Event.SEGMENT -> listOf(Triple(tick, 0.4f, 0))
            Event.DEVELOPED -> listOf(Triple(if (low in primitives) low else tick, 0.4f, 0))
            Event.ERROR -> listOf(Triple(click, 0.7f, 0), Triple(click, 0.7f, 60))
        }
        // Rejects the whole pattern if any part is unsupported rather than playing it partly.
        if (parts.any { it.first !in primitives }) return null
        val c = VibrationEffect.startComposition()
        // Strength is scaled by the level: on the light level SHUTTER plays at 0.8 × 0.6 = 0.48.
        // The delay is the pause in ms before that primitive.
        for ((prim, strength, delay) in parts) c.addPrimitive(prim, (strength * scale).coerceIn(0f, 1f), delay)
        return c.compose()
    }

    /**
     * Takes no scale, so the light level does not weaken this path.
     */
    private fun predefined(event: Event): VibrationEffect = VibrationEffect.createPredefined(
        when (event) {
            Event.SHUTTER, Event.LOCKED -> VibrationEffect.EFFECT_CLICK
            Event.LIMIT -> VibrationEffect.EFFECT_HEAVY_CLICK
            Event.FOCUS_FAILED, Event.ERROR -> VibrationEffect.EFFECT_DOUBLE_CLICK
            else -> VibrationEffect.EFFECT_TICK
        }
    )

    private fun vibrate(v: Vibrator, effect: VibrationEffect) {
        try {
            // API 33+ tags the vibration as touch usage; older versions pass audio attributes
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(effect, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
            }
        } catch (e: Throwable) {
            // 振动失败时静默忽略。
        }
    }
}
