/*
 * Supplies fixed sample data for a map of crew-owned hexes around Sibiu: six crews, sixteen hex
 * centres each tied to a crew and an age in hours, one set of session figures, a rival score list
 * and a starting camera position. All values are built once, when the object is first used, and
 * nothing here changes them afterwards.
 */
package com.talvenia.app.data

import androidx.compose.ui.graphics.Color
import com.talvenia.app.ui.theme.Tokens

/**
 * Hardcoded Sibiu-center mock data.
 *
 * Coordinates are lat/lon pairs around the Sibiu center.
 */
object MockData {

    /**
     * Being a data class, two crews with equal id, name and color compare equal; the hexes below
     * reuse the shared instances.
     */
    data class Crew(val id: String, val name: String, val color: Color)

    /** One crew's owned hex. */
    data class HexClaim(val h3Index: String, val crew: Crew, val claimedHoursAgo: Int)

    /** Hex centred at a lat/lng, owned by a crew, last claimed [hoursOld] hours ago. */
    data class HexPolygon(
        val centerLat: Double,
        val centerLng: Double,
        val crew: Crew,
        val hoursOld: Int,
    )

    data class SessionStats(val hexesToday: Int, val crewScore: Int, val streakDays: Int)

    /**
     * This crew takes the general mint accent, while each other crew has its own color token.
     */
    val sibiuHilltop = Crew("hilltop", "Sibiu Hilltop", Tokens.AccentMint)
    val cibinWolves = Crew("wolves", "Cibin Wolves", Tokens.CibinWolves)
    val astraFoxes = Crew("foxes", "Astra Foxes", Tokens.AstraFoxes)
    val strandSailors = Crew("sailors", "Strand Sailors", Tokens.StrandSailors)
    val lowerLarks = Crew("larks", "Lower Larks", Tokens.LowerLarks)
    val towerMagpies = Crew("magpies", "Tower Magpies", Tokens.TowerMagpies)

    /**
     * Keeps declaration order; all six crews appear once.
     */
    val allCrews = listOf(sibiuHilltop, cibinWolves, astraFoxes, strandSailors, lowerLarks, towerMagpies)

    // Hexes around the Sibiu centre, grouped by owning crew.
    val mockHexes: List<HexPolygon> = listOf(
        HexPolygon(45.7960, 24.1180, sibiuHilltop, 4),
        HexPolygon(45.7955, 24.1210, sibiuHilltop, 2),
        HexPolygon(45.7948, 24.1248, sibiuHilltop, 12),
        HexPolygon(45.7935, 24.1198, sibiuHilltop, 22),
        HexPolygon(45.7930, 24.1228, sibiuHilltop, 36),
        HexPolygon(45.7918, 24.1210, sibiuHilltop, 50),
        HexPolygon(45.7975, 24.1232, sibiuHilltop, 58),
        HexPolygon(45.8010, 24.1180, cibinWolves, 6),
        HexPolygon(45.8005, 24.1220, cibinWolves, 16),
        HexPolygon(45.7995, 24.1255, cibinWolves, 26),
        HexPolygon(45.7955, 24.1330, astraFoxes, 8),
        HexPolygon(45.7942, 24.1360, astraFoxes, 18),
        HexPolygon(45.7890, 24.1150, strandSailors, 14),
        HexPolygon(45.7878, 24.1180, strandSailors, 32),
        HexPolygon(45.7888, 24.1240, lowerLarks, 22),
        HexPolygon(45.7960, 24.1090, towerMagpies, 40),
    )

    /**
     * The crewScore of 1840 is above every score in topRivals.
     */
    val sessionStats = SessionStats(
        hexesToday = 7,
        crewScore = 1840,
        streakDays = 3,
    )

    /**
     * Pairs each rival crew with a score, listed from highest, 1612, to lowest, 980.
     */
    val topRivals = listOf(
        cibinWolves to 1612,
        astraFoxes to 1208,
        strandSailors to 980,
    )

    /** Sibiu centre coordinates and zoom level. */
    const val SIBIU_LAT = 45.7944
    const val SIBIU_LNG = 24.1213
    /**
     * The zoom is a Double, not an Int, so it can be passed on without conversion.
     */
    const val SIBIU_ZOOM = 13.0
}
