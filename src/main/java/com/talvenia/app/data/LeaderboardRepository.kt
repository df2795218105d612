/*
 * Fetches crew leaderboard rows from a Supabase view, highest active hex count first, on the IO
 * dispatcher, and returns an empty list when no client exists or the request fails.
 */
package com.talvenia.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class LeaderboardRepository {

    /**
     * Each field maps one snake_case column of the view.
     */
    @Serializable
    data class Row(
        @SerialName("crew_id") val crewId: String,
        @SerialName("crew_name") val crewName: String,
        @SerialName("crew_color") val crewColor: String,
        @SerialName("active_hex_count") val activeHexCount: Int
    )

    suspend fun load(): List<Row> = withContext(Dispatchers.IO) {
        /**
         * With no client configured, no request is made.
         */
        val client = SupabaseRoot.client ?: return@withContext emptyList()
        /**
         * A failed query or decode also yields an empty list, so callers cannot tell an error from
         * having no crews.
         */
        runCatching {
            client.from("crew_hex_counts_view")
                .select {
                    order(column = "active_hex_count", order = Order.DESCENDING)
                }
                .decodeList<Row>()
        }.getOrDefault(emptyList())
    }
}
