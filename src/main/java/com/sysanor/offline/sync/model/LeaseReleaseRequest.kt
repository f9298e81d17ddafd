/*
 * Has the same four required string fields as LeaseHeartbeatRequest, identifying one lease.
 */
package com.sysanor.offline.sync.model

data class LeaseReleaseRequest(
    val accountId: String,
    val leaseId: String,
    val deviceId: String,
    val authToken: String,
)
