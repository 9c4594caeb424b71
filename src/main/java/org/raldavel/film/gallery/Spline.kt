/*
 * Interpolates control points with a cubic Hermite curve and can sample it into a 256-entry table.
 * Tangents are computed once in init and then limited; at evaluates the curve for any x.
 */
package org.raldavel.film.gallery

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Monotone cubic Hermite curve through (x, y) pairs stored flat in p.
class Spline(private val p: FloatArray) {
    /**
     * A trailing odd element of p is ignored.
     */
    private val n = p.size / 2
    private val m = FloatArray(n)

    init {
        if (n >= 2) {
            // Secant slope of each segment; the 1e-6 floor guards against zero or reversed x
            // spacing.
            val d = FloatArray(n - 1) { i ->
                (y(i + 1) - y(i)) / max(1e-6f, x(i + 1) - x(i))
            }

            m[0] = d[0]
            m[n - 1] = d[n - 2]
            for (i in 1 until n - 1) {
                // An interior tangent is zero at a peak, dip or flat spot, otherwise the mean of
                // its two secants.
                m[i] = if (d[i - 1] * d[i] <= 0f) 0f else (d[i - 1] + d[i]) / 2f
            }

            // Limit tangents so the curve does not overshoot between points.
            for (i in 0 until n - 1) {
                if (d[i] == 0f) {
                    m[i] = 0f
                    m[i + 1] = 0f
                } else {
                    val a = m[i] / d[i]
                    val b = m[i + 1] / d[i]
                    val s = a * a + b * b
                    // Tangent pairs outside radius 3 are scaled onto it: with d = 1 and both
                    // tangents 3, s = 18 and each becomes about 2.12.
                    if (s > 9f) {
                        val t = 3f / sqrt(s)
                        m[i] = t * a * d[i]
                        m[i + 1] = t * b * d[i]
                    }
                }
            }
        }
    }

    private fun x(i: Int) = p[i * 2]
    
    private fun y(i: Int) = p[i * 2 + 1]

    fun at(xv: Float): Float {
        // With fewer than two points the curve is the identity; outside the x range the end values
        // are held.
        if (n < 2) return xv
        when {
            xv <= x(0) -> return y(0)
            xv >= x(n - 1) -> return y(n - 1)
        }
        
        var i = 0
        // Linear scan that stops at the last segment.
        while (i < n - 2 && xv > x(i + 1)) i++
        val h = x(i + 1) - x(i)
        val t = (xv - x(i)) / h
        val t2 = t * t
        val t3 = t2 * t
        
        return (2 * t3 - 3 * t2 + 1) * y(i) +
            (t3 - 2 * t2 + t) * h * m[i] +
            (-2 * t3 + 3 * t2) * y(i + 1) +
            (t3 - t2) * h * m[i + 1]
    }

    /**
     * Entry i evaluates at i/255, then scales by 255, rounds and clamps to 0..255.
     */
    fun table(): IntArray = IntArray(256) { i -> at(i / 255f).times(255f).roundToInt().coerceIn(0, 255) }
}
