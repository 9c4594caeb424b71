/*
 * Orders lens options by their ratio in ascending order via compareValues; equal ratios return 0,
 * so a stable sort keeps their input order.
 */
package org.raldavel.film.camera

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.raldavel.film.CameraActivity

/** 按倍率从小到大排。 */
internal class LensRatioComparator : Comparator<CameraActivity.LensOption> {
    override fun compare(a: CameraActivity.LensOption, b: CameraActivity.LensOption): Int =
        compareValues(a.ratio, b.ratio)
}
