package network

/**
 * The response headers of a URL, read through the download service's HEAD.
 */
class ResponseHeaders(
    private val url: String,
    private val downloadService: DownloadService,
    private val headers: Map<String, String>
) {
    /** The value of the header [name], or null when the response has none. */
    fun get(name: String): String? = downloadService.head(url, headers).use { it.header(name) }
}
