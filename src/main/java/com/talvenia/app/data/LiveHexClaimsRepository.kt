/*
 * Fetches the rows of hex_claims_view through the Supabase client and maps each one into a
 * HexClaim, so callers of HexClaimsRepository never see the view's column names.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Real hex-claim data read from the `hex_claims_view` table. */
class LiveHexClaimsRepository(private val client: SupabaseClient) : HexClaimsRepository {

    /**
     * Mirrors the view's snake_case columns. Every field is a non-null String, so decoding fails
     * if a column is null or missing.
     */
    @Serializable
    private data class Row(
        @SerialName("h3_index")   val h3Index: String,
        @SerialName("crew_id")    val crewId: String,
        @SerialName("user_id")    val userId: String,
        @SerialName("crew_color") val crewColor: String,
        @SerialName("crew_name")  val crewName: String,
        @SerialName("claimed_at") val claimedAt: String,
        @SerialName("expires_at") val expiresAt: String,
    )

    /**
     * Runs on Dispatchers.IO so the request and JSON decoding stay off the caller's thread.
     * Request and decoding errors propagate out of load.
     */
    override suspend fun load(): List<HexClaim> = withContext(Dispatchers.IO) {
        /**
         * Copies the values field for field, keeping the timestamps and the color as the raw
         * strings returned by the view.
         */
        client.from("hex_claims_view").select().decodeList<Row>().map { r ->
            HexClaim(
                h3IndexDecimal = r.h3Index,
                crewId    = r.crewId,
                userId    = r.userId,
                crewColorHex = r.crewColor,
                crewName  = r.crewName,
                claimedAt = r.claimedAt,
                expiresAt = r.expiresAt,
            )
        }
    }
}
