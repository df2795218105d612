/*
 * Queries the world_claims table through the shared Supabase client on the IO dispatcher, keeps
 * only rows for the session user's id, and turns each decoded Row into a MyHexExpiry. Row exists
 * only to mirror the two selected columns for deserialization.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fetches the current user's active hex claims, nearest expiry first. Empty
 * when SupabaseRoot is not configured, no user is signed in, or the request fails.
 */
class MyHexExpiriesRepository {

    @Serializable
    private data class Row(
        @SerialName("world_hex_id") val worldHexId: Int,
        @SerialName("expires_at") val expiresAt: String
    )

    suspend fun load(limit: Int = 5): List<MyHexExpiry> = withContext(Dispatchers.IO) {
        val sb: SupabaseClient = SupabaseRoot.client ?: return@withContext emptyList()
        val session = sb.auth.currentSessionOrNull() ?: return@withContext emptyList()
        val user = session.user ?: return@withContext emptyList()
        val uid = user.id ?: return@withContext emptyList()
        runCatching {
            sb.from("world_claims")
                .select(columns = Columns.list("world_hex_id", "expires_at")) {
                    // The cutoff is the current instant as an ISO-8601 string, and the comparison
                    // is strictly greater, so a claim expiring exactly now is left out.
                    filter {
                        eq("claimed_by_user_id", uid)
                        // only currently-active (non expired) claims
                        gt("expires_at", Instant.now().toString())
                    }
                    order("expires_at", Order.ASCENDING)
                    // With the default limit of 5 and ascending order, the result is at most the
                    // five claims that expire soonest.
                    limit(limit.toLong())
                }
                .decodeList<Row>()
                .map { MyHexExpiry(worldHexId = it.worldHexId, expiresAtIso = it.expiresAt) }
        }.getOrDefault(emptyList())
    }
}
