package org.raldavel.film.engine

/** 单次显影的可调项。 */
data class DevelopOptions(
    val maxLongEdge: Int = 4096,
    val exposureEv: Float = 0f,
    /** 颗粒随机种子 */
    val seed: Int = 1,
    /** 输出 Display P3 宽色域 */
    val displayP3: Boolean = true,
    val matchKey: Float = 0f,
    val localTone: Float = 0f,
    /** 色度去噪强度 0…1 */
    val chromaDenoise: Float = 0f,
    /** 原生 Bayer 空间去噪强度 0…1 */
    val rawDenoise: Float = 0f,
    /** 白平衡增益 (R,G,B)；空 = 不指定 */
    val neutral: FloatArray? = null,
    val noiseScale: Float = 0f,
    val noiseOffset: Float = 0f,
    val flash: FloatArray? = null,
    val flashWhite: FloatArray? = null,
    val frameExposure: FloatArray? = null
)
