/*
 * Shows the settings panel as a screen of its own. The screen is rebuilt when the theme changes or
 * the settings are reset, and the panel is padded clear of system bars and cutouts.
 */
package org.raldavel.film.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowInsets
import org.raldavel.film.ui.Style

/**
 * 設定の独立画面。
 */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Style.apply(this)
        super.onCreate(savedInstanceState)
        val settings = SettingsStore(this)
        // テーマ変更・設定リセットは画面と配色がまとめて変わるので、この画面
        // ごと作り直して反映する。
        settings.onChange { key -> if (key == "app.theme" || key.isEmpty()) recreate() }
        val panel = SettingsPanel(
            this, settings, null,
            onClose = { finish() },   // × でこの画面を閉じる
            onGuide = { startActivity(Intent(this, GuideActivity::class.java)) },
            onLog = { startActivity(Intent(this, LogActivity::class.java)) },
            onWhatsNew = { WhatsNewActivity.open(this) },
        )
        // Changing one RAW toggle can flip the other inside SettingsStore.set, so the panel is
        // refreshed to show both switches correctly.
        settings.onChange { key -> if (key == "app.raw" || key == "app.keepraw") panel.refresh() }
        // システムバーと切り欠きの分だけ余白を取る
        panel.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        setContentView(panel)
    }

}
