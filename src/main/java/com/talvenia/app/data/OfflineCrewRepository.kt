package com.talvenia.app.data

/** Offline demo stand-in: no crews, and joining always fails. */
object OfflineCrewRepository : CrewRepository {
    override suspend fun loadGeoCrews(): List<CrewRecord> = emptyList()
    /**
     * The query is ignored and nothing is ever found.
     */
    override suspend fun searchCrews(q: String): List<CrewRecord> = emptyList()
    /**
     * Joining reports an Error result.
     */
    override suspend fun joinCrew(crewId: String): CrewRepository.JoinResult =
        CrewRepository.JoinResult.Error("Demo mode — sign in to join a crew.")
}
