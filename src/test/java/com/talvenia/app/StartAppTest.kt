package com.talvenia.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.talvenia.app.data.SupabaseRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in, then MainActivity as the settings configure it. Prints
 * the first screen's texts and writes it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsOnTheSignInScreen() {
        Backend.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The URL and key come from resources, so the test sees whatever backend the app's
        // settings name.
        SupabaseRoot.setUp(context.getString(R.string.supabase_url), context.getString(R.string.supabase_anon_key))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Polls until a "Send code" text node exists, for up to the helper's default of 15
        // seconds.
        rule.waitForText("Send code")
        val texts = rule.screenTexts()
        println("First screen: " + texts.joinToString(" | "))
        val png = File("target/first-screen.png")
        // The window is drawn inside onActivity, which runs the block with the live activity on
        // its main thread.
        scenario.onActivity { activity ->
            png.outputStream().use { activity.drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        scenario.close()
        // A single assertion covers both results: the Google sign-in text was on screen, and the
        // PNG file is not empty.
        assertTrue("Continue with Google" in texts && png.length() > 0)
    }
}
