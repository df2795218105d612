package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Loads the world regions and their ownership from Supabase. Read-only client over the world_*
 * tables, world_ownership_rollup and crews.
 */
class WorldRepository(private val client: SupabaseClient) {
    /** Regions (ordered) plus the dominant crew per region, from `world_ownership_rollup` and `crews`. */
    suspend fun loadWorld(): WorldView = withContext(Dispatchers.IO) {
        // Sorted on the server by ordinal, so the list order is the region order.
        val regions = client.from("world_regions")
            .select { order("ordinal", Order.ASCENDING) }
            .decodeList<RegionRow>()
            .map { WorldRegion(it.id, it.name, it.ordinal) }

        // The three queries run one after another, and an exception from any of them leaves
        // loadWorld with no partial view.
        val rollup = client.from("world_ownership_rollup")
            .select(Columns.list("region_id", "crew_id", "hex_count"))
            .decodeList<RegionRollupRow>()

        // If two rows share an id, associateBy keeps the last one.
        val crewById = client.from("crews")
            .select(Columns.list("id", "name", "color_hex"))
            .decodeList<CrewRow>()
            .associateBy { it.id }

        WorldView(
            regions = regions,
            dominantByRegion = dominantByParent(
                rollup.map { Triple(it.regionId, it.crewId, it.hexCount) },
                crewById,
            ),
        )
    }

    /** Region, its countries and the dominant crew per country. */
    suspend fun loadRegion(regionId: Int): RegionView = withContext(Dispatchers.IO) {
        // A missing or failing region lookup yields a null region instead of an error.
        val region = runCatching {
            client.postgrest["world_regions"].select(Columns.ALL) {
                filter { eq("id", regionId) }
                limit(1)
                // single() makes the response one object, so decodeAs reads a RegionRow rather
                // than a list.
                single()
            }.decodeAs<RegionRow>()
        }.getOrNull()?.let { WorldRegion(it.id, it.name, it.ordinal) }

        // Unlike the region lookup, a failure here is not caught and propagates out of loadRegion.
        val countries = client.from("world_countries").select(Columns.ALL) {
            filter { eq("region_id", regionId) }
            // Countries are returned in ascending ordinal order.
            order("ordinal", Order.ASCENDING)
        }.decodeList<CountryRow>().map { WorldCountry(it.id, it.regionId, it.name, it.ordinal) }

        // Hex counts per country and crew for this region.
        val rollup = client.from("world_ownership_rollup")
            .select(Columns.list("country_id", "crew_id", "hex_count")) {
                filter { eq("region_id", regionId) }
            }.decodeList<CountryRollupRow>()

        // Every crew is fetched, not only those in the rollup, and keyed by id for lookup.
        val crewMeta = client.from("crews")
            .select(Columns.list("id", "name", "color_hex"))
            .decodeList<CrewRow>().associateBy { it.id }

        // Dominant crew per country.
        RegionView(region = region, countries = countries,
            dominantByCountry = dominantByParent(rollup.map { Triple(it.countryId, it.crewId, it.hexCount) }, crewMeta))
    }

    /**
     * Loads the country, its parent region, its cities, and the dominant
     * crew per city from the ownership rollup. A failed country or region
     * lookup yields null instead of throwing.
     */
    suspend fun loadCountry(countryId: Int): CountryView = withContext(Dispatchers.IO) {
        // Only the country and region lookups are wrapped in runCatching; a failure in the city,
        // rollup or crew queries below still throws.
        val country = runCatching {
            client.postgrest["world_countries"]
                .select { filter { eq("id", countryId) }; limit(1); single() }
                .decodeAs<CountryRow>()
        }.getOrNull()?.let { WorldCountry(it.id, it.regionId, it.name, it.ordinal) }

        // This is skipped, leaving parentRegion null, when the country failed to load or has no
        // regionId.
        val parentRegion = country?.regionId?.let { regionId ->
            runCatching {
                client.postgrest["world_regions"]
                    .select { filter { eq("id", regionId) }; limit(1); single() }
                    .decodeAs<RegionRow>()
            }.getOrNull()?.let { WorldRegion(it.id, it.name, it.ordinal) }
        }

        // Cities for this country, sorted by ordinal.
        val cities = client.from("world_cities")
            .select { filter { eq("country_id", countryId) }; order("ordinal", Order.ASCENDING) }
            .decodeList<CityRow>()
            .map { WorldCity(it.id, it.countryId, it.name, it.ordinal) }

        // Hex counts per city per crew within this country.
        val rollupRows = client.from("world_ownership_rollup")
            .select(Columns.list("city_id", "crew_id", "hex_count")) {
                // The rollup is filtered by country, but crews are not, so crewsById can hold
                // crews with no hexes here.
                filter { eq("country_id", countryId) }
            }
            .decodeList<CityRollupRow>()

        // All crews, keyed by id.
        val crewsById = client.from("crews")
            .select(Columns.list("id", "name", "color_hex"))
            .decodeList<CrewRow>()
            .associateBy { it.id }

        // Cities still come from countryId, so the view can list cities even when country is null.
        CountryView(
            country,
            parentRegion,
            cities,
            dominantByParent(
                rollupRows.map { Triple(it.cityId, it.crewId, it.hexCount) },
                crewsById,
            ),
        )
    }

    /**
     * Resolve one city by primary key, then its country and region (each null if missing or
     * unreadable), its hexes in ordinal order and the crew tints of unexpired claims on them.
     */
    suspend fun loadCity(cityId: Int): CityView = withContext(Dispatchers.IO) {
        val city = runCatching {
            client.postgrest["world_cities"]
                .select { filter { eq("id", cityId) }; limit(1); single() }
                .decodeAs<CityRow>()
        }.getOrNull()?.let { WorldCity(it.id, it.countryId, it.name, it.ordinal) }

        // Country, then region, are looked up only when their child resolved.
        val country = city?.let { parent ->
            runCatching {
                client.postgrest["world_countries"]
                    .select { filter { eq("id", parent.countryId) }; limit(1); single() }
                    .decodeAs<CountryRow>()
            }.getOrNull()?.let { WorldCountry(it.id, it.regionId, it.name, it.ordinal) }
        }
        val region = country?.let { parent ->
            runCatching {
                client.postgrest["world_regions"]
                    .select { filter { eq("id", parent.regionId) }; limit(1); single() }
                    .decodeAs<RegionRow>()
            }.getOrNull()?.let { WorldRegion(it.id, it.name, it.ordinal) }
        }
        // Loaded by cityId even when the city row is null; unlike the lookups above, failures here
        // propagate out of loadCity.
        val hexes = client.from("world_hexes").select {
            filter { eq("city_id", cityId) }
            order("ordinal", Order.ASCENDING)
        }
            .decodeList<HexRow>()
            .map { WorldHex(it.id, it.cityId, it.ordinal, it.label) }

        val hexIds = hexes.map { it.id }
        // With no hexes no claim can match, so the request is skipped.
        val claimRows = if (hexIds.isEmpty()) emptyList() else {
            val nowIso = Instant.now().toString()
            client.from("world_claims").select(Columns.list("world_hex_id", "crew_id")) {
                filter {
                    isIn("world_hex_id", hexIds)
                    // Only claims expiring strictly after now count; nowIso is an ISO-8601 UTC
                    // instant.
                    gt("expires_at", nowIso)
                }
            }.decodeList<WorldClaimRow>()
        }

        // Crew colors for tinting claimed hexes; claims whose crew isn't found get no tint.
        val crewsById = client.from("crews")
            .select(Columns.list("id", "name", "color_hex"))
            .decodeList<CrewRow>()
            .associateBy { it.id }

        // Several unexpired claims on one hex collapse to one entry, and toMap keeps the last;
        // claimRows has no order clause, so which crew wins is not fixed.
        val tintByHex = claimRows.mapNotNull { c ->
            crewsById[c.crewId]?.let { c.worldHexId to CrewTint(it.id, it.name, it.colorHex) }
        }.toMap()

        CityView(city, country, region, hexes, tintByHex)
    }

    suspend fun conquerWorldHex(worldHexId: Int, expiresInHours: Int = 72): ConquerResult =
        withContext(Dispatchers.IO) {
            try {
                val params = buildJsonObject {
                    put("p_hex_id", worldHexId)
                    put("p_expires_in_hours", expiresInHours)
                }
                val raw = client.postgrest.rpc("conquer_world_hex", params)
                    .decodeAs<JsonObject>()
                // Comparing the primitive's content to "true" accepts both a JSON boolean and the
                // string "true"; a missing or null "ok" counts as rejected.
                val ok = raw["ok"]?.jsonPrimitive?.content == "true"
                if (!ok) {
                    val message = raw["message"]?.jsonPrimitive?.content
                        ?: raw["error"]?.jsonPrimitive?.content
                        ?: "Conquest rejected."
                    return@withContext ConquerResult.Rejected(message)
                }
                // Missing or unparsable fields fall back to false, 0, 0 and 1.
                ConquerResult.Ok(
                    extended = raw["extended"]?.jsonPrimitive?.content == "true",
                    xpCost = raw["xp_cost"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    newAvailableXp = raw["new_available_xp"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                    newConquestCount = raw["new_conquest_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 1
                )
            } catch (e: Throwable) {
                ConquerResult.Error(e.message ?: e::class.java.simpleName)
            }
        }

    // ── Internals ──────────────────────────────────────────────────────────

    // Sums the counts per crew for each parent and picks the top crew of each parent.
    private fun dominantByParent(
        rows: List<Triple<Int, String, Int>>,
        crewById: Map<String, CrewRow>
    ): Map<Int, CrewTint> {
        val tally = LinkedHashMap<Int, LinkedHashMap<String, Int>>()
        for ((parent, crewId, count) in rows) {
            val inner = tally.getOrPut(parent) { LinkedHashMap() }
            // Repeated (parent, crew) rows are added together, not overwritten.
            inner[crewId] = (inner[crewId] ?: 0) + count
        }
        // Highest summed count wins, and ties go to the lexically smaller crew id, e.g. {b:5, a:5,
        // c:3} picks a.
        return tally.mapNotNull { (parent, m) ->
            val top = m.entries.sortedWith(
                compareByDescending<MutableMap.MutableEntry<String, Int>> { it.value }
                    .thenBy { it.key }
            ).firstOrNull() ?: return@mapNotNull null
            // A top crew absent from crewById drops the whole parent rather than falling back to
            // the runner-up.
            val c = crewById[top.key] ?: return@mapNotNull null
            parent to CrewTint(c.id, c.name, c.colorHex)
        }.toMap()
    }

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
