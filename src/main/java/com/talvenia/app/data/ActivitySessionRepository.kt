/*
 * Turns a recorded activity session into a row for the activity_sessions table through the
 * Supabase client, and reads back the signed-in user's sessions newest first. Both operations
 * first need SupabaseRoot.client to be set and a current auth session, since the user id comes
 * from it. save reports failure as a SaveResult value instead of throwing, while loadRecent falls
 * back to an empty list.
 */
package com.talvenia.app.data

import com.talvenia.app.activity.ActivityRecorder
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant

// Persists a finished activity session to the activity_sessions table and loads
// the signed-in user's recent sessions.
class ActivitySessionRepository {

    @Serializable
    private data class InsertPayload(
        val mode: String,
        @SerialName("started_at") val startedAt: String,
        @SerialName("ended_at") val endedAt: String,
        @SerialName("distance_m") val distanceM: Int,
        @SerialName("duration_s") val durationS: Int,
        // GeoJSON LineString of [lng, lat] pairs.
        @SerialName("polyline_geojson") val polylineGeojson: JsonObject,
        @SerialName("user_id") val userId: String,
    )

    /**
     * Result of save: Ok carries the id of the inserted row, and Error carries a message meant for
     * display.
     */
    sealed interface SaveResult {
        data class Ok(val id: String) : SaveResult
        data class Error(val message: String) : SaveResult
    }

    suspend fun save(
        session: ActivityRecorder.Session,
        endedAt: Instant,
    ): SaveResult {
        val client = SupabaseRoot.client ?: return SaveResult.Error("Supabase not configured.")
        val userId = client.auth.currentSessionOrNull()?.user?.id
            ?: return SaveResult.Error("Sign in first.")
        // A GeoJSON LineString needs at least two positions, so shorter paths are rejected before
        // any network call.
        if (session.samples.size < 2) {
            return SaveResult.Error("Path too short — need at least two GPS points.")
        }

        val linestring = buildJsonObject {
            put("type", "LineString")
            put("coordinates", JsonArray(session.samples.map { s ->
                JsonArray(listOf(JsonPrimitive(s.lng), JsonPrimitive(s.lat)))
            }))
        }

        // Truncated to whole seconds, so a start at 10:00:00 and an end at 10:05:30.9 give 330,
        // and an end before the start gives 0.
        val durationS = Duration.between(session.startedAt, endedAt).seconds.coerceAtLeast(0).toInt()
        // Distance is truncated to whole meters and clamped at zero, and mode is the lowercased
        // enum name.
        val payload = InsertPayload(
            mode = session.mode.name.lowercase(),
            startedAt = session.startedAt.toString(),
            endedAt = endedAt.toString(),
            distanceM = session.distanceMeters.toInt().coerceAtLeast(0),
            durationS = durationS,
            polylineGeojson = linestring,
            userId = userId,
        )

        return try {
            // select() asks the insert to return the stored row, so the id comes from the
            // database.
            val rows = client.from("activity_sessions")
                .insert(listOf(payload)) { select() }
                .decodeList<SessionRow>()
            // An empty result makes first() throw, and the catch below turns that into an Error.
            val row = rows.first()
            SaveResult.Ok(row.id)
        } catch (t: Throwable) {
            SaveResult.Error(t.message ?: "save failed")
        }
    }

    @Serializable
    data class SessionRow(
        val id: String,
        val mode: String,
        @SerialName("started_at") val startedAt: String,
        @SerialName("ended_at") val endedAt: String,
        @SerialName("distance_m") val distanceM: Int,
        @SerialName("duration_s") val durationS: Int,
        @SerialName("polyline_geojson") val polylineGeojson: JsonObject,
    )

    /**
     * Missing client, no signed-in user and any query or decode failure all give an empty list, so
     * callers can't tell them apart from having no sessions.
     */
    suspend fun loadRecent(limit: Int = 20): List<SessionRow> {
        val client = SupabaseRoot.client ?: return emptyList()
        val uid = client.auth.currentSessionOrNull()?.user?.id ?: return emptyList()
        return runCatching {
            client.from("activity_sessions").select(Columns.ALL) {
                filter { eq("user_id", uid) }
                order("started_at", Order.DESCENDING)
                limit(limit.toLong())
            }.decodeList<SessionRow>()
        }.getOrDefault(emptyList())
    }
}
