package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads the signed-in user's own play history from `game_sessions`, newest first.
 * Returns an empty list — never throws — when there's no backend / no session.
 *
 * Guarded with [runCatching] so a failing query also yields an empty list.
 */
class HistoryRepository {

    /**
     * Defaults let rows without ended_at, hex_credit or boost_active still decode.
     */
    @Serializable
    data class Row(
        val id: String,
        val game: String,
        val provider: String,
        @SerialName("started_at") val startedAt: String,
        @SerialName("ended_at") val endedAt: String? = null,
        val outcome: String,
        @SerialName("hex_credit") val hexCredit: Int = 0,
        @SerialName("boost_active") val boostActive: Boolean = false,
    )

    suspend fun load(limit: Int = 50): List<Row> = withContext(Dispatchers.IO) {
        val client = SupabaseRoot.client ?: return@withContext emptyList()
        val session = client.auth.currentSessionOrNull() ?: return@withContext emptyList()
        val uid = session.user?.id ?: return@withContext emptyList()
        /**
         * Any query or decoding failure becomes an empty list, so callers cannot tell a failure
         * apart from having no history.
         */
        runCatching {
            client.from("game_sessions")
                .select(Columns.ALL) {
                    // Only the signed-in user's rows are requested, keyed by the session's user
                    // id.
                    filter { eq("user_id", uid) }
                    order("started_at", Order.DESCENDING)
                    // The default limit of 50 caps a load at the 50 newest sessions.
                    limit(limit.toLong())
                }.decodeList<Row>()
        }.getOrDefault(emptyList())
    }
}
