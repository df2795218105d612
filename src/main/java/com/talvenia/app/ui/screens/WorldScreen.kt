/*
 * Drives the World tab as a four-level drill-down: regions, then countries, then cities, and
 * finally one city's hexes. The zoom state picks which repository load runs, and the result is
 * flattened into LevelItem rows, each carrying its dominant crew's colour and name. Tapping a row
 * deepens the zoom, or at city level opens a bottom sheet for that hex. The sheet receives
 * cityView, its message and pending flags, and reloadKey, so bumping reloadKey reloads the current
 * level.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvenia.app.data.CrewTint
import com.talvenia.app.data.SupabaseRoot
import com.talvenia.app.data.WorldHex
import com.talvenia.app.data.WorldRepository
import com.talvenia.app.ui.components.BottomNav
import com.talvenia.app.ui.components.CtwTab
import com.talvenia.app.ui.components.CrewSwatch
import com.talvenia.app.ui.theme.Ctw

/** Which zoom level the world view is currently at. */
private sealed interface WorldZoom {
    /**
     * World is the top level. It has no parent, so no Back button is shown there.
     */
    data object World : WorldZoom
    data class Region(val regionId: Int) : WorldZoom
    /**
     * Deeper levels repeat their parent ids, so zooming out needs no lookup.
     */
    data class Country(val regionId: Int, val countryId: Int) : WorldZoom
    data class City(val regionId: Int, val countryId: Int, val cityId: Int) : WorldZoom
}

/**
 * Each tint field is nullable, so either may be missing on its own.
 */
private data class LevelItem(
    val id: Int,
    val label: String,
    val tintHex: String?,
    val tintName: String?,
    val biomeRegionId: Int,
)

/**
 * World tab: one list for the current zoom (regions, countries, cities, then a city's hexes), each
 * row tinted by its dominant crew. A row drills in, Back zooms out, and a hex opens the claim sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorldScreen(activeTab: CtwTab, onSelectTab: (CtwTab) -> Unit) {
    val c = Ctw.colors
    val scope = rememberCoroutineScope()
    /**
     * This is null without a client, and then every load stops at the sign-in message.
     */
    val repo = remember { SupabaseRoot.client?.let(::WorldRepository) }
    var zoom by remember { mutableStateOf<WorldZoom>(WorldZoom.World) }
    var rows by remember { mutableStateOf<List<LevelItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var sheetHex by remember { mutableStateOf<WorldHex?>(null) }
    /**
     * These are plain state holders rather than delegated vars because they are handed as objects
     * to the sheet content, which reads and writes them.
     */
    val cityView = remember { mutableStateOf<WorldRepository.CityView?>(null) }
    val sheetMessage = remember { mutableStateOf<String?>(null) }
    val sheetPending = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableStateOf(0) }

    /**
     * Keyed on zoom and reloadKey, so a new zoom or a bumped key cancels any load still running
     * and starts a fresh one.
     */
    LaunchedEffect(zoom, reloadKey.value) {
        if (repo == null) {
            error = "Sign in to see the world."
            return@LaunchedEffect
        }
        // Clearing rows shows "Loading…" while the next level is fetched.
        rows = null
        runCatching {
            // At city level the whole CityView is kept. open() needs its WorldHex objects, and the
            // header shows the city's name.
            when (val z = zoom) {
                // The last levelItem argument is the biome region. At World level each region is
                // its own; below that, every row takes the zoom's regionId. For example, Region(3)
                // lists countries that all have biomeRegionId 3.
                WorldZoom.World -> repo.loadWorld().let { v ->
                    v.regions.map { levelItem(it.id, it.name, v.dominantByRegion[it.id], it.id) }
                }
                is WorldZoom.Region -> repo.loadRegion(z.regionId).let { v ->
                    v.countries.map { levelItem(it.id, it.name, v.dominantByCountry[it.id], z.regionId) }
                }
                is WorldZoom.Country -> repo.loadCountry(z.countryId).let { v ->
                    v.cities.map { levelItem(it.id, it.name, v.dominantByCity[it.id], z.regionId) }
                }
                is WorldZoom.City -> repo.loadCity(z.cityId).also { cityView.value = it }.let { v ->
                    v.hexes.map { levelItem(it.id, "Hex ${it.label}", v.tintByHex[it.id], z.regionId) }
                }
            }
        }.onSuccess { rows = it; error = null }
            .onFailure { error = it.message ?: "Couldn't load the world." }
    }

    /**
     * Goes one level deeper and carries the parent ids into the new zoom. For example, from
     * Country(2, 7), tapping city 15 gives City(2, 7, 15). At city level it opens the sheet
     * instead.
     */
    fun open(item: LevelItem) {
        when (val z = zoom) {
            WorldZoom.World -> zoom = WorldZoom.Region(item.id)
            is WorldZoom.Region -> zoom = WorldZoom.Country(z.regionId, item.id)
            is WorldZoom.Country -> zoom = WorldZoom.City(z.regionId, z.countryId, item.id)
            is WorldZoom.City -> {
                // Clears the previous hex's message before the sheet opens.
                sheetMessage.value = null
                // Looks up the hex by id in the stored CityView. If nothing matches, sheetHex
                // stays null and no sheet opens.
                sheetHex = cityView.value?.hexes?.firstOrNull { it.id == item.id }
            }
        }
    }

    /**
     * One level up, rebuilt from the ids the zoom carries. Null at World hides the Back button.
     */
    val up: WorldZoom? = when (val z = zoom) {
        WorldZoom.World -> null
        is WorldZoom.Region -> WorldZoom.World
        is WorldZoom.Country -> WorldZoom.Region(z.regionId)
        is WorldZoom.City -> WorldZoom.Country(z.regionId, z.countryId)
    }

    Column(Modifier.fillMaxSize().background(c.bg).padding(top = WindowInsets.systemBars.asPaddingValues().calculateTopPadding())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (up != null) TextButton(onClick = { zoom = up }) { Text("‹ Back", color = c.accent) }
            Text(
                when (zoom) {
                    // Until the city view arrives, the header falls back to "City".
                    WorldZoom.World -> "World"
                    is WorldZoom.Region -> "Countries"
                    is WorldZoom.Country -> "Cities"
                    is WorldZoom.City -> cityView.value?.city?.name ?: "City"
                },
                Modifier.padding(horizontal = 8.dp),
                color = c.ink, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // weight(1f) lets the list take the height left between the header row and BottomNav.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val list = rows
            when {
                // An error takes precedence over both the loading text and any rows.
                error != null -> Text(error!!, Modifier.padding(24.dp), color = c.ink3)
                list == null -> Text("Loading…", Modifier.padding(24.dp), color = c.ink3)
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by id, so ids must be unique within one level, because
                    // LazyColumn rejects duplicate keys.
                    items(list, key = { it.id }) { item -> LevelRow(item) { open(item) } }
                }
            }
        }
        BottomNav(activeTab, onSelectTab)
    }

    /**
     * The sheet exists only while a hex is selected, and dismissing it clears sheetHex.
     */
    sheetHex?.let { hex ->
        ModalBottomSheet(onDismissRequest = { sheetHex = null }, containerColor = c.surface) {
            WorldScreenContent(hex, c, repo, scope, cityView, sheetMessage, sheetPending, reloadKey)(this)
        }
    }
}

/**
 * A null tint gives null for both the colour and the name, which LevelRow shows as unclaimed.
 */
private fun levelItem(id: Int, label: String, tint: CrewTint?, regionId: Int) =
    LevelItem(id, label, tint?.colorHex, tint?.name, regionId)

@Composable
private fun LevelRow(item: LevelItem, onClick: () -> Unit) {
    val c = Ctw.colors
    // parseColor throws on a malformed string, and runCatching turns that into null. The row is
    // then coloured as unclaimed, though a tint name, if present, still shows.
    val tint = item.tintHex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
    // The row background is the tint at 16% alpha; untinted rows use surface2 at the same alpha.
    Row(
        Modifier.fillMaxWidth().background((tint ?: c.surface2).copy(alpha = 0.16f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch gets a ring only when the crew colour parsed.
        CrewSwatch(tint ?: c.ink5, ring = tint != null)
        Spacer(Modifier.width(10.dp))
        Text(item.label, Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodyLarge)
        Text(item.tintName ?: "Unclaimed", color = if (tint != null) c.ink2 else c.ink4, style = MaterialTheme.typography.labelMedium)
    }
}
