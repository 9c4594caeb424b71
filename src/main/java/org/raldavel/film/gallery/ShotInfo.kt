/*
 * Holds a photo's capture settings as nullable fields and moves them between EXIF metadata and
 * this class. Values are read through ExifInterface from a path, stream or content Uri, or parsed
 * from the first MiB of a DNG file with TiffTags. writeTo copies them back into an ExifInterface.
 * Each reader returns null on any thrown error instead of propagating it. Dates are parsed and
 * formatted with the device's default time zone.
 */
package org.raldavel.film.gallery

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** 사진에 담긴 촬영 기본 정보 (EXIF). 일부는 비어 있을 수 있다. */
data class ShotInfo(
    val exposureNs: Long? = null,
    val iso: Int? = null,
    val fNumber: Double? = null,
    val focalMm: Double? = null,
    val focal35: Int? = null,
    val make: String? = null,
    val model: String? = null,
    /** 촬영 시각 (epoch millis). 없으면 null. */
    val takenMs: Long? = null,
) {
    /** 셔터 속도처럼 보기 좋게 (예: "1/30 s"). */
    val shutterText: String?
        get() = exposureNs?.let {
            // Nanoseconds become seconds; for example 33_333_333 ns gives about 0.0333 s, so 1/s
            // rounds to 30 and the result is "1/30 s".
            val s = it / 1_000_000_000.0
            // From 0.3 s up, one decimal is shown, and a trailing ".0" is dropped, so 2 s prints
            // "2 s" while 0.5 s prints "0.5 s".
            if (s >= 0.3) String.format(Locale.US, "%.1f s", s).replace(".0 s", " s")
            else "1/" + (1 / s).roundToInt() + " s"
        }

    /** 이 정보를 EXIF 속성으로 기록한다. 촬영 시각이 없으면 현재 시각을 쓴다. */
    fun writeTo(exif: ExifInterface, software: String) {
        // Exposure is written in seconds with six decimals, and Locale.US keeps the decimal
        // separator a dot.
        exposureNs?.let { exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "%.6f".format(Locale.US, it / 1e9)) }
        iso?.let { exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, it.toString()) }
        fNumber?.let { exif.setAttribute(ExifInterface.TAG_F_NUMBER, "%.2f".format(Locale.US, it)) }
        // Focal length is stored as a fraction over 1000, so 4.25 mm becomes "4250/1000".
        focalMm?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, rational(it, 1000)) }
        focal35?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, it.toString()) }
        make?.let { exif.setAttribute(ExifInterface.TAG_MAKE, it) }
        model?.let { exif.setAttribute(ExifInterface.TAG_MODEL, it) }
        // Both date tags get the same value, and the current time stands in when no capture time
        // is known.
        val date = exifDate().format(Date(takenMs ?: System.currentTimeMillis()))
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date)
        exif.setAttribute(ExifInterface.TAG_DATETIME, date)
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, software)
    }

    /**
     * The value is scaled and then rounded, so any precision finer than 1/scale is lost.
     */
    private fun rational(value: Double, scale: Int): String = "${(value * scale).roundToLong()}/$scale"

    companion object {
        /**
         * A zero default stands for a missing tag, so absent and non-positive values both become
         * null. Blank make or model strings also become null.
         */
        fun from(exif: ExifInterface): ShotInfo = ShotInfo(
            exposureNs = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)
                .takeIf { it > 0 }?.let { (it * 1e9).roundToLong() },
            iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0).takeIf { it > 0 },
            fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0).takeIf { it > 0 },
            focalMm = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0).takeIf { it > 0 },
            focal35 = exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0).takeIf { it > 0 },
            make = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim()?.takeIf { it.isNotEmpty() },
            model = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim()?.takeIf { it.isNotEmpty() },
            takenMs = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let { d ->
                runCatching { exifDate().parse(d)?.time }.getOrNull()
            },
        )

        /** 파일에서 EXIF 를 읽는다. 실패하면 null. */
        fun fromFile(path: String): ShotInfo? =
            runCatching { from(ExifInterface(path)) }.getOrNull()

        /**
         * DNG(TIFF 컨테이너)의 태그를 [TiffTags] 로 직접 읽는다. 실패하면 null.
         */
        fun fromDng(path: String): ShotInfo? = runCatching {
            RandomAccessFile(path, "r").use { raf ->
                val bytes = ByteArray(minOf(raf.length(), 1_048_576L).toInt()) // 앞쪽 최대 1 MiB 만 읽는다
                raf.readFully(bytes)
                val tags = TiffTags(bytes)
                // Any exception, whether from file access or from TiffTags, is turned into null by
                // the surrounding runCatching.
                ShotInfo(
                    exposureNs = tags.rational(33434)?.let { (it * 1e9).roundToLong() }, // ExposureTime
                    iso = tags.int(34855), // ISOSpeedRatings
                    fNumber = tags.rational(33437), // FNumber
                    focalMm = tags.rational(37386), // FocalLength
                    focal35 = tags.int(41989), // FocalLengthIn35mmFilm
                    make = tags.ascii(271),
                    model = tags.ascii(272),
                    takenMs = tags.ascii(36867)?.let { runCatching { exifDate().parse(it)?.time }.getOrNull() },
                )
            }
        }.getOrNull()

        fun fromStream(input: InputStream): ShotInfo? =
            runCatching { from(ExifInterface(input)) }.getOrNull()

        fun read(context: Context, uri: Uri): ShotInfo? = runCatching {
            // If the resolver returns no stream, the result is null, and `use` closes the stream
            // after reading.
            context.contentResolver.openInputStream(uri)?.use { fromStream(it) }
        }.getOrNull()

        /**
         * A new formatter is built on every call, so no instance is shared between callers.
         */
        private fun exifDate() = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
    }
}
