/*
 * Sends workout minutes to the Supabase function award_workout_xp and converts its JSON reply, or
 * any failure, into a SyncResult that callers inspect through ok and error.
 */
package com.talvenia.app.data

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WorkoutXpRepository {

    /**
     * Optional fields default to null, so decoding succeeds when the reply leaves them out.
     */
    @Serializable
    data class SyncResult(
        val ok: Boolean,
        @SerialName("minutes_total") val minutesTotal: Int? = null,
        @SerialName("xp_total") val xpTotal: Int? = null,
        @SerialName("xp_delta") val xpDelta: Int? = null,
        val noop: Boolean? = null,
        val error: String? = null
    )

    suspend fun syncWorkout(minutes: Int): SyncResult {
        /**
         * With no configured client, returns a failed result without attempting the call.
         */
        val sb = SupabaseRoot.client ?: return SyncResult(false, error = "Supabase not configured.")
        val params = buildJsonObject { put("p_minutes", minutes) }
        return try {
            sb.postgrest.rpc("award_workout_xp", params).decodeAs()
        } catch (e: Throwable) {
            // Any Throwable becomes a failed result.
            SyncResult(false, error = e.message ?: "rpc failed")
        }
    }
}
