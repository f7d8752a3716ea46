/*
 * Pairs Metadata with a link; dlink is nullable and defaults to empty.
 */
package com.zennonex.internal.models

import androidx.annotation.Keep

@Keep
data class DownloadRespModel(
    val metadata: Metadata,
    val link: String,
    val dlink: String? = ""
)
