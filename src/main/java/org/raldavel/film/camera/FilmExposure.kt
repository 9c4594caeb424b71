package org.raldavel.film.camera

private const val TAG = "FilmExposure"
