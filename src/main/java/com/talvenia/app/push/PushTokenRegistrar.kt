package com.talvenia.app.push

import android.util.Log
import com.talvenia.app.data.SupabaseRoot
import com.google.firebase.messaging.FirebaseMessaging
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Upserts the current FCM token into `device_tokens` against the active
 * Supabase session. Safe to call repeatedly — conflicts on the
 * (user_id, fcm_token) pair are merged. No-op when no user is logged in
 * (nothing to attribute the token to) or when SupabaseRoot.client is null.
 */
object PushTokenRegistrar {
    private const val TAG = "PushTokenRegistrar"
    private const val PLATFORM_ANDROID = "android"

    /** Fetch the current token from FirebaseMessaging and register it. */
    suspend fun registerCurrent() {
        // A token fetch failure is logged and ends the call without reaching upsert.
        val token = try {
            FirebaseMessaging.getInstance().token.await()
        } catch (t: Throwable) {
            Log.w(TAG, "FirebaseMessaging.getToken failed", t)
            return
        }
        if (token == null) return
        upsert(token)
    }

    /** Upsert a known token. Returns true on success, false on any error. */
    suspend fun upsert(token: String): Boolean = withContext(Dispatchers.IO) {
        val sb = SupabaseRoot.client ?: return@withContext false
        // Without a session or user id the token has no owner, so nothing is written and false is
        // returned; call again after login.
        val session = sb.auth.currentSessionOrNull() ?: return@withContext false
        val userId = session.user?.id ?: return@withContext false

        try {
            sb.postgrest["device_tokens"].upsert(
                listOf(
                    Row(
                        userId = userId,
                        fcmToken = token,
                        platform = PLATFORM_ANDROID,
                        updatedAt = Instant.now().toString()
                    )
                ),
                // Same user and token refreshes updated_at on the existing row instead of adding a
                // duplicate, so repeated calls leave one row per pair.
                onConflict = "user_id,fcm_token",
            )
            // Only the token length is logged, so the token itself stays out of logcat.
            Log.i(TAG, "device_token upserted (user=$userId, len=${token.length})")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "device_token upsert failed", t)
            false
        }
    }

    @Serializable
    private data class Row(
        @SerialName("user_id") val userId: String,
        @SerialName("fcm_token") val fcmToken: String,
        val platform: String,
        @SerialName("updated_at") val updatedAt: String
    )
}
