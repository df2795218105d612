/*
 * Implements CrewRepository against Supabase, running each call on the IO dispatcher. Joining sets
 * geo_crew_id on the signed-in user's row in users, geo crews are read from crews_geojson, and
 * search calls the search_crews RPC. Join failures become JoinResult.Error messages, while
 * loadGeoCrews lets exceptions propagate.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Crew data backed by Supabase: geo crews, crew search and joining a crew. */
class LiveCrewRepository(private val client: SupabaseClient) : CrewRepository {

    /**
     * Without a current session it returns an error before any network call.
     */
    override suspend fun joinCrew(crewId: String): CrewRepository.JoinResult = withContext(Dispatchers.IO) {
        val userId = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext CrewRepository.JoinResult.Error("Not signed in.")
        // Any exception from the update is mapped: a message containing "full" in any case gives
        // the crew-full text, otherwise the message is cut to 120 characters.
        runCatching {
            client.from("users").update(
                { set("geo_crew_id", crewId) }
            ) { filter { eq("id", userId) } }
        }.fold(
            onSuccess = { CrewRepository.JoinResult.Ok },
            onFailure = { error ->
                val msg = (error.message ?: "").lowercase()
                val friendly = when {
                    "full" in msg -> "That crew is full."
                    error is RestException -> "Couldn't join: ${(error.message ?: "").take(120)}"
                    else -> "Couldn't join: ${(error.message ?: "").take(120)}"
                }
                CrewRepository.JoinResult.Error(friendly)
            },
        )
    }

    override suspend fun loadGeoCrews(): List<CrewRecord> = withContext(Dispatchers.IO) {
        // Only rows whose type equals "geo" are decoded.
        client.from("crews_geojson").select {
            filter { eq("type", "geo") }
        }.decodeList<CrewRecord>()
    }

    override suspend fun searchCrews(q: String): List<CrewRecord> = withContext(Dispatchers.IO) {
        // Any failure in the search call yields an empty result list.
        runCatching {
            // The query text goes as the single JSON argument q.
            client.postgrest.rpc("search_crews", buildJsonObject { put("q", q) }).decodeList<CrewRecord>()
        }.getOrElse { emptyList() }
    }
}
