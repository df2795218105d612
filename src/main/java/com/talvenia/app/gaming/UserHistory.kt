/*
 * Bundles per-user counters and an anti-cheat flag as immutable values.
 */
package com.talvenia.app.gaming

data class UserHistory(
    val dailyHexesEarnedToday: Int,
    val accountAgeDays: Int,
    val winsLast7Days: Int,
    val antiCheatFlagged: Boolean,
)
