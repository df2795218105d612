package com.talvenia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorldRepository {

    /**
     * SerialName maps snake_case keys to these properties; no field has a default, so a row
     * missing any key fails to decode.
     */
    @Serializable
    private data class CityRow(
        val id: Int,
        @SerialName("country_id") val countryId: Int,
        val name: String,
        val ordinal: Int
    )

    /**
     * Same snake_case mapping; crewId is decoded as a String, unlike the Int city ids.
     */
    @Serializable
    private data class CityRollupRow(
        @SerialName("city_id") val cityId: Int,
        @SerialName("crew_id") val crewId: String,
        @SerialName("hex_count") val hexCount: Int
    )

    // A single city together with its country and region (any of which may be
    // missing), the hexes inside it, and the crew tint for each hex id.
    data class CityView(
        val city: WorldCity?,
        val country: WorldCountry?,
        val region: WorldRegion?,
        val hexes: List<WorldHex>,
        val tintByHex: Map<Int, CrewTint>
    )

}
