/*
 * Records a download as a QUEUED row keyed by request.id, then queues a one-time DownloadWorker
 * whose input carries the request and both configs as Gson JSON, which WorkUtil reads back. The
 * row is written first, so it exists before the work can start.
 */
package com.zennonex.internal.download

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.zennonex.internal.worker.DownloadWorker
import database.DownloadEntity
import db.DatabaseInstance
import java.util.UUID

/**
 * Queues the download of a track: inserts its row and enqueues DownloadWorker. Returns the work's id.
 */
fun startDownload(
    context: Context,
    request: DownloadRequest,
    downloadConfig: DownloadConfig = DownloadConfig(),
    notificationConfig: NotificationConfig = NotificationConfig()
): UUID {
    // Blocking database write on the calling thread. Since insert replaces on conflict, restarting
    // a request resets its byte counts, ETag and failure reason.
    DatabaseInstance.getInstance(context).downloadDao().insert(
        DownloadEntity(
            id = request.id,
            sourceId = request.trackModel.id,
            status = "QUEUED",
            lastModified = System.currentTimeMillis()
        )
    )
    val gson = Gson()
    val work = OneTimeWorkRequestBuilder<DownloadWorker>()
        .addTag(request.tag)
        .setInputData(
            workDataOf(
                "key_download_request" to gson.toJson(request),
                "key_download_config" to gson.toJson(downloadConfig),
                "key_notification_config" to gson.toJson(notificationConfig)
            )
        )
        .build()
    WorkManager.getInstance(context).enqueue(work)
    return work.id
}
