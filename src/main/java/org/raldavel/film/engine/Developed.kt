package org.raldavel.film.engine

import android.graphics.Bitmap

/** 显影总结果。 */
class Developed(
    val bitmap: Bitmap,
    /** 执行的显影 pass 数 */
    val passes: Int,
    /** 图像缓冲峰值（字节） */
    val peakImageBytes: Long,
    val gpuMs: Double,
    val info: String = ""
)
