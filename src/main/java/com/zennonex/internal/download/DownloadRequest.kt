package com.zennonex.internal.download

import androidx.annotation.Keep
import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest
import md.TrackModel

/**
 * The default id depends only on url, path and fileName, so requests sharing those three get the
 * same id.
 */
@Keep
data class DownloadRequest(
    val trackModel: TrackModel,
    val tempPath: String,
    val url: String,
    val path: String,
    val fileName: String,
    val tag: String,
    val id: Int = fileId(url, path, fileName),
    val headers: HashMap<String, String> = HashMap(),
    val metaData: String = ""
)

/**
 * Builds the request id from the MD5 hex of url, path and file name; falls back to
 * combining their hash codes when the digest is unavailable.
 */
private fun fileId(url: String, path: String, fileName: String): Int {
    val input = "${url}${File.separator}$path${File.separator}${fileName}"
    val bytes = try {
        MessageDigest.getInstance("MD5").digest(input.toByteArray(Charset.forName("UTF-8")))
    } catch (e: Exception) {
        return (url.hashCode() * 31 + path.hashCode()) * 31 + fileName.hashCode()
    }
    val sb = StringBuilder(2 * bytes.size)
    for (b in bytes) {
        val value = b.toInt() and 0xff
        if (value < 16) {
            sb.append("0")
        }
        sb.append(Integer.toHexString(value))
    }
    /**
     * The id is a 32-bit hash of the hex text, so different inputs can still share an id.
     */
    return sb.toString().hashCode()
}
