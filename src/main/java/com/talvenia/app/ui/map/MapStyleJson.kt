package com.talvenia.app.ui.map

// Base MapLibre style: dark background plus CARTO dark raster tiles with
// attribution preserved.

const val HEX_SOURCE_ID = "ctw-hexes"
/**
 * These ids share the ctw- prefix, keeping them distinct from the base style's bg and carto-dark
 * ids.
 */
const val HEX_FILL_LAYER_ID = "ctw-hexes-fill"
const val HEX_STROKE_LAYER_ID = "ctw-hexes-stroke"
const val PATH_SOURCE_ID = "ctw-activity-path"
const val PATH_LAYER_ID = "ctw-activity-path-line"

// Hex claims source and layers, fed by the GeoJSON built in
// [buildHexClaimsGeoJson].
const val CLAIMS_SOURCE_ID = "ctw-hex-claims"
const val CLAIMS_FILL_LAYER_ID = "ctw-hex-claims-fill"
const val CLAIMS_STROKE_LAYER_ID = "ctw-hex-claims-stroke"

// Selected-cell outline, a single-feature source built by
// [buildHexOutlineGeoJson].
const val SELECTED_SOURCE_ID = "ctw-hex-selected"
const val SELECTED_STROKE_LAYER_ID = "ctw-hex-selected-stroke"

/**
 * Layers draw in list order, so the raster sits above the background. Its 0.9 opacity lets the
 * #0e0c0a color show through slightly. The attribution string carries the OpenStreetMap and CARTO
 * credit.
 */
fun buildBaseMapStyleJson(): String = """
{
  "version": 8,
  "name": "Crew Turf Wars — dark base (MVP)",
  "sources": {
    "carto-dark": {
      "type": "raster",
      "tiles": [
        "https://a.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png",
        "https://b.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png",
        "https://c.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png",
        "https://d.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png"
      ],
      "tileSize": 256,
      "attribution": "© OpenStreetMap contributors © CARTO",
      "maxzoom": 19
    }
  },
  "layers": [
    {
      "id": "bg",
      "type": "background",
      "paint": { "background-color": "#0e0c0a" }
    },
    {
      "id": "carto-dark",
      "type": "raster",
      "source": "carto-dark",
      "paint": { "raster-opacity": 0.9 }
    }
  ]
}
""".trimIndent()
