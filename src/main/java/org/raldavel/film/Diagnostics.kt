/*
 * Builds a plain-text diagnostic report from several sources, in a fixed order. It reads stored
 * capture settings from SettingsStore and dumps every entry of the "camera_quirks" shared
 * preferences. It then describes each camera that CameraManager lists through camera(), and ends
 * with recent events and notes from CrashReport. Every camera read is wrapped in runCatching, so a
 * failing device produces a fallback line instead of an exception.
 */
package org.raldavel.film

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Size
import java.util.Locale
import org.raldavel.film.settings.Settings
import org.raldavel.film.settings.SettingsStore

/**
 * 「诊断信息」：汇总拍摄设置、本机兼容处理、相机能力以及最近的提示和错误，用来排查兼容性问题。
 */
object Diagnostics {

    /**
     * Sections are appended to one StringBuilder in a fixed order. Each section heading begins
     * with a newline, which leaves a blank line between sections.
     */
    fun collect(context: Context): String {
        val b = StringBuilder()
        b.append(CrashReport.header(context, "诊断信息"))

        val prefs = SettingsStore(context)
        b.append("\n—— 拍摄设置 ——\n")
        val flashIndex = prefs.get("app.flash").toInt()
        // An out-of-range flash index is shown as "?" rather than throwing. For example, index 5
        // with only three entries in Settings.flashModes prints "?".
        b.append("RAW ${onOff(prefs.flag("app.raw"))} · HDR ${onOff(prefs.flag("app.hdr"))} · 闪光 ${Settings.flashModes.getOrElse(flashIndex) { "?" }} · 保存 RAW ${onOff(prefs.flag("app.keepraw"))} · 冲洗长边 ${prefs.getLongEdge()}\n")

        // all returns every key whatever its value type, and each entry is printed with its
        // toString.
        val quirks = context.getSharedPreferences("camera_quirks", Context.MODE_PRIVATE).all
        b.append("\n—— 本机已记下的兼容处理 ——\n")
        if (quirks.isEmpty()) b.append("无\n") else quirks.forEach { (k, v) -> b.append("$k = $v\n") }

        b.append("\n—— 相机（应用看到的样子）——\n")
        val mgr = context.getSystemService(CameraManager::class.java)
        // If the id list cannot be read, the list is empty, and the fallback line after the loop
        // is printed.
        val ids = runCatching { mgr.cameraIdList.toList() }.getOrDefault(emptyList())
        // This set is shared across the whole loop, so a physical lens that belongs to two logical
        // cameras is printed only under the first one.
        val described = HashSet<String>()
        for (id in ids) {
            b.append(camera(mgr, id, physical = false))
            described += id
            // 逻辑多摄下的物理镜头，只描述一次
            val phys = runCatching { mgr.getCameraCharacteristics(id).physicalCameraIds }.getOrDefault(emptySet())
            for (p in phys) if (p !in described) {
                b.append(camera(mgr, p, physical = true))
                described += p
            }
        }
        if (ids.isEmpty()) b.append("（读不到相机列表）\n")

        val events = CrashReport.recentEvents()
        b.append("\n—— 最近的提示 ——\n")
        // Only the last 40 entries of the event list are printed.
        if (events.isEmpty()) b.append("无\n") else events.takeLast(40).forEach { b.append(it).append('\n') }

        val notes = CrashReport.recentNotes(context)
        b.append("\n—— 最近处理过的错误 ——\n")
        b.append(if (notes.isNotBlank()) notes else "无\n")
        return b.toString()
    }

    private fun onOff(v: Boolean) = if (v) "开" else "关"

    /**
     * Returns one heading line plus three indented detail lines. Physical lenses get an extra
     * indent and a different label so they nest under their logical camera. Any exception
     * collapses the entry to a single failure line that carries the exception message.
     */
    private fun camera(mgr: CameraManager, id: String, physical: Boolean): String {
        return runCatching {
            val ch = mgr.getCameraCharacteristics(id)
            // Any value other than back or front, including a missing one, is reported as
            // external.
            val facing = when (ch.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_BACK -> "后置"
                CameraCharacteristics.LENS_FACING_FRONT -> "前置"
                else -> "外接"
            }
            val hw = when (ch.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
                else -> "?"
            }
            // Unknown capability constants print as "#" followed by their number, so newer values
            // still show up. A missing array gives an empty list, which leaves the capability line
            // blank.
            val caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.map {
                when (it) {
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE -> "BACKWARD"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW -> "RAW"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR -> "MANUAL_SENSOR"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING -> "MANUAL_POST"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS -> "READ_SETTINGS"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE -> "BURST"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT -> "DEPTH"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO -> "HIGH_SPEED"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA -> "LOGICAL_MULTI"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME -> "MONO"
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR -> "ULTRA_HIGH_RES"
                    else -> "#$it"
                }
            } ?: emptyList()
            // Comparing with true treats a missing value as no flash.
            val hasFlash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            val aeModes = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.map {
                when (it) {
                    CameraCharacteristics.CONTROL_AE_MODE_ON -> "ON"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH -> "AUTO_FLASH"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH -> "ALWAYS_FLASH"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE -> "REDEYE"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_EXTERNAL_FLASH -> "EXTERNAL"
                    CameraCharacteristics.CONTROL_AE_MODE_OFF -> "OFF"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY -> "LOW_LIGHT"
                    else -> "#$it"
                }
            } ?: emptyList()

            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val rawSizes = sizes(map, ImageFormat.RAW_SENSOR)
            // Both lists are sorted by pixel count, largest first. For example, 4032x3024
            // (12,192,768 pixels) comes before 1920x1080 (2,073,600 pixels), so the first JPEG
            // size is the largest one.
            val jpegSizes = sizes(map, ImageFormat.JPEG)
            // Locale.US forces a dot as the decimal separator. Lengths 4.38 and 6.0 become
            // "4.38/6.00". A missing array prints "?".
            val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.joinToString("/") { "%.2f".format(Locale.US, it) }

            buildString {
                append(if (physical) "  · 物理镜头 " else "镜头 ").append(id)
                append("（$facing · $hw · 焦距 ${focal ?: "?"} mm）\n")
                append("    能力：").append(caps.joinToString(" ")).append('\n')
                append("    闪光灯：").append(if (hasFlash) "有" else "无").append(" · AE 模式：").append(aeModes.joinToString(" ")).append('\n')
                // Only the three largest RAW sizes are listed, and "无" is printed when the format
                // has none. The JPEG field prints "?" when no size is available.
                append("    RAW：").append(rawSizes.take(3).joinToString(" ") { "${it.width}x${it.height}" }.ifEmpty { "无" })
                append(" · JPEG 最大：").append(jpegSizes.firstOrNull()?.let { "${it.width}x${it.height}" } ?: "?").append('\n')
            }
        }.getOrElse { "镜头 $id：读取失败（${it.message}）\n" }
    }

    // 按像素数从大到小排列的输出尺寸；读不到时为空
    private fun sizes(map: StreamConfigurationMap?, format: Int): List<Size> =
        runCatching { map?.getOutputSizes(format)?.sortedByDescending { it.width.toLong() * it.height } }
            .getOrNull().orEmpty()
}
