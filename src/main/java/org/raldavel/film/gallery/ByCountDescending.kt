/*
 * Orders items, each cast to an Int index, so larger counts come first.
 */
package org.raldavel.film.gallery

import java.util.Comparator

/** 장수가 큰 쪽이 앞 */
class ByCountDescending<T>(private val count: IntArray) : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues(count[b as Int], count[a as Int])
}
