/*
 * Renders the crew tab from three repositories that are loaded once, then picks one view: a
 * loading panel, one of two message panels, or the crew panels. The load writes four remembered
 * state values. Each recomposition reads those values to find the user's crew row and its rank in
 * the leaderboard list. The private composables below hold no state; they only draw the values
 * passed in. Ranks are 1-based positions in the list, so the list order is taken as the ranking.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import com.talvenia.app.data.CrewXpRepository
import com.talvenia.app.data.LeaderboardRepository
import com.talvenia.app.data.UserContributionRepository
import com.talvenia.app.ui.components.BottomNav
import com.talvenia.app.ui.components.CtwTab
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.v3.Eyebrow
import com.talvenia.app.ui.v3.HexGlyph
import com.talvenia.app.ui.v3.MonoText
import com.talvenia.app.ui.v3.Panel

/**
 * Crew tab — signed-in snapshot. Shows crew identity, KPIs,
 * and a small "around you" ladder built from the ranked crew rows
 * plus your individual hex count.
 */
@Composable
fun CrewScreen(
    activeTab: CtwTab,
    onSelectTab: (CtwTab) -> Unit,
) {
    val c = Ctw.colors
    val insets = WindowInsets.systemBars.asPaddingValues()

    // The repositories are wrapped in remember so recomposition reuses the same instances instead
    // of building new ones on every pass.
    val xpRepo = remember { CrewXpRepository() }
    val lbRepo = remember { LeaderboardRepository() }
    val contribRepo = remember { UserContributionRepository() }

    var snapshot by remember { mutableStateOf<CrewXpRepository.Snapshot?>(null) }
    var rows by remember { mutableStateOf<List<LeaderboardRepository.Row>>(emptyList()) }
    var youHexes by remember { mutableStateOf(0) }
    // Loading starts true so the first frame shows LoadingPanel; otherwise the still-null snapshot
    // would select the sign-in message before any data arrived.
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, this runs once while the screen stays in composition. The three loads run one
    // after another, and loading turns false only after the last one returns.
    LaunchedEffect(Unit) {
        snapshot = xpRepo.load()
        rows = lbRepo.load()
        youHexes = contribRepo.loadMine()
        loading = false
    }

    // This is null both when there is no snapshot and when the snapshot has no crew id; the
    // branches below tell the two cases apart by checking snapshot first.
    val crewId = snapshot?.xp?.crewId
    val myRow = crewId?.let { id -> rows.firstOrNull { it.crewId == id } }
    // indexOfFirst returns -1 when the crew is absent from rows, so adding 1 gives 0, the same as
    // having no crew; 0 means unranked. For example, a crew at index 2 gets rank 3.
    val myRank = crewId?.let { id -> rows.indexOfFirst { it.crewId == id } + 1 } ?: 0
    // A null hex string, or one toColorInt cannot parse (which throws), falls back to the theme
    // accent through runCatching and getOrNull.
    val crewColor = snapshot?.crewColorHex
        ?.let { runCatching { Color(it.toColorInt()) }.getOrNull() } ?: c.accent

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .padding(top = insets.calculateTopPadding())
    ) {
        // weight(1f) gives this column all the height left over after BottomNav, which keeps the
        // nav at the bottom. verticalScroll comes before padding, so the padding scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Header()

            // The order of these checks matters: loading, then missing snapshot, then missing crew
            // id, and only then the crew panels.
            if (loading) {
                LoadingPanel()
            } else if (snapshot == null) {
                MessagePanel(
                    title = "Sign in to see your crew.",
                    body = "Authenticate first; the Crew tab pulls the same data the web does."
                )
            } else if (crewId == null) {
                MessagePanel(
                    title = "No crew yet.",
                    body = "Pick a crew on turfapp.example/crew/join to start claiming hexes for them."
                )
            } else {
                // totalCrews counts every loaded row, giving text such as "rank #3 of 10".
                CrewHeaderPanel(
                    crewName = snapshot?.crewName ?: "—",
                    crewColor = crewColor,
                    rank = myRank,
                    totalCrews = rows.size,
                )
                // hexes is the crew's total from its leaderboard row, and yourHexes is the user's
                // own count. If the crew is missing from rows, the crew total shows 0.
                KpiStrip(
                    hexes = myRow?.activeHexCount ?: 0,
                    yourHexes = youHexes,
                    earnedXp = snapshot?.xp?.earnedXp ?: 0L,
                    availableXp = snapshot?.xp?.availableXp ?: 0L,
                    crewColor = crewColor,
                )
                // This gives the same index that myRank was built from. The ladder is drawn only
                // when the crew is present, so myRow is non-null here.
                val myIndex = rows.indexOfFirst { it.crewId == crewId }
                if (myIndex >= 0) {
                    // getOrNull returns null past either end, so the top crew has no row ahead and
                    // the last crew has no row behind.
                    val ahead = rows.getOrNull(myIndex - 1)
                    val behind = rows.getOrNull(myIndex + 1)
                    AroundYou(ahead = ahead, me = myRow, behind = behind, myIndex = myIndex, crewColor = crewColor)
                }
            }
        }

        // Placed outside the scrolling column, so the nav stays fixed below the content.
        BottomNav(activeTab = activeTab, onSelect = onSelectTab)
    }
}

/**
 * Static title block for the tab; it takes no parameters.
 */
@Composable
private fun Header() {
    val c = Ctw.colors
    Column {
        Eyebrow("HEXHOLD · YOUR CREW")
        Spacer(Modifier.height(4.dp))
        Text(
            "Crew",
            style = MaterialTheme.typography.headlineMedium.copy(
                color = c.ink, fontWeight = FontWeight.SemiBold,
            ),
        )
        MonoText(
            "Live from turfapp.example/crew — territory, rank, XP.",
            size = 11.sp, color = c.ink4, letterSpacing = 0.4.sp,
        )
    }
}

/**
 * Placeholder shown only while the initial load is running.
 */
@Composable
private fun LoadingPanel() {
    val c = Ctw.colors
    Panel {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            MonoText("loading…", size = 11.sp, color = c.ink4, letterSpacing = 1.sp)
        }
    }
}

/**
 * Used for the two empty states: not signed in, and signed in with no crew.
 */
@Composable
private fun MessagePanel(title: String, body: String) {
    val c = Ctw.colors
    Panel {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = c.ink, fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(body, style = MaterialTheme.typography.bodyMedium.copy(color = c.ink3))
        }
    }
}

@Composable
private fun CrewHeaderPanel(
    crewName: String,
    crewColor: Color,
    rank: Int,
    totalCrews: Int,
) {
    val c = Ctw.colors
    Panel {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile fills with the crew colour at 18% alpha, and the glyph draws on top in the
            // full colour.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(crewColor.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                HexGlyph(size = 26.dp, color = crewColor)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Eyebrow("CREW · ACTIVE", color = crewColor)
                Text(
                    crewName,
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = c.ink, fontWeight = FontWeight.SemiBold,
                    ),
                )
                MonoText(
                    "rank #${rank.takeIf { it > 0 }?.toString() ?: "—"} of $totalCrews",
                    size = 11.sp, color = c.ink3, letterSpacing = 0.8.sp,
                )
            }
        }
    }
}

@Composable
private fun KpiStrip(
    hexes: Int,
    yourHexes: Int,
    earnedXp: Long,
    availableXp: Long,
    crewColor: Color,
) {
    val c = Ctw.colors
    Panel(
        header = {},
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Every cell has weight 1f, so the four cells split the width equally and SpaceBetween
            // has no spare space left to spread.
            KpiCell("HEXES", hexes.toString(), crewColor, Modifier.weight(1f))
            KpiCell("YOURS", yourHexes.toString(), c.ink, Modifier.weight(1f))
            KpiCell("EARNED", earnedXp.toString(), c.ink, Modifier.weight(1f))
            // AVAILABLE uses the theme accent rather than the crew colour, unlike HEXES.
            KpiCell("AVAILABLE", availableXp.toString(), c.accent, Modifier.weight(1f))
        }
    }
}

/**
 * Draws a small label above a large monospaced value tinted with the given colour.
 */
@Composable
private fun KpiCell(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Eyebrow(label)
        MonoText(value, size = 22.sp, color = accent, weight = FontWeight.SemiBold, letterSpacing = (-0.5).sp)
    }
}

@Composable
private fun AroundYou(
    ahead: LeaderboardRepository.Row?,
    me: LeaderboardRepository.Row?,
    behind: LeaderboardRepository.Row?,
    myIndex: Int,
    crewColor: Color,
) {
    val c = Ctw.colors
    Panel(
        header = { Eyebrow("AROUND YOU") },
    ) {
        Column {
            // Ranks come from myIndex: the row ahead sits at index myIndex-1, so its rank is
            // myIndex, and the row behind ranks myIndex+2. With myIndex 4 the ladder reads #4, #5,
            // #6. Dividers follow the ahead row and precede the behind row, so no line is left
            // dangling at either edge.
            ahead?.let {
                AroundRow(rank = myIndex /* 1-based rank of the crew ahead */, row = it, isMe = false)
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.border))
            }
            me?.let {
                AroundRow(rank = myIndex + 1, row = it, isMe = true)
            }
            behind?.let {
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.border))
                AroundRow(rank = myIndex + 2, row = it, isMe = false)
            }
            // Gap callout
            if (ahead != null && me != null) {
                // The gap is the crew ahead's hex count minus ours; 120 against 117 gives 3, shown
                // as "3 hexes behind" plus that crew's name.
                val gap = ahead.activeHexCount - me.activeHexCount
                // A zero or negative gap (a tie, or a list order that does not follow hex counts)
                // hides the callout; a gap of exactly 1 uses the singular "hex".
                if (gap > 0) {
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.border))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        MonoText(
                            "$gap ${if (gap == 1) "hex" else "hexes"} behind ${ahead.crewName} · go claim more.",
                            size = 11.sp, color = crewColor, letterSpacing = 0.4.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AroundRow(rank: Int, row: LeaderboardRepository.Row, isMe: Boolean) {
    val c = Ctw.colors
    // The row's colour string is parsed the same way as the crew colour; a string that fails to
    // parse falls back to the theme accent through getOrElse.
    val rowColor = runCatching { Color(row.crewColor.toColorInt()) }.getOrElse { c.accent }
    // Only the user's own row gets a tint, at 6% alpha of its colour; the other rows stay
    // transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isMe) rowColor.copy(alpha = 0.06f) else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 36dp width keeps the glyphs and names lined up whatever the number of rank
        // digits.
        MonoText(
            "#$rank",
            size = 12.sp,
            color = if (isMe) rowColor else c.ink4,
            weight = if (isMe) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.width(36.dp),
        )
        HexGlyph(size = 10.dp, color = rowColor)
        Spacer(Modifier.width(8.dp))
        // The user's own row gets " · YOU" appended and a heavier weight, so it stands out even
        // when the crew colours match.
        Text(
            row.crewName + if (isMe) " · YOU" else "",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (isMe) c.ink else c.ink2,
                fontWeight = if (isMe) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
        MonoText("${row.activeHexCount} hex", size = 12.sp, color = c.ink2)
    }
}
