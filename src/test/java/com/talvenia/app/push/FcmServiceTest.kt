/*
 * Checks FcmService, created through Robolectric, by where its effects land. Data messages passed
 * to onMessageReceived are read back from the shadow NotificationManager. Tokens passed to
 * onNewToken are read back from device_tokens through the Supabase client after signIn.
 * PushTokenRegistrar.registerCurrent is judged by what it logs.
 */
package com.talvenia.app.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.talvenia.app.MainActivity
import com.talvenia.app.signIn
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** JOB 12: FcmService built as the push service builds it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FcmServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = Robolectric.buildService(FcmService::class.java).create().get()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aMessageBecomesANotificationThatOpensTheApp() {
        // A data-only message with no title or body, so the expected text must come from how the
        // service treats kind raid_start.
        service.onMessageReceived(RemoteMessage.Builder("hexhold@fcm").setData(mapOf("kind" to "raid_start", "raid_id" to "7")).build())
        val n = notifications().single()
        assertEquals("Raid kickoff", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Boost-only matches now count. Walk to boost.", n.extras.getString(Notification.EXTRA_TEXT))
        // The shadow PendingIntent gives the Intent it wraps, so its target and extras are checked
        // without firing it.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("7", intent.getStringExtra("raid_id"))
    }

    @Test
    fun titleAndBodyFallBackByKind() {
        // Notifications are told apart by the millisecond they are shown in.
        listOf(mapOf("kind" to "chat_mention", "sender_name" to "Ana"), mapOf("title" to "Season 2", "body" to "Starts now"), emptyMap())
            .forEach {
                service.onMessageReceived(RemoteMessage.Builder("hexhold@fcm").setData(it).build())
                // Without the pause two messages could share a millisecond, and one notification
                // would replace another, leaving fewer than three.
                Thread.sleep(2)
            }
        // Compared as a set, so posting order does not matter; the empty map expects the app-wide
        // fallback title and text.
        val titles = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(
            setOf("Ana mentioned you" to "", "Season 2" to "Starts now", "Hexhold" to "New activity in Hexhold."),
            titles.toSet(),
        )
    }

    @Test
    fun aNewTokenIsUpsertedIntoDeviceTokens() {
        signIn("bogdan@hexhold.test")
        service.onNewToken("token-abc")
        service.onNewToken("token-abc")
        val client = com.talvenia.app.data.SupabaseRoot.client!!
        // Polls up to 50 times, 100 ms apart, since the write may finish after onNewToken returns;
        // first throws if every read is empty.
        val rows = (0 until 50).asSequence().map {
            Thread.sleep(100)
            runBlocking { client.from("device_tokens").select { filter { eq("fcm_token", "token-abc") } }.decodeList<JsonObject>() }
        }.first { it.isNotEmpty() }
        assertEquals(1, rows.size)
        // toString keeps the JSON string's quotes, hence the trim.
        assertEquals("user-bogdan", rows.single()["user_id"].toString().trim('"'))
    }

    @Test
    fun registerCurrentEndsInItsOwnLoggedFailureWithoutFirebase() {
        runBlocking { PushTokenRegistrar.registerCurrent() }
        assertTrue(ShadowLog.getLogsForTag("PushTokenRegistrar").any { it.msg == "FirebaseMessaging.getToken failed" })
    }
}
