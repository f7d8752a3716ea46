package database

/**
 * A download's row, keyed by the request id.
 */
data class DownloadEntity(
    val id: Int,
    val sourceId: String,
    val eTag: String = "",
    val status: String,
    val totalBytes: Long = 0,
    val downloadedBytes: Long = 0,
    val lastModified: Long,
    val failureReason: String = "",
    val title: String? = null,
    val artists: String? = null,
    val album: String? = null,
    val cover: String? = null,
    val releaseDate: String? = null
)
