/*
 * Declares the JNI entry points of the filmjni library as static methods and loads the library
 * when the object is first used. Engine calls take the Long handle returned by create. develop and
 * developDng return a LongArray, and copyResult then fills a bitmap the caller made. Native
 * progress lines reach the replaceable stageSink through stage.
 */
package org.raldavel.film.engine

import android.content.res.AssetManager
import android.graphics.Bitmap
import org.raldavel.film.CrashReport

/* JNI bindings to the native film engine. */
object FilmNative {
    init {
        // This runs once, before any external call, so every binding below resolves against the
        // loaded library.
        System.loadLibrary("filmjni")
    }

    /** Where native progress lines go. */
    @Volatile var stageSink: (String) -> Unit = { CrashReport.engineStage(it) }

    /** Forwards a native progress line to [stageSink]. */
    @JvmStatic fun stage(what: String) = stageSink(what)

    /**
     * false lists film stocks and true lists print papers, as FilmEngine uses them.
     */
    @JvmStatic external fun names(papers: Boolean): Array<String>
    /**
     * The handle stays valid until destroy; safe defaults to false for Kotlin callers.
     */
    @JvmStatic external fun create(assets: AssetManager, burst: Boolean, safe: Boolean = false): Long
    @JvmStatic external fun destroy(handle: Long)
    @JvmStatic external fun setCreativeLut(handle: Long, rgb: ByteArray?, size: Int, strength: Float)
    @JvmStatic external fun previewLut(handle: Long, names: Array<String>, values: FloatArray, size: Int, outputP3: Boolean): ByteArray
    @JvmStatic external fun develop(
        handle: Long, source: Bitmap, sourceP3: Boolean, names: Array<String>, values: FloatArray, maxLongEdge: Int,
        exposureEv: Float, seed: Int, outputP3: Boolean,
    ): LongArray
    @JvmStatic external fun developDng(
        handle: Long, paths: Array<Any>, names: Array<String>, values: FloatArray, maxLongEdge: Int,
        exposureEv: Float, seed: Int, outputP3: Boolean,
        matchKey: Float, localTone: Float, chromaDenoise: Float, rawDenoise: Float,
        neutral: FloatArray?, noiseScale: Float, noiseOffset: Float,
        flash: FloatArray?, flashWhite: FloatArray?, frameExposure: FloatArray?,
    ): LongArray
    @JvmStatic external fun copyResult(handle: Long, bitmap: Bitmap)
    @JvmStatic external fun lastNote(handle: Long): String
    @JvmStatic external fun deviceName(handle: Long): String

    @JvmStatic external fun digicam(
        src: Bitmap, dst: Bitmap, lutU16: ByteArray, params: FloatArray, iso: Int, strength: Float, seed: Int,
    ): Boolean

    @JvmStatic external fun bufferCreate(capacity: Long): Long
    @JvmStatic external fun bufferWrite(handle: Long, data: ByteArray, offset: Int, length: Int)
    @JvmStatic external fun bufferSave(handle: Long, path: String): Boolean
    @JvmStatic external fun bufferRelease(handle: Long)
}
