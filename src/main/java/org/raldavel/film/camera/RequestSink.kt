package org.raldavel.film.camera

import android.hardware.camera2.CaptureRequest

/** Anything that accepts capture-request settings. */
interface RequestSink {
    /**
     * Returning a RequestSink lets puts be chained.
     */
    fun <T : Any> put(key: CaptureRequest.Key<T>, value: T): RequestSink
}
