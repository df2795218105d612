/*
 * Shows a first-run onboarding screen: a swipeable pager of three cards, position dots, a Skip
 * button and a button that advances or finishes. WELCOME_CARDS drives the page count, the dot
 * count and the last-page test, so those stay in step. Both buttons end in the local finish(),
 * which raises the dismissing flag, then calls markSeen and onComplete in a coroutine. The flag
 * also disables both buttons, so the flow completes at most once. The card and dot layout live in
 * two private composables that only read their arguments.
 */
package com.talvenia.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvenia.app.data.FirstSeenRepository
import com.talvenia.app.ui.theme.Ctw
import com.talvenia.app.ui.theme.CtwColors
import com.talvenia.app.ui.theme.monoFamily

import kotlinx.coroutines.launch

/** One onboarding card in the welcome pager. */
data class WelcomeCard(
    val tag: String,
    val title: String,
    val body: String,
    val emoji: String,
    val accent: Color,
)

/**
 * The list order is the page order. With three entries, pages 0 and 1 show "Next" and page 2 shows
 * "Get started". Adding or removing a card needs no other change.
 */
private val WELCOME_CARDS = listOf(
    WelcomeCard(
        tag = "STEP 1",
        title = "Walk to earn XP",
        body = "Sync Health Connect and every 100 steps becomes 1 XP for your crew. Walk a little, earn a little.",
        emoji = "🚶",
        accent = Color(0xFF6FD17C),
    ),
    WelcomeCard(
        tag = "STEP 2",
        title = "Game with boost active",
        body = "Hit 3,000 steps in 6 hours and your next match earns 1.5× XP. Outdoor activity, indoor reward.",
        emoji = "⚡",
        accent = Color(0xFFFF7AD8),
    ),
    WelcomeCard(
        tag = "STEP 3",
        title = "Tap a hex to conquer",
        body = "Spend your crew's XP to flip a hex on the map to your colour. Hold it long enough to win the season.",
        emoji = "⬢",
        accent = Color(0xFF8B9EFF),
    ),
)

/**
 * Welcome flow. Three cards in a swipeable pager with page-position dots,
 * a Skip button and a Next / Get started button. Marks the welcome as seen
 * via FirstSeenRepository before calling [onComplete].
 */
@Composable
fun WelcomeScreen(onComplete: () -> Unit) {
    /**
     * Theme colours are read once here and passed down to the private composables rather than
     * looked up again.
     */
    val colors = Ctw.colors
    /**
     * Only the top and bottom of these insets are applied below, so content clears the status and
     * navigation bars while the Surface still paints behind them.
     */
    val insets = WindowInsets.systemBars.asPaddingValues()
    val scope = rememberCoroutineScope()
    val firstSeen = remember { FirstSeenRepository() }
    /**
     * The page count is read through a lambda, so the pager picks up the list size without a
     * separate constant.
     */
    val pagerState = rememberPagerState(pageCount = { WELCOME_CARDS.size })
    /**
     * This is set only in finish() and never cleared here. Keeping it in remember means it
     * survives recomposition.
     */
    var dismissing by remember { mutableStateOf(false) }

    /**
     * The state write happens before the launch, so a second call in the same frame (say, Skip and
     * Get started tapped together) sees true and returns. Without the guard, markSeen and
     * onComplete could run twice.
     */
    fun finish() {
        if (dismissing) return
        dismissing = true
        // The coroutine is tied to this composition. If the screen leaves composition before it
        // finishes, it is cancelled and onComplete is not reached.
        scope.launch {
            // A failed markSeen still completes the flow.
            runCatching { firstSeen.markSeen() }
            onComplete()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = colors.bgDeep) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = insets.calculateTopPadding(), bottom = insets.calculateBottomPadding()),
        ) {
            // The weighted spacer takes all free width, pushing Skip to the trailing edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                // Skip ends the flow from any page, not only the last.
                TextButton(onClick = { finish() }, enabled = !dismissing) {
                    Text(
                        "Skip",
                        color = colors.ink3,
                    )
                }
            }

            // weight(1f) gives the pager whatever height is left after the top row, the dots and
            // the bottom row.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) { page ->
                val card = WELCOME_CARDS[page]
                // Two arguments with a CtwColors match the private composable, not the five-field
                // data class constructor of the same name.
                WelcomeCard(card, colors)
            }

            // Page-indicator dots.
            PagerDots(
                count = WELCOME_CARDS.size,
                active = pagerState.currentPage,
                colors = colors,
                modifier = Modifier.padding(vertical = 12.dp),
            )

            // Same trailing-alignment pattern as the top row: the spacer pushes the single button
            // to the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                // With three cards, a tap on page 0 or 1 animates to currentPage + 1 (for example
                // 1 → 2). A tap on page 2, where 2 == size - 1, calls finish() instead.
                Button(
                    onClick = {
                        if (pagerState.currentPage < WELCOME_CARDS.size - 1) {
                            // animateScrollToPage suspends until the animation ends, so it must
                            // run in a coroutine and not in the click handler itself.
                            scope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        } else {
                            finish()
                        }
                    },
                    enabled = !dismissing,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = colors.accentInk,
                    ),
                ) {
                    // The label uses the same last-page test as onClick, so "Get started" shows
                    // exactly when a tap will finish.
                    Text(
                        if (pagerState.currentPage == WELCOME_CARDS.size - 1) {
                            "Get started"
                        } else {
                            "Next"
                        },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * Lays out one card as a vertically centred column: an emoji in a tinted circle, then the tag, the
 * title and the body. Only the circle and the tag take the card's accent colour; the title and
 * body use theme ink colours.
 */
@Composable
private fun WelcomeCard(card: WelcomeCard, colors: CtwColors) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Clip comes before background, so the fill at 18% accent alpha is circular. The 60% alpha
        // border follows the same circle.
        Box(
            modifier = Modifier
                .size(140.dp)
                .clip(CircleShape)
                .background(card.accent.copy(alpha = 0.18f))
                .border(2.dp, card.accent.copy(alpha = 0.6f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(card.emoji, fontSize = 64.sp)
        }
        Spacer(Modifier.height(28.dp))
        // The tag uses the monospace family, bold with wide letter spacing, and is tinted with the
        // accent instead of theme ink.
        Text(
            card.tag,
            style = MaterialTheme.typography.labelMedium.copy(
                color = card.accent,
                fontFamily = monoFamily,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.8.sp,
            ),
        )
        Spacer(Modifier.height(10.dp))
        // Title and body are centred, with the title in the primary ink and the body in the softer
        // ink2.
        Text(
            card.title,
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            color = colors.ink,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            card.body,
            style = MaterialTheme.typography.bodyLarge,
            color = colors.ink2,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one dot per page in a centred row. The active dot widens into a pill in the accent colour.
 * The others stay as faded ink4 circles.
 */
@Composable
private fun PagerDots(
    count: Int,
    active: Int,
    colors: CtwColors,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { i ->
            val isActive = i == active
            // Each dot animates its own width between 8 and 24. Moving from page 0 to 1, dot 0
            // shrinks from 24 to 8 while dot 1 grows from 8 to 24.
            val width by animateFloatAsState(
                targetValue = if (isActive) 24f else 8f,
                label = "dot-w",
            )
            // RoundedCornerShape(50) rounds the corners by 50 percent, so an 8×8 dot is a circle
            // and a 24×8 dot is a pill. Four dp on each side leaves 8 dp between dots.
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .width(width.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (isActive) colors.accent else colors.ink4.copy(alpha = 0.4f)),
            )
        }
    }
}
