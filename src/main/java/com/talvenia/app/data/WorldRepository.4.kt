package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WorldRepository(private val client: SupabaseClient) {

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
}
