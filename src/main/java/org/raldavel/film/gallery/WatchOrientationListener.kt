package org.raldavel.film.gallery

import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

/** 手机转到与屏幕不同的方向时，角落浮起扇形；点它换过去（turnTo(offered)）。 */
class WatchOrientationListener(private val activity: LightboxActivity) : OrientationEventListener(activity) {
    override fun onOrientationChanged(degrees: Int) { with(activity) {
        // The gaps between the ranges keep a phone held near 45° from flipping back and forth.
        val now = when (degrees) {
            in 60..120 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            in 0..30, in 330..359 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return
        }
        if (now == held) return
        held = now
        root.removeCallbacks(hideHint)
        val shown = shownOrientation()
        if (now == shown) { rotateHint.dismiss(); return }
        offered = now
        val land = now != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        rotateHint.label = if (land) "横屏" else "竖屏"
        rotateHint.toLandscape = land
        // The fan's content turns with the hand, so it reads upright to the one holding the phone.
        rotateHint.contentRotation = (turn(now) - turn(shown) + 360f) % 360f
        rotateHint.appear(4000)
        root.postDelayed(hideHint, 4000)
    } }

    private fun turn(o: Int) = when (o) {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> 90f
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 270f
        else -> 0f
    }
}
