/*
 * Serves crew chat messages from Supabase: history comes from a PostgREST query, new messages come
 * from Realtime insert events, and sending inserts a row. Both read paths build a Row and convert
 * it through toMessage. toMessage reads the author's display name and avatar from profileCache,
 * which both paths fill before converting. recent fills the cache with one batch query for
 * uncached authors, while the live stream looks up each unseen author on its own. An author whose
 * profile never loads gets null name and avatar.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Supabase-backed crew chat (PostgREST + Realtime).
 *
 * Insert events are filtered only by `crew_id=eq.`; [recent] loads history via REST.
 */
class LiveCrewMessagesRepository(
    private val client: SupabaseClient,
) : CrewMessagesRepository {

    @Serializable
    private data class Row(
        val id: String,
        @SerialName("crew_id") val crewId: String,
        @SerialName("user_id") val userId: String,
        val body: String,
        @SerialName("created_at") val createdAt: String,
    )

    /**
     * avatarUrl defaults to null, so a user row without avatar_url still decodes.
     */
    @Serializable
    private data class UserProfile(
        val id: String,
        @SerialName("display_name") val displayName: String,
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )

    /**
     * user_id -> (display_name, avatar_url); entries never expire. Loads on the IO pool and the live
     * stream write it at once, so it is a concurrent map (typed as a Map, so `in` checks keys).
     */
    private val profileCache: MutableMap<String, Pair<String?, String?>> = ConcurrentHashMap()

    /**
     * Fetches the newest `limit` rows in descending order, then reverses them. For example, with
     * messages at t1..t5 and limit 3, the result is t3, t4, t5. Profiles are loaded before
     * conversion so that toMessage can find them.
     */
    override suspend fun recent(crewId: String, limit: Int): List<CrewMessage> =
        withContext(Dispatchers.IO) {
            val rows = client.from("crew_messages")
                .select(columns = Columns.list("id, crew_id, user_id, body, created_at")) {
                    filter { eq("crew_id", crewId) }
                    order(column = "created_at", order = Order.DESCENDING)
                    limit(count = limit.toLong())
                }
                .decodeList<Row>()

            /**
             * The set removes duplicate authors and skips cached ones. If rows come from A, A and
             * B and A is cached, only B is queried. An id the users query does not return stays
             * uncached and is asked for again on the next call.
             */
            val missing = rows.map { it.userId }.toSet() - profileCache.keys
            if (missing.isNotEmpty()) {
                client.from("users")
                    .select(columns = Columns.list("id, display_name, avatar_url")) {
                        filter { isIn("id", missing.toList()) }
                    }
                    .decodeList<UserProfile>()
                    .forEach { profileCache[it.id] = it.displayName to it.avatarUrl }
            }

            // Reverse to ascending for chat UI (oldest first).
            rows.asReversed().map { row -> row.toMessage() }
        }

    /**
     * The flow is cold, so each collector opens its own channel for the crew and removes it in
     * finally when collection ends, fails or is cancelled.
     */
    override fun insertedFlow(crewId: String): Flow<CrewMessage> =
        flow {
            val channel = client.realtime.channel("crew-chat:$crewId")
            // The insert listener and its crew filter are declared before subscribe(), so they are
            // part of the subscription.
            val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                table = "crew_messages"
                filter = "crew_id=eq.$crewId"
            }
            try {
                channel.subscribe()
                // A record with a missing or non-primitive field, or any exception while mapping,
                // becomes null and is dropped, so one bad event does not end the stream.
                inserts.mapNotNull { action ->
                    runCatching {
                        val rec = action.record
                        val id = rec.stringField("id") ?: return@mapNotNull null
                        val rowCrewId = rec.stringField("crew_id") ?: return@mapNotNull null
                        val userId = rec.stringField("user_id") ?: return@mapNotNull null
                        val body = rec.stringField("body") ?: return@mapNotNull null
                        val createdAt = rec.stringField("created_at") ?: return@mapNotNull null
                        val row = Row(
                            id = id,
                            crewId = rowCrewId,
                            userId = userId,
                            body = body,
                            createdAt = createdAt,
                        )
                        // The lookup runs before the message is emitted, so a slow query delays
                        // that message. A failed lookup is swallowed, and the message then carries
                        // a null name and avatar.
                        if (row.userId !in profileCache) {
                            runCatching {
                                val p = client.from("users")
                                    .select(columns = Columns.list("id, display_name, avatar_url")) {
                                        filter { eq("id", row.userId) }
                                        limit(count = 1)
                                    }
                                    .decodeList<UserProfile>()
                                    .firstOrNull()
                                if (p != null) profileCache[p.id] = p.displayName to p.avatarUrl
                            }
                        }
                        row.toMessage()
                    }.getOrNull()
                }.collect { emit(it) }
            } finally {
                // Wrapped so that a cleanup error does not replace the exception or cancellation
                // that ended collection.
                runCatching { client.realtime.removeChannel(channel) }
            }
        }

    /**
     * Returns Error without touching the network when there is no session, no user id, or a body
     * that is blank after trimming. Otherwise it inserts the trimmed text, so "  hi " is stored as
     * "hi". An insert failure is reported with the exception's message, or its class name when the
     * message is null.
     */
    override suspend fun send(crewId: String, body: String): CrewMessagesRepository.SendResult =
        withContext(Dispatchers.IO) {
            val session = client.auth.currentSessionOrNull()
                ?: return@withContext CrewMessagesRepository.SendResult.Error("Sign in to send messages.")
            val uid = session.user?.id
                ?: return@withContext CrewMessagesRepository.SendResult.Error("Sign in to send messages.")
            val trimmed = body.trim()
            if (trimmed.isEmpty()) {
                return@withContext CrewMessagesRepository.SendResult.Error("Empty message.")
            }
            runCatching {
                client.from("crew_messages").insert(
                    listOf(
                        mapOf(
                            "crew_id" to crewId,
                            "user_id" to uid,
                            "body" to trimmed,
                        ),
                    ),
                )
            }.fold(
                onSuccess = { CrewMessagesRepository.SendResult.Ok },
                onFailure = {
                    CrewMessagesRepository.SendResult.Error(
                        it.message ?: it::class.java.simpleName,
                    )
                },
            )
        }

    /**
     * Gives null when the key is absent or its value is an object or array; in those cases
     * jsonPrimitive throws and runCatching returns null.
     */
    private fun JsonObject.stringField(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()

    private fun Row.toMessage(): CrewMessage {
        // An uncached author gives null for both the name and the avatar.
        val (name, avatar) = profileCache[userId] ?: (null to null)
        return CrewMessage(
            id = id,
            crewId = crewId,
            userId = userId,
            body = body,
            createdAt = createdAt,
            displayName = name,
            avatarUrl = avatar,
        )
    }
}
