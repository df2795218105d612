package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read-only client over the world_* tables, world_ownership_rollup and crews. */
class WorldRepository(private val client: SupabaseClient) {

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

}
