package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WorldRepository(private val client: SupabaseClient) {

    suspend fun conquerWorldHex(worldHexId: Int, expiresInHours: Int = 72): ConquerResult =
        withContext(Dispatchers.IO) {
            try {
                val params = buildJsonObject {
                    put("p_hex_id", worldHexId)
                    put("p_expires_in_hours", expiresInHours)
                }
                val raw = client.postgrest.rpc("conquer_world_hex", params)
                    .decodeAs<JsonObject>()
                // Comparing the primitive's content to "true" accepts both a JSON boolean and the
                // string "true"; a missing or null "ok" counts as rejected.
                val ok = raw["ok"]?.jsonPrimitive?.content == "true"
                if (!ok) {
                    val message = raw["message"]?.jsonPrimitive?.content
                        ?: raw["error"]?.jsonPrimitive?.content
                        ?: "Conquest rejected."
                    return@withContext ConquerResult.Rejected(message)
                }
                // Missing or unparsable fields fall back to false, 0, 0 and 1.
                ConquerResult.Ok(
                    extended = raw["extended"]?.jsonPrimitive?.content == "true",
                    xpCost = raw["xp_cost"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    newAvailableXp = raw["new_available_xp"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                    newConquestCount = raw["new_conquest_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 1
                )
            } catch (e: Throwable) {
                ConquerResult.Error(e.message ?: e::class.java.simpleName)
            }
        }

    // ── Internals ──────────────────────────────────────────────────────────

    // Sums the counts per crew for each parent and picks the top crew of each parent.
    private fun dominantByParent(
        rows: List<Triple<Int, String, Int>>,
        crewById: Map<String, CrewRow>
    ): Map<Int, CrewTint> {
        val tally = LinkedHashMap<Int, LinkedHashMap<String, Int>>()
        for ((parent, crewId, count) in rows) {
            val inner = tally.getOrPut(parent) { LinkedHashMap() }
            // Repeated (parent, crew) rows are added together, not overwritten.
            inner[crewId] = (inner[crewId] ?: 0) + count
        }
        // Highest summed count wins, and ties go to the lexically smaller crew id, e.g. {b:5, a:5,
        // c:3} picks a.
        return tally.mapNotNull { (parent, m) ->
            val top = m.entries.sortedWith(
                compareByDescending<MutableMap.MutableEntry<String, Int>> { it.value }
                    .thenBy { it.key }
            ).firstOrNull() ?: return@mapNotNull null
            // A top crew absent from crewById drops the whole parent rather than falling back to
            // the runner-up.
            val c = crewById[top.key] ?: return@mapNotNull null
            parent to CrewTint(c.id, c.name, c.colorHex)
        }.toMap()
    }

}
