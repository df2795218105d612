package com.talvenia.app.data

/** Offline stand-in that has no hex claims. */
object OfflineHexClaimsRepository : HexClaimsRepository {
    /**
     * Always empty, so callers see no hex claimed by anyone.
     */
    override suspend fun load(): List<HexClaim> = emptyList()
}
