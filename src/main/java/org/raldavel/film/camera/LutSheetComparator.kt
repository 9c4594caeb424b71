/*
 * Sorts LUT group names so that the personal group comes first. For example, compare("A", "我的
 * LUT") compares 1 with 0 and returns a positive value.
 */
package org.raldavel.film.camera

import java.util.Comparator
import kotlin.comparisons.compareValues

/** 「我的 LUT」分组排最前，其余分组之间不分先后。 */
internal class LutSheetComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(if (a != "我的 LUT") 1 else 0, if (b != "我的 LUT") 1 else 0)
}
