/*
 * Holds a lease's ids, status, key and epoch-millisecond times, plus optional server action and
 * snapshot fields that default to null.
 */
package com.sysanor.offline.sync.model

data class LeaseGrant(
    val accountId: String,
    val leaseId: String,
    val status: String,
    val keyId: String,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val serverTimeEpochMs: Long,
    val webLocked: Boolean,
    val serverAckedActionSeq: Long? = null,
    val serverActionHash: String? = null,
    val serverSnapshotId: String? = null,
)
