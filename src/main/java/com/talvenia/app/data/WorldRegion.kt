/*
 * Plain value for one top-level region, the first level of the World tab.
 */
package com.talvenia.app.data

data class WorldRegion(
    val id: Int,
    val name: String,
    val ordinal: Int
)
