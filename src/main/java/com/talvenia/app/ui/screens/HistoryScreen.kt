/*
 * Shows a full-screen match history that loads its rows once from a repository and switches
 * between error, loading, empty and list states. The three states come from two remembered values:
 * a nullable row list and a nullable error message, both written only by the one-time load effect.
 * Each row is drawn by HistoryRow, which maps the outcome string to a letter and tint. It formats
 * the game name through gameLabel and the start time through relativeTime.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvenia.app.data.HistoryRepository
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.monoFamily
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Read-only list of past matches, loaded via [HistoryRepository].
 */
@Composable
fun HistoryScreen(onDismiss: () -> Unit) {
    val colors = Ctw.colors
    val insets = WindowInsets.systemBars.asPaddingValues()
    // Remembered so recompositions reuse one repository instead of building a new one on every
    // pass.
    val repo = remember { HistoryRepository() }
    // Null means the load has not finished; an empty list means it finished with no matches, and
    // the branches below treat these two cases differently.
    var rows by remember { mutableStateOf<List<HistoryRepository.Row>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this load once, when the screen enters composition, and not again on
    // recomposition. Any exception becomes an error message, using a fixed fallback when the
    // exception carries no message.
    LaunchedEffect(Unit) {
        try {
            rows = repo.load()
        } catch (t: Throwable) {
            error = t.message ?: "Failed to load history."
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = colors.bgDeep) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = insets.calculateTopPadding(),
                    bottom = insets.calculateBottomPadding(),
                ),
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) {
                    Text(
                        "‹ Back",
                        color = colors.accent,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                Spacer(Modifier.weight(1f))
                Text(
                    "MATCH LOG",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = colors.ink3, fontWeight = FontWeight.Bold,
                        fontFamily = monoFamily, letterSpacing = 1.6.sp,
                    ),
                )
                Spacer(Modifier.weight(1f))
                // The two weighted spacers split the leftover width equally. This fixed spacer
                // adds width on the right, opposite the back button, to pull the title toward the
                // row's middle.
                Spacer(Modifier.width(56.dp))
            }
            Spacer(Modifier.height(4.dp))

            // Error is checked first because a failed load leaves rows null, and that would
            // otherwise show the loading text forever. By the isEmpty branch, null has already
            // been handled by the earlier branch.
            when {
                error != null -> Text(
                    text = error ?: "",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                    color = colors.negative,
                    fontSize = 13.sp,
                )
                rows == null -> Text(
                    text = "Loading…",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                    color = colors.ink3,
                    fontSize = 12.sp,
                )
                rows!!.isEmpty() -> EmptyHistory()
                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each item's identity stable when the list changes, so ids
                    // must be unique among the rows.
                    items(rows!!, key = { it.id }) { row ->
                        HistoryRow(row)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyHistory() {
    val colors = Ctw.colors
    Box(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No matches yet", color = colors.ink, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Connect Steam from /settings on arena.example to start earning hex credit for your crew.",
                color = colors.ink3,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun HistoryRow(row: HistoryRepository.Row) {
    val colors = Ctw.colors
    // Outcome strings are matched exactly and case-sensitively. A draw falls to the else branch
    // for colour, so it gets the same muted tint as an unknown outcome.
    val outcomeColor = when (row.outcome) {
        "win" -> Color(0xFF6FD17C)
        "loss" -> colors.negative
        else -> colors.ink3
    }
    // Any outcome other than the three known strings shows a middle dot rather than a letter.
    val outcomeChar = when (row.outcome) {
        "win" -> "W"
        "loss" -> "L"
        "draw" -> "D"
        else -> "·"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Outcome circle
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(50))
                .background(outcomeColor.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                outcomeChar,
                color = outcomeColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))

        // The weight lets this column take all width left over after the circle and the credit
        // text, so long game names push against the credit label rather than overlap it.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = gameLabel(row.game),
                    color = colors.ink,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                if (row.boostActive) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "BOOST",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.accent.copy(alpha = 0.16f))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = colors.accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = monoFamily,
                        letterSpacing = 1.2.sp,
                    )
                }
            }
            Text(
                text = relativeTime(row.startedAt),
                color = colors.ink3,
                fontSize = 11.sp,
            )
        }

        // Only positive credit is shown as "+N hex"; zero or a negative value shows a dash
        // instead.
        if (row.hexCredit > 0) {
            Text(
                text = "+${row.hexCredit} hex",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = monoFamily,
            )
        } else {
            Text(
                text = "—",
                color = colors.ink4,
                fontSize = 12.sp,
                fontFamily = monoFamily,
            )
        }
    }
}

/**
 * Matching uses the lowercased name under a fixed locale, so "DOTA2" and "dota2" both map to the
 * same label. Unknown names keep their original text with only the first character uppercased, so
 * "chess" becomes "Chess".
 */
private fun gameLabel(game: String): String = when (game.lowercase(Locale.US)) {
    "cs2" -> "CS2"
    "dota2" -> "Dota 2"
    "steam" -> "Steam"
    else -> game.replaceFirstChar { it.uppercase() }
}

/**
 * Each unit is derived from the one before it by integer division, so values are truncated, not
 * rounded. For example, 3700 seconds gives 61 minutes and 1 hour, which yields "1h ago". Likewise,
 * 119 seconds gives "1m ago".
 */
private fun relativeTime(iso: String): String {
    // Falls back to the raw string when it isn't an ISO instant.
    val parsed = try {
        Instant.parse(iso)
    } catch (_: Throwable) {
        return iso
    }
    // The current time is read only when the row recomposes, so the label does not update by
    // itself while the screen stays open.
    val now = Instant.now()
    // A start time in the future would give a negative difference; clamping it to zero makes it
    // read as "just now".
    val diffSec = (now.epochSecond - parsed.epochSecond).coerceAtLeast(0)
    val diffMin = diffSec / 60
    val diffHr = diffMin / 60
    val diffDay = diffHr / 24
    return when {
        diffSec < 60 -> "just now"
        diffMin < 60 -> "${diffMin}m ago"
        diffHr < 24 -> "${diffHr}h ago"
        // At 30 days or more, the output switches from a relative label to a medium-length date.
        // That date is formatted in the device's default locale and time zone.
        diffDay < 30 -> "${diffDay}d ago"
        else -> DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(parsed)
    }
}
