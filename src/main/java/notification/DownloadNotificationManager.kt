/*
 * Shows one notification per download, under the request id, on a shared low-importance channel.
 * WorkManager posts the 0% version for the foreground work, and updateProgress replaces it under
 * the same id. Last, notifySuccess replaces it with a dismissible one that shows the file size and
 * no progress bar.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.format.Formatter
import androidx.work.ForegroundInfo
import com.zennonex.internal.download.NotificationConfig

/**
 * The notification of one download, posted under the request's id.
 */
class DownloadNotificationManager(
    private val context: Context,
    notificationConfig: NotificationConfig,
    private val requestId: Int,
    private val fileName: String
) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels start at Android O. Creating the fixed channel id again only updates its name,
        // so each instance can run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, notificationConfig.channelName, NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun getForegroundInfo(): ForegroundInfo {
        val notification = progressNotification(0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(requestId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(requestId, notification)
        }
    }

    /**
     * progress is a percentage against the fixed maximum of 100.
     */
    fun updateProgress(progress: Int) {
        notificationManager.notify(requestId, progressNotification(progress))
    }

    fun notifySuccess(totalLength: Long) {
        notificationManager.notify(
            requestId,
            builder(android.R.drawable.stat_sys_download_done)
                .setContentText(Formatter.formatFileSize(context, totalLength))
                .build()
        )
    }

    private fun progressNotification(progress: Int) =
        builder(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setProgress(100, progress, false)
            .build()

    /**
     * Before O a builder takes no channel, so the deprecated constructor is used and its warning
     * is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun builder(icon: Int) =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }).setSmallIcon(icon).setContentTitle(fileName)

    companion object {
        private const val CHANNEL_ID = "downloads"
    }
}
