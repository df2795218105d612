package com.talvenia.app.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging entry point.
 *
 * `onNewToken` is called by the FCM SDK when a device token is (re-)issued;
 * the token is upserted through [PushTokenRegistrar].
 *
 * `onMessageReceived` always posts a local system notification, whether the
 * payload carries `notification` or just `data`.
 */
class FcmService : FirebaseMessagingService() {

    /**
     * The IO dispatcher keeps the token upsert off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Only the length is logged, so the token itself stays out of logcat.
        Log.i(TAG, "FCM token refreshed (len=${token.length})")
        scope.launch {
            // runCatching stops a failed upsert from crashing the process; the failure is only
            // logged.
            runCatching { PushTokenRegistrar.upsert(token) }
                .onFailure { Log.w(TAG, "token upsert failed", it) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val notif = message.notification

        // The notification title wins, then data "title", then a fallback picked by data "kind".
        val title = notif?.title
            ?: data["title"]
            ?: when (data["kind"]) {
                "raid_start"   -> "Raid kickoff"
                "chat_mention" -> "${data["sender_name"] ?: "Someone"} mentioned you"
                else           -> "Hexhold"
            }
        // Same precedence as the title. A chat mention without body_preview gets an empty body.
        val body = notif?.body
            ?: data["body"]
            ?: when (data["kind"]) {
                "raid_start"   -> "Boost-only matches now count. Walk to boost."
                "chat_mention" -> data["body_preview"] ?: ""
                else           -> "New activity in Hexhold."
            }

        Notifications.show(
            context = applicationContext,
            title = title,
            body = body,
            data = data,
        )
    }

    companion object {
        private const val TAG = "FcmService"
    }
}
