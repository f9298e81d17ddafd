/*
 * Bundles events with a pending count; poll delay defaults to 900 seconds.
 */
package com.sysanor.offline.sync.model

data class MobileNotificationInbox(
    val notifications: List<MobileNotificationEvent> = emptyList(),
    val pendingCount: Int = 0,
    val pollAfterSeconds: Long = 900L,
    val serverTimeEpochMs: Long = 0L
)
