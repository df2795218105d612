package com.talvenia.app.data

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sits on top of the `award_sleep_xp` RPC.
 *
 * The XP math lives server-side. This class is just a thin wrapper that
 * calls the RPC and decodes the result.
 */
class SleepXpRepository {

    suspend fun syncSleep(minutes: Int): SyncResult {
        // Without a client, fail at once without any network call.
        val client = SupabaseRoot.client
            ?: return SyncResult(ok = false, error = "Supabase not configured.")

        val params = buildJsonObject {
            put("p_minutes", minutes)
        }

        // Every thrown error, from the network or from decoding, comes back as ok = false instead
        // of propagating.
        return runCatching {
            // Decode the jsonb response into our typed shape
            client.postgrest.rpc("award_sleep_xp", params).decodeAs<SyncResult>()
        }.getOrElse {
            SyncResult(ok = false, error = it.message ?: "rpc failed")
        }
    }

    /**
     * Only ok is required; the other fields default to null, so a response that leaves them out
     * still decodes.
     */
    @Serializable
    data class SyncResult(
        val ok: Boolean,
        @SerialName("minutes_total") val minutesTotal: Int? = null,
        @SerialName("xp_total")      val xpTotal: Int? = null,
        @SerialName("xp_delta")      val xpDelta: Int? = null,
        val noop: Boolean? = null,
        val error: String? = null,
    )
}
