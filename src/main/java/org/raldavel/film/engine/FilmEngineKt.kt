/*
 * Holds a top-level exposure constant, visible to Java as FilmEngineKt.
 */
@file:JvmName("FilmEngineKt")

package org.raldavel.film.engine

const val REFERENCE_EXPOSURE = -1f
