package com.talvenia.app.gaming

/**
 * Normalised representation of a finished gaming session, flattened into a
 * uniform shape regardless of provider.
 */
data class NormalisedSession(
    val provider: Provider,
    val game: Game,
    val externalMatchId: String,
    val startedAtEpochSeconds: Long,
    val durationSeconds: Int,
    val outcome: Outcome,
    val isMvp: Boolean = false,
    val isAfk: Boolean = false,
    val crewmatesOnSameTeam: Int = 0,
)
