/*
 * Renders a full-screen, scrollable settings view made of stacked panels below a fixed header that
 * calls onDismiss. A snapshot of account and crew data is loaded once when the screen appears and
 * feeds both the account panel and the crew panel. While it is missing or failed to load, those
 * panels show placeholders. The remaining buttons open web pages in a custom tab. LabelValue draws
 * the caption and value rows, and parseCrewColorOrAccent turns the crew's hex colour into a
 * Compose Color.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvenia.app.data.AuthRepository
import com.talvenia.app.data.CrewXpRepository
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.Tokens
import com.talvenia.app.ui.v3.Eyebrow
import com.talvenia.app.ui.v3.GhostButton
import com.talvenia.app.ui.v3.HexGlyph
import com.talvenia.app.ui.v3.MonoText
import com.talvenia.app.ui.v3.Panel
import com.talvenia.app.ui.v3.PanelHead
import com.talvenia.app.ui.v3.launchInCustomTab
import kotlinx.coroutines.launch

/**
 * V3 Settings — full-screen modal. Account, crew link, version, admin
 * link, support link.
 */
@Composable
fun SettingsScreen(auth: AuthRepository, onDismiss: () -> Unit) {
    val c = Ctw.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // System-bar insets are applied in two places. The top inset pads the outer column so the
    // header clears the status bar. The bottom inset becomes the trailing Spacer inside the
    // scroll, so the last panel can scroll clear of the navigation bar.
    val nav = WindowInsets.systemBars.asPaddingValues()
    // The repository is remembered so that recomposition reuses one instance instead of building a
    // new one on every pass.
    val repo = remember { CrewXpRepository() }

    // The snapshot stays null until load() returns, and it also stays null if load() throws,
    // because runCatching turns any failure into null. Every read of it therefore falls back: "—"
    // for the name and email, "none" in the crew header, and the join prompt in the crew panel.
    var snapshot by remember { mutableStateOf<CrewXpRepository.Snapshot?>(null) }
    // The state holder is kept as an object as well as behind the delegated var. The holder itself
    // is handed to signOutAndDismiss, while the var serves the local reads and writes.
    val signingOutState = remember { mutableStateOf(false) }
    var signingOut by signingOutState
    // With a Unit key, the effect runs once when the screen enters composition and is not
    // restarted by recomposition. Data changed elsewhere therefore shows only after the screen is
    // reopened.
    LaunchedEffect(Unit) {
        snapshot = runCatching { repo.load() }.getOrNull()
    }

    Column(
        Modifier.fillMaxSize().background(c.bg)
            .padding(top = nav.calculateTopPadding()),
    ) {
        // The header sits outside the scrolling column, so it stays pinned while the panels scroll
        // underneath it.
        ModalHeader("Settings", onDismiss)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Account
            Panel(header = { PanelHead("account") }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LabelValue("Display name", snapshot?.displayName ?: "—")
                    LabelValue("Email", snapshot?.email ?: "—")
                    // signingOut flips before the coroutine starts, so the label changes at once.
                    // signOutAndDismiss clears it and dismisses once signOut() has returned or
                    // failed. The scope belongs to this composition, so leaving the screen first
                    // cancels the sign-out coroutine.
                    GhostButton(
                        if (signingOut) "Signing out…" else "Sign out",
                        onClick = {
                            signingOut = true
                            scope.launch { signOutAndDismiss(signingOutState, auth, onDismiss) }
                        },
                        color = c.negative,
                    )
                }
            }

            // Crew (read-only; join flow is on the web)
            Panel(header = { PanelHead("crew", right = if (snapshot?.crewName != null) "active" else "none") }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The crew name is copied into a local val so that Kotlin smart-casts it to a
                    // non-null String in the else branch. For example, a null name shows the join
                    // prompt, while a name such as "Red" shows the glyph row.
                    val crew = snapshot?.crewName
                    if (crew == null) {
                        Text("You're not in a crew yet. Tap the Crew tab to join one.",
                            style = MaterialTheme.typography.bodyMedium.copy(color = c.ink3))
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The glyph colour comes from the snapshot's hex string, and any
                            // missing or bad value falls back to the accent colour.
                            HexGlyph(size = 12.dp, color = parseCrewColorOrAccent(snapshot?.crewColorHex))
                            Spacer(Modifier.width(8.dp))
                            Text(crew, style = MaterialTheme.typography.titleMedium.copy(color = c.ink, fontWeight = FontWeight.SemiBold))
                        }
                        MonoText("Leave / edit on app.example/crew", color = c.ink4, size = 11.sp, letterSpacing = 0.4.sp)
                        // Crew membership is read-only here. This button only opens the crew web
                        // page, passing ctx, the composition's context, to launchInCustomTab.
                        GhostButton(
                            "Open crew on web",
                            onClick = { launchInCustomTab(ctx, "https://app.example/crew") },
                        )
                    }
                }
            }

            // App info
            Panel(header = { PanelHead("app") }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LabelValue("Version", "0.1.0-hexhold")
                    LabelValue("Build", "9 · debug")
                    LabelValue("Theme", "Dark · follows system")
                    MonoText(
                        "Dark/light toggle ships when V3 has a light theme.",
                        color = c.ink4, size = 10.sp, letterSpacing = 0.4.sp,
                    )
                }
            }

            // Admin / game-ops deep link
            Panel(header = { PanelHead("admin") }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Eyebrow("GAME OPS")
                    Text(
                        "Edit season dates, XP per win/loss, boost multiplier, conquest cost, hex hold duration — all live in the web admin panel.",
                        style = MaterialTheme.typography.bodyMedium.copy(color = c.ink3),
                    )
                    // Game tunables cannot be edited in the app; this button only opens the web
                    // admin page.
                    GhostButton(
                        "Open /admin",
                        onClick = { launchInCustomTab(ctx, "https://app.example/admin/tunables") },
                    )
                }
            }

            // About / support
            Panel(header = { PanelHead("about") }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LabelValue("Project", "Hexhold (Crew Turf Wars)")
                    LabelValue("Support", "support@app.example")
                    // Each of these buttons opens a fixed web page in a custom tab. None of them
                    // change state in the app.
                    GhostButton("Open landing page", onClick = { launchInCustomTab(ctx, "https://app.example/") })
                    GhostButton("Privacy policy", onClick = { launchInCustomTab(ctx, "https://app.example/privacy") })
                    GhostButton("Health Connect data usage", onClick = { launchInCustomTab(ctx, "https://app.example/health-connect") })
                }
            }

            Spacer(Modifier.height(nav.calculateBottomPadding()))
        }
    }
}

/**
 * Draws a caption over its value. The value is shown exactly as given, so callers pass "—"
 * themselves when data is missing.
 */
@Composable
private fun LabelValue(label: String, value: String) {
    val c = Ctw.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Eyebrow(label, color = c.ink4)
        Text(value, style = MaterialTheme.typography.bodyMedium.copy(color = c.ink, fontWeight = FontWeight.Medium))
    }
}

/**
 * A null or blank string skips parsing and returns AccentMint. Anything else goes through
 * android.graphics.Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB" and
 * throws IllegalArgumentException otherwise; runCatching maps that exception to AccentMint. For
 * example, "#FF8800" gives opaque orange, while "FF8800" without the "#" gives AccentMint.
 */
private fun parseCrewColorOrAccent(hex: String?): Color = if (hex.isNullOrBlank()) Tokens.AccentMint
    else runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Tokens.AccentMint)
