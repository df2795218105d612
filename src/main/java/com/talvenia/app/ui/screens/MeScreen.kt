/*
 * Builds the Me tab: a scrolling column of hub tiles above the shared bottom bar. Each in-app tile
 * reports a HubPage through onOpen and leaves drawing that page to the caller. The web tile
 * instead opens a browser page in a custom tab. The Settings tile appears only when showSettings
 * is true, and the app passes true only when it has an auth repository.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvenia.app.ui.components.BottomNav
import com.talvenia.app.ui.components.CtwTab
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.v3.Eyebrow
import com.talvenia.app.ui.v3.HubTile
import com.talvenia.app.ui.v3.launchInCustomTab

/** The full-screen pages that the Me tab opens over the tabs. */
enum class HubPage { Leaderboard, History, Friends, Settings }

/** Me tab: a hub of tiles; Settings only with a backend, since it signs out. */
@Composable
fun MeScreen(
    activeTab: CtwTab,
    onSelectTab: (CtwTab) -> Unit,
    onOpen: (HubPage) -> Unit,
    showSettings: Boolean,
) {
    val c = Ctw.colors
    val ctx = LocalContext.current
    // The top padding comes from the system bars, so the heading starts below the status bar.
    Column(Modifier.fillMaxSize().background(c.bg).padding(top = WindowInsets.systemBars.asPaddingValues().calculateTopPadding())) {
        // weight(1f) gives the tiles all the height left after BottomNav, so only the tiles scroll
        // and the bar stays pinned at the bottom.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Eyebrow("HEXHOLD · YOU")
            Text("Me", style = MaterialTheme.typography.headlineMedium.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
            HubTile("LEADERBOARD", "Crews ranked by the hexes they hold.", onClick = { onOpen(HubPage.Leaderboard) })
            HubTile("MATCH LOG", "Your recent matches and the hexes they earned.", onClick = { onOpen(HubPage.History) })
            HubTile("FRIENDS", "Find players, answer requests, follow their feed.", onClick = { onOpen(HubPage.Friends) })
            // Without a backend this tile is left out; the demo test checks that SETTINGS is
            // absent.
            if (showSettings) HubTile("SETTINGS", "Account, crew and app details.", onClick = { onOpen(HubPage.Settings) })
            // This is the only tile that leaves the app. It passes the context to
            // launchInCustomTab instead of calling onOpen.
            HubTile("WEB APP", "The full Hexhold app in your browser.", external = true, onClick = { launchInCustomTab(ctx, "https://app.example/") })
        }
        BottomNav(activeTab, onSelectTab)
    }
}
