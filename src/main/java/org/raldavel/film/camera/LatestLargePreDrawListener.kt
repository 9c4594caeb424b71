/*
 * Delays starting an animator until the holder is about to draw. On that first pre-draw pass it
 * unregisters itself, calls CameraActivity.showLatestLargePlaceAt with from, pic, shade and 0f,
 * then starts the animator.
 */
package org.raldavel.film.camera

import android.animation.ValueAnimator
import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import org.raldavel.film.CameraActivity

internal class LatestLargePreDrawListener(
    private val holder: FrameLayout,
    private val animator: ValueAnimator,
    private val from: RectF,
    private val pic: ImageView,
    private val shade: View,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself first makes this run once; returning true lets the current frame draw.
        holder.viewTreeObserver.removeOnPreDrawListener(this)
        CameraActivity.showLatestLargePlaceAt(from, pic, shade, 0f)
        animator.start()
        return true
    }
}
