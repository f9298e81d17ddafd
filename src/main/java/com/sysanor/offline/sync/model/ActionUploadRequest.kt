/*
 * Groups account, lease, device and token identifiers with a list of SignedAction values.
 */
package com.sysanor.offline.sync.model

data class ActionUploadRequest(
    val accountId: String,
    val leaseId: String,
    val deviceId: String,
    val authToken: String,
    val actions: List<SignedAction>
)
