package com.talvenia.app.data

import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json

class StepXpRepository {
    /**
     * Unknown keys are ignored so extra fields in the function's reply do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Payload(val steps: Int)

    /**
     * Every field but ok defaults to null, so error replies lacking totals still decode.
     */
    @Serializable
    data class SyncResult(
        val ok: Boolean,
        @SerialName("steps_total") val stepsTotal: Int? = null,
        @SerialName("xp_total") val xpTotal: Int? = null,
        @SerialName("xp_delta") val xpDelta: Int? = null,
        val noop: Boolean? = null,
        val error: String? = null,
    )

    /**
     * Sends the step count to the sync-step-xp Edge Function and parses its reply.
     * An unparseable reply is turned into a failed result that quotes the start of the body.
     */
    suspend fun syncSteps(steps: Int): SyncResult {
        /**
         * Without a configured client this fails at once and makes no network call.
         */
        val client = SupabaseRoot.client ?: return SyncResult(ok = false, error = "Supabase not configured.")
        val response = client.functions.invoke(function = "sync-step-xp", body = Payload(steps))
        val text = response.bodyAsText()
        return runCatching { json.decodeFromString(SyncResult.serializer(), text) }
            .getOrElse { SyncResult(ok = false, error = "Bad response: ${text.take(160)}") }
    }
}
