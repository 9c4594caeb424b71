package org.raldavel.film.gallery

/** 표시 빌더 — 빌드 함수에 아직 안 들어간 값은 여기서 채워 둔다 */
class DrawMarksBuilder(
  private val d: FrameDesign, private val data: FrameDesigner.Data,
  private val onPhoto: Boolean, private val across: Boolean, private val col: Int, private val row: Int
) : (Float) -> List<FrameDesigner.Placed> {
  /**
   * Binds every argument except the scale, so callers pass only s.
   */
  override fun invoke(s: Float): List<FrameDesigner.Placed> = FrameDesigner.`drawMarks$build`(d, data, onPhoto, across, col, row, s)
}
