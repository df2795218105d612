/*
 * Decides whether the signed-in user is new or returning from one timestamp column in their
 * Supabase users row, and sets that column. Both methods run on the IO dispatcher and use the
 * shared SupabaseRoot client and the session user id. They report problems as values rather than
 * throwing. Once markSeen succeeds, a later load returns Returning.
 */
package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Tracks whether the current user has been seen before, stored as
 * `users.first_seen_at` (null or blank = never).
 */
class FirstSeenRepository {

    /**
     * Unknown carries the failure text, so callers can tell a failed check apart from a real New
     * answer.
     */
    sealed interface State {
        data object New : State
        data object Returning : State
        data class Unknown(val message: String?) : State
    }

    @Serializable
    private data class Row(@SerialName("first_seen_at") val firstSeenAt: String? = null)

    suspend fun load(): State = withContext(Dispatchers.IO) {
        /**
         * A null client is reported as "offline" rather than as an exception.
         */
        val client = SupabaseRoot.client ?: return@withContext State.Unknown("offline")
        val uid = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext State.Unknown("no session")
        runCatching {
            client.postgrest["users"]
                .select(Columns.list("first_seen_at")) {
                    filter { eq("id", uid) }
                    limit(1)
                    // If no users row exists, single() makes the query fail, so the result is
                    // Unknown rather than New.
                    single()
                }
                .decodeAs<Row>()
        }.fold(
            onSuccess = { if (it.firstSeenAt.isNullOrBlank()) State.New else State.Returning },
            onFailure = { State.Unknown(it.message) },
        )
    }

    /**
     * Marks the player as seen. Returns true if the update request succeeded.
     */
    suspend fun markSeen(): Boolean = withContext(Dispatchers.IO) {
        val client = SupabaseRoot.client ?: return@withContext false
        val uid = client.auth.currentSessionOrNull()?.user?.id ?: return@withContext false
        // Instant.toString gives ISO-8601 UTC text, and load treats any non-blank value as
        // Returning.
        val now = Instant.now().toString()
        runCatching {
            // Only a thrown error makes this return false; an update that matches no row still
            // counts as success.
            client.postgrest["users"].update({
                set("first_seen_at", now)
            }) { filter { eq("id", uid) } }
        }.isSuccess
    }
}
