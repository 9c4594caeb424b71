/*
 * Builds a bottom sheet asking the user to confirm deleting the given photos, with wording picked
 * by how many of them carry a file. It runs onConfirm only when the delete button is pressed and
 * deletes nothing itself.
 */
package org.raldavel.film.gallery

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Style

/** 删除前先问一次；确认后由调用方去扔 */
object DeleteConfirm {
    fun show(activity: Activity, photos: List<Photos.Photo>, onConfirm: () -> Unit) {
        fun dp(v: Int) = Style.dp(activity, v)
        // Declared before the buttons because their click handlers must close the sheet, which can
        // only be created once the body holding them exists.
        lateinit var sheet: Sheet
        fun button(text: String, bg: Int, fg: Int, press: () -> Unit) = TextView(activity).apply {
            this.text = text; textSize = 14f; setTextColor(fg); typeface = Style.medium
            gravity = Gravity.CENTER
            background = Style.surface(activity, bg, 14f)
            Style.pressable(this)
            // For both cancel and delete, the sheet is dismissed before the action runs.
            setOnClickListener { sheet.dismiss(); press() }
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(18))
            addView(TextView(activity).apply {
                // 私有照片直接删掉；相册里的进系统回收站，连同同名的 RAW 底片
                text = when {
                    photos.all { it.file != null } -> "只存在本应用相册的照片会直接删除，无法恢复。"
                    photos.any { it.file != null } -> "只存在本应用相册的照片会直接删除，无法恢复。其余照片会移到系统回收站，同名的 RAW 底片一起移走。"
                    else -> "照片会移到系统回收站，同名的 RAW 底片一起移走。"
                }
                textSize = 13f; setTextColor(Style.TEXT_2)
            })
            addView(LinearLayout(activity).apply {
                addView(button("取消", Style.SURFACE_2, Style.TEXT) {},
                    LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(6) })
                addView(button("删除", Style.ACCENT, Style.ON_ACCENT, onConfirm),
                    LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(6) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }
        // The title counts the photos: one photo gives the single-photo wording, and three give
        // "删除 3 张照片？".
        sheet = Sheet(activity, if (photos.size == 1) "删除这张照片？" else "删除 ${photos.size} 张照片？", body)
        sheet.show()
    }
}
