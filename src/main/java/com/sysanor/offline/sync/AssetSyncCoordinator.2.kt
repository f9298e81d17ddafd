package com.sysanor.offline.sync

import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.sync.model.ManifestRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AssetSyncCoordinator(
    private val syncClient: SysanorSyncClient,
    private val vpetClockStore: VpetClockStore,
    private val actionJournalRecorder: ActionJournalRecorder,
    private val deviceIdentityStore: DeviceIdentityStore,
    private val syncMutex: Mutex,
) {
    /**
     * The mutex is held for the whole check, so two update checks never interleave their lease,
     * fetch and persist steps.
     */
    suspend fun checkForUpdates(accountId: String, authToken: String): UpdateCheckSummary =
        syncMutex.withLock {
            val now = System.currentTimeMillis()
            val deviceId = deviceIdentityStore.deviceId()
            val lease = ensureActiveLease(accountId, deviceId, authToken, now)
            val manifest = syncClient.fetchManifest(
                ManifestRequest(accountId, lease.leaseId, deviceId, authToken, lease.lastSnapshotId),
            )
            // These checks run before any persist call, so nothing from the manifest is written
            // until its window, lease and account binding have been checked.
            verifyManifestWindow(manifest, authToken)
            verifyLeaseBinding(manifest, lease.leaseId)
            verifyAccountBinding(manifest, accountId)
            persistContentPack(manifest)
            persistSysanorCustomization(accountId, manifest)

            // The server state is canonical only when no local actions are still pending for the lease.
            val pendingActions = actionJournalRecorder.pendingCountForLease(lease.leaseId)
            val canonicalPull = pendingActions == 0
            persistTamerProfile(accountId, manifest, canonicalPull)
            persistInventory(accountId, manifest, canonicalPull)
            // With pending actions for the lease, partner reconciliation and clock alignment are
            // skipped entirely.
            if (canonicalPull) {
                reconcilePrimaryPartner(manifest)
                vpetClockStore.alignToServer(accountId)
            }

            UpdateCheckSummary(
                manifest.snapshotId,
                lease.leaseId,
                manifest.assets.size,
                manifest.removedPaths.size,
                false,
                pendingActions,
            )
        }
}
