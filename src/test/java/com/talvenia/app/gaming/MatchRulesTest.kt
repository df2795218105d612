/*
 * Tests the pure match rules with no backend. HexCreditCalculator turns a normalised session plus
 * the user's history into a hex count with reasons and multipliers. DeploymentZoneAllocator places
 * that many H3 cells inside a crew polygon, starting at the deployment cell and working outward.
 * The helpers default every field to a plain case, so each test changes only what it checks.
 */
package com.talvenia.app.gaming

import com.uber.h3core.H3Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** JOB 22: hex credit for a match, and where the credited hexes land. */
class MatchRulesTest {
    /**
     * Defaults to a 30-minute match with no MVP, no AFK and no crewmates.
     */
    private fun session(outcome: Outcome, seconds: Int = 1_800, mvp: Boolean = false, afk: Boolean = false, crewmates: Int = 0) =
        NormalisedSession(Provider.STEAM, Game.CS2, "m1", 0, seconds, outcome, mvp, afk, crewmates)

    /**
     * Defaults to a 100-day-old, unflagged account with nothing credited today.
     */
    private fun history(today: Int = 0, ageDays: Int = 100, wins: Int = 0, flagged: Boolean = false) =
        UserHistory(today, ageDays, wins, flagged)

    @Test
    fun aWinWithMvpAndCrewmatesEarnsFiveHexes() {
        // A plain win earns 3 (see creditRules). 3 × 1.5 × 1.25 is 5.625, and the expected count
        // is 5.
        val credit = HexCreditCalculator.calculate(session(Outcome.WIN, mvp = true, crewmates = 1), history())
        assertEquals(5, credit.count)
        assertEquals(listOf(Reason.Win, Reason.Mvp, Reason.CoQueueBonus), credit.reasons)
        assertEquals(listOf(Multiplier(Reason.Mvp, 1.5), Multiplier(Reason.CoQueueBonus, 1.25)), credit.multipliers)
    }

    @Test
    fun zeroingReasonsInOrder() {
        // Each zeroing case must give a count of 0 with exactly one reason.
        fun reason(s: NormalisedSession, h: UserHistory) = HexCreditCalculator.calculate(s, h).let { assertEquals(0, it.count); it.reasons.single() }
        // A flag outranks everything else, including a 10-second draw.
        assertEquals(Reason.UnderReview, reason(session(Outcome.DRAW, seconds = 10), history(flagged = true)))
        assertEquals(Reason.MatchInvalid, reason(session(Outcome.INVALID, seconds = 10), history()))
        assertEquals(Reason.MatchTooShort, reason(session(Outcome.WIN, seconds = 299), history()))
        // A 6-day-old account with 5 wins counts as a suspected smurf, while creditRules shows a
        // 1-day account with 4 wins still earns.
        assertEquals(Reason.SmurfSuspected, reason(session(Outcome.WIN), history(ageDays = 6, wins = 5)))
        assertEquals(Reason.DailyCap, reason(session(Outcome.WIN), history(today = 12)))
    }

    @Test
    fun creditRules() {
        // A young account with few wins still earns; co-queue counts only on wins; an AFK loss floors to 0.
        assertEquals(3, HexCreditCalculator.calculate(session(Outcome.WIN), history(ageDays = 1, wins = 4)).count)
        assertEquals(listOf(Reason.Loss), HexCreditCalculator.calculate(session(Outcome.LOSS, crewmates = 3), history()).reasons)
        assertEquals(0, HexCreditCalculator.calculate(session(Outcome.LOSS, afk = true), history()).count)
        // The daily cap trims the credit to the headroom left.
        val capped = HexCreditCalculator.calculate(session(Outcome.WIN, mvp = true, crewmates = 1), history(today = 10))
        // Twelve hexes a day zero the credit (see zeroingReasonsInOrder). With 10 already taken,
        // the 5 earned are cut to the remaining 2.
        assertEquals(2, capped.count)
        assertEquals(Reason.DailyCap, capped.reasons.last())
    }

    private val h3 = H3Core.newInstance()
    /**
     * A resolution-9 cell at the same point that the test polygons are centred on.
     */
    private val centre = h3.latLngToCell(45.7944, 24.1213, 9)

    @Test
    fun allocationFillsThePolygonFromTheDeploymentHexOutward() {
        val polygon = CrewPolygon.square(45.7944, 24.1213, 0.01)
        // Seven cells fill the deployment cell plus its first ring.
        val cells = DeploymentZoneAllocator(h3).allocate(HexCredit(7, emptyList(), listOf(Reason.Win)), DeploymentZone(H3Cell(centre)), polygon)
        assertEquals(7, cells.size)
        assertEquals(centre, cells.first().index)
        assertEquals(cells.toSet().size, cells.size)
        // Every cell after the first lies exactly one step from the centre, so the centre cell's
        // ring is filled before any farther cells.
        assertTrue(cells.drop(1).all { h3.gridDistance(centre, it.index) == 1L })
        // Each cell's centre must lie inside the polygon.
        assertTrue(cells.all { h3.cellToLatLng(it.index).let { c -> polygon.contains(LatLng(c.lat, c.lng)) } })
    }

    @Test
    fun allocationRules() {
        val zone = DeploymentZone(H3Cell(centre))
        val allocator = DeploymentZoneAllocator(h3)
        // A zero credit places no cells.
        assertTrue(allocator.allocate(HexCredit(0, emptyList(), listOf(Reason.Loss)), zone, CrewPolygon.square(45.7944, 24.1213, 0.01)).isEmpty())
        // A polygon that no ring reaches yields nothing, and the search stops.
        assertTrue(allocator.allocate(HexCredit(3, emptyList(), listOf(Reason.Win)), zone, CrewPolygon.square(10.0, 10.0, 0.01)).isEmpty())
        // Fewer than three vertices enclose nothing.
        assertTrue(!CrewPolygon(listOf(LatLng(0.0, 0.0), LatLng(1.0, 1.0))).contains(LatLng(0.5, 0.5)))
    }
}
