/*
 * Outcome of a lease release: whether it was released, which lease, and why.
 */
package com.sysanor.offline.sync

data class ReleaseSummary(
    val released: Boolean,
    val leaseId: String?,
    val reason: String
)
