/*
 * Holds a hex count with the multipliers and reasons behind it.
 */
package com.talvenia.app.gaming

data class HexCredit(
    val count: Int,
    val multipliers: List<Multiplier>,
    val reasons: List<Reason>,
)
