package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WorldRepository(private val client: SupabaseClient) {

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
}
