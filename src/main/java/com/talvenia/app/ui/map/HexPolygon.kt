package com.talvenia.app.ui.map

import androidx.compose.ui.graphics.Color
import com.talvenia.app.data.MockData
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Builds a single GeoJSON FeatureCollection from mock hexes. Each hex is an
// approximate regular 6-vertex polygon with an 80 m edge around its center.
//
// Longitude offsets are corrected by 1/cos(lat) so the cells keep their size
// in world meters at the hex's latitude.

private const val EARTH_RADIUS_M = 6_371_000.0

private fun hexCoordinates(
    centerLat: Double,
    centerLng: Double,
    edgeMeters: Double = 80.0,
): List<DoubleArray> {
    // cosLat nears 0 close to the poles, so dLng grows without bound there.
    val cosLat = cos(Math.toRadians(centerLat))
    return (0 until 6).map { i ->
        val angleRad = Math.toRadians((i * 60.0) + 30.0) // pointy-top
        val dx = edgeMeters * cos(angleRad)
        val dy = edgeMeters * sin(angleRad)
        // Meters to degrees: for example, 69.3 m / 6,371,000 m × 57.30 ≈ 0.00062°.
        val dLat = (dy / EARTH_RADIUS_M) * (180.0 / PI)
        val dLng = (dx / EARTH_RADIUS_M) * (180.0 / PI) / cosLat
        // Stored as [lng, lat] to match GeoJSON order.
        doubleArrayOf(centerLng + dLng, centerLat + dLat)
    }.let { ring -> ring + listOf(ring.first()) } // close the ring
}

private fun Color.toHex(): String {
    // Channels are floats in 0..1. For example, 0.5 × 255 truncates to 127; the clamp bounds
    // out-of-range values.
    val r = (red * 255).toInt().coerceIn(0, 255)
    val g = (green * 255).toInt().coerceIn(0, 255)
    val b = (blue * 255).toInt().coerceIn(0, 255)
    return "#%02x%02x%02x".format(r, g, b)
}

fun buildMockHexGeoJson(): String {
    // hoursOld is capped at 72, so opacity runs from 1.0 down to 0.45. For example, 36h gives
    // 0.725.
    val features = MockData.mockHexes.joinToString(",") { hex ->
        val ring = hexCoordinates(hex.centerLat, hex.centerLng)
        val coords = ring.joinToString(",") { "[${it[0]},${it[1]}]" }
        // Decay opacity: fresh hexes (0h old) full opacity, decaying linearly to 0.45 over 72h.
        val decayOpacity = 1.0 - (hex.hoursOld.coerceAtMost(72) / 72.0) * 0.55
        """
        {
          "type": "Feature",
          "properties": {
            "color": "${hex.crew.color.toHex()}",
            "crew": "${hex.crew.name}",
            "opacity": $decayOpacity
          },
          "geometry": { "type": "Polygon", "coordinates": [[$coords]] }
        }
        """.trimIndent()
    }
    return """{"type":"FeatureCollection","features":[$features]}"""
}
