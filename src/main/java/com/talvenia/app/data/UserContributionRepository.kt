/*
 * Counts how many hex claims the signed-in user currently holds. It selects the h3_index column
 * from hex_claims_view for their user id, keeps rows whose expires_at is after now, and returns
 * the size of the decoded list.
 */
package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Counts the signed-in user's own active hex claims in `hex_claims_view`. */
class UserContributionRepository {

    @Serializable
    private data class Row(@SerialName("h3_index") val h3Index: String)

    /** 0 without a client or session, and on any failure. */
    suspend fun loadMine(): Int = withContext(Dispatchers.IO) {
        /**
         * A missing client or session returns 0, just like a failed query or a user with no
         * claims, so callers cannot tell these cases apart.
         */
        val client = SupabaseRoot.client ?: return@withContext 0
        val uid = client.auth.currentSessionOrNull()?.user?.id ?: return@withContext 0
        runCatching {
            client.from("hex_claims_view").select(Columns.list("h3_index")) {
                filter {
                    eq("user_id", uid)
                    // Instant.toString gives an ISO-8601 UTC time, so only claims that have not
                    // yet expired are counted.
                    gt("expires_at", Instant.now().toString())
                }
            }.decodeList<Row>().size
        }.getOrDefault(0)
    }
}
