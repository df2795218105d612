/*
 * Suspending contract for loading hex claims, so load must be called from a coroutine or another
 * suspend function.
 */
package com.talvenia.app.data

interface HexClaimsRepository {
    suspend fun load(): List<HexClaim>
}
