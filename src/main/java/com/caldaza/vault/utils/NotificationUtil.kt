package com.caldaza.vault.utils

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.caldaza.vault.App
import com.caldaza.vault.R

/**
 * Builds and posts the app's one notification on App's channel. The id stays 0, so a new
 * notification replaces the previous one, and GalleryFolder's RemoveNotificationEvent handler
 * cancels the same id.
 */
class NotificationUtil(private val context: Context) {

    val NOTI_ID = 0
    private lateinit var builder: NotificationCompat.Builder

    fun createNotification(title: String, text: String, contentIntent: PendingIntent?) {
        builder = NotificationCompat.Builder(context, (context.applicationContext as App).NOTI_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    }

    /**
     * The work it reports has no known length, so the bar is indeterminate and the notification
     * stays until cancelNotification.
     */
    fun createNotificationWithProgressBar(title: String, text: String, contentIntent: PendingIntent?) {
        createNotification(title, text, contentIntent)
        builder.setProgress(0, 0, true)
            .setOngoing(true)
    }

    // One of the create methods must have run first.
    fun showNotification() {
        NotificationManagerCompat.from(context).notify(NOTI_ID, builder.build())
    }

    fun cancelNotification() {
        NotificationManagerCompat.from(context).cancel(NOTI_ID)
    }
}
