/*
 * Shows the user's friendships, a search-and-add box and a friend activity feed, all backed by
 * FriendsRepository. FriendsScreen keeps every piece of state in remembered Compose state. One
 * effect keyed on refreshKey reloads friendships and feed together, and a second effect keyed on
 * the query runs a debounced user search. Each button action calls the repository in the screen's
 * coroutine scope and only then increments refreshKey, so a reload always follows a mutation. The
 * private composables below hold no state of their own and only render the values and callbacks
 * passed in, and summariseFeedItem turns a feed row's JSON payload into one line of text.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvenia.app.data.FriendsRepository
import com.talvenia.app.data.SupabaseRoot
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.CtwColors
import com.talvenia.app.ui.theme.monoFamily

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Friends + activity feed. Sections:
 *
 *   1. INCOMING REQUESTS    — only shown when there are pending rows
 *      where `direction == Incoming`. Each row has Accept / Decline.
 *   2. SENT REQUESTS        — pending rows where `direction == Outgoing`,
 *      with only Cancel.
 *   3. ACCEPTED             — with an Unfriend action.
 *
 * Below the three buckets:
 *
 *   4. FRIEND FEED          — last 30 feed items. Shows actor display
 *      name + summary line + timestamp.
 */
@Composable
fun FriendsScreen(onDismiss: () -> Unit) {
    val c = Ctw.colors
    val insets = WindowInsets.systemBars.asPaddingValues()
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the repository is created once while this screen stays in
    // composition. It is null when SupabaseRoot.client is null, and every repository call below is
    // then skipped through `?.`.
    val repo = remember { SupabaseRoot.client?.let(::FriendsRepository) }

    // Friendships and feed keep their previous contents when a reload fails, because the load
    // effect falls back to the current value.
    var friendships by remember { mutableStateOf<List<FriendsRepository.FriendWithProfile>>(emptyList()) }
    var feed by remember { mutableStateOf<List<FriendsRepository.FeedItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    var query by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<FriendsRepository.UserRow>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Both add messages are cleared on every keystroke by onQueryChange, so a message only
    // describes the last pick.
    var addError by remember { mutableStateOf<String?>(null) }
    var addSuccess by remember { mutableStateOf<String?>(null) }

    // A counter whose only job is to restart the load effect: each increment cancels any running
    // load and starts a fresh one.
    var refreshKey by remember { mutableStateOf(0) }

    // Runs once on first composition with key 0, then again on every refreshKey change. With no
    // repository it shows the sign-in message and loads nothing.
    LaunchedEffect(refreshKey) {
        if (repo == null) {
            loadError = "Sign in to see friends."
            loading = false
            return@LaunchedEffect
        }
        loading = true
        loadError = null
        // A failure shows its message, and the lists keep what they held. A refresh's cancellation
        // is rethrown, so the cancelled load writes nothing over the new one.
        val failed = { e: Throwable -> if (e is CancellationException) throw e; loadError = e.message ?: "Couldn't load friends." }
        // The two loads run one after the other, so the feed is fetched only after friendships
        // have finished loading. If both fail, the feed's message is the one left in loadError
        // because it is written last.
        friendships = runCatching { repo.loadFriendships() }.onFailure(failed).getOrDefault(friendships)
        feed = runCatching { repo.loadActivityFeed(30) }.onFailure(failed).getOrDefault(feed)
        loading = false
    }

    // Keyed on the raw query, so each keystroke cancels the previous run while it waits in delay.
    // For example, typing "a" and then "b" within 250 ms means only the "ab" run reaches
    // searchUsers. A blank or all-space query clears the suggestions at once.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty() || repo == null) {
            suggestions = emptyList()
            searching = false
            return@LaunchedEffect
        }
        searching = true
        // Debounce typing before hitting the backend.
        delay(250)
        // A failed search shows no suggestions and no error message; the trimmed text is what gets
        // sent.
        suggestions = runCatching { repo.searchUsers(q) }.getOrDefault(emptyList())
        searching = false
    }

    // Keyed on the list instance, so the filter is rebuilt whenever a reload assigns a new list. A
    // row counts as incoming only if its status is exactly "pending" and its direction is
    // Incoming.
    val incoming by remember(friendships) {
        derivedStateOf { friendships.filter { it.row.status == "pending" && it.direction == FriendsRepository.Direction.Incoming } }
    }
    val outgoing by remember(friendships) {
        derivedStateOf { friendships.filter { it.row.status == "pending" && it.direction == FriendsRepository.Direction.Outgoing } }
    }
    // Accepted rows are selected by status alone, whatever their direction.
    val accepted by remember(friendships) {
        derivedStateOf { friendships.filter { it.row.status == "accepted" } }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = c.bgDeep) {
        // The top system-bar inset is applied as padding here, while the bottom inset goes into
        // the list's contentPadding so the last item can scroll clear of the navigation bar.
        Column(modifier = Modifier.fillMaxSize().padding(top = insets.calculateTopPadding())) {
            FriendsHeader(onDismiss = onDismiss, colors = c)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(
                    start = 0.dp, top = 8.dp, end = 0.dp,
                    bottom = insets.calculateBottomPadding() + 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    AddFriendCard(
                        query = query,
                        onQueryChange = {
                            query = it
                            addError = null
                            addSuccess = null
                        },
                        suggestions = suggestions,
                        searching = searching,
                        onPick = { picked ->
                            scope.launch {
                                // Only a MutationResult.Error result yields a message. Any other
                                // outcome takes the success branch, which shows the confirmation,
                                // empties the query (which in turn clears the suggestions) and
                                // increments refreshKey so the new outgoing request appears.
                                val err = (repo?.addByDisplayName(picked.displayName) as? FriendsRepository.MutationResult.Error)?.message
                                if (err == null) {
                                    addSuccess = "Request sent to @${picked.displayName}."
                                    query = ""
                                    refreshKey++
                                } else {
                                    addError = err
                                }
                            }
                        },
                        error = addError,
                        success = addSuccess,
                        colors = c,
                    )
                }

                // `!!` is used because a delegated state variable cannot be smart-cast. It reads
                // the same value the condition has just checked.
                if (loadError != null) {
                    item {
                        Text(
                            loadError!!,
                            color = c.negative,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                if (incoming.isNotEmpty()) {
                    item { SectionHeading("INCOMING REQUESTS", c) }
                    // Lazy list keys must be unique across every item in this LazyColumn,
                    // including the other sections, so a given otherUserId may appear in only one
                    // row.
                    items(incoming, key = { it.otherUserId }) { f ->
                        FriendRow(
                            display = f,
                            primaryLabel = "Accept",
                            secondaryLabel = "Decline",
                            onPrimary = {
                                scope.launch {
                                    // The request is addressed by the other user's id.
                                    // refreshKey is bumped only after the call returns, so the
                                    // reload sees the new status.
                                    repo?.accept(f.otherUserId)
                                    refreshKey++
                                }
                            },
                            onSecondary = {
                                scope.launch {
                                    // Decline uses reject, with the same refresh-after-return
                                    // order as Accept.
                                    repo?.reject(f.otherUserId)
                                    refreshKey++
                                }
                            },
                            colors = c,
                        )
                    }
                }
                if (outgoing.isNotEmpty()) {
                    item { SectionHeading("SENT REQUESTS", c) }
                    items(outgoing, key = { it.otherUserId }) { f ->
                        FriendRow(
                            display = f,
                            primaryLabel = "Cancel",
                            secondaryLabel = null,
                            onPrimary = {
                                scope.launch {
                                    // Cancelling a sent request calls the same remove as Unfriend
                                    // below. The rows differ only in their labels.
                                    repo?.remove(f.otherUserId)
                                    refreshKey++
                                }
                            },
                            onSecondary = {},
                            colors = c,
                        )
                    }
                }
                // The heading is always shown and carries the count, for example "ACCEPTED (3)",
                // even when the empty message follows.
                item { SectionHeading("ACCEPTED (${accepted.size})", c) }
                if (accepted.isEmpty()) {
                    item {
                        Text(
                            "No friends yet. Tap the search box above to find someone by display name.",
                            color = c.ink3,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    items(accepted, key = { it.otherUserId }) { f ->
                        FriendRow(
                            display = f,
                            primaryLabel = null,
                            secondaryLabel = "Unfriend",
                            onPrimary = {},
                            onSecondary = {
                                scope.launch {
                                    repo?.remove(f.otherUserId)
                                    refreshKey++
                                }
                            },
                            colors = c,
                        )
                    }
                }

                item { SectionHeading("FRIEND FEED", c) }
                if (feed.isEmpty()) {
                    item {
                        Text(
                            "Friends' recent games + activity will show up here.",
                            color = c.ink3,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Items are keyed by kind plus event id, e.g. "game-42", so a game and an
                    // activity that share an event id still get distinct keys.
                    items(feed, key = { it.row.kind + "-" + it.row.eventId }) { item ->
                        FeedRow(item = item, colors = c)
                    }
                }
            }
        }
    }
}

@Composable
private fun FriendsHeader(onDismiss: () -> Unit, colors: CtwColors) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onDismiss) { Text("←  Back", color = colors.ink2) }
        // The two equal-weight spacers split the free width around the title. The fixed 64 dp
        // spacer on the right roughly balances the Back button's width, so the title sits near the
        // centre.
        Spacer(Modifier.weight(1f))
        Text(
            "FRIENDS",
            style = MaterialTheme.typography.labelMedium.copy(
                color = colors.ink3, fontFamily = monoFamily, letterSpacing = 1.6.sp,
            ),
        )
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(64.dp))
    }
}

@Composable
private fun SectionHeading(text: String, colors: CtwColors) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        style = MaterialTheme.typography.labelMedium.copy(
            color = colors.ink3, fontFamily = monoFamily, letterSpacing = 1.4.sp,
        ),
    )
}

/**
 * Holds no state: the text, suggestions, search flag and both messages all come from
 * FriendsScreen, and picking a suggestion only calls onPick.
 */
@Composable
private fun AddFriendCard(
    query: String,
    onQueryChange: (String) -> Unit,
    suggestions: List<FriendsRepository.UserRow>,
    searching: Boolean,
    onPick: (FriendsRepository.UserRow) -> Unit,
    error: String?,
    success: String?,
    colors: CtwColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(
            "ADD A FRIEND · BY DISPLAY NAME",
            style = MaterialTheme.typography.labelMedium.copy(
                color = colors.ink3, fontFamily = monoFamily, letterSpacing = 1.4.sp,
            ),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Start typing…", color = colors.ink4) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.border,
                cursorColor = colors.accent,
            ),
        )
        // The searching flag is true during the 250 ms wait and during the request, so this line
        // can show while older suggestions are still listed.
        if (searching) {
            Spacer(Modifier.height(6.dp))
            Text("Searching…", color = colors.ink3, style = MaterialTheme.typography.labelSmall)
        }
        if (suggestions.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Suggestions are drawn with forEach inside the single lazy item that holds this card,
            // so they are all composed together rather than lazily.
            suggestions.forEach { sugg ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "@${sugg.displayName}",
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Each suggestion's button passes its own UserRow to onPick, which sends a
                    // request by that row's display name.
                    Button(
                        onClick = { onPick(sugg) },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.Black),
                    ) { Text("…") }
                }
            }
        }
        // The error and the success message can both show at once only if both are non-null. The
        // screen clears both on each keystroke.
        if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(error, color = colors.negative, style = MaterialTheme.typography.labelSmall)
        }
        if (success != null) {
            Spacer(Modifier.height(6.dp))
            Text(success, color = colors.positive, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One button per non-null label: a null primaryLabel hides the filled button and its spacer, and a
 * null secondaryLabel hides the text button. The callback for a hidden button is never called.
 */
@Composable
private fun FriendRow(
    display: FriendsRepository.FriendWithProfile,
    primaryLabel: String?,
    secondaryLabel: String?,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    colors: CtwColors,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "@" + (display.otherDisplayName ?: display.otherUserId.take(8)),
                color = colors.ink,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                display.row.status.uppercase(),
                color = colors.ink3,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFamily = monoFamily, letterSpacing = 1.2.sp,
                ),
            )
        }
        Spacer(Modifier.width(8.dp))
        if (primaryLabel != null) {
            Button(
                onClick = onPrimary,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.Black),
            ) { Text(primaryLabel, style = MaterialTheme.typography.labelMedium) }
            Spacer(Modifier.width(6.dp))
        }
        if (secondaryLabel != null) {
            TextButton(onClick = onSecondary) {
                Text(
                    secondaryLabel,
                    color = colors.ink3,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun FeedRow(item: FriendsRepository.FeedItem, colors: CtwColors) {
    // The summary is recomputed on each recomposition of the row, since it is not remembered.
    val summary = summariseFeedItem(item.row)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface.copy(alpha = 0.6f))
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "@${item.actorDisplayName ?: item.row.actorId.take(8)} $summary",
                color = colors.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                item.row.occurredAt.take(19).replace('T', ' '),
                color = colors.ink3,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = monoFamily),
            )
        }
    }
}

/** One-line description of a feed row, built from its JSON payload. */
private fun summariseFeedItem(row: FriendsRepository.ActivityRow): String {
    // A payload that is not a JSON object, and any kind other than "game" or "activity", both read
    // "did something".
    val p = row.payload as? JsonObject ?: return "did something"
    return when (row.kind) {
        "game" -> {
            val game = p["game"]?.jsonPrimitive?.content ?: "match"
            val outcome = p["outcome"]?.jsonPrimitive?.content ?: ""
            // A missing or non-integer hex_credit counts as 0. For example, game "chess", outcome
            // "win" and hex_credit 5 give "won a CHESS match · +5 hex", while hex_credit 0 drops
            // the suffix.
            val hex = p["hex_credit"]?.jsonPrimitive?.intOrNull ?: 0
            // Any outcome other than "win" or "loss", including a missing one (empty string), is
            // worded as "drew".
            val verb = when (outcome) {
                "win" -> "won"
                "loss" -> "lost"
                else -> "drew"
            }
            "$verb a ${game.uppercase()} match" +
                if (hex > 0) " · +$hex hex" else ""
        }
        "activity" -> {
            val mode = p["mode"]?.jsonPrimitive?.content ?: "walk"
            val meters = p["distance_m"]?.jsonPrimitive?.intOrNull ?: 0
            // Dividing by 1000.0 keeps the fraction, so 2500 m with mode "run" gives "logged a 2.5
            // km run". String.format uses the default locale, so the decimal separator may be a
            // comma. A missing distance shows "0.0 km", and a missing mode reads "walk".
            val km = String.format("%.1f", meters / 1000.0)
            "logged a ${km} km $mode"
        }
        else -> "did something"
    }
}
