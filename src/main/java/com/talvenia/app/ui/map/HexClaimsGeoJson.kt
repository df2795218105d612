package com.talvenia.app.ui.map

import com.talvenia.app.data.HexClaim
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Build a FeatureCollection from hex claims. Claims whose index doesn't parse
 * or whose cell boundary can't be computed are skipped.
 *
 * Each Feature's `id` is the cell index in lowercase hex, also stored in the
 * `h3` property.
 */
fun buildHexClaimsGeoJson(
    claims: List<HexClaim>,
    now: Instant = Instant.now(),
): String {
    val h3 = H3CoreLazy.instance
    val features = buildJsonArray {
        for (claim in claims) {
            // toLongOrNull yields null for non-numeric or out-of-range text, so such claims are
            // dropped instead of throwing.
            val cell = claim.h3IndexDecimal.toLongOrNull() ?: continue
            // Renders the value as unsigned lowercase hex; the same string is used for both the id
            // and the h3 property.
            val cellHex = java.lang.Long.toHexString(cell)
            val boundary = try {
                h3.cellToBoundary(cell)
            } catch (e: Throwable) {
                continue
            }
            // Guards boundary.first() below, which would throw on an empty list.
            if (boundary.isEmpty()) continue
            // GeoJSON positions are longitude first, then latitude.
            val ring = boundary.map { listOf(it.lng, it.lat) }
            // Close the ring — GeoJSON repeats the first vertex at the end.
            val coords = ring + listOf(listOf(boundary.first().lng, boundary.first().lat))
            // Fade the fill with remaining claim time: linear ramp from
            // 0.55 (72h or more left) → 0.18 (about to expire).
            val opacity = decayOpacity(claim.expiresAt, now)
            add(buildJsonObject {
                put("type", "Feature")
                put("id", cellHex)
                putJsonObject("properties") {
                    put("color", claim.crewColorHex)
                    put("opacity", opacity)
                    put("h3", cellHex)
                    put("crew", claim.crewName)
                    put("crew_id", claim.crewId)
                }
                putJsonObject("geometry") {
                    put("type", "Polygon")
                    addCoordinates(coords)
                }
            })
        }
    }
    return buildJsonObject {
        put("type", "FeatureCollection")
        put("features", features)
    }.toString()
}

/**
 * Outline FeatureCollection for a single hex cell. Returns an empty FC string
 * when the cell boundary can't be computed or is empty.
 */
fun buildHexOutlineGeoJson(cell: Long): String {
    val h3 = H3CoreLazy.instance
    val boundary = try {
        h3.cellToBoundary(cell)
    } catch (e: Throwable) {
        // Returns an empty collection instead of throwing.
        return EMPTY_FC
    }
    if (boundary.isEmpty()) return EMPTY_FC
    val ring = boundary.map { listOf(it.lng, it.lat) }
    // Close the ring — GeoJSON repeats the first vertex at the end.
    val coords = ring + listOf(listOf(boundary.first().lng, boundary.first().lat))
    return buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            add(buildJsonObject {
                put("type", "Feature")
                putJsonObject("properties") {}
                putJsonObject("geometry") {
                    put("type", "Polygon")
                    addCoordinates(coords)
                }
            })
        }
    }.toString()
}

/**
 * Same shape the builders emit when there are no features.
 */
const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

private fun JsonObjectBuilder.addCoordinates(
    ring: List<List<Double>>,
) {
    put("coordinates", buildJsonArray {
        add(buildJsonArray {
            for (pt in ring) {
                add(buildJsonArray {
                    // Only the first two entries are written, as [lng, lat].
                    add(pt[0])
                    add(pt[1])
                })
            }
        })
    })
}

private fun decayOpacity(expiresAtIso: String, now: Instant): Double {
    // An unparsable expiry gets a fixed 0.4 opacity, inside the 0.18–0.55 range.
    val expires = runCatching { Instant.parse(expiresAtIso) }.getOrNull() ?: return 0.4
    // Already-expired claims count as 0 minutes left and get the 0.18 floor.
    val remaining = Duration.between(now, expires).toMinutes().coerceAtLeast(0)
    // 4320 minutes is 72 hours. For example, 36h left gives fraction 0.5, so opacity is 0.18 +
    // 0.185 = 0.365.
    val totalMinutes = 4320.0
    val fraction = (remaining.toDouble() / totalMinutes).coerceIn(0.0, 1.0)
    // Floor at 0.18 so a claim about to expire is still visible.
    return 0.18 + 0.37 * fraction
}
