/*
 * Shows the email-code form and the Google sign-in button. Each button goes through submit, which
 * marks the form busy, runs the auth call in the composition's coroutine scope, then shows either
 * a success note or the error text. The screen never navigates by itself. A successful verify
 * changes the session status, and App, which watches that status, replaces this screen.
 */
package com.talvenia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.talvenia.app.data.AuthRepository
import com.talvenia.app.ui.theme.Ctw
import kotlinx.coroutines.launch

/** Email-code sign-in, and Google. A failed call shows its message. */
@Composable
fun SignInScreen(auth: AuthRepository) {
    val c = Ctw.colors
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // done is the text shown on success, and null clears any earlier message. While busy is set,
    // all three buttons are disabled, so only one call runs at a time.
    fun submit(done: String?, call: suspend () -> Unit) {
        busy = true
        scope.launch {
            // A failure without a message falls back to the exception's class name, so a failure
            // always leaves some text on screen.
            message = runCatching { call() }.fold({ done }, { it.message ?: it::class.java.simpleName })
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.CenterVertically),
    ) {
        Text("Sign in to Hexhold", color = c.ink, style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        // requestOtp gets the raw field, while the note shows the trimmed address. With an empty
        // field the call fails, and its message is what appears; the tests expect "Email
        // required."
        Button({ submit("Code sent to ${email.trim()}.") { auth.requestOtp(email) } }, Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Send code")
        }
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
        // Verify sends both fields, so the email field must still hold the address the code was
        // sent to.
        Button({ submit(null) { auth.verifyOtp(email, code) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Verify") }
        TextButton({ submit(null) { auth.signInWithGoogle() } }, Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Continue with Google", color = c.ink2)
        }
        message?.let { Text(it, color = c.ink2, style = MaterialTheme.typography.bodyMedium) }
    }
}
