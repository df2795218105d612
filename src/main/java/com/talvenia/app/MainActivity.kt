/*
 * Hosts the whole app in one Compose activity: it builds the Supabase client, then chooses between
 * the demo tabs, a sign-in screen, a one-time welcome and the tab shell. App watches the session
 * status. SignedIn registers the push token and loads the first-seen state. Tabs keeps the
 * selected tab and any hub page drawn over it. Without a client, the tabs run with no auth and
 * leave Settings out.
 */
package com.talvenia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talvenia.app.data.AuthRepository
import com.talvenia.app.data.FirstSeenRepository
import com.talvenia.app.data.SupabaseRoot
import com.talvenia.app.push.PushTokenRegistrar
import com.talvenia.app.ui.components.CtwTab
import com.talvenia.app.ui.screens.CrewScreen
import com.talvenia.app.ui.screens.FriendsScreen
import com.talvenia.app.ui.screens.HistoryScreen
import com.talvenia.app.ui.screens.HubPage
import com.talvenia.app.ui.screens.LeaderboardScreen
import com.talvenia.app.ui.screens.MeScreen
import com.talvenia.app.ui.screens.PlaceholderScreen
import com.talvenia.app.ui.screens.SettingsScreen
import com.talvenia.app.ui.screens.SignInScreen
import com.talvenia.app.ui.screens.WelcomeScreen
import com.talvenia.app.ui.screens.WorldScreen
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.TalveNiaTheme
import io.github.jan.supabase.gotrue.SessionStatus
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent so that AuthRepository.fromRootOrNull sees the client.
        // SupabaseRoot reads the string settings only on its first setUp, so an earlier setUp("",
        // ""), as the demo test makes, keeps demo mode here.
        SupabaseRoot.setUp(applicationContext)
        setContent {
            TalveNiaTheme {
                Surface(Modifier.fillMaxSize(), color = Ctw.colors.bg) { App(AuthRepository.fromRootOrNull()) }
            }
        }
    }
}

/** Demo mode (no client) opens the tabs; otherwise the session decides: sign-in or the app. */
@Composable
private fun App(auth: AuthRepository?) {
    // Tabs yields Unit, so this early return never collects a session status and never shows
    // sign-in.
    if (auth == null) return Tabs(auth = null)
    // Before the first emission the status counts as LoadingFromStorage, which the else branch
    // draws as nothing. NetworkError is treated like being signed out.
    val status by auth.sessionStatus.collectAsState(initial = SessionStatus.LoadingFromStorage)
    when (status) {
        is SessionStatus.Authenticated -> SignedIn(auth)
        is SessionStatus.NotAuthenticated, is SessionStatus.NetworkError -> SignInScreen(auth)
        else -> Unit
    }
}

/** Registers the push token once, then shows the welcome flow to a new user, else the tabs. */
@Composable
private fun SignedIn(auth: AuthRepository) {
    // Null means the load has not finished yet, and the when below draws nothing until it has.
    var firstSeen by remember { mutableStateOf<FirstSeenRepository.State?>(null) }
    LaunchedEffect(Unit) {
        // This runs as a child coroutine, so token registration proceeds alongside the first-seen
        // load instead of delaying it. Keyed on Unit, the effect runs once each time SignedIn
        // enters the composition.
        launch { PushTokenRegistrar.registerCurrent() }
        firstSeen = FirstSeenRepository().load()
    }
    when (firstSeen) {
        null -> Unit
        // Completing the welcome only flips this local state to Returning, which swaps in the tabs
        // at once.
        FirstSeenRepository.State.New -> WelcomeScreen(onComplete = { firstSeen = FirstSeenRepository.State.Returning })
        else -> Tabs(auth)
    }
}

@Composable
private fun Tabs(auth: AuthRepository?) {
    // Crew is the starting tab. Both states are remembered here, so when Tabs leaves the
    // composition, as on sign-out, they reset.
    var tab by remember { mutableStateOf(CtwTab.Crew) }
    var page by remember { mutableStateOf<HubPage?>(null) }
    val select: (CtwTab) -> Unit = { tab = it }
    val close = { page = null }
    // Back closes an open hub page. With no page open the handler is disabled, and Back falls
    // through to the activity.
    BackHandler(enabled = page != null, onBack = close)
    Box(Modifier.fillMaxSize()) {
        when (tab) {
            CtwTab.Crew -> CrewScreen(tab, select)
            CtwTab.World -> WorldScreen(tab, select)
            CtwTab.Me -> MeScreen(tab, select, onOpen = { page = it }, showSettings = auth != null)
            CtwTab.Dashboard -> PlaceholderScreen("Dashboard", "Your day at a glance is on its way.", tab, select)
            CtwTab.Chat -> PlaceholderScreen("Crew chat", "Chat with your crew is on its way.", tab, select)
        }
        // This is drawn after the tab content in the same Box, so an open page covers both the tab
        // and its BottomNav.
        when (page) {
            HubPage.Leaderboard -> LeaderboardScreen(onDismiss = close)
            HubPage.History -> HistoryScreen(onDismiss = close)
            HubPage.Friends -> FriendsScreen(onDismiss = close)
            // This repeats MeScreen's rule for the Settings tile. Without auth there is no session
            // to sign out of, and the page draws nothing.
            HubPage.Settings -> if (auth != null) SettingsScreen(auth, onDismiss = close)
            null -> Unit
        }
    }
}
