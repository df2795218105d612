package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.from

/** Searches users whose display name contains [q], excluding the signed-in user; returns an empty list on failure. */
suspend fun FriendsRepository.searchUsers(q: String, limit: Int): List<FriendsRepository.UserRow> {
    val query = q.trim()
    // Blank or whitespace-only input returns early without a request.
    if (query.isEmpty()) return emptyList()
    val selfId = client.auth.currentSessionOrNull()?.user?.id
    // Any request or decode failure becomes an empty list, same as no matches.
    val raw = runCatching {
        client.from("users")
            .select {
                filter {
                    ilike("display_name", "%$query%")
                }
                limit(count = limit.toLong())
            }
            .decodeList<FriendsRepository.UserRow>()
    }.getOrElse { emptyList() }
    // Runs after the limit, so up to one fewer row than limit can return.
    return raw.filter { it.id != selfId }
}
