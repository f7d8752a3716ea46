/*
 * Carries integer progress and error values together with a title.
 */
package com.zennonex.internal.models

import androidx.annotation.Keep

@Keep
data class ProgressResp(
    val progress: Int,
    val error: Int,
    val title: String
)
