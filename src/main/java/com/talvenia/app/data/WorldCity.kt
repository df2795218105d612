/*
 * Plain value holding a city's id, country id, name and ordinal.
 */
package com.talvenia.app.data

data class WorldCity(
    val id: Int,
    val countryId: Int,
    val name: String,
    val ordinal: Int
)
