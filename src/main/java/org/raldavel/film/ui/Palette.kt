package org.raldavel.film.ui

/**
 * Colour set for one UI theme; [light] marks a light scheme.
 */
class Palette(
    val name: String,
    val bg: Int, val surface: Int, val surface2: Int,
    val hairline: Int, val text: Int, val text2: Int, val text3: Int,
    val accent: Int, val onAccent: Int, val scrim: Int, val light: Boolean = false,
)
