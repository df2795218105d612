/*
 * Shows a full-screen crew leaderboard: it loads a crew XP snapshot and a list of leaderboard rows
 * once, then passes the same rows to a three-slot podium and a full ranked table, followed by a
 * fixed season note. LeaderboardScreen owns all state. `loading` stays true until both loads have
 * returned, and Podium and CrewsTable show placeholders until then. The viewer's crew id comes
 * from the snapshot and is compared with each row's crewId to mark "YOU". Rows are drawn in the
 * order the repository returns them, so a crew's rank is its position plus one. Crew colors arrive
 * as strings and are parsed with a fallback accent.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import com.talvenia.app.data.CrewXpRepository
import com.talvenia.app.data.LeaderboardRepository
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.Tokens
import com.talvenia.app.ui.v3.Eyebrow
import com.talvenia.app.ui.v3.HexGlyph
import com.talvenia.app.ui.v3.MonoText
import com.talvenia.app.ui.v3.Panel
import com.talvenia.app.ui.v3.PanelHead

/**
 * Full-screen leaderboard. Top-3 podium at the top, then every crew ranked
 * by active hexes, then a note about the current season.
 */
@Composable
fun LeaderboardScreen(onDismiss: () -> Unit) {
    val c = Ctw.colors
    val insets = WindowInsets.systemBars.asPaddingValues()
    // Both repositories are held in `remember`, so recomposition reuses the same instances. New
    // ones are created only when this screen leaves the composition and enters it again.
    val xpRepo = remember { CrewXpRepository() }
    val leaderboardRepo = remember { LeaderboardRepository() }
    // Null until the first load returns. While it is null, myCrewId is null and no table row gets
    // the "YOU" highlight.
    var snapshot by remember { mutableStateOf<CrewXpRepository.Snapshot?>(null) }
    var rows by remember { mutableStateOf<List<LeaderboardRepository.Row>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so this runs once each time the screen enters composition. The two loads run
    // one after the other, so rows stay empty until the XP load has also finished. `loading` is
    // cleared only after both calls return.
    LaunchedEffect(Unit) {
        snapshot = xpRepo.load()
        rows = leaderboardRepo.load()
        loading = false
    }

    // Recomputed on every recomposition. It stays null until the snapshot arrives, and also when
    // the snapshot carries no xp.
    val myCrewId = snapshot?.xp?.crewId

    // Only the top system-bar inset is applied here. The bottom inset is not used on this screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .padding(top = insets.calculateTopPadding()),
    ) {
        ModalHeader(title = "Leaderboard", onDismiss = onDismiss)

        // Only this inner column scrolls, so the header above it stays fixed while the lists move.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // take(3) returns fewer than three rows when there are fewer crews. Podium fills the
            // missing slots with blank space.
            Podium(rows = rows.take(3), myCrewId = myCrewId, loading = loading)
            CrewsTable(rows = rows, myCrewId = myCrewId, loading = loading)
            SeasonNote()
        }
    }
}

/**
 * Emits two sibling elements, the header row and a 1dp divider. The caller's layout decides how
 * they stack; inside LeaderboardScreen's Column, the divider sits under the header.
 */
@Composable
fun ModalHeader(title: String, onDismiss: () -> Unit) {
    val c = Ctw.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title takes weight 1f, which pushes the BACK button to the far end of the row.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(
                color = c.ink,
                fontWeight = FontWeight.SemiBold,
            ),
            modifier = Modifier.weight(1f),
        )
        // The clip comes before clickable so the press ripple is clipped to the rounded shape.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            MonoText(text = "BACK", color = c.ink2, size = 11.sp, weight = FontWeight.Medium, letterSpacing = 1.8.sp)
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.border))
}

@Composable
private fun Podium(
    rows: List<LeaderboardRepository.Row>,
    myCrewId: String?,
    loading: Boolean,
) {
    val c = Ctw.colors
    Panel(
        header = { PanelHead(left = "podium", right = "top 3") },
    ) {
        // `loading` is checked first, so an empty list during loading shows "loading…" rather than
        // the empty-state message.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                MonoText("loading…", color = c.ink4, size = 11.sp)
            }
            rows.isEmpty() -> Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                MonoText("no claims yet · be the first", color = c.ink4, size = 11.sp, letterSpacing = 0.8.sp)
            }
            else -> Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Slots are emitted in the order 2, 1, 3 so first place sits in the middle. Its
                // weight of 1.15 makes it wider, and bottom alignment lets the taller "rise" card
                // stand above the others like a podium. When a slot is empty and myCrewId is null,
                // the comparison is null to null and yields true, but PodiumCard returns before it
                // uses isMine for a missing row.
                PodiumCard(row = rows.getOrNull(1), place = 2, rise = false, isMine = rows.getOrNull(1)?.crewId == myCrewId, modifier = Modifier.weight(1f))
                PodiumCard(row = rows.getOrNull(0), place = 1, rise = true, isMine = rows.getOrNull(0)?.crewId == myCrewId, modifier = Modifier.weight(1.15f))
                PodiumCard(row = rows.getOrNull(2), place = 3, rise = false, isMine = rows.getOrNull(2)?.crewId == myCrewId, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PodiumCard(
    row: LeaderboardRepository.Row?,
    place: Int,
    rise: Boolean,
    isMine: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = Ctw.colors
    // A missing row still takes up its slot's height, so the remaining cards keep their positions.
    // With only two crews, the third slot becomes an empty 110dp box.
    if (row == null) {
        Box(modifier.height(if (rise) 130.dp else 110.dp))
        return
    }
    val crewColor = parseCrewColorOrAccent(row.crewColor)
    Column(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .background(if (rise) crewColor.copy(alpha = 0.12f) else c.surface2, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = if (rise) 14.dp else 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MonoText(text = "#$place", color = crewColor, size = 11.sp, weight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
        Spacer(Modifier.height(6.dp))
        HexGlyph(size = if (rise) 24.dp else 18.dp, color = crewColor)
        Spacer(Modifier.height(8.dp))
        Text(
            text = row.crewName,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = c.ink,
                fontSize = if (rise) 14.sp else 12.sp,
                fontWeight = if (rise) FontWeight.SemiBold else FontWeight.Medium,
            ),
        )
        // The "YOU" tag is added only for the viewer's crew, so that card grows by its height.
        if (isMine) {
            Spacer(Modifier.height(2.dp))
            MonoText(text = "YOU", color = crewColor, size = 9.sp, letterSpacing = 1.6.sp)
        }
        Spacer(Modifier.height(8.dp))
        MonoText(
            text = "${row.activeHexCount}",
            color = crewColor,
            size = (if (rise) 22 else 18).sp,
            weight = FontWeight.SemiBold,
            letterSpacing = (-0.5).sp,
        )
        Eyebrow(text = "HEXES", color = c.ink4)
    }
}

@Composable
private fun CrewsTable(
    rows: List<LeaderboardRepository.Row>,
    myCrewId: String?,
    loading: Boolean,
) {
    val c = Ctw.colors
    // The floor of 1 covers an empty list, where no bar is drawn anyway, and a leader at 0 hexes,
    // whose bars stay empty instead of dividing by zero. Otherwise bars scale against the leader:
    // with a leader at 40 hexes, a crew at 10 gets a quarter-width bar.
    val maxHexes = (rows.maxOfOrNull { it.activeHexCount } ?: 1).coerceAtLeast(1)
    // rows.size is 0 while loading, so the header reads "0 crews" until the data arrives.
    Panel(
        header = {
            PanelHead(
                left = "rankings · ${rows.size} crews",
                right = "by hexes",
            )
        },
    ) {
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                MonoText("loading…", color = c.ink4, size = 11.sp)
            }
            rows.isEmpty() -> Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                MonoText("no crews yet", color = c.ink4, size = 11.sp)
            }
            else -> rows.forEachIndexed { idx, row ->
                CrewRow(rank = idx + 1, row = row, isMine = row.crewId == myCrewId, maxHexes = maxHexes)
                // A divider is drawn after every row except the last, so n rows get n − 1
                // dividers.
                if (idx < rows.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
            }
        }
    }
}

@Composable
private fun CrewRow(rank: Int, row: LeaderboardRepository.Row, isMine: Boolean, maxHexes: Int) {
    val c = Ctw.colors
    val crewColor = parseCrewColorOrAccent(row.crewColor)
    // The viewer's own row gets a faint tint of its crew color. Every other row stays transparent.
    val rowBg = if (isMine) crewColor.copy(alpha = 0.06f) else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ranks 1 to 3 are emphasized. The fixed 40dp width keeps glyphs and names aligned whether
        // the rank has one or more digits.
        MonoText(
            text = "#$rank",
            color = if (rank <= 3) c.ink else c.ink4,
            size = 13.sp,
            weight = if (rank <= 3) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.width(40.dp),
        )
        HexGlyph(size = 10.dp, color = crewColor)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = row.crewName,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (isMine) crewColor else c.ink,
                        fontWeight = if (isMine) FontWeight.SemiBold else FontWeight.Medium,
                    ),
                )
                if (isMine) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .background(crewColor.copy(alpha = 0.15f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    ) {
                        MonoText(text = "YOU", color = crewColor, size = 9.sp, letterSpacing = 1.6.sp)
                    }
                }
            }
            // Simple bar showing the crew's share of the leader's hexes.
            val ratio = (row.activeHexCount.toFloat() / maxHexes).coerceIn(0f, 1f)
            // The grey track always spans the full width. The inner box fills only `ratio` of it,
            // so a ratio of 0.25 colors the left quarter.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(c.surface3),
                contentAlignment = Alignment.TopStart,
            ) {
                // The viewer's bar uses the full crew color. Other bars use 55% alpha, so the
                // viewer's row stands out.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(ratio)
                        .height(3.dp)
                        .background(if (isMine) crewColor else crewColor.copy(alpha = 0.55f)),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        MonoText(
            text = "${row.activeHexCount}",
            color = c.ink,
            size = 13.sp,
            weight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun SeasonNote() {
    val c = Ctw.colors
    // SeasonNote takes no parameters. Its label and text are fixed and do not change with the
    // loaded data.
    Panel {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Eyebrow(text = "SEASON 1 · OPEN RUN")
            Text(
                text = "Hexes reset at season close. Lifetime XP + crew membership persist.",
                style = MaterialTheme.typography.bodySmall.copy(color = c.ink3),
            )
        }
    }
}

/**
 * android.graphics.Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws on
 * anything it cannot read. runCatching turns that failure into null, and the code then falls back
 * to Tokens.AccentMint. A blank or malformed crewColor therefore still renders in the accent
 * color. Parsing runs again on each recomposition of every card and row that calls it.
 */
private fun parseCrewColorOrAccent(hex: String): Color = runCatching {
    Color(android.graphics.Color.parseColor(hex))
}.getOrNull() ?: Tokens.AccentMint
