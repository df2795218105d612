package com.talvenia.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the world regions and their ownership from Supabase. */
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
            ownership = dominantByParent(
                rollup.map { Triple(it.regionId, it.crewId, it.hexCount) },
                crewById,
            ),
        )
    }
}
