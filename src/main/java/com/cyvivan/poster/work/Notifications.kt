/*
 * Creates the app's single notification channel and posts three kinds of notification on it. Each
 * kind has its own fixed id, so posting one replaces the last of that kind and leaves the others
 * alone. Each show method first returns silently when the app's notifications are turned off.
 * Otherwise it builds a NotificationCompat notification on CHANNEL_ID. PrepareWorker calls
 * ensureChannel before it posts.
 */
package com.cyvivan.poster.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyvivan.poster.R
import com.cyvivan.poster.post.WhatsAppShare

import java.io.File

/**
 * Single place that creates the app's notification channel and posts the
 * result / recap / WhatsApp-share notifications. All calls are no-ops if
 * notifications are disabled by the user or denied by the system (Android 13+).
 */
object Notifications {

    const val CHANNEL_ID = "metro_daily"
    /**
     * Calling notify again with the same id replaces the earlier notification, so each kind shows
     * at most one notification at a time.
     */
    private const val ID_RESULT = 1001
    private const val ID_WHATSAPP = 1002
    private const val ID_RECAP = 1003

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Daily poster",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Results of the automatic daily poster run."
        }
        // Creating a channel with an id that already exists does not add a second one, so this can
        // run before every post.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * This checks only the app-wide switch. A channel the user has muted still passes the check.
     */
    private fun canPost(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Result notification with an expandable body. */
    fun showResult(context: Context, title: String, body: String) {
        if (!canPost(context)) return
        // BigTextStyle lets a multi-line body expand. Auto-cancel removes the notification once it
        // is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_RESULT, notification)
    }

    /** The recap notification, kept separate from the result notification. */
    fun showRecap(context: Context, title: String, body: String) {
        if (!canPost(context)) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_RECAP, notification)
    }

    /** Tap-to-share nudge that opens a share chooser for the poster image. */
    fun showWhatsAppShare(context: Context, image: File, caption: String) {
        if (!canPost(context)) return
        val intent = WhatsAppShare.chooserIntent(context, image, caption)
        // The activity starts from a notification rather than from an activity, so it needs its
        // own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent and
        // puts the latest image and caption into it.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("Share today's poster to WhatsApp")
            .setContentText("Tap to post it to your Status or a Channel.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(ID_WHATSAPP, notification)
    }
}
