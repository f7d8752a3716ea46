package com.google.android.gms.internal.measurement

import network.DownloadService

/**
 * The response headers of a URL, read through the download service's HEAD.
 */
class c_2(
    private val url: String,
    private val downloadService: DownloadService,
    private val headers: Map<String, String>
) {
    /** The value of the header [name], or null when the response has none. */
    fun e(name: String): String? = downloadService.head(url, headers).use { it.header(name) }
}
