package org.raldavel.film.gallery

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.raldavel.film.ui.Sheet
import org.raldavel.film.ui.Slider
import org.raldavel.film.ui.Style

class LightboxActivity : Activity() {

    private lateinit var root: LinearLayout
    private lateinit var table: LightTable

    /** Collapsible settings section: a tappable title row with a rotating arrow; the content container goes to [target]. */
    private fun section(body: LinearLayout, target: Ref.ObjectRef<LinearLayout>, text: String) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val arrow = TextView(this).apply {
            this.text = "\u203a"
            textSize = 20f
            setTextColor(Style.TEXT_3)
            rotation = 0f
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14), 0, dp(10))
            val title = TextView(this@LightboxActivity).apply {
                this.text = text
                Style.sectionTitle(this)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(arrow)
            Style.pressable(this)
            setOnClickListener {
                // The state is read from the content's visibility. The arrow turns to 90° when the
                // content is shown and back to 0° when it is hidden.
                val open = content.visibility != View.VISIBLE
                content.visibility = if (open) View.VISIBLE else View.GONE
                arrow.animate().rotation(if (open) 90f else 0f).setDuration(160L).start()
            }
        }
        body.addView(header, LinearLayout.LayoutParams(-1, -2))
        body.addView(content, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
        target.element = content
    }

    /** Labelled slider row mapping the 0..1000 slider range onto [min]..[max]. */
    private fun slider(
        target: Ref.ObjectRef<LinearLayout>,
        label: String,
        min: Float,
        max: Float,
        value: Float,
        format: (Float) -> String,
        onChange: (Float) -> Unit
    ) {
        val readout = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
            Style.numeric(this)
            text = format(value)
        }
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val title = TextView(this@LightboxActivity).apply {
                text = label
                textSize = 14f
                setTextColor(Style.TEXT)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(readout)
        }
        target.element.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        val slider = Slider(this).apply {
            setMax(1000)
            // Maps value onto the 0..1000 track, so min 0, max 2, value 1.5 gives progress 750;
            // the change handler inverts this, so 750 maps back to 1.5.
            setProgress(((value - min) / (max - min) * 1000).roundToInt())
            setOnChange { p ->
                val v = (max - min) * p / 1000f + min
                readout.text = format(v)
                onChange(v)
            }
        }
        target.element.addView(slider, LinearLayout.LayoutParams(-1, -2))
    }

    /** Stores a newly picked skin and recreates the activity shortly after so it takes effect. */
    private fun onSkinPicked(skins: List<Pair<Int, *>>, i: Int) {
        // Only a different skin is stored and triggers a recreate; re-picking the current one does
        // nothing.
        if (skins[i].first != LightboxLook.skin(this)) {
            getPrefs().edit().putInt("skin", skins[i].first).apply()
            // The recreate is deferred by 180 ms and skipped if the activity is already finishing
            // by then.
            root.postDelayed({
                if (!isFinishing) recreate()
            }, 180L)
        }
    }

    private fun pick(dots: List<ColorDot>, customRows: LinearLayout, color: Int, isCustom: Boolean) {
        table.offColor = color
        getPrefs().edit().putInt("off_color", color).putBoolean("off_custom", isCustom).apply()
        // Preset dots light up on a matching color; the trailing custom dot lights up in custom mode.
        dots.forEachIndexed { i, dot ->
            dot.on = if (i < OFF_COLORS.size) {
                !isCustom && OFF_COLORS[i].second == color
            } else {
                isCustom
            }
        }
        customRows.visibility = if (isCustom) View.VISIBLE else View.GONE
    }

    private fun onOffColorDotClick(name: String, dots: List<ColorDot>, color: Int, customRows: LinearLayout) {
        pick(
            dots, customRows,
            if (name == "\u81ea\u5b9a\u4e49") dots.last().color else color,
            name == "\u81ea\u5b9a\u4e49"
        )
    }

    private fun setCustom(hsv: FloatArray, dots: List<ColorDot>, customRows: LinearLayout) {
        val c = Color.HSVToColor(hsv)
        // The last dot carries the custom color. It is updated and stored before pick, so pick
        // reads the new value.
        dots.last().color = c
        getPrefs().edit().putInt("custom_color", c).apply()
        pick(dots, customRows, c, true)
    }

    /** Slider editing component [i] of [hsv] for the custom color. */
    private fun customSlider(
        customRows: LinearLayout,
        hsv: FloatArray,
        dots: List<ColorDot>,
        label: String,
        min: Float,
        max: Float,
        i: Int
    ) {
        val readout = TextView(this).apply {
            textSize = 13f
            setTextColor(Style.TEXT_2)
            Style.numeric(this)
        }

        // Hue is shown in degrees, saturation and value as percentages.
        fun show() {
            // Component 0 is shown as whole degrees. The others are 0..1 fractions shown as
            // percentages, so 0.456 reads "46%".
            readout.text = if (i == 0) {
                "${hsv[0].roundToInt()}\u00b0"
            } else {
                "${(hsv[i] * 100).roundToInt()}%"
            }
        }

        show()
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            val title = TextView(this@LightboxActivity).apply {
                text = label
                textSize = 13f
                setTextColor(Style.TEXT)
            }
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(readout)
        }
        customRows.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        val slider = Slider(this).apply {
            setMax(1000)
            // Same 0..1000 mapping as the general slider. Each change writes straight into the
            // shared hsv array, so the other component sliders and setCustom see the new value.
            setProgress(((hsv[i] - min) / (max - min) * 1000).roundToInt())
            setOnChange { p ->
                hsv[i] = (max - min) * p / 1000f + min
                show()
                setCustom(hsv, dots, customRows)
            }
        }
        customRows.addView(slider, LinearLayout.LayoutParams(-1, -2))
    }

    private fun formatPercent(it: Float): String = "${it.roundToInt()}%"

    private fun onBrightness(v: Float) {
        // The brightness is rounded first, so the stored preference matches the table value
        // exactly.
        table.brightness = v.roundToInt()
        getPrefs().edit().putInt("brightness", table.brightness).apply()
    }

    private fun onBordersChanged(button: CompoundButton, on: Boolean) {
        table.borders = on
        getPrefs().edit().putBoolean("borders", on).apply()
        // The table is spread out again after the borders change.
        spread()
    }

    private fun onColumnsPicked(columns: List<Int>, i: Int) {
        getPrefs().edit().putInt("columns", columns[i]).apply()
    }

    private fun onRestoreHidden(button: Button) {
        restoreHidden()
        button.text = "\u5df2\u653e\u56de"
        // The button is disabled once the hidden items are restored, so it cannot run again.
        button.isEnabled = false
    }

    /**
     * A lens size of 0.5 reads "100%" because the value is scaled by 200.
     */
    private fun formatLensSize(it: Float): String = "${(200 * it).roundToInt()}%"

    private fun onLensSize(v: Float) {
        table.lensSize = v
        getPrefs().edit().putFloat("lens_size", v).apply()
    }

    private fun formatMagnification(it: Float): String = String.format("%.1f\u00d7", it)

    private fun onMagnification(v: Float) {
        table.magnification = v
        // The table is refreshed after the magnification changes.
        table.refresh()
        getPrefs().edit().putFloat("magnification", v).apply()
    }

    private fun onStripDirection(i: Int) {
        // Index 1 means horizontal; any other index is stored as vertical.
        table.stripHorizontal = i == 1
        getPrefs().edit().putBoolean("strip_horizontal", i == 1).apply()
    }

    private fun formatSeconds(it: Float): String = String.format("%.1f \u79d2", it)

    private fun onSeconds(v: Float) {
        table.secondsPerFrame = v
        getPrefs().edit().putFloat("seconds", v).apply()
    }

    /** Closes the settings sheet and starts the tour once it has slid away. */
    private fun onTourClick(sheet: Sheet) {
        sheet.dismiss()
        // The tour starts 350 ms later so the sheet can finish closing first.
        root.postDelayed({ startTour() }, 350L)
    }
}
