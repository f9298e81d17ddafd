/*
 * Counts and state reported after one sync run, including the lease and output directory used.
 */
package com.sysanor.offline.sync

data class SyncSummary(
    val snapshotId: String,
    val leaseId: String,
    val downloadedAssets: Int,
    val removedAssets: Int,
    val totalAssets: Int,
    val ackedActions: Long,
    val pendingActions: Int,
    val webLocked: Boolean,
    val outputDirectory: String
)
