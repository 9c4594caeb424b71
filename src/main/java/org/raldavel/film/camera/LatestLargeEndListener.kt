/*
 * Removes the holder frame from the root view group when the animation it listens to ends, so the
 * frame stays visible until the animation finishes.
 */
package org.raldavel.film.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.FrameLayout

internal class LatestLargeEndListener(
    private val root: ViewGroup,
    private val holder: FrameLayout,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        root.removeView(holder)
    }
}
