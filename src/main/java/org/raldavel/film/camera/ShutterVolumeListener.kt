/*
 * Seek bar listener for shutter volume. User drags set the volume as a fraction of 100 (progress
 * 50 gives 0.5), and releasing the bar plays a preview.
 */
package org.raldavel.film.camera

import android.widget.SeekBar
import org.raldavel.film.CameraActivity

internal class ShutterVolumeListener(private val activity: CameraActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        if (fromUser) ShutterSound.setVolume(activity, value / 100f)
    }

    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {
        // Plays the selected kind, falling back to SYSTEM when the kind is OFF, so the preview
        // still makes a sound.
        ShutterSound.play(activity, ShutterSound.kind(activity).takeIf { it != ShutterSound.Kind.OFF } ?: ShutterSound.Kind.SYSTEM)
    }
}
