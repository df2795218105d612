package com.talvenia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorldRepository {

    // ---- Conquest --------------------------------------------------------------

    /** Outcome of a conquest attempt. */
    sealed interface ConquerResult {
        /**
         * The sealed interface allows only Ok, Rejected and Error, so a `when` over ConquerResult
         * needs no else branch.
         */
        data class Ok(
            val extended: Boolean,
            val xpCost: Int,
            val newAvailableXp: Long,
            val newConquestCount: Int,
        ) : ConquerResult
        /** The attempt was refused; `message` gives the reason. */
        data class Rejected(val message: String) : ConquerResult
        /**
         * This is kept separate from Rejected so that an exhaustive `when` can tell a refused
         * attempt from one that failed.
         */
        data class Error(val message: String) : ConquerResult
    }

    // ---- Data plumbing ---------------------------------------------------------

    @Serializable
    private data class CountryRow(
        val id: Int,
        @SerialName("region_id") val regionId: Int,
        val name: String,
        val ordinal: Int,
    )

    /**
     * The SerialName values are the snake_case keys in the decoded data. Renaming the Kotlin
     * properties is harmless, but changing those strings breaks decoding.
     */
    @Serializable
    private data class CountryRollupRow(
        @SerialName("country_id") val countryId: Int,
        @SerialName("crew_id") val crewId: String,
        @SerialName("hex_count") val hexCount: Int,
    )

    // ---- Composite reads --------------------------------------------------------

    /**
     * A country (null if unknown), its parent region (null if unknown), its
     * cities (possibly empty) and the dominant crew tint per city id.
     */
    data class CountryView(
        val country: WorldCountry?,
        val region: WorldRegion?,
        val cities: List<WorldCity>,
        val dominantByCity: Map<Int, CrewTint>,
    )

}
