/*
 * Turns a session and the user's history into a HexCredit without side effects. Guards run in a
 * fixed order, and the first one that trips returns a zero count with that single reason.
 * Otherwise a win or loss base is scaled by the MVP, AFK and co-queue factors, floored, and
 * clipped to the remaining daily headroom.
 */
package com.talvenia.app.gaming

import kotlin.math.floor

/**
 * Pure function: (session, userHistory) -> HexCredit.
 */
object HexCreditCalculator {

    const val DAILY_CAP: Int = 12
    const val SMURF_WINS_THRESHOLD: Int = 5
    const val SMURF_ACCOUNT_AGE_DAYS: Int = 7
    const val MATCH_LENGTH_FLOOR_SECONDS: Int = 300

    private const val WIN_BASE = 3
    private const val LOSS_BASE = 1
    private const val MVP_MULT = 1.5
    private const val AFK_MULT = 0.5
    private const val CO_QUEUE_MULT = 1.25

    fun calculate(session: NormalisedSession, history: UserHistory): HexCredit {
        // The anti-cheat check runs first, so a flagged user gets UnderReview even when later
        // guards would also trip.
        if (history.antiCheatFlagged) return zeroed(Reason.UnderReview)
        if (session.outcome == Outcome.DRAW || session.outcome == Outcome.INVALID) {
            return zeroed(Reason.MatchInvalid)
        }
        if (session.durationSeconds < MATCH_LENGTH_FLOOR_SECONDS) {
            return zeroed(Reason.MatchTooShort)
        }
        if (history.accountAgeDays < SMURF_ACCOUNT_AGE_DAYS &&
            history.winsLast7Days >= SMURF_WINS_THRESHOLD) {
            return zeroed(Reason.SmurfSuspected)
        }
        // Returning here keeps the remaining headroom below positive, so the clip never yields a
        // negative count.
        if (history.dailyHexesEarnedToday >= DAILY_CAP) {
            return zeroed(Reason.DailyCap)
        }

        val baseline = if (session.outcome == Outcome.WIN) WIN_BASE else LOSS_BASE
        val baselineReason = if (session.outcome == Outcome.WIN) Reason.Win else Reason.Loss
        val reasons = mutableListOf(baselineReason)
        val multipliers = mutableListOf<Multiplier>()
        // For example, an MVP win with a crewmate gives 3 × 1.5 × 1.25 = 5.625, which floors to 5,
        // while an AFK loss gives 0.5, which floors to 0.
        var n = baseline.toDouble()

        if (session.isMvp) {
            n *= MVP_MULT
            multipliers += Multiplier(Reason.Mvp, MVP_MULT)
            reasons += Reason.Mvp
        }
        if (session.isAfk) {
            n *= AFK_MULT
            multipliers += Multiplier(Reason.Afk, AFK_MULT)
            reasons += Reason.Afk
        }
        if (session.outcome == Outcome.WIN && session.crewmatesOnSameTeam >= 1) {
            n *= CO_QUEUE_MULT
            multipliers += Multiplier(Reason.CoQueueBonus, CO_QUEUE_MULT)
            reasons += Reason.CoQueueBonus
        }

        val floored = floor(n).toInt()
        val remainingHeadroom = DAILY_CAP - history.dailyHexesEarnedToday
        // With 10 hexes earned today the headroom is 2, so a floored 5 becomes 2 and DailyCap is
        // appended after the earlier reasons.
        val finalCount = if (floored > remainingHeadroom) {
            reasons += Reason.DailyCap
            remainingHeadroom
        } else {
            floored
        }
        return HexCredit(count = finalCount, multipliers = multipliers, reasons = reasons)
    }

    private fun zeroed(reason: Reason): HexCredit =
        HexCredit(count = 0, multipliers = emptyList(), reasons = listOf(reason))
}
