package com.talvenia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorldRepository {

    // --- Row DTOs matching snake_case columns ---

    @Serializable
    private data class CrewRow(
        val id: String,
        val name: String,
        @SerialName("color_hex") val colorHex: String,
    )

    @Serializable
    private data class HexRow(
        val id: Int,
        @SerialName("city_id") val cityId: Int,
        val ordinal: Int,
        val label: String,
    )

    /**
     * crewId is a String, like CrewRow.id, while region and hex ids are Int.
     */
    @Serializable
    private data class RegionRollupRow(
        @SerialName("region_id") val regionId: Int,
        @SerialName("crew_id") val crewId: String,
        @SerialName("hex_count") val hexCount: Int,
    )

}
