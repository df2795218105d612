package com.talvenia.app.gaming

/** Plain pair for point-in-polygon checks; conversion to com.talvenia.app.gaming.LatLng is trivial. */
data class LatLng(val lat: Double, val lng: Double)
