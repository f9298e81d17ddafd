package com.sysanor.offline.sync

import android.content.Context
import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.sync.model.ActionUploadRequest
import com.sysanor.offline.sync.model.ManifestRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

class AssetSyncCoordinator(
    private val syncClient: SysanorSyncClient,
    private val deviceLeaseDao: DeviceLeaseDao,
    private val actionJournalDao: ActionJournalDao,
    private val tamerProfileDao: TamerProfileDao,
    private val guestInventoryDao: GuestInventoryDao,
    private val seenContentDao: SeenContentDao,
    private val partnerSysanorDao: PartnerSysanorDao,
    private val contentPackDao: com.sysanor.offline.data.local.dao.ContentPackDao,
    private val vpetClockStore: VpetClockStore,
    private val actionJournalRecorder: ActionJournalRecorder,
    private val deviceIdentityStore: DeviceIdentityStore,
    private val appContext: Context,
    private val transactionRunner: LocalTransactionRunner,
    sharedSyncMutex: Mutex? = null
) {
    private val ownedSyncMutex = Mutex()
    /**
     * A caller-supplied mutex serializes this sync with every other holder of that same mutex;
     * without one, only calls on this instance are serialized.
     */
    private val syncMutex: Mutex = sharedSyncMutex ?: ownedSyncMutex
    /**
     * Full-sync entry point.
     *
     * Sequence:
     *  1) Ensure an active device lease exists.
     *  2) Flush queued offline actions to backend.
     *  3) Fetch the server's manifest.
     *  4) Apply delete list and download assets.
     *  5) Persist content pack, customization, tamer profile and inventory.
     *  6) Persist lease metadata for next reconnect.
     */
    suspend fun syncAll(accountId: String, authToken: String): SyncSummary {
        return syncMutex.withLock {
            val now = System.currentTimeMillis()
            val deviceId = deviceIdentityStore.deviceId()

            val lease = ensureActiveLease(
                accountId = accountId,
                deviceId = deviceId,
                authToken = authToken,
                now = now
            )
            // The upload chain continues from the acknowledgement stored on the lease, not from
            // local journal state.
            var ackedActionSeq = lease.lastAckedActionSeq
            var serverActionHash = lease.lastActionHash

            // 2) Upload pending journal actions in chained batches until drained.
            var uploadPasses = 0
            while (true) {
                val pendingBatch = actionJournalRecorder.pendingForLease(lease.leaseId, limit = 500)
                if (pendingBatch.isEmpty()) break
                // At most 20 passes of 500, i.e. 10,000 actions, per call. Beyond that the call
                // throws, and batches already acknowledged stay recorded for the next pass.
                check(uploadPasses < 20) {
                    "Offline journal is still draining; another sync pass is required"
                }
                uploadPasses += 1
                val requestActions = ActionUploadChainBuilder.build(
                    actions = pendingBatch,
                    ackedActionSeq = ackedActionSeq,
                    lastActionHash = serverActionHash
                )

                val ack = syncClient.uploadActions(
                    request = ActionUploadRequest(
                        accountId = accountId,
                        leaseId = lease.leaseId,
                        deviceId = deviceId,
                        authToken = authToken,
                        actions = requestActions
                    )
                )
                // Acceptance is measured by how far the server's sequence moved. For example, a
                // stored ack of 100 and a returned 103 means the first 3 request actions were
                // accepted.
                val acceptedCount = (ack.ackedActionSeq - ackedActionSeq).toInt()
                check(acceptedCount in 0..requestActions.size) {
                    "Server returned an invalid action acknowledgement"
                }
                // A zero advance would leave the same batch pending, so the loop would resend it
                // forever.
                check(acceptedCount > 0) {
                    "Server did not advance the pending action journal"
                }
                // The returned hash must equal the hash of the last accepted action, confirming
                // the server holds exactly this chain prefix.
                val expectedHash = requestActions[acceptedCount - 1].actionHash
                check(ack.serverActionHash.equals(expectedHash, ignoreCase = true)) {
                    "Server action hash did not match the uploaded chain"
                }
                // This relies on requestActions keeping the same order and indices as
                // pendingBatch.
                val acknowledgedPending = pendingBatch[acceptedCount - 1]
                actionJournalRecorder.markSynced(
                    leaseId = lease.leaseId,
                    throughSeq = acknowledgedPending.seq
                )

                ackedActionSeq = ack.ackedActionSeq
                if (ack.serverActionHash.isNotBlank()) {
                    serverActionHash = ack.serverActionHash
                }
                // The lease is saved after every pass, so a failure in a later pass resumes the
                // chain from this acknowledgement.
                deviceLeaseDao.upsert(
                    lease.copy(
                        status = "ACTIVE",
                        lastAckedActionSeq = ackedActionSeq,
                        lastActionHash = serverActionHash,
                        updatedAtEpochMs = ack.serverTimeEpochMs
                    )
                )
            }

            // 3) Fetch server manifest.
            val manifest = syncClient.fetchManifest(
                request = ManifestRequest(
                    accountId = accountId,
                    leaseId = lease.leaseId,
                    deviceId = deviceId,
                    authToken = authToken,
                    snapshotCursor = lease.lastSnapshotId
                )
            )
            // All three checks run before any file is deleted or downloaded, so a rejected
            // manifest leaves local assets untouched.
            verifyManifestWindow(manifest, authToken)
            verifyLeaseBinding(manifest, lease.leaseId)
            verifyAccountBinding(manifest, accountId)

            val baseDir = File(appContext.filesDir, "sysanor-assets")
            if (!baseDir.exists()) {
                baseDir.mkdirs()
            }

            // 4) Apply explicit delete list from server.
            val deletedCount = removeDeletedAssets(baseDir, manifest.removedPaths)

            // 4) Download the manifest's assets.
            val downloadedCount = downloadAssets(
                baseDir = baseDir,
                authToken = authToken,
                manifest = manifest
            )

            // 5) Persist tamer-owned state. Travel state is only treated as canonical
            //    when no actions for this lease are still pending.
            persistContentPack(manifest)
            persistSysanorCustomization(accountId, manifest)
            val pendingForAccount = actionJournalRecorder.pendingCountForLease(lease.leaseId)
            // Actions can be recorded after the upload loop drains. In that case, server travel
            // state is not applied over them.
            val shouldReconcileTravelState = pendingForAccount == 0
            persistTamerProfile(
                accountId = accountId,
                manifest = manifest,
                canonical = shouldReconcileTravelState
            )
            persistInventory(accountId, manifest, canonical = shouldReconcileTravelState)
            if (shouldReconcileTravelState) {
                reconcilePrimaryPartner(manifest)
                vpetClockStore.alignToServer(accountId)
            }

            // 6) Persist lease health and snapshot cursor for future incremental sync.
            val resolvedExpiry = maxOf(lease.expiresAtEpochMs, manifest.expiresAtEpochMs)
            val refreshedLease = lease.copy(
                status = "ACTIVE",
                expiresAtEpochMs = resolvedExpiry,
                lastSnapshotId = manifest.snapshotId,
                lastAckedActionSeq = ackedActionSeq,
                lastActionHash = serverActionHash,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            // The snapshot cursor advances only after every persistence step succeeds. Any earlier
            // failure makes the next sync refetch from the old cursor.
            deviceLeaseDao.upsert(refreshedLease)

            // This counts pending actions across all leases, not only this one.
            val pendingAll = actionJournalRecorder.pendingCountAll()

            SyncSummary(
                snapshotId = manifest.snapshotId,
                leaseId = refreshedLease.leaseId,
                downloadedAssets = downloadedCount,
                deletedAssets = deletedCount,
                totalAssetsOnServer = manifest.assets.size,
                uploadedActionsThroughSeq = ackedActionSeq,
                pendingActionsAfterSync = pendingAll,
                leaseRenewalRequired = false,
                localAssetRoot = baseDir.absolutePath
            )
        }
    }
}
