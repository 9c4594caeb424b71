/*
 * Keeps the LUT sheet's search query in sync with a text field. After each edit it stores the
 * trimmed text in a shared Ref and rebuilds the list through CameraActivity.showLutSheetFill. The
 * Ref holders are shared with the caller, so the fill call sees the current chosen row, group and
 * query.
 */
package org.raldavel.film.camera

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.raldavel.film.ui.Sheet
import org.raldavel.film.CameraActivity

internal class LutSearchWatcher(
    private val query: Ref.ObjectRef<String>,
    private val list: LinearLayout,
    private val chosenRow: Ref.ObjectRef<View?>,
    private val activity: CameraActivity,
    private val group: Ref.ObjectRef<String?>,
    private val sheet: Sheet,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(e: Editable?) {
        // A null Editable becomes an empty query, and trimming keeps leading or trailing spaces
        // out of the query.
        query.element = e?.toString()?.trim() ?: ""
        CameraActivity.showLutSheetFill(list, chosenRow, activity, group, query, sheet)
    }
}
