/*
 * Reads and changes friendships between the signed-in user and other users through a Supabase
 * client, and loads a friend activity feed. Every method runs on the IO dispatcher. Each write
 * first takes the current user id from the auth session and returns MutationResult.Error("Sign in
 * first.") when there is none. The two list loaders fetch their main rows and then fetch display
 * names from the users table in one batched isIn query. A failure in that second query only leaves
 * names null. Writes catch any Throwable and report at most 120 characters of its message.
 */
package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.util.Locale

/**
 * Friends + activity feed.
 *
 * A friendship row can have been created by either side; a row I created is
 * [Direction.Outgoing], a row the other user created is [Direction.Incoming].
 */
class FriendsRepository(internal val client: SupabaseClient) {

    /**
     * Decided per row by which column holds my id: user_id equal to me gives Outgoing, anything
     * else gives Incoming.
     */
    enum class Direction { Outgoing, Incoming }

    /**
     * The status values this class writes are "pending" and "accepted". acceptedAt defaults to
     * null, so pending rows that lack that field still decode.
     */
    @Serializable
    data class FriendshipRow(
        @SerialName("user_id") val userId: String,
        @SerialName("friend_id") val friendId: String,
        val status: String,
        @SerialName("created_at") val createdAt: String,
        @SerialName("accepted_at") val acceptedAt: String? = null,
    )

    /**
     * otherDisplayName is null when the users lookup failed or returned no row for otherUserId.
     */
    data class FriendWithProfile(
        val row: FriendshipRow,
        val otherUserId: String,
        val otherDisplayName: String?,
        val direction: Direction,
    )

    @Serializable
    data class UserRow(
        val id: String,
        @SerialName("display_name") val displayName: String,
        @SerialName("avatar_url") val avatarUrl: String? = null,
    )

    @Serializable
    data class ActivityRow(
        val kind: String,
        @SerialName("event_id") val eventId: String,
        @SerialName("actor_id") val actorId: String,
        @SerialName("occurred_at") val occurredAt: String,
        // payload is kept as raw json
        val payload: JsonElement,
    )

    suspend fun loadFriendships(): List<FriendWithProfile> = withContext(Dispatchers.IO) {
        /**
         * Without a session nothing is queried and the result is an empty list.
         */
        val me = client.auth.currentSessionOrNull()?.user?.id ?: return@withContext emptyList()
        // A failure here is thrown, so the caller can tell it from having no friends.
        val rows: List<FriendshipRow> = client.from("friendships").select().decodeList<FriendshipRow>()
        /**
         * Returning early here avoids sending an isIn filter with an empty id list.
         */
        if (rows.isEmpty()) return@withContext emptyList()

        /**
         * The other party is whichever column is not me. distinct means a pair stored in both
         * directions is looked up once, so rows (me,A) and (A,me) give otherIds [A].
         */
        val otherIds = rows.map { if (it.userId == me) it.friendId else it.userId }.distinct()
        /**
         * A failed profile query becomes an empty map, so the friendships still load with null
         * names instead of failing as a whole.
         */
        val profiles: Map<String, UserRow> = runCatching {
            client.from("users").select {
                filter { isIn("id", otherIds) }
            }.decodeList<UserRow>()
        }.getOrDefault(emptyList()).associateBy { it.id }

        /**
         * One entry is built per row, so a pair stored in both directions shows up twice, once
         * Outgoing and once Incoming.
         */
        rows.map { r ->
            val other = if (r.userId == me) r.friendId else r.userId
            FriendWithProfile(
                row = r,
                otherUserId = other,
                otherDisplayName = profiles[other]?.displayName,
                direction = if (r.userId == me) Direction.Outgoing else Direction.Incoming,
            )
        }
    }

    /** Ilike search of users by display name, excluding self. */
    suspend fun searchUsers(q: String, limit: Int = 8): List<UserRow> = withContext(Dispatchers.IO) {
        // For example, "  @sam " becomes "sam".
        val needle = q.trim().removePrefix("@")
        if (needle.isEmpty()) return@withContext emptyList()
        // May be null when signed out; the filter below then keeps every row.
        val me = client.auth.currentSessionOrNull()?.user?.id
        // Query or decode errors give an empty list, the same result as finding no match.
        runCatching {
            client.from("users").select {
                // The % on both sides matches the needle anywhere in the name, ignoring case.
                filter { ilike("display_name", "%$needle%") }
                limit(limit.toLong())
            }.decodeList<UserRow>().filter { it.id != me }
        }.getOrDefault(emptyList())
    }

    /**
     * Write methods report failure as an Error value with a short message instead of throwing.
     */
    sealed interface MutationResult {
        data object Ok : MutationResult
        data class Error(val message: String) : MutationResult
    }

    /** Send a friend request to the user whose display name matches [handle]. */
    suspend fun addByDisplayName(handle: String): MutationResult = withContext(Dispatchers.IO) {
        val me = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext MutationResult.Error("Sign in first.")
        // Trimmed and stripped of a leading @ in the same way as searchUsers.
        val clean = handle.trim().removePrefix("@")
        if (clean.isEmpty()) return@withContext MutationResult.Error("Enter a display name.")

        // A thrown error is returned as Error with its message, while a successful query with no
        // rows falls through to the elvis below.
        val target = runCatching {
            client.from("users").select {
                // No wildcards are added here, so this is a case-insensitive match on the whole
                // name: "Sam" finds "sam" but not "Samuel". If several users match, limit(1) keeps
                // one of them.
                filter { ilike("display_name", clean) }
                limit(1)
            }.decodeList<UserRow>().firstOrNull()
        }.getOrElse { return@withContext MutationResult.Error(it.message?.take(120) ?: "Couldn't send request.") }
            ?: return@withContext MutationResult.Error("No user matches that display name.")

        // Stops a self-request before any insert is attempted.
        if (target.id == me) return@withContext MutationResult.Error("You can't friend yourself.")

        try {
            client.from("friendships").insert(
                mapOf(
                    "user_id" to me,
                    "friend_id" to target.id,
                    "status" to "pending",
                ),
            )
            MutationResult.Ok
        } catch (t: Throwable) {
            val msg = t.message.orEmpty()
            // 23505 is the Postgres SQLSTATE for a unique violation, and either check is reported
            // as "Already requested."
            if (msg.lowercase(Locale.ROOT).contains("duplicate") || msg.contains("23505")) {
                MutationResult.Error("Already requested.")
            } else MutationResult.Error(msg.take(120).ifBlank { "Couldn't send request." })
        }
    }

    suspend fun accept(otherUserId: String): MutationResult = withContext(Dispatchers.IO) {
        val me = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext MutationResult.Error("Sign in first.")
        try {
            // Only matches a pending request that the other user sent to me. If no row matches,
            // nothing changes and the result is still Ok.
            client.from("friendships").update(
                {
                    set("status", "accepted")
                    set("accepted_at", Instant.now().toString())
                },
            ) {
                filter {
                    eq("user_id", otherUserId)
                    eq("friend_id", me)
                    eq("status", "pending")
                }
            }
            MutationResult.Ok
        } catch (t: Throwable) {
            MutationResult.Error(t.message?.take(120) ?: "Couldn't accept.")
        }
    }

    suspend fun reject(otherUserId: String): MutationResult = withContext(Dispatchers.IO) {
        val me = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext MutationResult.Error("Sign in first.")
        try {
            // Deletes only the pending request that the other user sent to me. My own outgoing
            // requests are cancelled with remove.
            client.from("friendships").delete {
                filter {
                    eq("user_id", otherUserId)
                    eq("friend_id", me)
                    eq("status", "pending")
                }
            }
            MutationResult.Ok
        } catch (t: Throwable) {
            MutationResult.Error(t.message?.take(120) ?: "Couldn't reject.")
        }
    }

    /**
     * Remove a friend (or cancel a request). Rows keyed both directions; we
     * delete the exact pair via an OR across columns.
     */
    suspend fun remove(otherUserId: String): MutationResult = withContext(Dispatchers.IO) {
        val me = client.auth.currentSessionOrNull()?.user?.id
            ?: return@withContext MutationResult.Error("Sign in first.")
        try {
            client.from("friendships").delete {
                filter {
                    // Matches the pair in either direction and with any status, so it covers
                    // accepted friends as well as pending requests either way.
                    or {
                        and {
                            eq("user_id", me)
                            eq("friend_id", otherUserId)
                        }
                        and {
                            eq("user_id", otherUserId)
                            eq("friend_id", me)
                        }
                    }
                }
            }
            MutationResult.Ok
        } catch (t: Throwable) {
            MutationResult.Error(t.message?.take(120) ?: "Couldn't remove.")
        }
    }

    /**
     * actorDisplayName is null when the users lookup failed or had no row for the actor.
     */
    data class FeedItem(
        val row: ActivityRow,
        val actorDisplayName: String?,
    )

    /** The friend activity feed, newest first. */
    suspend fun loadActivityFeed(limit: Int = 30): List<FeedItem> = withContext(Dispatchers.IO) {
        /**
         * A failed feed query is thrown, so the caller can tell it from an empty feed.
         */
        val rows: List<ActivityRow> = client.from("friend_activity_feed").select {
            // Sorting happens on the server before the limit, so the newest limit rows are
            // returned.
            order("occurred_at", Order.DESCENDING)
            limit(limit.toLong())
        }.decodeList<ActivityRow>()
        if (rows.isEmpty()) return@withContext emptyList()

        /**
         * Each actor appears once in the id list even if they have many events.
         */
        val actorIds = rows.map { it.actorId }.distinct()
        val actors: Map<String, UserRow> = runCatching {
            client.from("users").select {
                filter { isIn("id", actorIds) }
            }.decodeList<UserRow>()
        }.getOrDefault(emptyList()).associateBy { it.id }

        /**
         * The order of rows is kept, so the feed stays newest first.
         */
        rows.map { FeedItem(it, actors[it.actorId]?.displayName) }
    }
}
