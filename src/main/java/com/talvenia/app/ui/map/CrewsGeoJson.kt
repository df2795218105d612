package com.talvenia.app.ui.map

import com.talvenia.app.data.CrewRecord
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Builds a crew-polygons FeatureCollection JSON. Takes the polygon from
 * [CrewRecord.polygonGeoJson] and wraps it into a Feature with the crew's
 * color, name and fill opacity in properties.
 *
 * Crews without geometry are skipped, so the FeatureCollection may have no
 * features.
 */
fun buildCrewsGeoJson(
    crews: List<CrewRecord>,
    fillOpacity: Double = 0.45,
): String {
    val features = buildJsonArray {
        for (crew in crews) {
            // Crews with a null polygon are dropped, so the collection can hold zero features; it
            // is still a valid FeatureCollection.
            val geom = crew.polygonGeoJson ?: continue
            add(buildJsonObject {
                put("type", "Feature")
                putJsonObject("properties") {
                    put("color", crew.colorHex)
                    put("crew", crew.name)
                    put("opacity", fillOpacity)
                }
                // The geometry is inserted exactly as stored, with no check here that it is a
                // polygon.
                put("geometry", geom)
            })
        }
    }
    return buildJsonObject {
        put("type", "FeatureCollection")
        put("features", features)
    }.toString()
}
