/*
 * Builds one low-importance notification for media store updates and posts it under a fixed id, so
 * each refresh replaces the one before. setRunning only stores the flag and nothing is shown until
 * refresh reads it, so callers call setRunning and then refresh.
 */
package com.valsara.nomedia.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valsara.nomedia.R

/**
 * The notification that MSUpdaterService shows while it updates the media store.
 */
class NotificationHelper(private val context: Context) {
    val builder: NotificationCompat.Builder

    private var running = false

    init {
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(CHANNEL, context.getString(R.string.ProcessingTitle), NotificationManager.IMPORTANCE_LOW)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.info)
            .setContentTitle(context.getString(R.string.ProcessingTitle))
    }

    fun setRunning(running: Boolean) {
        this.running = running
    }

    /**
     * Brings the notification in line with the running state and shows it.
     */
    fun refresh() {
        // Running gives an ongoing notification with an indeterminate bar and the message; stopped
        // clears both and lets the user dismiss it.
        builder.setOngoing(running)
            .setProgress(0, 0, running)
            .setContentText(if (running) context.getString(R.string.ProcessingMsg) else null)
        NotificationManagerCompat.from(context).notify(ID, builder.build())
    }

    private companion object {
        const val CHANNEL = "media_store_updates"
        const val ID = 800
    }
}
