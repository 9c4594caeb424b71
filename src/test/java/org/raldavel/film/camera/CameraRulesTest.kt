/*
 * Checks the camera's pure rules under Robolectric: 3×3 matrix maths and white adaptation, sensor
 * calibration, how FilmExposure turns its settings into CaptureRequestOptions, how still and long
 * exposures trade time against ISO, and what PreviewMeter reads from RGBA frames. FilmExposure is
 * built over a fake Characteristics map and a callback that appends every request it emits to a
 * list, so each test reads the newest request with last(). PreviewMeter is fed synthetic 256×192
 * frames filled with one byte value, so every expected number follows from that value alone.
 */
package org.raldavel.film.camera

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CaptureRequest as CR
import android.hardware.camera2.params.ColorSpaceTransform
import android.util.Range
import android.util.Rational
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    /**
     * Identity matrix, the expected product of a matrix and its inverse.
     */
    private val eye = Mat.diag(1.0, 1.0, 1.0)

    @Test fun matInvertsAndAdaptsWhites() {
        val m = doubleArrayOf(2.0, 1.0, 0.0, 0.0, 1.0, 3.0, 1.0, 0.0, 1.0)
        assertArrayEquals(eye, Mat.mul(Mat.invert(m)!!, m), 1e-9)
        // The second row is twice the first, so the determinant is zero and invert returns null.
        assertNull(Mat.invert(doubleArrayOf(1.0, 2.0, 3.0, 2.0, 4.0, 6.0, 0.0, 0.0, 1.0)))
        // Adapting the D50 white to D65 with the Bradford matrix must land on D65 to 1e-9.
        assertArrayEquals(Mat.d65, Mat.apply(Mat.bradford(Mat.d50, Mat.d65), Mat.d50), 1e-9)
    }

    @Test fun calibrationRendersTheLightsNeutralAsGrey() {
        // Nine numerator/denominator pairs: every odd slot is a denominator of 1, and only entries
        // 0, 4 and 8 have numerator 1, which gives an identity transform.
        val unit = ColorSpaceTransform(IntArray(18) { if (it % 2 == 1) 1 else if (it / 2 % 4 == 0) 1 else 0 })
        val cal = Calibration { mapOf(CC.SENSOR_COLOR_TRANSFORM1 to unit, CC.SENSOR_REFERENCE_ILLUMINANT1 to 21)[it] }
        // White-balanced camera white (1, 1, 1) under a 3200 K light comes out as sRGB white.
        assertArrayEquals(doubleArrayOf(1.0, 1.0, 1.0), Mat.apply(cal.cameraToSrgb(3200.0), doubleArrayOf(1.0, 1.0, 1.0)), 1e-3)
    }

    /**
     * Fake characteristics: a 4000×3000 active array, 1/3-EV compensation steps over -6..6, ISO
     * 50..3200, one AE region and a flash; any key missing from the map reads as null.
     */
    private fun exposure(sent: MutableList<CaptureRequestOptions>) = FilmExposure(object : Characteristics {
        private val m = mapOf(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE to Rect(0, 0, 4000, 3000),
            CC.CONTROL_AE_COMPENSATION_STEP to Rational(1, 3), CC.CONTROL_AE_COMPENSATION_RANGE to Range(-6, 6),
            CC.SENSOR_INFO_SENSITIVITY_RANGE to Range(50, 3200), CC.CONTROL_MAX_REGIONS_AE to 1, CC.FLASH_INFO_AVAILABLE to true,
            CC.CONTROL_AE_AVAILABLE_MODES to intArrayOf(0, 1, 3))
        @Suppress("UNCHECKED_CAST") override fun <T> get(key: CC.Key<T>): T? = m[key] as T?
    }, null) { sent += it }

    @Test fun filmExposureFillsTheRequest() {
        val sent = mutableListOf<CaptureRequestOptions>()
        val e = exposure(sent).apply { evStops = 1.0; filmRules = true; metering = 2; focusX = 0.25; focusY = 0.5 }
        e.armFlash(true)
        val o = sent.last()
        // One stop at 1/3 EV per step is 3 compensation steps.
        assertEquals(3, o.getCaptureRequestOption(CR.CONTROL_AE_EXPOSURE_COMPENSATION))
        assertEquals(CR.CONTROL_AE_MODE_ON_ALWAYS_FLASH, o.getCaptureRequestOption(CR.CONTROL_AE_MODE))
        val spot = o.getCaptureRequestOption(CR.CONTROL_AE_REGIONS)!![0].rect  // picture (0.25, 0.5) at 90° is sensor (0.5, 0.75)
        // Centre of the AE region: 0.5 × 4000 = 2000 and 0.75 × 3000 = 2250, within 1 px.
        assertEquals(2000f, spot.exactCenterX(), 1f); assertEquals(2250f, spot.exactCenterY(), 1f)
        // Holding a fixed exposure switches AE off, sends the ISO directly and leaves the
        // compensation key out of the request.
        e.hold(Exposure(10_000_000L, 400))
        assertEquals(CR.CONTROL_AE_MODE_OFF, sent.last().getCaptureRequestOption(CR.CONTROL_AE_MODE))
        assertEquals(400, sent.last().getCaptureRequestOption(CR.SENSOR_SENSITIVITY))
        assertNull(sent.last().getCaptureRequestOption(CR.CONTROL_AE_EXPOSURE_COMPENSATION))
    }

    @Test fun stillExposureTakesStopsOffAndCapsTheShutter() {
        val e = exposure(mutableListOf()).apply { manual = Exposure(40_000_000L, 800) }
        // A manual 40 ms at ISO 800 is the base; with zero stops to take off there is no separate
        // still exposure.
        assertNull(e.stillExposure(0.0))
        // One stop halves 40 ms to 20 ms and keeps ISO 800.
        assertEquals(Exposure(20_000_000L, 800), e.stillExposure(1.0))
        // Three stops over 1/60 s at ISO 100 is 8× the light: the time grows 4× to 66,666,666 ns
        // and the ISO doubles to 200, so the shutter stops short of the full 133 ms.
        assertEquals(Exposure(66_666_666L, 200), e.longExposure(Exposure(16_666_667L, 100), 3.0))
    }

    /**
     * Fake RGBA frame: one plane at 4 bytes per pixel with 1024-byte rows, every byte set to v; a
     * fresh buffer is built on each getBuffer call.
     */
    private fun frame(v: Int) = object : ImageProxy {
        override fun close() {}
        override fun getWidth() = 256
        override fun getHeight() = 192
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(256 * 192 * 4) { v.toByte() })
            override fun getRowStride() = 256 * 4
        })
    }

    @Test fun previewMeterMeasuresKeyClippingAndHistogram() {
        val m = PreviewMeter()
        var hist: PreviewMeter.Histogram? = null
        var clipped = -1f
        m.onHistogram = { hist = it }
        m.onHighlights = { clipped = it }
        m.analyze(frame(128))
        // 0.2158 is 128/255 converted from sRGB to linear light.
        assertEquals(0.2158f, m.key, 0.001f)
        assertEquals(0f, clipped)
        // Every sampled pixel falls in bin 32; 128 × 96 is a quarter of the 256 × 192 frame.
        assertEquals(128 * 96, hist!!.luma[32])
        m.analyze(frame(255)); m.analyze(frame(255))
        assertEquals(0f, m.clipped)  // frames between the measured ones are skipped
        // The fourth frame is the next one measured, so the all-white content now reads as fully
        // clipped.
        m.analyze(frame(255))
        assertEquals(1f, m.clipped); assertEquals(1f, m.highlight)
    }
}
