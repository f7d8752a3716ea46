/*
 * Runs one queued download as a background job. It reads the request and configs from the work
 * input, asks the track API for a download description, polls the progress endpoint until the
 * server reports completion, then fetches the file and writes ID3 tags into it. The job's state
 * lives in the download row found by the request id, and each update re-reads that row and writes
 * a modified copy, so fields set by earlier steps are kept. Progress and results also go to a
 * notifier that exists only when notifications are enabled. An exception in the main flow marks
 * the row FAILED and returns a failure carrying its message.
 */
package com.zennonex.internal.worker

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import com.mpatric.mp3agic.EncodedText
import com.zennonex.internal.models.DownloadRespModel
import com.zennonex.internal.models.ProgressResp
import database.DownloadDao
import db.DatabaseInstance
import download.DownloadTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.DownloadServiceProvider
import network.ResponseHeaders
import notification.DownloadNotificationManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sd.b_2
import sd.g_2
import sd.m_2
import sd.o_2
import util.WorkUtil
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Worker class used to download files in background.
 *
 * @param context Application's Context.
 * @param workerParameters Helper class that holds all the parameters to run work.
 */
internal class DownloadWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    /**
     * Set in doWork only when the notification config is enabled; while it is null, every
     * notifier?. call is skipped, including moving the work to the foreground.
     */
    var notifier: DownloadNotificationManager? = null
    /**
     * Source of the download row that doWork reads and rewrites at each stage, keyed by the
     * request id.
     */
    private val downloadDao: DownloadDao = DatabaseInstance.getInstance(context).downloadDao()

    // The track API's base URL, a setting of the app.
    private val apiUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("api_url", "http://127.0.0.1:8080")

    companion object {
        // Returns the body bytes only when the response is successful. It returns null otherwise or
        // on IOException, and other exceptions propagate.
        suspend fun downloadImage(url: String?): ByteArray? {
            try {
                // The call is executed synchronously on the caller's thread, not switched to
                // Dispatchers.IO.
                val client = OkHttpClient()
                val requestBuilder = Request.Builder()
                requestBuilder.url(url!!)
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                return if (response.isSuccessful) {
                    // On success the response is consumed by reading the body. A missing body
                    // yields null, the same as a failed download.
                    response.body?.bytes()
                } else {
                    println("Failed to download image")
                    response.close()
                    null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * Posts the track id as JSON to the download endpoint and returns the raw reply body as text,
     * or null when there is no body. The HTTP status is not checked, so an error reply's body is
     * returned too, and doWork's Gson parse decides whether it is usable.
     */
    suspend fun downloadTrack(trackId: String?): String? {
        val clientBuilder = OkHttpClient.Builder()
        val unit = TimeUnit.SECONDS
        clientBuilder.connectTimeout(30L, unit)
        clientBuilder.readTimeout(30L, unit)
        clientBuilder.writeTimeout(30L, unit)
        val client = clientBuilder.build()
        Log.e("DownloadTask", "downloadTrack called")
        val json = """
        {"id": "$trackId"}
    """.trimIndent()
        val requestBuilder = Request.Builder()
        requestBuilder.url("$apiUrl/download")
        requestBuilder.post(json.toRequestBody("application/json".toMediaType()))
        val request = requestBuilder.build()
        // execute() blocks until the reply arrives or a 30-second timeout is hit, so it runs on
        // the IO dispatcher rather than the worker's caller context.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().body?.bytes()?.let { String(it) }
        }
    }

    /**
     * Asks the progress endpoint about a dlink, using the same client settings and request shape
     * as downloadTrack. doWork parses the returned text as ProgressResp.
     */
    suspend fun fetchDownloadProgress(dlink: String?): String? {
        val clientBuilder = OkHttpClient.Builder()
        val unit = TimeUnit.SECONDS
        clientBuilder.connectTimeout(30L, unit)
        clientBuilder.readTimeout(30L, unit)
        clientBuilder.writeTimeout(30L, unit)
        val client = clientBuilder.build()
        Log.e("DownloadTask", "downloadTrack called")
        val json = """
        {"dlink": "$dlink"}
    """.trimIndent()
        val requestBuilder = Request.Builder()
        requestBuilder.url("$apiUrl/progress")
        requestBuilder.post(json.toRequestBody("application/json".toMediaType()))
        val request = requestBuilder.build()
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().body?.bytes()?.let { String(it) }
        }
    }

    /**
     * Tags the file saved as completeTempFilePath/fileName, writes the result to path/fileName,
     * then deletes the temporary copy. Each tag is written only when its value is non-empty, and
     * null and "" are treated alike.
     */
    suspend fun addMetadata(
        path: String?,
        fileName: String?,
        title: String?,
        album: String?,
        artists: String?,
        cover: String?,
        releaseDate: String?,
        completeTempFilePath: String?,
    ) {
        try {

            // Built from the file at the temporary location, which is the same file removed after
            // the save below.
            val mp3file: o_2 = o_2("$completeTempFilePath/$fileName")

            var id3v2Tag: b_2? =
                mp3file.id3v2Tag

            if (id3v2Tag  != null) {
                // mp3file already has ID3v2 tag, use it!
                id3v2Tag  = mp3file.id3v2Tag
            } else {
                // mp3file does not have ID3v2 tag, let's create new one..
                id3v2Tag  = g_2()
                // The new tag is attached before any frames are added, so the frames below end up
                // in what gets saved.
                mp3file.id3v2Tag = id3v2Tag
            }

            if (!title.isNullOrEmpty()) {
                // Set ID3v2 tags
                id3v2Tag.dataLength = 0

                val tag = id3v2Tag as g_2
                // The unsynchronisation flag is tag.hasUnsynchronisation() when tag.l is 2 and false
                // otherwise. Each frame block repeats this.
                val unsynchronisation = when (tag.l) {
                    2 -> tag.hasUnsynchronisation()
                    else -> false
                }

                // TIT2 is the ID3v2 title frame.
                id3v2Tag.addFrame(id3v2Tag.createFrame("TIT2", m_2(unsynchronisation, EncodedText(title)).toBytes()), true)
            }
            if (!artists.isNullOrEmpty()) {
                id3v2Tag.dataLength = 0

                val tag = id3v2Tag as g_2
                val unsynchronisation = when (tag.l) {
                    2 -> tag.hasUnsynchronisation()
                    else -> false
                }

                // TPE1 is the ID3v2 lead artist frame.
                id3v2Tag.addFrame(id3v2Tag.createFrame("TPE1", m_2(unsynchronisation, EncodedText(artists)).toBytes()), true)
            }

            if (!releaseDate.isNullOrEmpty()) {
                // Only the text before the first hyphen is kept as the year. A value with no
                // hyphen is used whole, and a value starting with a hyphen gives an empty year,
                // which is skipped.
                val releaseYear: String? =
                    releaseDate.split("-")[0]
                if (releaseYear != null && releaseYear.isNotEmpty()) {
                    id3v2Tag.dataLength = 0

                    val tag = id3v2Tag as g_2
                    val unsynchronisation = when (tag.l) {
                        2 -> tag.hasUnsynchronisation()
                        else -> false
                    }

                    // TYER is the ID3v2 year frame.
                    id3v2Tag.addFrame(id3v2Tag.createFrame("TYER", m_2(unsynchronisation, EncodedText(releaseYear)).toBytes()), true)
                }
            }

            if (!album.isNullOrEmpty()) {
                id3v2Tag.dataLength = 0

                val tag = id3v2Tag as g_2
                val unsynchronisation = when (tag.l) {
                    2 -> tag.hasUnsynchronisation()
                    else -> false
                }

                // TALB is the ID3v2 album frame.
                id3v2Tag.addFrame(id3v2Tag.createFrame("TALB", m_2(unsynchronisation, EncodedText(album)).toBytes()), true)
            }
            if (!cover.isNullOrEmpty()) {
                // A cover that cannot be downloaded is skipped, and the file is still saved
                // without an image.
                val albumImage = downloadImage(cover)
                if (albumImage != null) {
                    id3v2Tag.setAlbumImage(albumImage)
                }
            }


            val mp3FileToMove = File("$completeTempFilePath/$fileName")
            // The tagged result goes to the final path first; only then is the temporary file
            // deleted, so a failed save leaves the temporary copy in place.
            mp3file.save(File(path, fileName).absolutePath)

            if (mp3FileToMove.exists()) {
                mp3FileToMove.delete()
            }



            Log.e("ID3", "ID3 tags added successfully!")

        } catch (e: Exception) {
            e.printStackTrace()
            // The original exception is replaced by this generic message after its stack trace is
            // printed. doWork's catch then records this message as the failure reason.
            throw Exception("Error in adding metadata")
        }
    }

    /**
     * Stages run in a fixed order: request, progress polling, ETag check, metadata into the row,
     * file transfer, SUCCESS status, tagging, media scan. A throw in any stage after SUCCESS is
     * written, such as from addMetadata, still reaches the catch, which overwrites the status with
     * FAILED.
     */
    override suspend fun doWork(): Result {
        val downloadRequestString =
            inputData.getString("key_download_request") ?: return Result.failure(
                workDataOf(
                    "key_exception" to "WorkInputData failed to deserialize"
                )
            )
        // Only the request input is required; a missing download or notification config is passed
        // to WorkUtil as an empty string.
        val downloadRequest = WorkUtil.toDownloadRequest(downloadRequestString)

        val downloadConfigString =
            inputData.getString("key_download_config") ?: ""
        val downloadConfig = WorkUtil.toDownloadConfig(downloadConfigString)

        //To pass verbose notification related parameters to WorkManager

        val notificationConfigString =
            inputData.getString("key_notification_config") ?: ""
        val notificationConfig = WorkUtil.toNotificationConfig(notificationConfigString)


        val id = downloadRequest.id
        val path = downloadRequest.path
        val fileName = downloadRequest.fileName
        val headers = downloadRequest.headers


        if (notificationConfig.enabled) {
            notifier = DownloadNotificationManager(context, notificationConfig, id, fileName)

        }

        val downloadService =
            DownloadServiceProvider.getDownloadService(downloadConfig.connectTimeout, downloadConfig.readTimeout)

        return try {
            // Moving to the foreground happens before any network work, so the notification is up
            // for the whole job.
            notifier?.getForegroundInfo()?.let { foregroundInfo ->
                setForeground(foregroundInfo)
            }

            // An empty local ETag is used when there is no row or no stored tag, so any non-empty
            // server ETag counts as a change below.
            val localETag = downloadDao.find(id)?.eTag ?: ""
            val entity = downloadDao.find(id)
            var lastProgress = 0
            var responseModel: DownloadRespModel? = null

            // A failed request is tried once more.
            val response = try {
                // When the row or its sourceId is missing, no request is sent; the null result
                // becomes the text "null", which Gson parses to null, so the check below throws.
                entity?.sourceId?.let { downloadTrack(it) }.toString()
            } catch (e: Exception) {
                entity?.sourceId?.let { downloadTrack(it) }.toString()
            }

            try {
                responseModel = Gson().fromJson(response, DownloadRespModel::class.java)
            } catch (e: Exception) {
                // An unparsable response leaves the model unset and fails below.
            }

            // This message becomes the failure reason stored by the catch block.
            val downloadResponse = responseModel ?: throw Exception("unable to get the downloadable url")
            val dlink = downloadResponse.dlink

            // With no dlink, polling is skipped and the flow goes straight to the ETag check.
            if (dlink != null) {
                var isCompleted = false
                // Polls at most three times, waiting 1500 ms after each unfinished reply; a
                // progress value of 3 is the only one treated as completion.
                for (attempt in 0 until 3) {
                    val progressResponse = fetchDownloadProgress(downloadResponse.dlink!!)
                    // A null or unparsable progress reply throws here, and the outer catch records
                    // it as a failure.
                    if (Gson().fromJson(progressResponse, ProgressResp::class.java).progress == 3) {
                        isCompleted = true
                        break
                    }
                    delay(1500L)
                }

                // Unlike the catch path, this failure is returned with no output data.
                if (!isCompleted) {
                    downloadDao.find(id)?.let { failedEntity ->
                        downloadDao.update(
                            failedEntity.copy(
                                status = "FAILED",
                                lastModified = System.currentTimeMillis(),
                                failureReason = "unable to get download link"
                            )
                        )
                    }

                    val currentEntity = downloadDao.find(id)
                    if (currentEntity != null) {
                        // Percentage from stored byte counts, for example 300 of 1200 bytes gives
                        // 25; a zero total gives 0 instead of dividing by zero.
                        val progress = if (currentEntity.totalBytes != 0L) {
                            (currentEntity.downloadedBytes * 100 / currentEntity.totalBytes).toInt()
                        } else {
                            0
                        }
                        notifier?.updateProgress(progress)
                    }
                    return Result.failure()
                }
            }

            // The ETag is read for the final link; a missing header becomes empty, so two empty
            // tags count as unchanged.
            val serverETag = ResponseHeaders(downloadResponse.link, downloadService, headers).get("ETag") ?: ""

            // A changed ETag means an existing file at the target path no longer matches, so it is
            // deleted before the new tag is stored.
            if (serverETag != localETag) {
                val file = File(path, fileName)
                if (file.exists()) {
                    file.delete()
                }
                downloadDao.find(id)?.let { changedEntity ->
                    downloadDao.update(
                        changedEntity.copy(
                            lastModified = System.currentTimeMillis(),
                            eTag = serverETag
                        )
                    )
                }
            }

            // Title, artists and release date are always copied from the reply, even when empty.
            downloadDao.find(id)?.let { metadataEntity ->
                downloadDao.update(
                    metadataEntity.copy(
                        lastModified = System.currentTimeMillis(),
                        artists = downloadResponse.metadata.artists,
                        title = downloadResponse.metadata.title,
                        releaseDate = downloadResponse.metadata.releaseDate
                    )
                )
            }

            val cover = downloadResponse.metadata.cover
            // Cover and album are written only when non-empty, so an empty reply field does not
            // erase a value already stored.
            if (!cover.isNullOrEmpty()) {
                downloadDao.find(id)?.let { coverEntity ->
                    downloadDao.update(coverEntity.copy(cover = downloadResponse.metadata.cover))
                }
            }

            val album = downloadResponse.metadata.album
            if (!album.isNullOrEmpty()) {
                downloadDao.find(id)?.let { albumEntity ->
                    downloadDao.update(albumEntity.copy(album = downloadResponse.metadata.album))
                }
            }

            val tempPath = downloadRequest.tempPath
            val link = downloadResponse.link
            // The task is given the temp path as well as the final path; the returned total is
            // stored with SUCCESS and sent to the notifier.
            val downloadTask = DownloadTask(link, path, fileName, downloadService, tempPath)
            val totalLength = downloadTask.download(
                headers,
                onStart = { length ->
                    downloadDao.find(id)?.let { startedEntity ->
                        downloadDao.update(
                            startedEntity.copy(
                                totalBytes = length,
                                lastModified = System.currentTimeMillis()
                            )
                        )
                    }
                },
                onProgress = { downloadedBytes, length ->
                    val progress = if (length != 0L) (downloadedBytes * 100 / length).toInt() else 0
                    if (progress != lastProgress) {
                        // Rows are written only when the whole percentage changes, so at most
                        // about a hundred updates happen. For example, with a length of 1000,
                        // reaching 15 bytes writes 1%, and 19 bytes writes nothing.
                        lastProgress = progress
                        downloadDao.find(id)?.let { progressEntity ->
                            downloadDao.update(
                                progressEntity.copy(
                                    downloadedBytes = downloadedBytes,
                                    lastModified = System.currentTimeMillis()
                                )
                            )
                        }
                        notifier?.updateProgress(progress)
                    }
                }
            )

            // SUCCESS is recorded before tagging, so the row reports the transfer as complete
            // while addMetadata is still running.
            downloadDao.find(id)?.let { successEntity ->
                downloadDao.update(
                    successEntity.copy(
                        status = "SUCCESS",
                        totalBytes = totalLength,
                        lastModified = System.currentTimeMillis()
                    )
                )
            }

            // Album, cover and release date nulls become empty strings, which addMetadata skips
            // the same way it skips nulls.
            addMetadata(
                path,
                fileName,
                downloadResponse.metadata.title,
                downloadResponse.metadata.album ?: "",
                downloadResponse.metadata.artists,
                downloadResponse.metadata.cover ?: "",
                downloadResponse.metadata.releaseDate ?: "",
                downloadRequest.tempPath
            )

            // Asks the Android media scanner to index the final file, with a callback that does
            // nothing.
            MediaScannerConnection.scanFile(
                context,
                arrayOf("$path/$fileName"),
                null
            ) { _, _ -> }
            notifier?.notifySuccess(totalLength)
            Result.success()
        } catch (exception: Exception) {
            exception.printStackTrace()
            // The failure record is written in a separate coroutine, so doWork returns its result
            // without waiting for that database update.
            GlobalScope.launch {
                downloadDao.find(id)?.let { failedEntity ->
                    downloadDao.update(
                        failedEntity.copy(
                            status = "FAILED",
                            lastModified = System.currentTimeMillis(),
                            failureReason = exception.message ?: ""
                        )
                    )
                }
            }

            Result.failure(
                workDataOf(
                    "key_exception" to exception.message
                )
            )
        }


    }


}
