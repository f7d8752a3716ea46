package com.zennonex.internal.download

import androidx.annotation.Keep

/**
 * Timeouts of the file download, in milliseconds.
 */
@Keep
data class DownloadConfig(
    val connectTimeout: Long = 10_000,
    val readTimeout: Long = 10_000
)
