package com.talvenia.app.data

/**
 * Loads and searches crews, and lets the user join one.
 */
interface CrewRepository {
    sealed interface JoinResult {
        data object Ok : JoinResult
        data class Error(val message: String) : JoinResult
    }

    /** Crews with their turf polygons. */
    suspend fun loadGeoCrews(): List<CrewRecord>

    /** Crews matching the search text [q]. */
    suspend fun searchCrews(q: String): List<CrewRecord>

    /**
     * The outcome comes back as JoinResult: Ok, or Error carrying a message.
     */
    suspend fun joinCrew(crewId: String): JoinResult
}
