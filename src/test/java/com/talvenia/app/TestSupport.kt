package com.talvenia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import backend.Backend
import com.talvenia.app.data.AuthRepository
import com.talvenia.app.data.SupabaseRoot
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.runBlocking

/** Points SupabaseRoot at the backend stand-in (started once per JVM) with a fresh client. */
fun liveBackend(): SupabaseClient {
    Backend.start()
    SupabaseRoot.setUp(Backend.url.toString(), "stand-in-anon-key")
    return SupabaseRoot.client!!
}

/** Signs [email] in through AuthRepository with the code from the stand-in's log. */
fun signIn(email: String): AuthRepository = runBlocking {
    liveBackend()
    val auth = AuthRepository.fromRootOrNull()!!
    auth.requestOtp(email)
    auth.verifyOtp(email, Backend.codeFor(email)!!)
    auth
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Every text on the screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

/** The activity's whole window, drawn into a bitmap. */
fun Activity.drawWindow(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
