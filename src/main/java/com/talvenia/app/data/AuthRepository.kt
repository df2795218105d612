/*
 * Wraps a supabase-kt Auth instance for email one-time-code and Google sign-in, passing its
 * session status through and remembering the last email a code was sent to. Callers request a
 * code, then verify it with an email they supply, since verifyOtp does not read lastEmail.
 */
package com.talvenia.app.data

import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.OtpType
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.Google
import io.github.jan.supabase.gotrue.providers.builtin.OTP
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Magic-link OTP + Google auth wrapper around supabase-kt.
 *
 *   1. requestOtp(email) sends the code via Supabase.
 *   2. verifyOtp(email, code) exchanges it for a session.
 *   3. signInWithGoogle() signs in with the Google provider.
 *
 * Session state streams via [sessionStatus].
 */
class AuthRepository(private val auth: Auth) {

    val sessionStatus: Flow<SessionStatus> = auth.sessionStatus

    private val _lastEmail = MutableStateFlow<String?>(null)
    val lastEmail: StateFlow<String?> = _lastEmail.asStateFlow()

    suspend fun requestOtp(email: String) {
        val clean = email.trim()
        // Trimming first means whitespace-only input fails here with IllegalStateException instead
        // of reaching Supabase.
        check(clean.isNotBlank()) { "Email required." }
        auth.signInWith(OTP) {
            this.email = clean
        }
        // Set only after signInWith returns, so a failed request keeps the previous value.
        _lastEmail.value = clean
    }

    suspend fun verifyOtp(email: String, code: String) {
        auth.verifyEmailOtp(
            type = OtpType.Email.MAGIC_LINK,
            email = email.trim(),
            token = code.trim(),
        )
    }

    suspend fun signInWithGoogle() {
        auth.signInWith(Google)
    }

    suspend fun signOut() {
        auth.signOut()
        // Cleared after signOut, so if signOut throws, the stored email stays.
        _lastEmail.value = null
    }

    companion object {
        fun fromRootOrNull(): AuthRepository? {
            // Returns null when SupabaseRoot holds no client, instead of throwing.
            val client = SupabaseRoot.client ?: return null
            return AuthRepository(client.auth)
        }
    }
}
