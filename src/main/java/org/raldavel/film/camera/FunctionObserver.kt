/*
 * Wraps a one-argument lambda as a lifecycle Observer that forwards each change to it; equality
 * and hashing follow the wrapped function, so wrappers of the same lambda compare equal.
 */
package org.raldavel.film.camera

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** 把 lambda 适配成 Observer；equals / hashCode 跟随被包装的函数。 */
internal class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) = function(value)
    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Matches any Observer that is also a FunctionAdapter with an equal delegate, not only
     * FunctionObserver instances.
     */
    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode() = getFunctionDelegate().hashCode()
}
