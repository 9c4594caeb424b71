/*
 * Copies the edited text into the activity's design caption after every change and then calls the
 * activity's changed(); a null text becomes an empty caption, and the other two callbacks do
 * nothing.
 */
package org.raldavel.film.gallery

import android.text.Editable
import android.text.TextWatcher

/** 글자가 바뀔 때마다 제목을 따라간다 */
class CaptionWatcher(private val activity: FrameActivity) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(e: Editable?) { activity.design.caption = e?.toString() ?: ""; activity.changed() }
}
