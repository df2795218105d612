package com.talvenia.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A crew with its optional territory polygon, kept as raw GeoJSON.
 */
@Serializable
data class CrewRecord(
    val id: String,
    val type: String,
    val name: String,
    @SerialName("color_hex") val colorHex: String,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("member_cap") val memberCap: Int = 50,
    val visibility: String = "open",
    @SerialName("polygon_geojson") val polygonGeoJson: JsonElement? = null,
)
