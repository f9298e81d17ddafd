/*
 * Value holder pairing a lease id with an acknowledged action sequence, hash and server epoch
 * time.
 */
package com.sysanor.offline.sync.model

data class ActionUploadAck(
    val leaseId: String,
    val ackedActionSeq: Long,
    val serverActionHash: String,
    val serverTimeEpochMs: Long
)
