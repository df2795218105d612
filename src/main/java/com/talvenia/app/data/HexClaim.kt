/*
 * Immutable value object for one hex claim; every field, including both timestamps, is a plain
 * String.
 */
package com.talvenia.app.data

data class HexClaim(
    val h3IndexDecimal: String,
    val crewId: String,
    val userId: String,
    val crewColorHex: String,
    val crewName: String,
    val claimedAt: String,
    val expiresAt: String,
)
