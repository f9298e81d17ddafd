/*
 * Holds one sequenced action with its payload, previous hash and own hash; only the signature
 * algorithm may be null.
 */
package com.sysanor.offline.sync.model

data class SignedAction(
    val seq: Long,
    val actionType: String,
    val canonicalPayload: String,
    val occurredAtEpochMs: Long,
    val prevHash: String,
    val actionHash: String,
    val signatureAlgo: String? = null,
    val signature: String
)
