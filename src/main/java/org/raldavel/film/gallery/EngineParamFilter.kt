/*
 * Turns the companion's engineParam check into a (Setting) -> Boolean predicate object.
 */
package org.raldavel.film.gallery

import org.raldavel.film.settings.Setting

private class EngineParamFilter(private val receiver: TuneActivity.Companion) : (Setting) -> Boolean {
    override fun invoke(setting: Setting) = receiver.engineParam(setting)
}
