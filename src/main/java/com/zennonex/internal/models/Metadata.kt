/*
 * Track details where success, id, artists and title are required, while cache, album, cover, isrc
 * and releaseDate may be null.
 */
package com.zennonex.internal.models

import androidx.annotation.Keep

@Keep
data class Metadata(
    val cache: Boolean?,
    val success: Boolean,
    val id: String,
    val artists: String,
    val title: String,
    val album: String?,
    val cover: String?,
    val isrc: String?,
    val releaseDate: String?
)
