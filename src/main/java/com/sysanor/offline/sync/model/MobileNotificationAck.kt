/*
 * Holds acknowledged notification ids and server time, defaulting to an empty list and zero.
 */
package com.sysanor.offline.sync.model

data class MobileNotificationAck(
    val acknowledgedIds: List<Long> = emptyList(),
    val serverTimeEpochMs: Long = 0L,
)
