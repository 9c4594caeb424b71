/*
 * Packs a knobShow call on a fixed bar, knob, value view and activity into a no-argument function
 * object.
 */
package org.raldavel.film.gallery

import android.widget.SeekBar
import android.widget.TextView

private class KnobShowAction(private val bar: SeekBar, private val knob: TuneActivity.Knob, private val value: TextView, private val activity: TuneActivity) : () -> Unit {
    override fun invoke() = knobShow(bar, knob, value, activity)
}
