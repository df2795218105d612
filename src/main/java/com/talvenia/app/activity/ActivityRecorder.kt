package com.talvenia.app.activity

import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A recorded activity: its mode, start and GPS samples. */
object ActivityRecorder {

    enum class Mode { WALK, RUN, RIDE }

    data class Sample(val lat: Double, val lng: Double)

    data class Session(
        val mode: Mode,
        val startedAt: Instant,
        val samples: List<Sample>,
    ) {
        /** Length of the path over its samples, in metres (great-circle distance per leg). */
        val distanceMeters: Double
            get() = samples.zipWithNext { a, b -> metresBetween(a, b) }.sum()
    }

    private const val EARTH_RADIUS_M = 6_371_000.0

    private fun metresBetween(a: Sample, b: Sample): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }
}
