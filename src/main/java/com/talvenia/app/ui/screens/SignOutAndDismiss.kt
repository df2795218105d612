package com.talvenia.app.ui.screens

import androidx.compose.runtime.MutableState
import com.talvenia.app.data.AuthRepository

/**
 * Signs out, ignoring any failure, then always clears the signing-out flag and
 * dismisses, so the buttons never stay disabled after an error.
 */
internal suspend fun signOutAndDismiss(
    signingOut: MutableState<Boolean>,
    auth: AuthRepository,
    onDismiss: () -> Unit,
) {
    runCatching { auth.signOut() }
    // Cleared before onDismiss runs, so the flag resets even if onDismiss throws.
    signingOut.value = false
    onDismiss()
}
