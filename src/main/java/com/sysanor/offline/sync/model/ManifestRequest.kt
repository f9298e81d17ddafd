/*
 * Carries a manifest request's account, lease, device and token; sinceSnapshotId may be null.
 */
package com.sysanor.offline.sync.model

data class ManifestRequest(
    val accountId: String,
    val leaseId: String,
    val deviceId: String,
    val authToken: String,
    val sinceSnapshotId: String?,
)
