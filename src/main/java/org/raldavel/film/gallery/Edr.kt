/*
 * Chooses the window colour mode from the bitmap being shown: HDR when it carries a gainmap on API
 * 34 or later, wide gamut for a wide-gamut colour space, and the default otherwise or when nothing
 * is shown.
 */
package org.raldavel.film.gallery

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.view.Window

/** 窗口色彩模式跟着显示的照片走：带增益图开 HDR，广色域开宽色域，否则回到默认 */
object Edr {
    fun fitWindow(window: Window, bitmap: Bitmap?) {
        window.colorMode = when {
            bitmap == null -> ActivityInfo.COLOR_MODE_DEFAULT
            // hasGainmap exists only from API 34, so the version check must stay before it.
            Build.VERSION.SDK_INT >= 34 && bitmap.hasGainmap() -> ActivityInfo.COLOR_MODE_HDR
            bitmap.colorSpace?.isWideGamut == true -> ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
            else -> ActivityInfo.COLOR_MODE_DEFAULT
        }
    }
}
