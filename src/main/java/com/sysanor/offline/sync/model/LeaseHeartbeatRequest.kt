/*
 * Identifies account, lease and device with an auth token; every field is required.
 */
package com.sysanor.offline.sync.model

data class LeaseHeartbeatRequest(
    val accountId: String,
    val leaseId: String,
    val deviceId: String,
    val authToken: String,
)
