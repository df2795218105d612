package com.talvenia.app.gaming

import com.uber.h3core.H3Core

/**
 * BFS outward from the deployment-zone hex, claiming cells inside the polygon
 * until [HexCredit.count] cells are claimed. From ring 10 on, stops early when
 * no cell of a ring lies inside the polygon.
 *
 * Order: centre -> ring 1 -> ring 2 -> ... -> ring k.
 * Within a ring, iterate H3's gridRingUnsafe order.
 */
class DeploymentZoneAllocator(
    private val h3: H3Core = H3Core.newInstance(),
) {
    /** Hard ceiling on rings searched. */
    private val maxRings: Int = 30

    fun allocate(
        credit: HexCredit,
        zone: DeploymentZone,
        polygon: CrewPolygon,
    ): List<H3Cell> {
        // Also keeps a negative count away from the ArrayList capacity, which would throw.
        if (credit.count <= 0) return emptyList()
        val claimed = ArrayList<H3Cell>(credit.count)

        // Inclusive range, so up to 31 rings counting the centre.
        for (ring in 0..maxRings) {
            val ringCells = if (ring == 0) {
                listOf(zone.cell.index)
            } else {
                h3.gridRingUnsafe(zone.cell.index, ring)
            }
            for (cellId in ringCells) {
                // Checked before each cell, so the result never exceeds credit.count.
                if (claimed.size >= credit.count) return claimed
                // A hex counts only if its centre is inside; edge hexes may be skipped.
                val centre = h3.cellToLatLng(cellId)
                if (polygon.contains(LatLng(centre.lat, centre.lng))) {
                    claimed += H3Cell(cellId)
                }
            }
            // Stop when no cell of a mid-range ring lies inside the polygon.
            if (ring >= 10 && ringCells.none { cellId ->
                    val c = h3.cellToLatLng(cellId); polygon.contains(LatLng(c.lat, c.lng))
                }) return claimed
        }
        // Hit maxRings; return what we have (don't hang the caller).
        return claimed
    }
}
