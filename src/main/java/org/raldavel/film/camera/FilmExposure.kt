package org.raldavel.film.camera

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.os.Build
import android.util.Log
import android.util.Range
import android.util.Rational

import androidx.camera.camera2.interop.CaptureRequestOptions

import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

import org.raldavel.film.gallery.ShotLog

// API 36 keys, named here because the API 35 SDK lacks them; read only behind SDK_INT >= 36.
private val AE_PRIORITY_MODES =
    CameraCharacteristics.Key("android.control.aeAvailablePriorityModes", IntArray::class.java)
private val AE_PRIORITY_MODE = CaptureRequest.Key("android.control.aePriorityMode", Int::class.java)
private const val AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY = 1

/**
 * Sets every capture request knob in one place, the same knobs for the preview
 * stream and for each still shot. Holds the live exposure reported by the sensor
 * and the state of the exposure panel: manual time and ISO, exposure
 * compensation, exposure lock, antibanding and the flash-as-torch mode.
 *
 * @param chars the opened camera's static characteristics, used to clamp values
 *   to the sensor's ranges and, in strict mode, to drop request keys the device
 *   does not report support for.
 * @param calibration optional per-sensor calibration; fixed color temperatures
 *   are written through it when it is valid.
 * @param apply hands a finished request option bundle to whoever owns the live
 *   session. Only used while [onSettings] is not set.
 */
class FilmExposure(
    private val chars: Characteristics,
    private val calibration: Calibration?,
    private val apply: (CaptureRequestOptions) -> Unit,
) {
    private val activeArray: Rect? =
        chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    private val isoRange: Range<Int>? =
        chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
    private val timeRange: Range<Long>? =
        chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
    private val compensationRange: Range<Int>? =
        chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
    private val compensationStep: Double =
        chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            ?.toDouble()
            ?.takeIf { it > 0.0 }
            ?: (1.0 / 3.0)
    private val maxAeRegions: Int =
        chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
    private val boostRange: Range<Int>? = chars.get(
        CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE,
    )
    val hasFlash: Boolean =
        chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

    /**
     * True when the device has a flash but no always-flash AE mode, so the flash
     * has to be emulated with the torch.
     */
    var flashByTorch: Boolean = hasFlash &&
        chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
            ?.contains(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) != true
    private val torchMaxLevel: Int =
        if (Build.VERSION.SDK_INT >= 35)
            /**
             * Below API 35 the level stays 1, so FLASH_STRENGTH_LEVEL is never written.
             */
            chars.get(CameraCharacteristics.FLASH_TORCH_STRENGTH_MAX_LEVEL) ?: 1 else 1
    /**
     * ISO priority needs API 36 and the device listing the sensitivity priority mode. Without it,
     * a film ISO is reached by reshaping the still exposure instead.
     */
    val isoPriority: Boolean =
        Build.VERSION.SDK_INT >= 36 &&
            chars.get(AE_PRIORITY_MODES)
                ?.contains(AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY) == true

    /** Reads the live exposure and 3A state from every capture result. */
    val captureCallback: CameraCaptureSession.CaptureCallback =
        object : CameraCaptureSession.CaptureCallback() {
            // Live values are written from the camera thread and read elsewhere, which is why
            // every field it sets is volatile.
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) {
                // A result without exposure time or sensitivity is skipped entirely, and every
                // other live value keeps its previous reading.
                val time = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: return
                val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return
                val boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST) ?: 100
                // The effective ISO folds in the boost. Sensor ISO 400 with boost 150 reads as ISO
                // 600. Integer division truncates.
                val sample = Exposure(time, iso * boost / 100)
                live = sample
                // A result without the key keeps the last known physical camera.
                result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)?.let {
                    activePhysical = it
                }
                liveBoost = boost
                liveSensorIso = iso
                // The HAL's ambient white point estimate as R, G, B in sensor space.
                result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT)?.let { point ->
                    if (point.size == 3) liveNeutral = FloatArray(3) { point[it].toFloat() }
                }
                // Noise model (shot term, read term), averaged over the channels.
                result.get(CaptureResult.SENSOR_NOISE_PROFILE)?.let { profile ->
                    if (profile.isNotEmpty()) {
                        liveNoise = profile.sumOf { it.first } / profile.size to
                            profile.sumOf { it.second } / profile.size
                    }
                }
                result.get(CaptureResult.COLOR_CORRECTION_GAINS)?.let {
                    liveGains = floatArrayOf(it.red, it.greenEven, it.greenOdd, it.blue)
                }
                result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)?.let { m ->
                    liveCcm = FloatArray(9) { m.getElement(it % 3, it / 3).toFloat() }
                }
                liveFocus = result.get(CaptureResult.LENS_FOCUS_DISTANCE)
                liveAfState = result.get(CaptureResult.CONTROL_AF_STATE) ?: -1
                liveAwbMode = result.get(CaptureResult.CONTROL_AWB_MODE) ?: -1
                liveAwbState = result.get(CaptureResult.CONTROL_AWB_STATE) ?: -1
                liveFrameNs = result.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0L
                liveAperture = result.get(CaptureResult.LENS_APERTURE)
                liveFocal = result.get(CaptureResult.LENS_FOCAL_LENGTH)
                val aeMode = result.get(CaptureResult.CONTROL_AE_MODE) ?: -1
                // This logs only on change. The first result always logs, coming from −1.
                if (aeMode != liveAeMode) {
                    Log.i(TAG, "AE mode $liveAeMode -> $aeMode (${describe()})")
                }
                liveAeMode = aeMode
                liveAeState = result.get(CaptureResult.CONTROL_AE_STATE) ?: -1
                // Only still capture results get their HAL answer logged.
                if (request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) ==
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
                ) {
                    // A still that asked for the flash but reports it neither
                    // fired nor partially fired.
                    if (request.get(CaptureRequest.CONTROL_AE_MODE) ==
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    ) {
                        result.get(CaptureResult.FLASH_STATE)?.let { state ->
                            if (state != CaptureResult.FLASH_STATE_FIRED &&
                                state != CaptureResult.FLASH_STATE_PARTIAL
                            ) {
                                // This runs on the camera callback thread, not the main thread.
                                onFlashMissed?.invoke(state)
                            }
                        }
                    }
                    val gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS)
                    val neutral = result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT)
                    Log.i(
                        TAG,
                        "still result frame ${result.frameNumber}: ${sample.label()} " +
                            "(sensor ISO $iso boost $boost) " +
                            "ae mode $aeMode requested " +
                            "${request.get(CaptureRequest.SENSOR_EXPOSURE_TIME)
                                ?.let { "1/%.0f".format(Locale.US, 1e9 / it) } ?: "-"} " +
                            "gains ${gains?.let {
                                "%.2f %.2f %.2f".format(Locale.US, it.red, it.greenEven, it.blue)
                            } ?: "-"} " +
                            "neutral ${neutral?.joinToString(" ") {
                                "%.3f".format(Locale.US, it.toDouble())
                            } ?: "-"}",
                    )
                }
                // Listeners hear only every sixth frame.
                if (frames++ % 6 == 0) onLive(sample)
            }
        }

    // Live auto-exposure readout: sensor exposure time and effective ISO
    // (including boost) from the most recent capture result.
    @Volatile var live: Exposure? = null
        private set
    /** The physical camera the logical camera reports as active. */
    @Volatile var activePhysical: String? = null
        private set
    /** Software boost applied on top of the sensor ISO, 100 = none. */
    @Volatile var liveBoost: Int = 100
        private set
    // Sensor side ISO before boost, the base for per-still noise scaling.
    @Volatile var liveSensorIso: Int = 0
        private set
    // HAL's ambient white point estimate, sensor space RGB.
    @Volatile private var liveNeutral: FloatArray? = null
    // Averaged noise profile (s, o) for the live gain, before ISO scaling.
    @Volatile private var liveNoise: Pair<Double, Double>? = null
    // Applied gains (R, Gr, Gb, B) and color transform.
    @Volatile private var liveGains: FloatArray? = null
    @Volatile private var liveCcm: FloatArray? = null
    @Volatile private var liveFocus: Float? = null
    @Volatile private var liveAfState: Int = -1
    @Volatile private var liveAwbMode: Int = -1
    @Volatile private var liveAwbState: Int = -1
    @Volatile private var liveFrameNs: Long = 0
    @Volatile private var liveAperture: Float? = null
    @Volatile private var liveFocal: Float? = null
    @Volatile var liveAeMode: Int = -1
        private set
    @Volatile var liveAeState: Int = -1
        private set
    // Fired with the reported flash state when a still asked for the flash but
    // the flash did not fire.
    @Volatile var onFlashMissed: ((Int) -> Unit)? = null

    @Volatile var onLive: (Exposure) -> Unit = {}

    val lensFocus: Float?
        get() = liveFocus
    val afState: Int
        get() = liveAfState
    val ambientNeutral: FloatArray?
        get() = liveNeutral

    /** When set, called instead of [apply] to push new settings. */
    var onSettings: (() -> Unit)? = null

    /**
     * Film rules: metering regions, film ISO, highlight protection and the fixed
     * color temperature only apply while this is on.
     */
    var filmRules: Boolean = false
    /**
     * AE metering pattern: 0 leaves it to the phone, 1 center-weighted, 2 spot
     * at the focus point. Applies in film rules mode only.
     */
    var metering: Int = 0
    /** Normalized [0,1] picture point of the focus, also the spot metering center. */
    var focusX: Double = 0.5
    var focusY: Double = 0.5
    /** Sensor orientation relative to the viewfinder, in degrees. */
    var sensorRotation: Int = 90
    /** Skips the lens shading map and tonemap overrides. */
    var plain: Boolean = false
    /** Leaves the tonemap to the HAL. */
    var systemTone: Boolean = false
    /** Drops request keys the device does not report support for. */
    var strict: Boolean = false
    /**
     * Steps the exposure down while the preview shows clipped highlights and
     * back up once they are clean.
     */
    var highlightProtect: Boolean = false
    private var lastHighlightStep = 0L
    /** Stops taken off the exposure compensation. */
    var under: Double = 0.0
    /** User exposure compensation, in stops. */
    var evStops: Double = 0.0
    /** Film ISO to shoot at; 0 leaves ISO to auto exposure. */
    var filmIso: Int = 0
    /** Set while the next still should fire the flash. */
    var flashShot: Boolean = false
        private set
    /** Torch strength in [0, 1], scaled to the torch strength max level by [fill]. */
    var steadyLight: Float? = null
    var torch = false
        private set
    /** Exposure held locked until [release]. */
    private var hold: Exposure? = null
    val held: Exposure?
        get() = hold
    private var frames = 0
    /** Fixed color temperature, applied through the calibration in film rules mode. */
    var fixedKelvin: Double? = null
    /** HAL AWB mode used while film rules are off. */
    var awbPreset: Int = CaptureRequest.CONTROL_AWB_MODE_AUTO
    // Manual focus distance in diopters; null keeps autofocus running.
    var focusDiopters: Float? = null
    /** Manual exposure; null leaves exposure to AE. */
    var manual: Exposure? = null
    // Index into 50 Hz, 60 Hz, off for CONTROL_AE_ANTIBANDING_MODE.
    var antibanding = 0
    // Current highlight protection offset, in stops.
    private var highlightBias = 0.0

    fun stillMetadata(still: Exposure?): Triple<FloatArray?, Float, Float> {
        val noise = liveNoise
        val base = liveSensorIso
        if (noise != null && base > 0) {
            // Noise scales with the still's gain relative to the live gain.
            val k = (still?.iso ?: base).toDouble() / base
            // The shot term scales with the gain ratio and the read term with its square. A still
            // at ISO 400 over a live ISO 100 gives k = 4, s × 4 and o × 16.
            return Triple(liveNeutral, (noise.first * k).toFloat(), (noise.second * k * k).toFloat())
        }
        // Before any noise profile or sensor ISO has arrived, the noise terms are zero.
        return Triple(liveNeutral, 0f, 0f)
    }

    fun armFlash(on: Boolean) {
        Log.i(TAG, "flash armed $on (${describe()})")
        flashShot = on
        push()
    }

    /** Calibrated neutral point (R/G, 1, B/G) of a light at the given temperature. */
    fun flashNeutral(kelvin: Double = 5500.0): FloatArray? {
        val cal = calibration?.takeIf { it.valid } ?: return null
        val (r, b) = cal.pointAt(kelvin)
        // The result is null unless both calibrated ratios are positive.
        return if (r > 0.0 && b > 0.0) floatArrayOf(r.toFloat(), 1f, b.toFloat()) else null
    }

    /** Hands the fully loaded request to the engine. */
    fun push() {
        // invoke() returns Unit, never null, so apply runs only while onSettings is unset.
        onSettings?.invoke()
            ?: apply(options())
    }

    fun onPreviewHighlights(clipped: Float) {
        if (filmRules && highlightProtect && manual == null && hold == null) {
            val now = System.currentTimeMillis()
            // Steps are at least 300 ms apart, so the bias can change at most about three times a
            // second.
            if (now - lastHighlightStep < 300) return
            val next = when {
                // Above 1.5 % clipped, exposure drops by 1/3 stop, never past −2 stops. Below 0.3
                // % it climbs back by 1/6 stop, never above 0. Between the two thresholds the bias
                // stays put, which keeps it from oscillating.
                clipped > 0.015f -> max(-2.0, highlightBias - 1.0 / 3.0)
                clipped < 0.003f && highlightBias < 0.0 -> min(0.0, highlightBias + 1.0 / 6.0)
                else -> highlightBias
            }
            if (next != highlightBias) {
                highlightBias = next
                lastHighlightStep = now
                push()
            }
            return
        }
        // The bias is reset only when film rules or protection are switched off. Under manual or
        // held exposure it is kept and resumes later.
        if (highlightBias != 0.0 && (!filmRules || !highlightProtect)) {
            highlightBias = 0.0
            push()
        }
    }

    /**
     * Derives the still exposure from the metered one: [underStops] stops less
     * light, optionally at the film ISO, with the shutter capped at the metered
     * time or 1/15 s and both values clamped to the sensor's ranges. Returns null
     * when the metered exposure can be used unchanged.
     */
    fun stillExposure(underStops: Double, raw: Boolean = false): Exposure? {
        val metered = manual ?: live ?: return null
        // The still is reshaped for film ISO only when the HAL cannot hold that ISO itself and
        // exposure is not manual.
        val needsIso = filmRules && filmIso > 0 && !isoPriority && manual == null
        // When RAW is shot from boosted live AE, the boost would not reach the RAW data, so the
        // exposure is re-derived without it.
        val boosted = raw && manual == null && liveBoost > 100
        // Null means the caller shoots at the metered exposure. That happens only with no
        // under-exposure, no film ISO to reach, and no RAW boost to fold back into real ISO.
        if (underStops <= 0.0 && !needsIso && !boosted) return null
        // Time is total / iso, so total is handled as time × ISO. With metered 40 ms at ISO 800,
        // film ISO 50 and no under-exposure, total is 3.2e10 and the wanted time is 640 ms. That
        // is over the 66.7 ms cap, so time becomes 66.7 ms and ISO is recomputed as 480 before
        // clamping.
        val total = metered.total * 2.0.pow(-underStops)
        var iso = if (needsIso) filmIso else metered.iso
        var time = total / iso
        // The cap never forces a shutter shorter than the metered one. A metered 1/10 s stays
        // allowed at 1/10 s, even though it is past 1/15 s.
        val longest = max(metered.timeNs.toDouble(), 66_666_666.0)
        if (time > longest) {
            time = longest
            iso = (total / time).roundToInt()
        }
        // Only the short end of the time range is enforced here. The ISO clamp that follows can
        // break time × ISO = total if it bites.
        time = max(time, (timeRange?.lower ?: 10_000L).toDouble())
        iso = iso.coerceIn(isoRange?.lower ?: 50, isoRange?.upper ?: 6400)
        return Exposure(time.toLong(), iso)
    }

    /** [base] with [stops] more light, shutter first up to 1/15 s, the rest as ISO. */
    fun longExposure(base: Exposure, stops: Double): Exposure {
        // With 1/60 s at ISO 100 and +3 stops, total grows 8×. The wanted 133 ms is cut to 66.7
        // ms, so ISO becomes 200.
        val total = base.total * 2.0.pow(stops)
        val longest = max(base.timeNs.toDouble(), 66_666_666.0)
        val time = min(total / base.iso, longest)
            .coerceAtMost((timeRange?.upper ?: Long.MAX_VALUE).toDouble())
        val iso = (total / time).roundToInt().coerceIn(isoRange?.lower ?: 50, isoRange?.upper ?: 6400)
        return Exposure(time.toLong(), iso)
    }

    fun hold(e: Exposure) {
        Log.i(TAG, "hold ${e.label()} (${describe()})")
        hold = e
        push()
    }

    fun release() {
        Log.i(TAG, "release (${describe()})")
        // Release also clears the torch and the armed flash, not only the held exposure.
        hold = null; torch = false; flashShot = false
        push()
    }

    fun lightTorch(on: Boolean) {
        Log.i(TAG, "torch $on (${describe()})")
        torch = on
        push()
    }

    /** White balance for a flash lit still: the ambient neutral point divided by the flash's. */
    fun flashWhite(flashKelvin: Double = 5500.0): FloatArray? {
        val cal = calibration?.takeIf { it.valid } ?: return null
        val ambient = liveNeutral ?: return null
        val (r, b) = cal.pointAt(flashKelvin)
        // The result is the ambient R/G and B/G each divided by the flash's. Ambient (0.5, 1, 0.8)
        // against a flash point (0.6, 0.7) gives (0.833, 1, 1.143).
        if (r <= 0.0 || b <= 0.0) return null
        return floatArrayOf(
            (ambient[0] / ambient[1] / r).toFloat(),
            1f,
            (ambient[2] / ambient[1] / b).toFloat(),
        )
    }

    /** Writes the exposure, white balance, focus and lens state into the shot log. */
    fun record(log: ShotLog) {
        val e = live
        val ex = "\u66dd\u5149\uff08\u62cd\u6444\u77ac\u95f4\u7684\u5b9e\u65f6\u6d4b\u5149\uff09"
        log.put(ex, "\u5b9e\u65f6\u66dd\u5149", e?.label())
        log.put(ex, "\u4f20\u611f\u5668 ISO / \u6570\u5b57\u589e\u76ca", "$liveSensorIso / ${liveBoost / 100.0}\u00d7")
        log.put(
            ex,
            "\u603b\u66dd\u5149\u91cf\uff08\u79d2\u00b7ISO\uff09",
            e?.let { "%.4f".format(Locale.US, it.total / 1e9) },
        )
        log.put(
            ex,
            "\u5e27\u65f6\u957f",
            if (liveFrameNs > 0L) "%.1f ms".format(Locale.US, liveFrameNs / 1e6) else null,
        )
        log.put(
            ex,
            "\u81ea\u52a8\u66dd\u5149\u6a21\u5f0f / \u72b6\u6001",
            "${aeModeName(liveAeMode)} / ${aeStateName(liveAeState)}",
        )
        log.put(ex, "\u66dd\u5149\u8865\u507f", "%+.1f EV".format(Locale.US, evStops))
        log.put(ex, "\u80f6\u7247\u6d4b\u5149\u89c4\u5219", filmRules)
        val meterings = listOf("\u624b\u673a\u667a\u80fd\u6d4b\u5149", "\u4e2d\u592e\u91cd\u70b9", "\u70b9\u6d4b\u5149")
        // An index outside the list is logged as the raw number.
        log.put(
            ex,
            "\u6d4b\u5149\u6a21\u5f0f",
            if (metering in meterings.indices) meterings[metering] else metering.toString(),
        )
        log.put(
            ex,
            "\u9ad8\u5149\u4fdd\u62a4 / \u5f53\u524d\u538b\u6697",
            ((if (highlightProtect) "\u5f00" else "\u5173") + " / %+.2f EV").format(Locale.US, highlightBias),
        )
        log.put(
            ex,
            "\u6309\u80f6\u7247 ISO",
            if (filmIso > 0) {
                "ISO $filmIso" + if (isoPriority) "\uff08HAL ISO \u4f18\u5148\uff09"
                else "\uff08\u91cd\u65b0\u5206\u914d\u5feb\u95e8/ISO\uff09"
            } else "\u5173",
        )
        val bands = listOf("50 Hz", "60 Hz", "\u5173")
        log.put(
            ex,
            "\u9632\u9891\u95ea",
            if (antibanding in bands.indices) bands[antibanding] else antibanding.toString(),
        )
        log.put(ex, "\u624b\u52a8\u66dd\u5149", manual?.label() ?: "\u5173")
        log.put(ex, "\u9501\u5b9a\u4e2d\u7684\u66dd\u5149", hold?.label() ?: "\u65e0")
        // The fastest time is shown as 1/x s and the longest in seconds. A lower bound of 10 µs
        // prints as 1/100000.
        val times = timeRange?.let {
            "1/%.0f \u2013 %.2f s".format(Locale.US, 1e9 / it.lower.toDouble(), it.upper.toDouble() / 1e9)
        }
        log.put(
            ex,
            "\u4f20\u611f\u5668 ISO \u8303\u56f4 / \u5feb\u95e8\u8303\u56f4",
            "${isoRange?.lower}\u2013${isoRange?.upper} / $times",
        )

        val wb = "\u767d\u5e73\u8861\uff08\u62cd\u6444\u77ac\u95f4\uff09"
        log.put(
            wb,
            "\u81ea\u52a8\u767d\u5e73\u8861\u6a21\u5f0f / \u72b6\u6001",
            "${awbModeName(liveAwbMode)} / ${awbStateName(liveAwbState)}",
        )
        log.put(wb, "\u5b9e\u65f6\u4e2d\u6027\u70b9 (R G B)", liveNeutral)
        log.put(wb, "\u5b9e\u65f6\u589e\u76ca (R Gr Gb B)", liveGains)
        val neutral = liveNeutral
        log.put(
            wb,
            "\u5b9e\u65f6\u589e\u76ca\u6298\u7b97\u8272\u6e29\u53c2\u8003",
            neutral?.let { "R/G %.3f  B/G %.3f".format(Locale.US, it[0] / it[1], it[2] / it[1]) },
        )
        log.put(wb, "\u8272\u5f69\u6821\u6b63\u77e9\u9635", liveCcm)
        log.put(
            wb,
            "\u56fa\u5b9a\u8272\u6e29",
            fixedKelvin?.let { "%.0f K".format(Locale.US, it) } ?: "\u65e0\uff08\u81ea\u52a8\uff09",
        )
        log.put(wb, "HAL \u767d\u5e73\u8861\u9884\u8bbe", awbModeName(awbPreset))
        log.put(
            wb,
            "\u4f20\u611f\u5668\u6807\u5b9a",
            if (calibration?.valid == true) "\u53ef\u7528" else "\u4e0d\u53ef\u7528",
        )
        log.put(wb, "\u95ea\u5149\uff085500K\uff09\u4e2d\u6027\u70b9", flashNeutral())
        log.put(
            wb,
            "\u566a\u58f0\u6a21\u578b\uff08\u5b9e\u65f6 s o\uff09",
            liveNoise?.let { "%.4g %.4g".format(Locale.US, it.first, it.second) },
        )

        val af = "\u5bf9\u7126"
        log.put(
            af,
            "\u5bf9\u7126\u8ddd\u79bb",
            liveFocus?.let {
                // Focus distance is in diopters, so its reciprocal gives meters. Zero is infinity.
                if (it > 0f) "%.2f \u5c48\u5149\u5ea6\uff08\u7ea6 %.2f m\uff09".format(Locale.US, it, 1 / it)
                else "\u65e0\u7a77\u8fdc"
            },
        )
        log.put(af, "\u5bf9\u7126\u72b6\u6001", afStateName(liveAfState))
        log.put(
            af,
            "\u624b\u52a8\u5bf9\u7126",
            focusDiopters?.let { "%.2f \u5c48\u5149\u5ea6".format(Locale.US, it) }
                ?: "\u5173\uff08\u81ea\u52a8\u5bf9\u7126\uff09",
        )
        log.put(
            af,
            "\u5bf9\u7126\u70b9\uff08\u53d6\u666f\u6846\u6bd4\u4f8b\uff09",
            "%.2f, %.2f".format(Locale.US, focusX, focusY),
        )

        val lens = "\u76f8\u673a\u4e0e\u955c\u5934"
        val aperture = liveAperture?.let { "f/%.2f".format(Locale.US, it) }
        val focal = liveFocal?.let { "%.2f mm".format(Locale.US, it) }
        log.put(lens, "\u5b9e\u65f6\u5149\u5708 / \u7126\u8ddd", "$aperture / $focal")
        log.put(
            lens,
            "\u95ea\u5149\u706f / \u624b\u7535\u6700\u9ad8\u6863",
            "${if (hasFlash) "\u6709" else "\u65e0"} / $torchMaxLevel",
        )
        log.put(lens, "\u4f20\u611f\u5668\u65b9\u5411\uff08\u76f8\u5bf9\u53d6\u666f\uff09", "$sensorRotation\u00b0")
    }

    private fun aeModeName(m: Int): String = when (m) {
        0 -> "\u5173\uff08\u624b\u52a8\uff09"
        1 -> "\u5f00"
        2 -> "\u5f00\u00b7\u81ea\u52a8\u95ea\u5149"
        3 -> "\u5f00\u00b7\u5f3a\u5236\u95ea\u5149"
        4 -> "\u5f00\u00b7\u9632\u7ea2\u773c"
        5 -> "\u5f00\u00b7\u5916\u63a5\u95ea\u5149"
        else -> m.toString()
    }

    private fun aeStateName(s: Int): String = when (s) {
        0 -> "\u672a\u542f\u52a8"
        1 -> "\u641c\u7d22"
        2 -> "\u5df2\u6536\u655b"
        3 -> "\u9501\u5b9a"
        4 -> "\u9700\u8981\u95ea\u5149"
        5 -> "\u9884\u95ea\u4e2d"
        else -> s.toString()
    }

    private fun awbModeName(m: Int): String = when (m) {
        0 -> "\u5173\uff08\u624b\u52a8\uff09"
        1 -> "\u81ea\u52a8"
        2 -> "\u767d\u70bd\u706f"
        3 -> "\u8367\u5149\u706f"
        4 -> "\u6696\u8367\u5149\u706f"
        5 -> "\u65e5\u5149"
        6 -> "\u9634\u5929"
        7 -> "\u9ec4\u660f"
        8 -> "\u9634\u5f71"
        else -> m.toString()
    }

    private fun awbStateName(s: Int): String = when (s) {
        0 -> "\u672a\u542f\u52a8"
        1 -> "\u641c\u7d22"
        2 -> "\u5df2\u6536\u655b"
        3 -> "\u9501\u5b9a"
        else -> s.toString()
    }

    private fun afStateName(s: Int): String = when (s) {
        0 -> "\u672a\u542f\u52a8"
        1 -> "\u88ab\u52a8\u626b\u63cf"
        2 -> "\u88ab\u52a8\u5bf9\u7126\u5b8c\u6210"
        3 -> "\u4e3b\u52a8\u626b\u63cf"
        4 -> "\u5bf9\u7126\u9501\u5b9a"
        5 -> "\u672a\u80fd\u5bf9\u7126\u9501\u5b9a"
        6 -> "\u88ab\u52a8\u672a\u5bf9\u7126"
        else -> s.toString()
    }

    fun describe(): String =
        "live ${live?.label() ?: "-"} boost $liveBoost ae mode $liveAeMode " +
            "state $liveAeState neutral ${liveNeutral?.joinToString(" ") { "%.3f".format(Locale.US, it) } ?: "-"} " +
            "noise ${liveNoise?.let { "%.3g %.3g".format(Locale.US, it.first, it.second) } ?: "-"}" +
            (hold?.let { " held ${it.label()}" } ?: "")

    /** Capture request options for the current state. */
    fun options(): CaptureRequestOptions {
        val b = CaptureRequestOptions.Builder()
        fill(object : RequestSink {
            override fun <T : Any> put(key: CaptureRequest.Key<T>, value: T): RequestSink {
                b.setCaptureRequestOption(key, value)
                return this
            }
        })
        return b.build()
    }

    /** Writes the complete request state into a capture request builder. */
    fun fill(builder: CaptureRequest.Builder) {
        fill(object : RequestSink {
            override fun <T : Any> put(key: CaptureRequest.Key<T>, value: T): RequestSink {
                builder.set(key, value)
                return this
            }
        })
    }

    /** Tells, in strict mode, whether the device supports a request key with a value. */
    private val accepts: (CaptureRequest.Key<*>, Any) -> Boolean by lazy {
        val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: IntArray(0)
        val manualSensor = caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
        val manualPost = caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)
        val tonemaps = chars.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES)
        val shading = chars.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES)
        val aeModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
        val antibandings = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)
        val awbModes = chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
        val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        val focusable = (chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) > 0f
        val priority = if (Build.VERSION.SDK_INT >= 36)
            chars.get(AE_PRIORITY_MODES) else null

        // An unknown list or a non-integer value counts as listed.
        fun listed(list: IntArray?, value: Any): Boolean =
            list == null || (value as? Int)?.let { list.contains(it) } ?: true

        val check: (CaptureRequest.Key<*>, Any) -> Boolean = { key, value ->
            when (key) {
                CaptureRequest.TONEMAP_MODE -> tonemaps != null && listed(tonemaps, value)
                CaptureRequest.TONEMAP_PRESET_CURVE ->
                    tonemaps != null && tonemaps.contains(CaptureRequest.TONEMAP_MODE_PRESET_CURVE)
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE ->
                    value == 0 || ((manualSensor || shading != null) && listed(shading, value))
                // AE off (value 0) also needs the manual sensor capability, even if the mode list
                // contains it.
                CaptureRequest.CONTROL_AE_MODE -> listed(aeModes, value) && !(value == 0 && !manualSensor)
                CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureRequest.SENSOR_FRAME_DURATION -> manualSensor
                // Sensitivity is also accepted when AE priority modes exist, since ISO priority
                // writes it with AE on.
                CaptureRequest.SENSOR_SENSITIVITY -> manualSensor || priority != null
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE -> listed(antibandings, value)
                CaptureRequest.CONTROL_AWB_MODE -> listed(awbModes, value)
                CaptureRequest.COLOR_CORRECTION_MODE,
                CaptureRequest.COLOR_CORRECTION_GAINS,
                CaptureRequest.COLOR_CORRECTION_TRANSFORM -> manualPost
                CaptureRequest.CONTROL_AF_MODE -> listed(afModes, value)
                CaptureRequest.LENS_FOCUS_DISTANCE -> focusable
                else ->
                    if (Build.VERSION.SDK_INT >= 36 && key == AE_PRIORITY_MODE)
                        listed(priority, value)
                    else true
            }
        }
        check
    }

    private fun fill(sink: RequestSink) {
        val filtered = object : RequestSink {
            override fun <T : Any> put(key: CaptureRequest.Key<T>, value: T): RequestSink {
                // In strict mode an unsupported key is dropped silently. A chained put after it
                // still runs, because the sink returns itself either way.
                if (!strict || accepts(key, value)) sink.put(key, value)
                return this
            }
        }
        if (!plain) {
            filtered.put(
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON,
            )
            if (!systemTone) {
                filtered.put(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_PRESET_CURVE)
                    .put(CaptureRequest.TONEMAP_PRESET_CURVE, CaptureRequest.TONEMAP_PRESET_CURVE_SRGB)
            }
        }
        // A held exposure wins over the manual one. Either one turns AE off, so compensation,
        // antibanding, metering regions and the flash AE mode are not written.
        val fixed = hold ?: manual
        if (fixed != null) {
            filtered.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                .put(CaptureRequest.SENSOR_SENSITIVITY, fixed.iso)
                .put(CaptureRequest.SENSOR_EXPOSURE_TIME, fixed.timeNs)
                .put(CaptureRequest.SENSOR_FRAME_DURATION, max(fixed.timeNs, 33_333_333L))
            // The lowest boost the device allows is requested, so the fixed ISO is not amplified
            // further after RAW.
            boostRange?.let { filtered.put(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, it.lower) }
        } else {
            filtered.put(
                CaptureRequest.CONTROL_AE_MODE,
                if (flashShot && hasFlash) CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                else CaptureRequest.CONTROL_AE_MODE_ON,
            )
            // The steps are the combined stops divided by the device step, then clamped. With +1
            // EV, 0.5 under, −1/3 highlight bias and a 1/3 step, 0.167 / 0.333 rounds to 1 step.
            val bias = evStops - under +
                if (filmRules) highlightBias else 0.0
            val range = compensationRange
            var steps = (bias / compensationStep).roundToInt()
            if (range != null) steps = steps.coerceIn(range.lower, range.upper)
            filtered.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps)
            filtered.put(
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                when (antibanding) {
                    // The index is 0 for 50 Hz and 1 for 60 Hz. Any other value turns antibanding
                    // off.
                    0 -> CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ
                    1 -> CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ
                    else -> CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF
                },
            )
            if (filmRules) {
                meteringRegion()?.let {
                    filtered.put(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(it))
                }
                // ISO is written here with AE still on, clamped to the sensor range, or to 50–6400
                // when the range is unknown.
                if (filmIso > 0 && isoPriority && Build.VERSION.SDK_INT >= 36) {
                    filtered.put(
                        AE_PRIORITY_MODE,
                        AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY,
                    ).put(
                        CaptureRequest.SENSOR_SENSITIVITY,
                        filmIso.coerceIn(isoRange?.lower ?: 50, isoRange?.upper ?: 6400),
                    )
                }
            }
        }
        // The torch overrides everything. An armed flash shot suppresses the steady light, so
        // FLASH_MODE is not forced to torch for that shot.
        val level = when {
            !hasFlash -> null
            torch -> 1f
            flashShot -> null
            else -> steadyLight
        }
        if (level != null) {
            filtered.put(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                torchMaxLevel > 1
            ) {
                // With a max level of 10, a strength of 0.5 gives level 5. A strength of 0 is
                // raised to level 1, so a non-null steadyLight always lights the torch.
                filtered.put(
                    CaptureRequest.FLASH_STRENGTH_LEVEL,
                    (level * torchMaxLevel).roundToInt().coerceIn(1, torchMaxLevel),
                )
            }
        }
        val kelvin = fixedKelvin
        val cal = calibration
        // The fixed temperature is used only with film rules on and a valid calibration. Otherwise
        // AWB runs, forced to auto under film rules and set to awbPreset without them.
        if (filmRules && kelvin != null && cal != null && cal.valid) {
            // Manual white balance from the calibrated neutral point and color
            // matrix at the fixed temperature.
            val (r, b) = cal.pointAt(kelvin)
            val ccm = cal.cameraToSrgb(kelvin)
            filtered.put(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
                .put(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                .put(
                    CaptureRequest.COLOR_CORRECTION_GAINS,
                    RggbChannelVector(
                        Calibration.clampGain(1.0 / r).toFloat(), 1f, 1f, Calibration.clampGain(1.0 / b).toFloat(),
                    ),
                )
                .put(
                    CaptureRequest.COLOR_CORRECTION_TRANSFORM,
                    ColorSpaceTransform(Array(9) {
                        // Matrix entries are stored with 1/10000 precision, so 1.23456 becomes
                        // 12346/10000.
                        Rational((ccm[it] * 10_000).roundToInt(), 10_000)
                    }),
                )
        } else {
            filtered.put(
                CaptureRequest.CONTROL_AWB_MODE,
                if (filmRules) CaptureRequest.CONTROL_AWB_MODE_AUTO else awbPreset,
            )
        }
        val diopters = focusDiopters
        if (diopters != null) {
            // Manual focus turns AF off. With null nothing is written, so the AF mode already on
            // the request stays in effect.
            filtered.put(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                .put(CaptureRequest.LENS_FOCUS_DISTANCE, diopters)
        }
    }

    /** Metering rectangle around a normalized picture point. */
    fun regionAt(u: Double, v: Double, half: Double = 0.06): MeteringRectangle? {
        val array = activeArray ?: return null
        val (sx, sy) = toSensor(u, v)
        // half is in normalized units, so the default 0.06 gives a box 12 % of the sensor wide and
        // high.
        val left = ((sx - half).coerceIn(0.0, 1.0) * array.width()).toInt()
        val top = ((sy - half).coerceIn(0.0, 1.0) * array.height()).toInt()
        val right = ((sx + half).coerceIn(0.0, 1.0) * array.width()).toInt()
        val bottom = ((sy + half).coerceIn(0.0, 1.0) * array.height()).toInt()
        return MeteringRectangle(left, top, maxOf(1, right - left),
            maxOf(1, bottom - top), 1000)
    }

    private fun meteringRegion(): MeteringRectangle? {
        val array = activeArray ?: return null
        // Metering is skipped without an active array, when the device allows no AE regions, or
        // when it is left to the phone.
        if (maxAeRegions < 1 || metering == 0) return null
        val (cx, cy) = if (metering == 2) toSensor(focusX, focusY) else 0.5 to 0.5
        // The center-weighted square spans 44 % of each sensor side. The spot spans 12 %, around
        // the focus point mapped to sensor space.
        val half = if (metering == 2) 0.06 else 0.22
        val x0 = ((cx - half).coerceIn(0.0, 1.0) * array.width()).toInt()
        val y0 = ((cy - half).coerceIn(0.0, 1.0) * array.height()).toInt()
        val x1 = ((cx + half).coerceIn(0.0, 1.0) * array.width()).toInt()
        val y1 = ((cy + half).coerceIn(0.0, 1.0) * array.height()).toInt()
        // Near an edge the clamp shrinks the box instead of shifting it. Width and height stay at
        // least 1, because a zero-size rectangle is not valid. 1000 is the maximum metering
        // weight.
        return MeteringRectangle(x0, y0, maxOf(1, x1 - x0), maxOf(1, y1 - y0), 1000)
    }

    // Normalized picture point to normalized sensor point for the declared sensor rotation.
    private fun toSensor(u: Double, v: Double): Pair<Double, Double> = when (sensorRotation) {
        // At 90°, picture point (0, 0), the top-left, maps to sensor (0, 1). Rotations other than
        // 90, 180 and 270 are treated as 0.
        90 -> v to 1 - u
        180 -> 1 - u to 1 - v
        270 -> 1 - v to u
        else -> u to v
    }

    companion object {
        private const val TAG = "FilmExposure"
    }
}
