/*
 * Rebuilds startDownload's JSON work inputs with one shared Gson instance.
 */
package util

import com.google.gson.Gson
import com.zennonex.internal.download.DownloadConfig
import com.zennonex.internal.download.DownloadRequest
import com.zennonex.internal.download.NotificationConfig

/**
 * Reads the JSON that the start puts in the work's input data. A blank config gives the default.
 */
object WorkUtil {
    private val gson = Gson()

    fun toDownloadRequest(json: String): DownloadRequest =
        gson.fromJson(json, DownloadRequest::class.java)

    /**
     * A field absent from the JSON keeps its Kotlin default. With defaults on every parameter,
     * Kotlin adds a no-argument constructor, which Gson calls before it fills the fields.
     */
    fun toDownloadConfig(json: String): DownloadConfig =
        gson.fromJson(json, DownloadConfig::class.java) ?: DownloadConfig()

    fun toNotificationConfig(json: String): NotificationConfig =
        gson.fromJson(json, NotificationConfig::class.java) ?: NotificationConfig()
}
