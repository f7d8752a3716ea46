/*
 * Builds a DownloadService on a new OkHttpClient for each call, set to the given timeouts.
 */
package network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object DownloadServiceProvider {

    /** Timeouts in milliseconds. */
    fun getDownloadService(connectTimeout: Long, readTimeout: Long) = DownloadService(
        OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .build()
    )
}
