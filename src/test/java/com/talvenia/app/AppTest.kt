/*
 * Runs the app's user journeys end to end under Robolectric by launching MainActivity and driving
 * it through its visible text. Each test prepares demo mode or a signed-in user before launch. The
 * activity's own setUp skips reading the settings once SupabaseRoot is configured. The helpers
 * wait for text, click the clickable node that carries it, and on failure report every text on
 * screen. The qualifier fixes a phone-sized window.
 */
package com.talvenia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.talvenia.app.data.FirstSeenRepository
import com.talvenia.app.data.SupabaseRoot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** JOBS 1 to 11, through MainActivity as a person goes, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * The rule starts empty because ActivityScenario launches the activity; the rule never sets
     * content itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Closes the activity after each test. The scenario is still null if a test failed before
     * launch.
     */
    @After
    fun close() {
        scenario?.close()
    }
    private fun click(text: String) {
        // Waits up to 15 seconds for a clickable node with this text, since screens fill in
        // asynchronously.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onNode(hasText(text) and hasClickAction())
        // Scrolling fails for nodes outside a scroll container, so that failure is ignored and the
        // click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun see(text: String, substring: Boolean = false) = try {
        rule.waitForText(text, substring)
    } catch (e: Throwable) {
        // Rethrows with all the texts on screen, showing what appeared instead.
        throw AssertionError("'$text' not shown; screen: ${rule.screenTexts()}", e)
    }
    /**
     * A text field is found by its label text combined with a set-text action.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Checks immediately, without waiting, so it proves absence only at the moment it runs.
     */
    private fun absent(text: String) = assertTrue(rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())

    @Test
    fun demoModeOpensTheTabsWithoutSignIn() {
        // A blank url means demo mode. Because this call marks SupabaseRoot as configured,
        // MainActivity's setUp leaves the client null.
        SupabaseRoot.setUp("", "")
        launch()
        see("Sign in to see your crew.")
        click("World")
        see("Sign in to see the world.")
        click("Me")
        see("LEADERBOARD")
        // Settings is hidden when there is no auth repository.
        absent("SETTINGS")
    }

    @Test
    fun signsInWithTheEmailCode() {
        liveBackend()
        launch()
        click("Send code")
        // With the email field empty, the failed call's message is shown.
        see("Email required.")
        field("Email").performTextInput("dana@hexhold.test")
        click("Send code")
        see("Code sent to dana@hexhold.test.")
        field("Code").performTextInput("000000")
        click("Verify")
        // A wrong code shows the backend's error message; substring matching allows extra text
        // around it.
        see("Token has expired or is invalid", substring = true)
        field("Code").performTextClearance()
        // Uses the code the backend issued for this address, so verify succeeds and the crew tab
        // appears.
        field("Code").performTextInput(Backend.codeFor("dana@hexhold.test")!!)
        click("Verify")
        see("Astra Foxes")
    }

    @Test
    fun aNewUserSeesTheWelcomeOnce() {
        signIn("newbie@hexhold.test")
        launch()
        see("Walk to earn XP")
        click("Next")
        see("Game with boost active")
        click("Next")
        see("Tap a hex to conquer")
        click("Get started")
        see("No crew yet.")
        // A later load must report Returning, so the welcome is not shown a second time.
        assertEquals(FirstSeenRepository.State.Returning, runBlocking { FirstSeenRepository().load() })
    }

    @Test
    fun eachTabShowsItsScreen() {
        signIn("bogdan@hexhold.test")
        launch()
        see("Sibiu Hilltop")
        click("Dashboard")
        see("Your day at a glance is on its way.")
        click("Chat")
        see("Chat with your crew is on its way.")
        click("World")
        // The World tab opens at region level, so a region name is listed.
        see("Europe")
        click("Me")
        see("MATCH LOG")
    }

    @Test
    fun crewTabRanksTheCrewAndShowsTheGap() {
        signIn("cristi@hexhold.test")
        launch()
        see("Cibin Wolves")
        // The crew tab shows the crew's rank and which crew leads it.
        see("rank #2 of", substring = true)
        see("behind Sibiu Hilltop", substring = true)
        see("AROUND YOU")
    }

    @Test
    fun crewTabWithoutACrew() {
        signIn("gabi@hexhold.test")
        launch()
        see("No crew yet.")
    }

    @Test
    fun worldDrillsDownToAHexAndClaimsIt() {
        signIn("bogdan@hexhold.test")
        launch()
        // Each click goes one zoom level deeper: region, country, city, then hex. The "Hex "
        // prefix comes from WorldScreen's row labels.
        click("World")
        click("Europe")
        click("Romania")
        click("Sibiu")
        click("Hex SIB-3")
        click("Claim hex")
        see("Claimed.")
    }

    @Test
    fun worldClaimWithTooLittleXpIsRejected() {
        signIn("cristi@hexhold.test")
        launch()
        click("World")
        click("Europe")
        click("Romania")
        click("Brasov")
        click("Hex BRA-2")
        click("Claim hex")
        // The claim is refused when the crew lacks XP, and the sheet shows that message.
        see("Not enough crew XP.")
    }

    @Test
    fun meHubOpensEachScreenAndItsBackCloses() {
        signIn("ana@hexhold.test")
        launch()
        click("Me")
        click("LEADERBOARD")
        see("YOU")
        see("Sibiu Hilltop")
        // Under the user's crew name in the rankings, the leader's bar is drawn full in its colour.
        val name = rule.onAllNodesWithText("Sibiu Hilltop").fetchSemanticsNodes().last().boundsInWindow
        scenario!!.onActivity { activity ->
            val bitmap = activity.drawWindow()
            val dp = activity.resources.displayMetrics.density
            // Offsets in dp are converted with the display density. The test samples pixels from
            // the name's bottom edge down to 10dp below it, 20dp in from its left, and passes if
            // any pixel equals the expected ARGB value.
            assertTrue((0..(10 * dp).toInt()).any { bitmap.getPixel((name.left + 20 * dp).toInt(), name.bottom.toInt() + it) == 0xFF7DFCA0.toInt() })
        }
        // Hub pages close with BACK, except the match log, whose button reads "‹ Back".
        click("BACK")
        click("MATCH LOG")
        see("BOOST")
        see("+4 hex")
        click("‹ Back")
        click("SETTINGS")
        see("ana@hexhold.test")
        click("BACK")
        click("WEB APP")
        // Robolectric records started activities instead of running them, so the custom tab shows
        // up as the next started intent.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app.example/", started.dataString)
    }

    @Test
    fun friendsAcceptSearchRequestAndFeed() {
        signIn("dana@hexhold.test")
        launch()
        click("Me")
        click("FRIENDS")
        see("INCOMING REQUESTS")
        click("Accept")
        see("ACCEPTED (1)")
        see("@Ana won a CS2 match · +4 hex")
        // Typing a search term and then tapping the control labelled with an ellipsis sends a
        // friend request.
        field("Start typing…").performTextInput("flo")
        click("…")
        see("Request sent to @Florin.")
        click("Cancel")
        // Cancelling the sent request removes the SENT REQUESTS section, and this waits up to 15
        // seconds for it to disappear.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("SENT REQUESTS")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsSignsOutBackToSignIn() {
        signIn("florin@hexhold.test")
        launch()
        click("Me")
        click("SETTINGS")
        see("Florin")
        // Signing out ends the session, so App falls back to the sign-in screen.
        click("Sign out")
        see("Send code")
    }
}
