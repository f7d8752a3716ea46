/*
 * Notification options, sent as Gson JSON in the work's input.
 */
package com.zennonex.internal.download

import androidx.annotation.Keep

@Keep
data class NotificationConfig(
    val enabled: Boolean = false,
    val channelName: String = "Downloads"
)
