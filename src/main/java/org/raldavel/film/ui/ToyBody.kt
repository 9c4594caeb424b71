package org.raldavel.film.ui

import android.view.animation.DecelerateInterpolator
import android.widget.TextView

// Change text with a short fade and vertical slide; unchanged text is left alone.
fun TextView.swapText(value: CharSequence, up: Boolean = true) {
    // A fade still on its way to another value is called off, and the shown text stays in full.
    if (text.toString() == value.toString()) { animate().cancel(); alpha = 1f; translationY = 0f; return }
    // When the view is detached or not yet laid out, nothing would be seen, so the text is set
    // directly.
    if (!isAttachedToWindow || width == 0) { text = value; return }
    val dy = 6 * resources.displayMetrics.density * if (up) 1 else -1
    // A cancelled fade's end action does not run, so only the latest value ends up shown.
    animate().cancel()
    animate().alpha(0f).translationY(-dy).setDuration(90).withEndAction {
        // The old text leaves toward -dy and the new text enters from +dy, so with up the motion
        // is upward.
        text = value; translationY = dy
        animate().alpha(1f).translationY(0f).setDuration(160)
            .setInterpolator(DecelerateInterpolator()).start()
    }.start()
}
