/*
 * Holds one notification event; action, availability and expiry times may be null, and the payload
 * defaults to an empty JSON object.
 */
package com.sysanor.offline.sync.model

data class MobileNotificationEvent(
    val id: Long,
    val eventType: String,
    val category: String,
    val severity: String,
    val title: String,
    val body: String,
    val action: String? = null,
    val payloadJson: String = "{}",
    val occurredAtEpochMs: Long,
    val availableAtEpochMs: Long? = null,
    val expiresAtEpochMs: Long? = null
)
