package com.talvenia.app.data

/**
 * A hex the current user has claimed, with its expiry kept as an ISO-8601
 * string. [MyHexExpiriesRepository] returns these ordered by nearest expiry.
 */
data class MyHexExpiry(
    val worldHexId: Int,
    val expiresAtIso: String
)
