package org.raldavel.film.gallery

import android.graphics.RectF

/** 표시 박스 — 빌드 함수에 아직 안 들어간 값(area, d)은 여기서 채워 둔다 */
class PlacedBoxer(private val area: RectF, private val d: FrameDesign) : (FrameDesigner.Placed) -> RectF {
  /**
   * Binds area and d so each Placed maps to its box.
   */
  override fun invoke(b: FrameDesigner.Placed): RectF = FrameDesigner.`drawMarks$boxOf`(area, d, b)
}
