/*
 * Scales by the pinch factor: in any placement mode other than IDLE it resizes the photo
 * placement, keeps it on the sheet and redraws live; otherwise it resizes the cartridge.
 */
package org.raldavel.film.gallery

import android.view.ScaleGestureDetector

/** 카트리지 미리보기의 핀치 리스너 — 카트리지 크기 / 사진 배치 크기 */
class CartridgePreviewPinchListener(
  private val cartridgePreview: FrameActivity.CartridgePreview,
  private val activity: FrameActivity
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
  override fun onScale(det: ScaleGestureDetector): Boolean {
    if (cartridgePreview.mode != FrameActivity.PlaceMode.IDLE) {
      activity.design.placeSize =
        activity.design.placeSize * det.scaleFactor
      cartridgePreview.keepOnSheet(); cartridgePreview.live()
      return true
    }
    // Clamped, so for example 0.7 × 1.5 = 1.05 stays at 0.8.
    activity.design.cartSize = (activity.design.cartSize * det.scaleFactor).coerceIn(0.08f, 0.8f)
    cartridgePreview.moved = true; cartridgePreview.invalidate(); return true
  }
}
