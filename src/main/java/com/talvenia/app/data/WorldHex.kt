/*
 * Plain value for one hex of a city; the World tab shows it as "Hex" plus its label.
 */
package com.talvenia.app.data

data class WorldHex(
    val id: Int,
    val cityId: Int,
    val ordinal: Int,
    val label: String
)
