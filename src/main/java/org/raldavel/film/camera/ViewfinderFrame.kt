package org.raldavel.film.camera

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.min

/**
 * Lays out the viewfinder at a fixed aspect ratio — 4:3 wide or 3:4 tall — as large as
 * the measure specs allow, never stretched to fill.
 */
class ViewfinderFrame(context: Context) : FrameLayout(context) {

    /** true: 4:3 wide. false: 3:4 tall. */
    var landscape: Boolean = false
        set(value) {
            field = value
            // Re-runs onMeasure with the new ratio.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (aw, ah) = if (landscape) 4 to 3 else 3 to 4

        // At UNSPECIFIED height the spec's size carries no limit, so the height is
        // derived from the width instead.
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        // Example: width 1080 with unspecified height in 3:4 gives h = 1440.
        val h = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) w * ah / aw
        else View.MeasureSpec.getSize(heightMeasureSpec)

        // Fit the aspect ratio inside the available area: neither axis exceeds its limit.
        val width = min(w, h * aw / ah)
        val height = min(h, w * ah / aw)
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
    }
}
