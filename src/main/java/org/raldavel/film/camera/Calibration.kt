/*
 * Turns a camera's reported color calibration into color matrices for any color temperature. The
 * constructor reads the illuminants, color, calibration and forward matrices through the supplied
 * key getter. Missing pieces fall back to the first set or to identity. It then samples the
 * blackbody locus into ctCurve. The weight function blends the two calibration sets by inverse
 * temperature, xyzToCamera and cameraToSrgb build on it, and pointAt interpolates ctCurve into a
 * neutral (R/G, B/G) point. The fields must be assigned in the order shown, because building
 * ctCurve already calls xyzToCamera.
 */
package org.raldavel.film.camera

import android.hardware.camera2.CameraCharacteristics
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 一台相机的色彩标定：从 camera2 特性读参考光源、色彩矩阵、标定矩阵和正向矩阵，
 * 按色温插值出 XYZ → 相机 与 相机 → 线性 sRGB 的矩阵。
 * 有正向矩阵时走正向矩阵，否则由色彩矩阵求逆得到。
 */
class Calibration(get: (CameraCharacteristics.Key<*>) -> Any?) {

    val valid: Boolean                                    // 有色彩矩阵和参考光源才算有效标定
    private val illuminant1Kelvin: Double
    private val illuminant2Kelvin: Double
    private val colorMatrix1: DoubleArray
    private val colorMatrix2: DoubleArray
    private val forwardMatrix1: DoubleArray?
    private val forwardMatrix2: DoubleArray?
    /** 黑体轨迹：按色温 2000–12000 算好 (K, R/G, B/G)，pointAt 插值用。 */
    val ctCurve: List<Triple<Double, Double, Double>>

    init {
        @Suppress("UNCHECKED_CAST")
        fun <T> readKey(k: CameraCharacteristics.Key<T>): T? = get(k) as T?

        val i1 = readKey(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1)?.toInt()
        val i2 = readKey(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2)?.toInt()
        val c1 = Mat.of(readKey(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1))
        // Missing second-illuminant data falls back to the first set, so a single-illuminant
        // device yields two identical sets and blending has no effect.
        val c2 = Mat.of(readKey(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2)) ?: c1
        // 缺失时退成单位矩阵
        val k1 = Mat.of(readKey(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1))
            ?: Mat.diag(1.0, 1.0, 1.0)
        val k2 = Mat.of(readKey(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2)) ?: k1
        // 有色彩矩阵和参考光源才算有效;否则色彩矩阵用单位阵兜底
        valid = c1 != null && i1 != null
        illuminant1Kelvin = illuminantKelvin(i1 ?: 21)                  // 缺省按 D65 算
        illuminant2Kelvin = illuminantKelvin(i2 ?: i1 ?: 21)
        // Identity stands in for a missing color matrix only so the math can run; valid stays
        // false, and FilmExposure checks that before using the calibration.
        colorMatrix1 = Mat.mul(k1, c1 ?: Mat.diag(1.0, 1.0, 1.0))
        colorMatrix2 = Mat.mul(k2, c2 ?: Mat.diag(1.0, 1.0, 1.0))
        forwardMatrix1 = Mat.of(readKey(CameraCharacteristics.SENSOR_FORWARD_MATRIX1))
        forwardMatrix2 = Mat.of(readKey(CameraCharacteristics.SENSOR_FORWARD_MATRIX2)) ?: forwardMatrix1
        // 黑体轨迹在该机相机空间里的位置，按 100K 步采样，2000–12000
        ctCurve = (2000..12000 step 100).map { k ->
            val cam = Mat.apply(xyzToCamera(k.toDouble()), planckXyz(k.toDouble()))
            Triple(k.toDouble(), cam[0] / cam[1], cam[2] / cam[1])
        }
    }

    /** 两个标定光源之间按倒色温(mired)插值的权重，夹在 0–1 之间。 */
    private fun weight(kelvin: Double): Double {
        // Equal temperatures, including a missing second illuminant, return 0 to avoid dividing by
        // zero. Otherwise, with illuminants of 2856 K and 6504 K at 4000 K, the weight is
        // (1/4000−1/6504)/(1/2856−1/6504) ≈ 0.49; it is 1 at illuminant 1 and 0 at illuminant 2.
        if (abs(1.0 / illuminant1Kelvin - 1.0 / illuminant2Kelvin) < 1e-9) return 0.0
        return ((1.0 / kelvin - 1.0 / illuminant2Kelvin) /
            (1.0 / illuminant1Kelvin - 1.0 / illuminant2Kelvin)).coerceIn(0.0, 1.0)
    }

    fun xyzToCamera(kelvin: Double): DoubleArray = Mat.lerp(colorMatrix2, colorMatrix1, weight(kelvin))

    /**
     * 相机空间 → 线性 sRGB。
     * 有正向矩阵时：插值后的正向矩阵给出 D50 的 XYZ，再套 Bradford(D50→D65)。
     * 否则：色彩矩阵求逆并按中性点缩放，再从所得白点 Bradford 到 D65。
     */
    fun cameraToSrgb(kelvin: Double): DoubleArray {
        // Forward matrix 2 defaults to forward matrix 1, so in practice this branch depends on the
        // first forward matrix being reported.
        val toD65 = if (forwardMatrix1 != null && forwardMatrix2 != null) {
            Mat.mul(Mat.bradford(Mat.d50, Mat.d65), Mat.lerp(forwardMatrix2, forwardMatrix1, weight(kelvin)))
        } else {
            val cm = xyzToCamera(kelvin)
            val nd = Mat.apply(cm, planckXyz(kelvin))               // 该色温的黑体在相机空间里的中性点
            val neutral = doubleArrayOf(nd[0] / nd[1], 1.0, nd[2] / nd[1])
            val inv = Mat.invert(cm) ?: Mat.diag(1.0, 1.0, 1.0)
            val m = Mat.mul(inv, Mat.diag(neutral[0], 1.0, neutral[2]))
            // When inversion succeeds, m·(1,1,1) equals the blackbody XYZ divided by nd[1], so
            // after normalizing Y the white point is planckXyz at this temperature.
            val w = Mat.apply(m, doubleArrayOf(1.0, 1.0, 1.0))
            val white = DoubleArray(3) { w[it] / w[1] }
            Mat.mul(Mat.bradford(white, Mat.d65), m)
        }
        // Both branches leave XYZ relative to D65, the white point the fixed XYZ-to-sRGB matrix is
        // applied to.
        return Mat.mul(Mat.XYZ_TO_SRGB, toD65)
    }

    /** 给定色温在黑体轨迹上的 (R/G, B/G) 点(插值 ctCurve)。 */
    fun pointAt(kelvin: Double): Pair<Double, Double> {
        if (kelvin <= ctCurve.first().first) return ctCurve.first().let { it.second to it.third }
        if (kelvin >= ctCurve.last().first) return ctCurve.last().let { it.second to it.third }
        // An input strictly inside the range guarantees i ≥ 1. For 5050 K, i points at 5100, a is
        // the 5000 sample and f = 0.5.
        val i = ctCurve.indexOfFirst { it.first >= kelvin }
        val a = ctCurve[i - 1]; val b = ctCurve[i]
        val f = (kelvin - a.first) / (b.first - a.first)
        return (a.second + (b.second - a.second) * f) to (a.third + (b.third - a.third) * f)
    }

    companion object {
        /** 色温 K → 黑体 XYZ(Y=1)，色温钳到 1667–25000。 */
        fun planckXyz(kelvin: Double): DoubleArray {
            // The polynomials are used only within 1667–25000 K; out-of-range input takes the
            // nearest end.
            val k = kelvin.coerceIn(1667.0, 25000.0); val k2 = k * k; val k3 = k2 * k
            val x = if (k <= 4000.0) -2.661239e8 / k3 - 2.343589e5 / k2 + 8.776956e2 / k + 0.17991
            else -3.0258469e9 / k3 + 2.1070379e6 / k2 + 222.6347 / k + 0.24039
            val y = if (k <= 2222.0) -1.1063814 * x * x * x - 1.34811020 * x * x + 2.18555832 * x - 0.20219683
            else if (k <= 4000.0) -0.95494760 * x * x * x - 1.37418593 * x * x + 2.09137015 * x - 0.16748867
            else 3.0817580 * x * x * x - 5.87338670 * x * x + 3.75112997 * x - 0.37001483
            // Chromaticity (x, y) with Y = 1 becomes XYZ as (x/y, 1, (1−x−y)/y).
            return doubleArrayOf(x / y, 1.0, (1.0 - x - y) / y)
        }

        /** DNG 标定光源代码 → 色温 K。未知/缺省按 D65 处理。 */
        fun illuminantKelvin(code: Int): Double = when (code) {
            17 -> 2856.0   // A 灯
            24 -> 3200.0
            14 -> 4150.0
            18 -> 4874.0
            2 -> 4230.0
            23 -> 5003.0
            10 -> 6500.0
            1, 4, 9, 20 -> 5503.0
            22 -> 7504.0
            11 -> 7500.0
            19 -> 6774.0
            13 -> 5000.0
            12 -> 6430.0
            15 -> 3525.0
            3 -> 2850.0    // 白炽灯
            else -> 6504.0
        }

        /** 增益钳到 [0.25, 8]。 */
        fun clampGain(g: Double): Double = min(max(g, 0.25), 8.0)
    }
}
