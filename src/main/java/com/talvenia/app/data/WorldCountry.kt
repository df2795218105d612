/*
 * Plain value for one country in the world list, tied to its region by regionId.
 */
package com.talvenia.app.data

data class WorldCountry(
    val id: Int,
    val regionId: Int,
    val name: String,
    val ordinal: Int
)
