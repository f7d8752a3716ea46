/*
 * Streams one GET into tempPath on the IO dispatcher, reporting the length once and then the
 * running total after each write.
 */
package download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.DownloadService
import java.io.File
import java.io.IOException

/**
 * Downloads url into tempPath/fileName, where the worker tags it and writes the result to path.
 */
class DownloadTask(
    private val url: String,
    private val path: String,
    private val fileName: String,
    private val downloadService: DownloadService,
    private val tempPath: String
) {
    /** Returns the number of bytes written; a response that isn't 2xx throws. */
    suspend fun download(
        headers: Map<String, String>,
        onStart: (Long) -> Unit,
        onProgress: (Long, Long) -> Unit
    ): Long = withContext(Dispatchers.IO) {
        downloadService.get(url, headers).use { response ->
            if (!response.isSuccessful) throw IOException("Download failed with status ${response.code}")
            File(path).mkdirs()
            File(tempPath).mkdirs()
            val body = response.body!!
            // OkHttp gives -1 for an unknown length, and that -1 is what onStart and every
            // onProgress call then receive.
            val length = body.contentLength()
            onStart(length)
            var downloadedBytes = 0L
            // Any earlier file of this name is truncated, not appended to.
            File(tempPath, fileName).outputStream().use { output ->
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                // Each read returns at most 8192 bytes, so a 20,000-byte body reports progress at
                // least three times, the last time with 20000.
                while (read != -1) {
                    output.write(buffer, 0, read)
                    downloadedBytes += read
                    onProgress(downloadedBytes, length)
                    read = input.read(buffer)
                }
            }
            downloadedBytes
        }
    }
}
