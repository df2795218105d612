/*
 * Builds a conquest preview and performs the conquest itself through the signed-in Supabase
 * client, running both on the IO dispatcher. previewForCell chains several table reads: the user's
 * crew, then the hex's conquest count, then the crew's xp and colour. It turns a missing session
 * into NoSession and other failures into Error or quiet defaults. conquer sends one RPC and maps
 * its loosely typed JSON reply into Ok, Rejected or Error. The preview's cost comes from the same
 * hexConquestCost formula exposed on the companion object.
 */
package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Loads the data for the conquest preview dialog and calls the
 * `conquer_hex` database function to conquer a hex.
 *
 * Pricing model:
 *   - First conquest of a hex: 100 xp.
 *   - Each prior conquest of the SAME hex adds 50 xp. The count is
 *     read from hex_conquest_history.conquest_count.
 */
class ConquerRepository {

    /**
     * crewId and crewColorHex are null when the user has no crew, and crewAvailableXp is then 0.
     */
    data class Preview(
        val xpCost: Int,
        val crewAvailableXp: Long,
        val isReconquest: Boolean,
        val crewId: String?,
        val crewColorHex: String?,
    )

    sealed interface PreviewResult {
        data class Ready(val preview: Preview) : PreviewResult
        data class Error(val message: String) : PreviewResult
        data object NoSession : PreviewResult
    }

    sealed interface ConquerResult {
        data class Ok(
            val xpCost: Int,
            val newAvailableXp: Long,
            val newConquestCount: Int,
        ) : ConquerResult

        /**
         * currentCost and currentAvailable are null unless the reply carries parseable numbers
         * under current_cost and current_available.
         */
        data class Rejected(
            val message: String,
            val currentCost: Int?,
            val currentAvailable: Long?,
        ) : ConquerResult

        data class Error(val message: String) : ConquerResult
    }

    /** Local cost estimate for the preview dialog. */
    private fun costFor(count: Int): Int = hexConquestCost(count)

    /**
     * Build the dialog preview from the user's crew, the hex's
     * conquest history, the crew's available xp and the crew colour.
     * Missing history, xp or colour fall back to 0, 0 and null.
     */
    suspend fun previewForCell(cellDecimal: String): PreviewResult = withContext(Dispatchers.IO) {
        // These three early returns run outside runCatching, so an absent client, session or user
        // id gives NoSession rather than Error.
        val client = SupabaseRoot.client ?: return@withContext PreviewResult.NoSession
        val session = client.auth.currentSessionOrNull() ?: return@withContext PreviewResult.NoSession
        val userId = session.user?.id ?: return@withContext PreviewResult.NoSession
        // Only a failing user lookup reaches the outer getOrElse and becomes Error. Each later
        // query has its own runCatching with a fallback.
        runCatching {
            val crew = client.postgrest.from("users")
                .select(columns = Columns.list("geo_crew_id")) {
                    filter { eq("id", userId) }
                    limit(1)
                    single()
                }
                .decodeAs<UserCrew>()
            val crewId = crew.geoCrewId

            // A hex with no history row makes single() fail, which is caught here and counts as 0
            // prior conquests. That gives a cost of 100 and isReconquest false.
            val priorCount = runCatching {
                client.postgrest.from("hex_conquest_history")
                    .select(columns = Columns.list("conquest_count")) {
                        filter { eq("h3_index", cellDecimal) }
                        limit(1)
                        single()
                    }
                    .decodeAs<HistoryRow>()
                    .conquestCount
            }.getOrDefault(0)
            // For example, a stored count of 2 gives 2 * 50 + 100 = 200 xp.
            val xpCost = costFor(priorCount)

            // With no crew, the xp and colour queries are skipped because they would filter on a
            // null id.
            if (crewId == null) {
                return@withContext PreviewResult.Ready(
                    Preview(
                        xpCost = xpCost,
                        crewAvailableXp = 0L,
                        isReconquest = priorCount > 0,
                        crewId = null,
                        crewColorHex = null,
                    )
                )
            }

            // XpRow has non-defaulted fields, so a missing view row or a null available_xp fails
            // decoding and falls back to 0.
            val xp = runCatching {
                client.postgrest.from("crew_xp_view")
                    .select { filter { eq("crew_id", crewId) }; limit(1); single() }
                    .decodeAs<XpRow>()
                    .availableXp
            }.getOrDefault(0L)

            // Any failure here, including a null color_hex, leaves the colour null instead of
            // failing the preview.
            val color = runCatching {
                client.postgrest.from("crews")
                    .select(columns = Columns.list("color_hex")) {
                        filter { eq("id", crewId) }
                        limit(1)
                        single()
                    }
                    .decodeAs<CrewColor>()
                    .colorHex
            }.getOrNull()

            PreviewResult.Ready(
                Preview(
                    xpCost = xpCost,
                    crewAvailableXp = xp,
                    isReconquest = priorCount > 0,
                    crewId = crewId,
                    crewColorHex = color,
                )
            )
        }.getOrElse { PreviewResult.Error(it.message ?: it.javaClass.simpleName) }
    }

    /**
     * Call the `conquer_hex` function and map its JSON reply: `ok` = "true"
     * gives [ConquerResult.Ok], anything else [ConquerResult.Rejected].
     */
    suspend fun conquer(cellDecimal: String): ConquerResult = withContext(Dispatchers.IO) {
        val client = SupabaseRoot.client ?: return@withContext ConquerResult.Error("Not signed in.")
        runCatching {
            // These keys match the parameter names of conquer_hex, and the expiry is sent as 72
            // hours.
            val params = buildJsonObject {
                put("_h3_index", cellDecimal)
                put("_expires_in_hours", 72)
                put("_source", "conquest")
            }
            val resp: JsonObject = client.postgrest.rpc("conquer_hex", params).decodeAs()
            // Compares the primitive's text, so both a JSON true and the string "true" count as
            // success. A missing or null ok is a rejection.
            val ok = resp["ok"]?.jsonPrimitive?.content == "true"
            if (!ok) {
                // The message prefers message, then error, then a fixed default.
                return@withContext ConquerResult.Rejected(
                    message = resp["message"]?.jsonPrimitive?.content
                        ?: resp["error"]?.jsonPrimitive?.content
                        ?: "Conquest rejected.",
                    currentCost = resp["current_cost"]?.jsonPrimitive
                        ?.content?.toIntOrNull(),
                    currentAvailable = resp["current_available"]?.jsonPrimitive
                        ?.content?.toLongOrNull(),
                )
            }
            // Fields that are missing or unparseable default to cost 0, xp 0 and conquest count 1.
            ConquerResult.Ok(
                xpCost = resp["xp_cost"]?.jsonPrimitive
                    ?.content?.toIntOrNull() ?: 0,
                newAvailableXp = resp["new_available_xp"]?.jsonPrimitive
                    ?.content?.toLongOrNull() ?: 0L,
                newConquestCount = resp["new_conquest_count"]?.jsonPrimitive
                    ?.content?.toIntOrNull() ?: 1,
            )
        }.getOrElse { ConquerResult.Error(it.message ?: it.javaClass.simpleName) }
    }

    /**
     * The null default lets a user row without a crew decode with geoCrewId null.
     */
    @Serializable
    private data class UserCrew(
        @SerialName("geo_crew_id") val geoCrewId: String? = null,
    )

    @Serializable
    private data class HistoryRow(
        @SerialName("conquest_count") val conquestCount: Int = 0,
    )

    @Serializable
    private data class XpRow(
        @SerialName("crew_id") val crewId: String,
        @SerialName("available_xp") val availableXp: Long,
    )

    @Serializable
    private data class CrewColor(
        @SerialName("color_hex") val colorHex: String,
    )

    companion object {
        /** Conquest cost: 100 xp plus 50 xp per prior conquest of the hex. */
        fun hexConquestCost(count: Int): Int {
            // Negative counts are clamped to 0: -3 costs 100, and 3 costs 3 * 50 + 100 = 250.
            val n = maxOf(0, count)
            return n * 50 + 100
        }
    }
}
