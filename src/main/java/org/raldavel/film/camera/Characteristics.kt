/*
 * Typed lookup of static camera properties by key; the result may be null.
 */
package org.raldavel.film.camera

import android.hardware.camera2.CameraCharacteristics

/**
 * 按键读取相机特性的抽象。
 */
interface Characteristics {
    fun <T> get(key: CameraCharacteristics.Key<T>): T?
}
