/*
 * Sends blocking OkHttp calls, so callers must stay off the main thread.
 */
package network

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * GET and HEAD of a URL with the request's headers. The caller closes the response; a GET's body
 * is streamed.
 */
class DownloadService(private val client: OkHttpClient) {

    fun get(url: String, headers: Map<String, String>): Response = execute("GET", url, headers)

    fun head(url: String, headers: Map<String, String>): Response = execute("HEAD", url, headers)

    /**
     * GET and HEAD both take a null body. A header that OkHttp rejects throws before anything is
     * sent.
     */
    private fun execute(method: String, url: String, headers: Map<String, String>): Response =
        client.newCall(Request.Builder().url(url).headers(headers.toHeaders()).method(method, null).build())
            .execute()
}
