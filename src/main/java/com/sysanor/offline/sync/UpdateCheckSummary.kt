/*
 * Immutable summary of an update check; pendingActions defaults to zero when not given.
 */
package com.sysanor.offline.sync

data class UpdateCheckSummary(
    val snapshotId: String,
    val leaseId: String,
    val assetsToDownload: Int,
    val removedAssets: Int,
    val webLocked: Boolean,
    val pendingActions: Int = 0
)
