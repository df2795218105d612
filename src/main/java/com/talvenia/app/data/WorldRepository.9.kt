package com.talvenia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorldRepository(private val client: SupabaseClient) {

    /**
     * No SerialName here, so these property names must match the row's keys exactly.
     */
    @Serializable private data class RegionRow(val id: Int, val name: String, val ordinal: Int)
    data class WorldView(
        val regions: List<WorldRegion>,
        val dominantByRegion: Map<Int, CrewTint>
    )

    data class RegionView(
        val region: WorldRegion?,
        val countries: List<WorldCountry>,
        val dominantByCountry: Map<Int, CrewTint>,
    )

    /**
     * SerialName maps the snake_case keys, so these properties can be renamed without breaking
     * decoding.
     */
    @Serializable
    private data class WorldClaimRow(
        @SerialName("world_hex_id") val worldHexId: Int,
        @SerialName("crew_id") val crewId: String,
    )
}
