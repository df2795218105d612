/*
 * Loads a snapshot for the signed-in user from the session email, their users row, the crew that
 * row points to, and that crew's XP view row. load() returns null unless SupabaseRoot.client is
 * set and a session with a user id exists. After that, the users row supplies the crew id that
 * drives both later queries. Any failed query becomes null, so callers get a partial snapshot
 * rather than an exception.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reads the signed-in user's profile, their assigned crew (+ color), and the crew XP view.
 */
class CrewXpRepository {

    /** Profile, crew and XP of the signed-in user; load() returns null when there's no backend/session. */
    data class Snapshot(
        val email: String?,
        val displayName: String?,
        val crewName: String?,
        val crewColorHex: String?,
        val xp: CrewXp?,
    )

    /** A row of the `crew_xp_view`. */
    @Serializable
    data class CrewXp(
        @SerialName("crew_id") val crewId: String,
        @SerialName("earned_xp") val earnedXp: Long,
        @SerialName("spent_xp") val spentXp: Long,
        @SerialName("available_xp") val availableXp: Long,
    )

    /**
     * Both fields default to null, so a users row with these columns absent still decodes.
     */
    @Serializable
    private data class UserRow(
        @SerialName("geo_crew_id") val geoCrewId: String? = null,
        @SerialName("display_name") val displayName: String? = null,
    )

    /**
     * No field has a default, so a crew row lacking any of these columns fails to decode and crew
     * ends up null.
     */
    @Serializable
    private data class CrewRow(
        val id: String,
        val name: String,
        @SerialName("color_hex") val colorHex: String,
    )

    suspend fun load(): Snapshot? {
        val client: SupabaseClient = SupabaseRoot.client ?: return null
        val session = client.auth.currentSessionOrNull() ?: return null
        /**
         * A session without a user id counts like no session and yields null instead of a
         * snapshot.
         */
        val userId = session.user?.id ?: return null
        val email = session.user?.email

        val user = runCatching {
            client.postgrest["users"]
                .select(Columns.list("geo_crew_id", "display_name")) {
                    filter { eq("id", userId) }
                    limit(1)
                    single()
                }
                .decodeAs<UserRow>()
        }.getOrNull()

        /**
         * If the users query failed or geo_crew_id is null, both crew lookups are skipped and
         * their fields stay null.
         */
        val crewId = user?.geoCrewId
        val crew = crewId?.let {
            runCatching {
                client.postgrest["crews"]
                    .select(Columns.list("id", "name", "color_hex")) {
                        filter { eq("id", it) }
                        limit(1)
                        single()
                    }
                    .decodeAs<CrewRow>()
            }.getOrNull()
        }

        // Read the XP view row for the user's crew.
        val xp = crewId?.let {
            // Runs independently of the crew query, so XP can load even when the crew row did not,
            // and the reverse.
            runCatching {
                client.postgrest["crew_xp_view"]
                    .select(columns = Columns.ALL) {
                        filter { eq("crew_id", it) }
                        limit(1)
                        single()
                    }
                    .decodeAs<CrewXp>()
            }.getOrNull()
        }

        /**
         * A user with no crew yields Snapshot(email, displayName, null, null, null).
         */
        return Snapshot(
            email = email,
            displayName = user?.displayName,
            crewName = crew?.name,
            crewColorHex = crew?.colorHex,
            xp = xp,
        )
    }
}
