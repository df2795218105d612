/*
 * Tests whether a lat/lng point lies inside the outer ring using even-odd ray casting, with
 * latitude as y and longitude as x; square builds a four-corner axis-aligned ring.
 */
package com.talvenia.app.gaming

/** Polygon in lat/lng degrees. Outer ring only. */
data class CrewPolygon(
    val outerRing: List<LatLng>,
) {
    /** Ray-casting algorithm. */
    fun contains(point: LatLng): Boolean {
        // A ring with fewer than three vertices encloses no area, so every point reports outside.
        if (outerRing.size < 3) return false
        var inside = false
        // j trails i by one vertex and starts at the last one, so the closing edge from last to
        // first is also tested.
        var j = outerRing.size - 1
        for (i in outerRing.indices) {
            val vi = outerRing[i]
            val vj = outerRing[j]
            // Edge crosses the horizontal line at this lat; toggle.
            if ((vi.lat > point.lat) != (vj.lat > point.lat)) {
                // The check above ensures the two latitudes differ, so this division never divides
                // by zero; for example, edge (0,0)-(2,2) at point lat 1 gives 1.
                val xIntersect = (vj.lng - vi.lng) * (point.lat - vi.lat) / (vj.lat - vi.lat) + vi.lng
                if (point.lng < xIntersect) {
                    inside = !inside
                }
            }
            j = i
        }
        return inside
    }

    companion object {
        /** Axis-aligned square around a centre point. */
        fun square(centerLat: Double, centerLng: Double, halfSideDeg: Double): CrewPolygon =
            CrewPolygon(listOf(
                LatLng(centerLat - halfSideDeg, centerLng - halfSideDeg),
                LatLng(centerLat - halfSideDeg, centerLng + halfSideDeg),
                LatLng(centerLat + halfSideDeg, centerLng + halfSideDeg),
                LatLng(centerLat + halfSideDeg, centerLng - halfSideDeg),
            ))
    }
}
