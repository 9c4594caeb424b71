/*
 * Adds a back-facing camera with id "0" to Robolectric's CameraManager, sets the characteristics
 * the app reads, and grants the camera permission.
 */
package org.raldavel.film

import android.Manifest
import android.app.Application
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Registers (once) a back camera "0" as the device gives it: RAW capable, with the stream sizes and ranges the app reads. */
object TestCamera {
    fun register(app: Application) {
        val manager = app.getSystemService(CameraManager::class.java)
        // Registers only once per process, so tests that start the camera more than once do not
        // add it twice.
        if ("0" in manager.cameraIdList) return
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(cc)
        s.set(CC.LENS_FACING, CC.LENS_FACING_BACK)
        // The 90° orientation is the sensor rotation the app's preview and capture code reads.
        s.set(CC.SENSOR_ORIENTATION, 90)
        // The RAW, manual sensor and manual post-processing capabilities.
        s.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_RAW,
            CC.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, CC.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING))
        // RAW output at 4000x3000, matching the active array set below, and YUV output at 640x480.
        // The last size is added without a format.
        s.set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.RAW_SENSOR, Size(4000, 3000))
            .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
            .addOutputSize(Size(1440, 1080)).build())
        s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        // 50 to 6400 spans the same ISO steps as the app's ISO list.
        s.set(CC.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 6400))
        // In nanoseconds: 10 µs to 1 s. That covers the 1/8000 s to 1 s range of the app's shutter
        // list.
        s.set(CC.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(10_000L, 1_000_000_000L))
        s.set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        // ±6 steps of 1/3 give ±2 EV of exposure compensation.
        s.set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        s.set(CC.CONTROL_MAX_REGIONS_AE, 1)
        s.set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(0.6f, 10f))
        s.set(CC.FLASH_INFO_AVAILABLE, true)
        s.set(CC.CONTROL_AE_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3))
        shadowOf(manager).addCamera("0", cc)
        // Granted here, so a test that wants the permission denied has to deny it after this call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }
}
