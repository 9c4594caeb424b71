/*
 * Gives a view a rounded-rectangle outline spanning its full width and height, with corner radius
 * r.
 */
package org.raldavel.film.gallery

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** 둥근 모서리 윤곽 */
class RoundOutlineProvider(private val r: Float) : ViewOutlineProvider() {
  override fun getOutline(view: View, outline: Outline) {
    outline.setRoundRect(0, 0, view.width, view.height, r)
  }
}
