/*
 * Provides small colour-calibration helpers over row-major 3×3 arrays, where element (r, c) sits
 * at r·3 + c. of() reads a camera2 ColorSpaceTransform into that layout, mul, apply and invert
 * compose and apply matrices, and bradford() builds a chromatic-adaptation matrix between two
 * white points such as d50 and d65.
 */
package org.raldavel.film.camera

import android.hardware.camera2.params.ColorSpaceTransform

/** 3×3 矩阵（行优先 DoubleArray(9)）与 3 维向量运算，供色彩标定用。 */
object Mat {
    /**
     * White points in XYZ, scaled to Y = 1.
     */
    val d50 = doubleArrayOf(0.96422, 1.0, 0.82521)
    val d65 = doubleArrayOf(0.95047, 1.0, 1.08883)
    /**
     * Converts XYZ to linear sRGB.
     */
    val XYZ_TO_SRGB = doubleArrayOf(
        3.2404542, -1.5371385, -0.4985314,
        -0.9692660, 1.8760108, 0.0415560,
        0.0556434, -0.2040259, 1.0572252,
    )
    private val BRADFORD = doubleArrayOf(
        0.8951, 0.2664, -0.1614,
        -0.7502, 1.7135, 0.0367,
        0.0389, -0.0685, 1.0296,
    )

    /**
     * getElement takes column then row, so i % 3 is the column and i / 3 the row; null gives null.
     */
    fun of(t: ColorSpaceTransform?): DoubleArray? =
        t?.let { DoubleArray(9) { i -> it.getElement(i % 3, i / 3).toDouble() } }

    fun diag(a: Double, b: Double, c: Double) = doubleArrayOf(a, 0.0, 0.0, 0.0, b, 0.0, 0.0, 0.0, c)

    /**
     * Product a·b; applied to a vector, b acts first.
     */
    fun mul(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { i ->
        val r = i / 3; val c = i % 3
        a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c]
    }

    /**
     * Multiplies m by the column vector v.
     */
    fun apply(m: DoubleArray, v: DoubleArray) = DoubleArray(3) { r ->
        m[r * 3] * v[0] + m[r * 3 + 1] * v[1] + m[r * 3 + 2] * v[2]
    }

    /** a + (b − a)·t，逐元素。 */
    fun lerp(a: DoubleArray, b: DoubleArray, t: Double) = DoubleArray(a.size) { a[it] + (b[it] - a[it]) * t }

    /** 逆矩阵；奇异时为 null。 */
    fun invert(m: DoubleArray): DoubleArray? {
        // Adjugate: the transposed cofactors, so the inverse is c divided by the determinant.
        val c = doubleArrayOf(
            m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
            m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
            m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3],
        )
        // Determinant by expansion along the first row.
        val det = m[0] * c[0] + m[1] * c[3] + m[2] * c[6]
        if (kotlin.math.abs(det) < 1e-12) return null
        return DoubleArray(9) { c[it] / det }
    }

    /** Bradford 色适应：把白点 [src] 下的 XYZ 换到白点 [dst] 下。 */
    fun bradford(src: DoubleArray, dst: DoubleArray): DoubleArray {
        // Gains are the ratio of the two whites' cone responses; the result is B⁻¹·diag(d/s)·B,
        // and with equal white points it is the identity.
        val s = apply(BRADFORD, src); val d = apply(BRADFORD, dst)
        return mul(invert(BRADFORD)!!, mul(diag(d[0] / s[0], d[1] / s[1], d[2] / s[2]), BRADFORD))
    }
}
