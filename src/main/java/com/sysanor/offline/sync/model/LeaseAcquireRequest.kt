/*
 * Carries account, device, key and auth token, optionally naming a preferred lease id.
 */
package com.sysanor.offline.sync.model

data class LeaseAcquireRequest(
    val accountId: String,
    val deviceId: String,
    val keyId: String,
    val authToken: String,
    val preferredLeaseId: String? = null,
)
