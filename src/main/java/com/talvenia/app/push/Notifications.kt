/*
 * Registers one high-importance notification channel on demand and posts notifications to it;
 * tapping one reopens MainActivity with the string payload as extras. show calls ensureChannel
 * itself, so callers need no setup step first. Both methods quietly return if the
 * NotificationManager lookup yields null.
 */
package com.talvenia.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talvenia.app.MainActivity
import com.talvenia.app.R

/**
 * Channel registration + notification builder, using a single "Hexhold"
 * channel.
 */
object Notifications {
    /**
     * Public so other code can refer to the same channel that show posts to.
     */
    const val DEFAULT_CHANNEL_ID = "hexhold-default"
    private const val DEFAULT_CHANNEL_NAME = "Hexhold"
    private const val DEFAULT_CHANNEL_DESC = "Raid kickoffs and crew chat mentions."

    /** Idempotent. */
    fun ensureChannel(context: Context) {
        val mgr = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        // An existing channel is left untouched, which makes the call from every show harmless.
        if (mgr.getNotificationChannel(DEFAULT_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            DEFAULT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = DEFAULT_CHANNEL_DESC
        }
        mgr.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        title: String,
        body: String,
        data: Map<String, String>,
    ) {
        ensureChannel(context)
        val mgr = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return

        // Tapping the notification opens the app, with the data payload
        // passed along as extras.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP drops activities
            // above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Each payload entry becomes a string extra under the same key.
            data.forEach { (k, v) -> putExtra(k, v) }
        }
        // The request code is the low 31 bits of the current millisecond time. PendingIntents made
        // at different milliseconds therefore differ, and each keeps its own extras.
        val pi = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() and 0x7FFFFFFFL).toInt(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The notification ID is the low 31 bits of the current millisecond time, so it is never
        // negative. Two posts in the same millisecond share an ID, and the later one replaces the
        // earlier.
        mgr.notify(System.currentTimeMillis().toInt() and 0x7FFFFFFF, notification)
    }
}
