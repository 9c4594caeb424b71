/*
 * Listener for the lens reveal animation that reads the activity's flipping and turning flags at
 * the moment the animation ends.
 */
package org.raldavel.film.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import org.raldavel.film.CameraActivity

/** 镜头 reveal 动画结束：flip / turning 都没在跑时，清掉 overlay 上的冻结帧并把其透明度归零。 */
internal class LensRevealEndListener(private val activity: CameraActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(a: Animator) {
        activity.run {
            // If either flag is still set, the overlay's frost and its alpha are left as they are.
            if (!flipping && !turning) {
                overlay.frost = null
                overlay.frostAlpha = 0f
            }
        }
    }
}
