/*
 * Runs the phone side of offline sync: it keeps a device lease with the sync server, uploads the
 * local action journal as a hash-chained sequence, and fetches a signed manifest. It then
 * downloads hash-checked asset files and stores the content pack, colour customization, tamer
 * profile, inventory and primary partner it carries. Each sync pass starts with ensureActiveLease,
 * and the manifest must pass expiry, signature, lease and account checks before anything is
 * written. Only checkForUpdates, syncAll and releaseForWeb take the shared mutex. Whether the
 * server copy of profile, inventory and partner replaces local state depends on whether any
 * journal actions for the lease are still pending.
 */
package com.sysanor.offline.sync

import android.content.Context

import com.sysanor.offline.data.local.dao.AttackSpecDao
import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.dao.DigimonSpecDao
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao
import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.dao.PartnerDao
import com.sysanor.offline.data.local.dao.SpriteAssetDao
import com.sysanor.offline.data.local.dao.TamerProfileDao
import com.sysanor.offline.data.local.entity.AttackSpecEntity
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.SpriteAssetEntity
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.data.repo.PartnerRepository
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.security.DeviceSigner
import com.sysanor.offline.sync.model.ActionUploadRequest
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.LeaseGrant
import com.sysanor.offline.sync.model.LeaseHeartbeatRequest
import com.sysanor.offline.sync.model.LeaseReleaseRequest
import com.sysanor.offline.sync.model.ManifestRequest
import com.sysanor.offline.sync.model.SyncManifest
import com.sysanor.offline.sync.model.TamerProfilePayload

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlin.math.max

/**
 * Holds no mutable state of its own apart from the mutex. All persisted state lives behind the
 * injected DAOs, the journal recorder and the clock store, so several instances would share data
 * but not the lock.
 */
class AssetSyncCoordinator(
    context: Context,
    private val syncClient: SysanorSyncClient,
    private val assetDownloader: AssetDownloader,
    private val deviceLeaseDao: DeviceLeaseDao,
    private val digimonSpecDao: DigimonSpecDao,
    private val attackSpecDao: AttackSpecDao,
    private val spriteAssetDao: SpriteAssetDao,
    private val sysanorCustomizationDao: SysanorCustomizationDao,
    private val tamerProfileDao: TamerProfileDao,
    private val inventoryItemDao: InventoryItemDao,
    private val partnerDao: PartnerDao,
    private val partnerRepository: PartnerRepository,
    private val vpetClockStore: VpetClockStore,
    private val actionJournalRecorder: ActionJournalRecorder,
    private val identityStore: DeviceIdentityStore,
    private val signer: DeviceSigner,
) {
    /**
     * Only the application context is kept. It is used solely to locate filesDir for the asset
     * directory.
     */
    private val appContext = context.applicationContext
    /**
     * kotlinx Mutex is not reentrant, so the private helpers called from inside withLock never
     * lock it again. The public read and inventory/profile mutators run without it and can
     * interleave with a sync pass.
     */
    private val syncMutex = Mutex()

    /**
     * A lighter pass than syncAll: it does not upload journal actions, delete files or download
     * assets. It never writes manifest.snapshotId back to the lease, so repeated calls ask for the
     * same sinceSnapshotId. The asset and removed counts it returns are manifest sizes, not work
     * done.
     */
    suspend fun checkForUpdates(accountId: String, authToken: String): UpdateCheckSummary =
        syncMutex.withLock {
            // Taken once at the start and used only to decide whether the stored lease has
            // expired.
            val now = System.currentTimeMillis()
            val deviceId = identityStore.deviceId()
            // May acquire a new lease and move pending journal rows onto it. The manifest below
            // must therefore be bound to this returned leaseId, not the one stored before the
            // call.
            val lease = ensureActiveLease(accountId, deviceId, authToken, now)
            val manifest = syncClient.fetchManifest(
                ManifestRequest(accountId, lease.leaseId, deviceId, authToken, lease.lastSnapshotId),
            )
            // All three checks throw IllegalStateException, and they run before any persist call,
            // so a rejected manifest leaves every local table unchanged.
            verifyManifestWindow(manifest, authToken)
            verifyLeaseBinding(manifest, lease.leaseId)
            verifyAccountBinding(manifest, accountId)
            persistContentPack(manifest)
            persistSysanorCustomization(accountId, manifest)

            // The server state is canonical only when no local actions are still pending for the lease.
            val pendingActions = actionJournalRecorder.pendingCountForLease(lease.leaseId)
            // Counted after ensureActiveLease, so entries already marked synced by
            // reconcileServerAcknowledgement no longer count as pending.
            val canonicalPull = pendingActions == 0
            persistTamerProfile(accountId, manifest, canonicalPull)
            persistInventory(accountId, manifest, canonicalPull)
            if (canonicalPull) {
                reconcilePrimaryPartner(manifest)
                vpetClockStore.alignToServer(accountId)
            }

            // The arguments are positional. The two counts come from the manifest lists, and the
            // last value is the pending count for this lease only.
            UpdateCheckSummary(
                manifest.snapshotId,
                lease.leaseId,
                manifest.assets.size,
                manifest.removedPaths.size,
                false,
                pendingActions,
            )
        }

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
        // The whole pass holds the mutex, including network calls and downloads, so a concurrent
        // checkForUpdates or releaseForWeb waits until it finishes or throws.
        return syncMutex.withLock {
            val now = System.currentTimeMillis()
            val deviceId = identityStore.deviceId()

            val lease = ensureActiveLease(
                accountId = accountId,
                deviceId = deviceId,
                authToken = authToken,
                now = now
            )
            // Running cursor of the server's action chain. It starts from the lease that
            // ensureActiveLease stored, which already reflects any seq and hash reported in the
            // grant, and it advances after each accepted batch.
            var ackedActionSeq = lease.lastAckedActionSeq
            var serverActionHash = lease.lastActionHash

            // 2) Upload pending journal actions in chained batches until drained.
            var uploadPasses = 0
            // Each pass reads up to ACTION_BATCH_LIMIT pending rows and chains them from the
            // current cursor. The server may accept only a prefix; the rest stay pending and are
            // re-read on the next pass. The loop ends only when a read returns an empty batch.
            while (true) {
                val pendingBatch = actionJournalRecorder.pendingForLease(lease.leaseId, limit = ACTION_BATCH_LIMIT)
                if (pendingBatch.isEmpty()) break
                // Checked only when a non-empty batch remains, so a journal drained in exactly
                // MAX_UPLOAD_PASSES passes still succeeds. Earlier passes have already been
                // persisted when this throws.
                check(uploadPasses < MAX_UPLOAD_PASSES) {
                    "Offline journal is still draining; another sync pass is required"
                }
                uploadPasses += 1
                // The current acked seq and hash are passed in so the uploaded batch continues
                // from where the server's chain stopped.
                val requestActions = ActionUploadChainBuilder.build(
                    pendingActions = pendingBatch,
                    lastAckedActionSeq = ackedActionSeq,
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
                // Worked example: the cursor is at 40 and 10 actions are sent. If the server acks
                // 47, then 7 are accepted. The expected hash is requestActions[6], and
                // pendingBatch[6].seq is marked synced. Both lists are indexed with the same
                // position, relying on one request per pending row in the same order.
                val acceptedCount = (ack.ackedActionSeq - ackedActionSeq).toInt()
                // A negative value means the server reported a seq behind the cursor; a value
                // above the batch size claims more than was sent. Either way the pass aborts
                // before anything is marked synced.
                check(acceptedCount in 0..requestActions.size) {
                    "Server returned an invalid action acknowledgement"
                }
                // Zero progress is rejected too. Otherwise the loop would re-read and re-send the
                // same batch until it hit the pass limit.
                check(acceptedCount > 0) {
                    "Server did not advance the pending action journal"
                }
                val expectedHash = requestActions[acceptedCount - 1].actionHash
                // The hash of the last accepted request must match what the server reports,
                // compared case-insensitively. This ties the server's ack to exactly this chain
                // prefix.
                check(ack.serverActionHash.equals(expectedHash, ignoreCase = true)) {
                    "Server action hash did not match the uploaded chain"
                }
                // The journal is marked by its own local seq, which differs from the server's
                // action seq counted in ackedActionSeq.
                val acknowledgedPending = pendingBatch[acceptedCount - 1]
                actionJournalRecorder.markSynced(
                    leaseId = lease.leaseId,
                    maxSeq = acknowledgedPending.seq
                )

                ackedActionSeq = ack.ackedActionSeq
                // A blank hash from the server keeps the previous chain tip instead of clearing
                // it.
                if (ack.serverActionHash.isNotBlank()) {
                    serverActionHash = ack.serverActionHash
                }
                // Persisting the cursor after every pass means a later failure in this sync loses
                // no acknowledged progress. The next ensureActiveLease starts from these values.
                // The timestamp is the server's time from the ack.
                deviceLeaseDao.upsert(
                    lease.copy(
                        status = ACTIVE_STATUS,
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
                    sinceSnapshotId = lease.lastSnapshotId
                )
            )
            // The same checks as in checkForUpdates. Uploads above are already committed, but
            // nothing from the manifest has been applied yet.
            verifyManifestWindow(manifest, authToken)
            verifyLeaseBinding(manifest, lease.leaseId)
            verifyAccountBinding(manifest, accountId)

            // Assets live under filesDir/sysanor-assets. Deletions run before downloads, so a path
            // that is both removed and listed as an asset ends up present.
            val baseDir = File(appContext.filesDir, ASSET_BASE_DIR)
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
            // Pending rows are recounted here rather than assumed to be zero after the upload
            // loop. The recorder can be written outside this mutex.
            persistSysanorCustomization(accountId, manifest)
            val pendingForLease = actionJournalRecorder.pendingCountForLease(lease.leaseId)
            val shouldReconcileTravelState = pendingForLease == 0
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
            // Worked example: a stored expiry of 1,000 and a manifest expiry of 1,500 keep 1,500.
            // The lease expiry never moves backwards through this step.
            val refreshedLease = lease.copy(
                status = ACTIVE_STATUS,
                expiresAtEpochMs = resolvedExpiry,
                lastSnapshotId = manifest.snapshotId,
                lastAckedActionSeq = ackedActionSeq,
                lastActionHash = serverActionHash,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            // This is the only place syncAll advances lastSnapshotId. A failure anywhere above,
            // including any asset download, leaves the next manifest request on the old snapshot.
            deviceLeaseDao.upsert(refreshedLease)

            // Counts pending rows across all leases, unlike the per-lease counts used above.
            val pendingAll = actionJournalRecorder.pendingCountAll()

            SyncSummary(
                snapshotId = manifest.snapshotId,
                leaseId = refreshedLease.leaseId,
                downloadedAssets = downloadedCount,
                removedAssets = deletedCount,
                totalAssets = manifest.assets.size,
                ackedActions = ackedActionSeq,
                pendingActions = pendingAll,
                webLocked = false,
                outputDirectory = baseDir.absolutePath
            )
        }
    }

    /**
     * Three outcomes. With no lease row it returns released=false. With a non-active lease it
     * returns released=true without a network call. Otherwise it releases on the server, then
     * marks the row RELEASED. If releaseLease throws, the local status stays ACTIVE.
     */
    suspend fun releaseForWeb(
        accountId: String,
        authToken: String
    ): ReleaseSummary {
        return syncMutex.withLock {
            val lease = deviceLeaseDao.byAccount(accountId)
                ?: return@withLock ReleaseSummary(
                    released = false,
                    leaseId = null,
                    reason = "No phone sync session found"
                )
            if (lease.status != ACTIVE_STATUS) {
                return@withLock ReleaseSummary(
                    released = true,
                    leaseId = lease.leaseId,
                    reason = "Phone state sync is already disconnected"
                )
            }
            // Uses the deviceId stored on the lease rather than identityStore, so the release
            // names the device the lease was granted to.
            syncClient.releaseLease(
                LeaseReleaseRequest(
                    accountId = accountId,
                    leaseId = lease.leaseId,
                    deviceId = lease.deviceId,
                    authToken = authToken
                )
            )
            // After this the lease is non-active, so the next sync pass goes through acquireLease,
            // offering this leaseId as preferredLeaseId.
            deviceLeaseDao.updateStatus(accountId, RELEASED_STATUS, System.currentTimeMillis())
            ReleaseSummary(
                released = true,
                leaseId = lease.leaseId,
                reason = "Phone state sync disconnected"
            )
        }
    }

    /**
     * Reads the stored row as is, without the mutex and without checking expiry.
     */
    suspend fun leaseStatus(accountId: String): DeviceLeaseEntity? {
        return deviceLeaseDao.byAccount(accountId)
    }

    suspend fun customizationForAccount(accountId: String): SysanorCustomizationEntity? {
        return sysanorCustomizationDao.byAccount(accountId)
    }

    /**
     * Returns whatever sysanorCustomizationDao.latest() yields, independent of any account.
     */
    suspend fun latestCustomization(): SysanorCustomizationEntity? {
        return sysanorCustomizationDao.latest()
    }

    suspend fun tamerProfileForAccount(accountId: String): TamerProfileEntity? {
        return tamerProfileDao.byAccount(accountId)
    }

    /**
     * Changes local tamer progress without touching the journal. A non-canonical sync later keeps
     * the higher of local and server level, xp and bits, so gains survive; a canonical sync
     * overwrites them with server values.
     */
    suspend fun applyTamerProgressDelta(
        accountId: String,
        xpDelta: Int = 0,
        bitsDelta: Int = 0
    ): TamerProfileEntity? {
        // Only this method and grantInventoryItem trim the account id; the plain read methods pass
        // it through unchanged.
        val normalizedAccountId = accountId.trim()
        if (normalizedAccountId.isBlank()) {
            return null
        }
        val updatedAt = System.currentTimeMillis()
        val existing = tamerProfileDao.byAccount(normalizedAccountId)
        val updatedProfile = if (existing != null) {
            // Worked example: xp 30 with xpDelta -50 stores 0, not -20. A stored level below 1 is
            // lifted to 1 even when only bits change.
            existing.copy(
                level = max(1, existing.level),
                xp = max(0, existing.xp + xpDelta),
                bits = max(0, existing.bits + bitsDelta),
                lastSyncEpochMs = updatedAt
            )
        } else {
            // The two positional strings are the loaded-partners JSON and the raw payload, in the
            // order persistTamerProfile uses. A new profile starts with an empty partner list and
            // an empty object.
            TamerProfileEntity(
                accountId = normalizedAccountId,
                displayName = "",
                trustTier = "",
                level = 1,
                xp = max(0, xpDelta),
                bits = max(0, bitsDelta),
                lastSyncEpochMs = updatedAt,
                "[]",
                "{}"
            )
        }
        tamerProfileDao.upsert(updatedProfile)
        return updatedProfile
    }

    suspend fun inventoryForAccount(accountId: String): List<InventoryItemEntity> {
        return inventoryItemDao.byAccount(accountId)
    }

    /**
     * The slug is trimmed and lower-cased with Locale.ROOT to match how items are keyed. The
     * account id is only checked for blankness.
     */
    suspend fun inventoryItem(
        accountId: String,
        itemSlug: String
    ): InventoryItemEntity? {
        val normalizedSlug = itemSlug.trim().lowercase(Locale.ROOT)
        if (accountId.isBlank() || normalizedSlug.isBlank()) {
            return null
        }
        return inventoryItemDao.byAccountAndSlug(accountId, normalizedSlug)
    }

    /**
     * Returns false when the item is missing or already at 0. Worked example: quantity 2 and a
     * request of 5 leaves 0 and returns true. A quantity below 1 is treated as 1.
     */
    suspend fun consumeInventoryItem(
        accountId: String,
        itemSlug: String,
        quantity: Int = 1
    ): Boolean {
        val consumeQuantity = max(1, quantity)
        val existing = inventoryItem(accountId = accountId, itemSlug = itemSlug) ?: return false
        val nextQuantity = (existing.quantity - consumeQuantity).coerceAtLeast(0)
        if (nextQuantity == existing.quantity) {
            return false
        }
        // Marking the row as local makes a later non-canonical persistInventory keep this quantity
        // over the server's.
        inventoryItemDao.upsert(
            existing.copy(
                quantity = nextQuantity,
                source = LOCAL_SOURCE,
                updatedAtEpochMs = System.currentTimeMillis()
            )
        )
        return true
    }

    /**
     * Returns null for a blank account or slug. Otherwise it adds at least one unit and stores the
     * row as locally sourced, so it survives non-canonical syncs like consumeInventoryItem changes
     * do.
     */
    suspend fun grantInventoryItem(
        accountId: String,
        itemSlug: String,
        name: String,
        category: String,
        quantity: Int,
        itemType: String = "",
    ): InventoryItemEntity? {
        val normalizedAccountId = accountId.trim()
        val normalizedSlug = itemSlug.trim().lowercase(Locale.ROOT)
        if (normalizedAccountId.isBlank() || normalizedSlug.isBlank()) {
            return null
        }

        val grantQuantity = quantity.coerceAtLeast(1)
        val now = System.currentTimeMillis()
        val existing = inventoryItemDao.byAccountAndSlug(normalizedAccountId, normalizedSlug)
        val updated = if (existing == null) {
            // The positional null is the item id, which a later server sync can fill in. A blank
            // name falls back to the slug with dashes as spaces, so "healing-floppy" becomes
            // "healing floppy".
            InventoryItemEntity(
                accountId = normalizedAccountId,
                itemSlug = normalizedSlug,
                null,
                name = name.trim().ifBlank { normalizedSlug.replace('-', ' ') },
                category = category.trim(),
                itemType = itemType.trim(),
                quantity = grantQuantity,
                stackMax = 999,
                price = 0,
                source = LOCAL_SOURCE,
                sourceSnapshotId = null,
                updatedAtEpochMs = now,
                rawPayloadJson = "{}",
            )
        } else {
            // For an existing row, only blank descriptive fields take the new values; the quantity
            // grows by grantQuantity.
            existing.copy(
                name = existing.name.ifBlank { name.trim() },
                category = existing.category.ifBlank { category.trim() },
                itemType = existing.itemType.ifBlank { itemType.trim() },
                quantity = (existing.quantity + grantQuantity).coerceAtLeast(0),
                source = LOCAL_SOURCE,
                updatedAtEpochMs = now,
            )
        }
        inventoryItemDao.upsert(updated)
        return updated
    }

    /**
     * Counts pending rows for every lease, not only the current one.
     */
    suspend fun pendingJournalCount(): Int {
        return actionJournalRecorder.pendingCountAll()
    }

    /**
     * Acquires a fresh lease when none is stored, the stored one is not ACTIVE, it expired at or
     * before now, or it belongs to another device id. Otherwise it sends a heartbeat. Either grant
     * is merged into the stored row, which is then upserted and returned.
     */
    private suspend fun ensureActiveLease(
        accountId: String,
        deviceId: String,
        authToken: String,
        now: Long,
    ): DeviceLeaseEntity {
        val existing = deviceLeaseDao.byAccount(accountId)
        val needsAcquire =
            existing == null ||
                existing.status != ACTIVE_STATUS ||
                existing.expiresAtEpochMs <= now ||
                existing.deviceId != deviceId

        val granted =
            if (needsAcquire) {
                syncClient.acquireLease(
                    LeaseAcquireRequest(
                        accountId = accountId,
                        deviceId = deviceId,
                        keyId = signer.keyId,
                        authToken = authToken,
                        preferredLeaseId = existing?.leaseId,
                    ),
                )
            } else {
                // On this branch existing is known to be non-null, so the stored leaseId is
                // renewed.
                syncClient.heartbeatLease(
                    LeaseHeartbeatRequest(
                        accountId = accountId,
                        leaseId = existing.leaseId,
                        deviceId = deviceId,
                        authToken = authToken,
                    ),
                )
            }

        // The merged lease takes its id, status and expiry from the server and carries the
        // previous snapshot cursor over (see toEntity).
        val merged = granted.toEntity(previous = existing, deviceId = deviceId)
        if (existing != null) {
            // This must run before movePendingToLease. It marks rows under the old lease id that
            // the server had already accepted, so only the rows still unacknowledged are moved.
            reconcileServerAcknowledgement(existing = existing, granted = granted)
        }

        // When the server issued a different lease id, pending journal rows are re-homed so the
        // upload loop, which reads by the new lease id, finds them.
        if (existing != null && existing.leaseId != merged.leaseId) {
            actionJournalRecorder.movePendingToLease(
                fromLeaseId = existing.leaseId,
                accountId = accountId,
                leaseId = merged.leaseId,
            )
        }

        deviceLeaseDao.upsert(merged)
        return merged
    }

    /**
     * Handles an ack the device never received, for example after a lost upload response. If the
     * grant's seq and hash show the server is ahead of the stored cursor, it marks the matching
     * local rows synced.
     */
    private suspend fun reconcileServerAcknowledgement(
        existing: DeviceLeaseEntity,
        granted: LeaseGrant,
    ) {
        // A missing seq or a blank hash means the grant carries nothing to reconcile.
        val serverAckedSeq = granted.serverAckedActionSeq ?: return
        val serverAckedHash = granted.serverActionHash?.trim().orEmpty()
        if (serverAckedHash.isBlank()) {
            return
        }

        // Only reconcile when the server acknowledged between 1 and 500 new actions.
        val ackedDelta = serverAckedSeq - existing.lastAckedActionSeq
        // Worked example: a stored seq of 100 and a server seq of 103 give a delta of 3, so up to
        // 3 pending rows are checked. A delta of 0, a negative delta or one above 500 skips
        // reconciliation. The merged lease still takes the server's seq via toEntity.
        if (ackedDelta !in 1..500L) {
            return
        }

        // Reads as many pending rows as the server claims to have accepted. The chain builder
        // returns the local seq of the last matching row, or null when the chain does not match,
        // in which case nothing is marked.
        val candidates = actionJournalRecorder.pendingForLease(existing.leaseId, limit = ackedDelta.toInt())
        val reconciledLocalSeq =
            ActionUploadChainBuilder.acknowledgedLocalSeq(
                pendingActions = candidates,
                previousAckedActionSeq = existing.lastAckedActionSeq,
                previousActionHash = existing.lastActionHash,
                serverAckedActionSeq = serverAckedSeq,
                serverActionHash = serverAckedHash,
            ) ?: return

        actionJournalRecorder.markSynced(
            leaseId = existing.leaseId,
            maxSeq = reconciledLocalSeq,
        )
    }

    /**
     * Returns how many files were actually removed. Paths that are missing, that are directories,
     * or whose delete() fails are skipped and not counted.
     */
    private fun removeDeletedAssets(baseDir: File, removedPaths: List<String>): Int {
        if (removedPaths.isEmpty()) return 0
        var removedCount = 0
        removedPaths.forEach { relativePath ->
            val localFile = AssetPathPolicy.resolve(baseDir, relativePath)
            if (localFile.exists() && localFile.isFile) {
                if (localFile.delete()) {
                    removedCount += 1
                }
            }
        }
        return removedCount
    }

    /**
     * Every manifest asset is downloaded on every call; files already present are not skipped. The
     * first validation or I/O failure throws out of syncAll before any persistence, but files
     * written for earlier assets remain on disk.
     */
    private suspend fun downloadAssets(
        baseDir: File,
        authToken: String,
        manifest: SyncManifest,
    ): Int {
        var downloadedCount = 0

        manifest.assets.forEach { asset ->
            val localFile = AssetPathPolicy.resolve(baseDir, asset.relativePath)

            // The declared hash must be exactly 64 hex digits before any download. This is checked
            // after the path is resolved.
            if (!asset.sha256.matches(Regex("^[0-9a-fA-F]{64}$"))) {
                throw IllegalStateException("Invalid SHA-256 for ${asset.id}")
            }
            val payload = assetDownloader.downloadAsset(asset, authToken = authToken)
            // A byteSize of zero or less means no size is declared, so only the hash check
            // applies.
            if (asset.byteSize > 0L && payload.size.toLong() != asset.byteSize) {
                throw IllegalStateException("Size mismatch for ${asset.id}")
            }
            val hash = Hashing.sha256Hex(payload)
            // The hash check runs on the in-memory payload before anything is written, so a file
            // that fails it never reaches disk.
            if (!hash.equals(asset.sha256, ignoreCase = true)) {
                throw IllegalStateException("Hash mismatch for ${asset.id}")
            }

            val parent = localFile.parentFile
                ?: throw IllegalStateException("Asset has no parent directory: ${asset.id}")
            if (!parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("Could not create asset directory for ${asset.id}")
            }
            // Write to a temp file beside the target, then move it into place so readers never see a partial file.
            val tempFile = File.createTempFile(".${localFile.name}.", ".tmp", parent)
            try {
                tempFile.writeBytes(payload)
                try {
                    Files.move(
                        tempFile.toPath(),
                        localFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Falls back to a plain replacing move where the filesystem cannot move
                    // atomically.
                    Files.move(tempFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temp path no longer exists, so this only cleans up
                // when writing or moving failed.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }

            downloadedCount += 1
        }

        return downloadedCount
    }

    /**
     * Rejects a manifest that has expired, lacks a signature or signature material, names an
     * algorithm other than hmac-sha256-bearer-v1, or arrives without an auth token. It then
     * recomputes the HMAC over the material bytes keyed by the trimmed token and compares it with
     * the manifest's signature.
     */
    private fun verifyManifestWindow(manifest: SyncManifest, authToken: String) {
        val now = System.currentTimeMillis()
        if (manifest.expiresAtEpochMs < now) {
            throw IllegalStateException("Manifest is expired")
        }
        if (manifest.signature.isBlank()) {
            throw IllegalStateException("Manifest signature missing")
        }

        // A null or blank algorithm is treated as hmac-sha256-bearer-v1, so only an explicitly
        // different name is rejected.
        val signatureAlgo = manifest.signatureAlgo
            ?.trim()
            ?.lowercase()
            ?.ifBlank { "hmac-sha256-bearer-v1" }
            ?: "hmac-sha256-bearer-v1"
        val signatureMaterial = manifest.signatureMaterial?.trim().orEmpty()

        if (signatureAlgo != "hmac-sha256-bearer-v1") {
            throw IllegalStateException("Unsupported manifest signature algorithm: $signatureAlgo")
        }
        if (signatureMaterial.isBlank()) {
            throw IllegalStateException("Manifest signature material missing")
        }
        val tokenMaterial = authToken.trim()
        if (tokenMaterial.isBlank()) {
            throw IllegalStateException("Manifest signature cannot be verified without auth token")
        }

        // The HMAC covers signatureMaterial exactly as the manifest supplies it, after trimming.
        // It is not rebuilt from the manifest's other fields here.
        val expectedSignature = Hashing.hmacSha256Hex(signatureMaterial.encodeToByteArray(), tokenMaterial)
        if (!Hashing.secureEqualsHex(expectedSignature, manifest.signature)) {
            throw IllegalStateException("Manifest signature mismatch")
        }
    }

    /**
     * Exact, case-sensitive string equality with no trimming, as in verifyAccountBinding.
     */
    private fun verifyLeaseBinding(manifest: SyncManifest, expectedLeaseId: String) {
        if (manifest.leaseId != expectedLeaseId) {
            throw IllegalStateException("Manifest lease mismatch")
        }
    }

    private fun verifyAccountBinding(manifest: SyncManifest, expectedAccountId: String) {
        if (manifest.accountId != expectedAccountId) {
            throw IllegalStateException("Manifest account mismatch")
        }
    }

    /**
     * A manifest without customization leaves the stored row untouched. Otherwise the account's
     * row is replaced, the version is raised to at least 1, the timestamp defaults to now and each
     * colour is normalized against its default.
     */
    private suspend fun persistSysanorCustomization(
        accountId: String,
        manifest: SyncManifest,
    ) {
        val custom = manifest.customizations.sysanor ?: return
        val now = System.currentTimeMillis()
        sysanorCustomizationDao.upsert(
            SysanorCustomizationEntity(
                accountId = accountId,
                version = max(1, custom.version),
                updatedAtEpochMs = custom.updatedAtEpochMs ?: now,
                bodyBgHex = normalizeHexColor(custom.bodyBgHex, DEFAULT_BODY_BG),
                accentBgHex = normalizeHexColor(custom.accentBgHex, DEFAULT_ACCENT_BG),
                buttonTopBgHex = normalizeHexColor(custom.buttonTopBgHex, DEFAULT_BUTTON_BG),
                buttonMiddleBgHex = normalizeHexColor(custom.buttonMiddleBgHex, DEFAULT_BUTTON_BG),
                buttonBottomBgHex = normalizeHexColor(custom.buttonBottomBgHex, DEFAULT_BUTTON_BG),
                sourceSnapshotId = manifest.snapshotId,
                rawPayloadJson = custom.rawPayloadJson.ifBlank { "{}" },
            ),
        )
    }

    // Replaces the stored digimon, attack and sprite rows with the valid rows
    // from the manifest's content pack.
    private suspend fun persistContentPack(manifest: SyncManifest) {
        // Without a payload all three tables keep their rows. With a payload they are fully
        // replaced, even if every entry is filtered out and the tables end up empty.
        val contentPack = manifest.contentPack
        if (!contentPack.hasPayload) {
            return
        }

        val now = System.currentTimeMillis()
        // A blank pack version falls back to the snapshot id and is stamped on every digimon row.
        val contentPackVersion = contentPack.version
            .trim()
            .ifBlank { manifest.snapshotId.trim() }

        val digimonSpecs = mutableListOf<DigimonSpecEntity>()
        contentPack.digimon.forEach { payload ->
            val slug = payload.slug.trim().lowercase()
            if (slug.isBlank()) {
                return@forEach
            }

            // Stats are clamped: hp, offense, defense, speed and brains to at least 1, and mp to
            // at least 0. A blank name falls back to the slug.
            digimonSpecs += DigimonSpecEntity(
                slug = slug,
                name = payload.name.trim().ifBlank { slug },
                stage = payload.stage.trim(),
                family = payload.family.trim(),
                type = payload.type.trim(),
                signatureAttackSlug = payload.signatureAttackSlug.trim().lowercase(),
                baseHp = payload.baseHp.coerceAtLeast(1),
                baseMp = payload.baseMp.coerceAtLeast(0),
                baseOffense = payload.baseOffense.coerceAtLeast(1),
                baseDefense = payload.baseDefense.coerceAtLeast(1),
                baseSpeed = payload.baseSpeed.coerceAtLeast(1),
                baseBrains = payload.baseBrains.coerceAtLeast(1),
                evolutionTargetsJson = payload.evolutionTargetsJson.ifBlank { "[]" },
                updatedAtEpochMs = now,
                spritePackVersion = contentPackVersion,
            )
        }

        val attackSpecs = mutableListOf<AttackSpecEntity>()
        contentPack.attackSpecs.forEach { payload ->
            val id = payload.id.trim()
            val attackSlug = payload.attackSlug.trim().lowercase()
            val ownerSlug = payload.ownerSlug.trim().lowercase()
            if (id.isBlank() || attackSlug.isBlank() || ownerSlug.isBlank()) {
                return@forEach
            }

            // Rows need an id, attack slug and owner slug. Accuracy is clamped to 0..100, and
            // blank element and stage become "Neutral" and "Any".
            attackSpecs += AttackSpecEntity(
                id = id,
                attackSlug = attackSlug,
                ownerSlug = ownerSlug,
                name = payload.name.trim().ifBlank { attackSlug },
                element = payload.element.trim().ifBlank { "Neutral" },
                power = payload.power.coerceAtLeast(0),
                mpCost = payload.mpCost.coerceAtLeast(0),
                accuracy = payload.accuracy.coerceIn(0, 100),
                usableStage = payload.usableStage.trim().ifBlank { "Any" },
                canLearn = payload.canLearn,
            )
        }

        val spriteAssets = mutableListOf<SpriteAssetEntity>()
        contentPack.spriteAssets.forEach { payload ->
            val id = payload.id.trim()
            val digimonSlug = payload.digimonSlug.trim().lowercase()
            val relativePath = payload.relativePath.trim()
            if (id.isBlank() || digimonSlug.isBlank() || relativePath.isBlank()) {
                return@forEach
            }

            // Worked example for durationMs: 20 becomes 50 and 9000 becomes 5000. The sha256 is
            // stored lower-cased, without the 64-digit format check that downloadAssets applies.
            spriteAssets += SpriteAssetEntity(
                id = id,
                digimonSlug = digimonSlug,
                animationType = payload.animationType.trim().ifBlank { "idle" },
                frameKey = payload.frameKey.trim(),
                frameIndex = payload.frameIndex.coerceAtLeast(0),
                durationMs = payload.durationMs.coerceIn(50L, 5000L),
                isLooping = payload.isLooping,
                isSilhouette = payload.isSilhouette,
                relativePath = relativePath,
                sha256 = payload.sha256.trim().lowercase(),
                byteSize = payload.byteSize.coerceAtLeast(0L),
            )
        }

        // All three clears run before any insert, so rows from an older pack never mix with the
        // new one.
        digimonSpecDao.clearAll()
        attackSpecDao.clearAll()
        spriteAssetDao.clearAll()

        if (digimonSpecs.isNotEmpty()) {
            digimonSpecDao.upsertAll(digimonSpecs)
        }
        if (attackSpecs.isNotEmpty()) {
            attackSpecDao.upsertAll(attackSpecs)
        }
        if (spriteAssets.isNotEmpty()) {
            spriteAssetDao.upsertAll(spriteAssets)
        }
    }

    /**
     * Missing tamer data leaves the stored profile unchanged. A blank display name or trust tier
     * keeps the stored value. The raw payload and sync time always come from this manifest.
     */
    private suspend fun persistTamerProfile(
        accountId: String,
        manifest: SyncManifest,
        canonical: Boolean
    ) {
        val tamer = manifest.customizations.tamer ?: return
        val now = System.currentTimeMillis()
        val existing = tamerProfileDao.byAccount(accountId)

        val serverLevel = max(1, tamer.level)
        val serverXp = max(0, tamer.xp)
        val serverBits = max(0, tamer.bits)

        val displayName = tamer.displayName.trim().ifBlank { existing?.displayName.orEmpty() }
        val trustTier = tamer.trustTier.trim().ifBlank { existing?.trustTier.orEmpty() }

        // A canonical snapshot overrides local progress; otherwise the higher value wins.
        val resolvedLevel = if (canonical) serverLevel else max(existing?.level ?: 1, serverLevel)
        val resolvedXp = if (canonical) serverXp else max(existing?.xp ?: 0, serverXp)
        val resolvedBits = if (canonical) serverBits else max(existing?.bits ?: 0, serverBits)

        // The partner list is re-encoded from the server when the pull is canonical or no profile
        // exists; otherwise the local list is kept.
        val loadedPartnersJson = if (canonical || existing == null) {
            encodeLoadedPartners(tamer)
        } else {
            existing.loadedPartnersJson
        }

        tamerProfileDao.upsert(
            TamerProfileEntity(
                accountId,
                displayName,
                trustTier,
                resolvedLevel,
                resolvedXp,
                resolvedBits,
                now,
                loadedPartnersJson,
                tamer.rawPayloadJson.ifBlank { "{}" }
            )
        )
    }

    /**
     * A canonical pull clears the account's items first, so items missing from the payload
     * disappear, locally granted ones included, and an empty payload empties the inventory. A
     * non-canonical pull with an empty payload changes nothing.
     */
    private suspend fun persistInventory(
        accountId: String,
        manifest: SyncManifest,
        canonical: Boolean
    ) {
        val now = System.currentTimeMillis()
        val payloadItems = manifest.customizations.inventory

        if (canonical) {
            inventoryItemDao.clearByAccount(accountId)
        } else if (payloadItems.isEmpty()) {
            return
        }

        payloadItems.forEach { item ->
            val slug = item.itemSlug.trim().lowercase()
            if (slug.isBlank()) return@forEach
            // After a canonical clear this lookup returns null, so every field falls back to the
            // payload or the defaults.
            val existing = inventoryItemDao.byAccountAndSlug(accountId, slug)

            val serverQuantity = max(0, item.quantity)
            // Outside a canonical sync, quantities changed locally are kept over the server's.
            val useLocalQuantity = !canonical && existing?.source.equals(LOCAL_SOURCE, ignoreCase = true)
            val quantity = if (useLocalQuantity && existing != null) {
                max(0, existing.quantity)
            } else {
                serverQuantity
            }

            val source = if (useLocalQuantity) LOCAL_SOURCE else SERVER_SOURCE
            val sourceSnapshotId = if (useLocalQuantity) {
                existing?.sourceSnapshotId ?: manifest.snapshotId
            } else {
                manifest.snapshotId
            }

            // Arguments are positional: account, slug, item id, name, category, type, quantity,
            // stack max, price, source, snapshot id, time, raw payload. Blank or missing server
            // values fall back to the stored row.
            inventoryItemDao.upsert(
                InventoryItemEntity(
                    accountId,
                    slug,
                    item.itemId ?: existing?.itemId,
                    item.name.trim().ifBlank { existing?.name.orEmpty() },
                    item.category.trim().ifBlank { existing?.category.orEmpty() },
                    item.itemType.trim().ifBlank { existing?.itemType.orEmpty() },
                    quantity,
                    max(
                        1,
                        when {
                            // Worked example: a server stackMax of 0 with no stored row gives 99.
                            // A stored 20 is kept, and any result below 1 becomes 1.
                            item.stackMax > 0 -> item.stackMax
                            existing != null -> existing.stackMax
                            else -> 99
                        }
                    ),
                    max(
                        0,
                        when {
                            item.price > 0 -> item.price
                            existing != null -> existing.price
                            else -> 0
                        }
                    ),
                    source,
                    sourceSnapshotId,
                    now,
                    item.rawPayloadJson.ifBlank { existing?.rawPayloadJson ?: "{}" }
                )
            )
        }
    }

    /**
     * Only the first loaded partner is merged. This runs after persistContentPack, so the species
     * lookup sees the newly stored specs. It saves only when the merged state is not equal to the
     * local one.
     */
    private suspend fun reconcilePrimaryPartner(manifest: SyncManifest) {
        val remotePrimary = manifest.customizations.tamer?.loadedPartners?.firstOrNull() ?: return
        // With no local partner yet, a fresh PartnerState uses the remote id if it is positive,
        // otherwise 1.
        val localCurrent = partnerDao.current()?.toDomain() ?: PartnerState(remotePrimary.id?.takeIf { it > 0L } ?: 1L)
        val speciesSlug = remotePrimary.speciesSlug.trim().lowercase()
        val digimonSpec = if (speciesSlug.isBlank()) null else digimonSpecDao.bySlug(speciesSlug)
        val merged = CanonicalPartnerMerger.merge(
            localCurrent,
            remotePrimary,
            digimonSpec,
        )
        if (merged != localCurrent) {
            partnerRepository.save(merged)
        }
    }

    /**
     * Worked examples: "abc" becomes "#AABBCC", "d4483a" becomes "#D4483A", and "zz" returns the
     * fallback upper-cased. The fallback itself is not validated.
     */
    private fun normalizeHexColor(value: String, fallback: String): String {
        val candidate = value.trim().ifBlank { fallback.trim() }
        val hex = if (candidate.startsWith("#")) candidate else "#$candidate"
        if (hex.matches(Regex("^#([0-9a-fA-F]{3})$"))) {
            val raw = hex.substring(1).uppercase()
            return "#${raw[0]}${raw[0]}${raw[1]}${raw[1]}${raw[2]}${raw[2]}"
        }
        return if (hex.matches(Regex("^#[0-9a-fA-F]{6}$"))) hex.uppercase() else fallback.uppercase()
    }

    /**
     * Builds the JSON by hand. String fields go through escapeJson; numbers and booleans are
     * written as they are, and null optionals become JSON null. adventureJson and
     * personalityQuirksJson are inserted verbatim, so they must already be valid JSON.
     */
    private fun encodeLoadedPartners(tamer: TamerProfilePayload): String {
        if (tamer.loadedPartners.isEmpty()) {
            return "[]"
        }
        return tamer.loadedPartners.joinToString(prefix = "[", postfix = "]", separator = ",") { partner ->
            val idField = partner.id?.toString() ?: "null"
            val stateUpdatedAtField = partner.stateUpdatedAtEpochMs?.toString() ?: "null"
            "{" +
                "\"id\":$idField," +
                "\"state_updated_at_epoch_ms\":$stateUpdatedAtField," +
                "\"species_slug\":\"${escapeJson(partner.speciesSlug)}\"," +
                "\"species_name\":\"${escapeJson(partner.speciesName)}\"," +
                "\"nickname\":\"${escapeJson(partner.nickname)}\"," +
                "\"stage\":\"${escapeJson(partner.stage)}\"," +
                "\"hp\":${partner.hp}," +
                "\"mp\":${partner.mp}," +
                "\"hunger\":${partner.hunger}," +
                "\"energy\":${partner.energy}," +
                "\"virus\":${partner.virus}," +
                "\"happiness\":${partner.happiness}," +
                "\"discipline\":${partner.discipline}," +
                "\"care_mistakes\":${partner.careMistakes}," +
                "\"is_asleep\":${partner.isAsleep}," +
                "\"weight_grams\":${partner.weightGrams}," +
                "\"bond\":${partner.bond}," +
                "\"sick\":${partner.sick}," +
                "\"level\":${partner.level}," +
                "\"xp\":${partner.xp}," +
                "\"offense\":${partner.offense}," +
                "\"defense\":${partner.defense}," +
                "\"speed\":${partner.speed}," +
                "\"brains\":${partner.brains}," +
                "\"battles_won\":${partner.battlesWon}," +
                "\"battles_lost\":${partner.battlesLost}," +
                "\"digivolution_clock\":${partner.digivolutionClockMinutes}," +
                "\"digivolution_required_minutes\":${partner.digivolutionRequiredMinutes ?: "null"}," +
                "\"minutes_to_digivolution\":${partner.minutesToDigivolution ?: "null"}," +
                "\"lifecycle_plan\":{\"key\":\"${escapeJson(partner.lifecyclePlanKey)}\",\"status\":\"${escapeJson(partner.lifecyclePlanStatus)}\",\"type\":\"${escapeJson(partner.lifecycleType)}\",\"due_at_epoch_ms\":${partner.lifecycleDueAtEpochMs ?: "null"},\"target\":{\"slug\":\"${escapeJson(partner.lifecycleTargetSpeciesSlug)}\",\"name\":\"${escapeJson(partner.lifecycleTargetName)}\"}}," +
                "\"lifecycle_event\":{\"key\":\"${escapeJson(partner.lifecycleEventKey)}\",\"type\":\"${escapeJson(partner.lifecycleEventType)}\",\"queued_at_epoch_ms\":${partner.lifecycleEventAtEpochMs ?: "null"},\"from\":{\"slug\":\"${escapeJson(partner.lifecycleEventFromSpeciesSlug)}\"},\"tamer_xp\":{\"awarded\":${partner.lifecycleEventTamerXp}}}," +
                "\"total_steps\":${partner.totalSteps}," +
                "\"step_progress\":${partner.stepProgress}," +
                "\"adventure\":${partner.adventureJson.ifBlank { "{}" }}," +
                "\"training_sessions\":${partner.trainingSessions}," +
                "\"overfeed_count\":${partner.overfeedCount}," +
                "\"technique_count\":${partner.techniqueCount}," +
                "\"effort\":${partner.effort}," +
                "\"trophies\":${partner.trophies}," +
                "\"battle_100_plus\":${partner.battle100Plus}," +
                "\"has_x_antibody\":${partner.hasXAntibody}," +
                "\"waste_count\":${partner.wasteCount}," +
                "\"lights_on\":${partner.lightsOn}," +
                "\"scheduled_sleep\":${partner.scheduledSleep}," +
                "\"care_call_reason\":\"${escapeJson(partner.careCallReason)}\"," +
                "\"personality\":{" +
                "\"key\":\"${escapeJson(partner.personalityKey)}\"," +
                "\"label\":\"${escapeJson(partner.personalityLabel)}\"," +
                "\"expression_label\":\"${escapeJson(partner.personalityExpressionLabel)}\"," +
                "\"characteristic\":\"${escapeJson(partner.personalityCharacteristic)}\"," +
                "\"voice_label\":\"${escapeJson(partner.personalityVoiceLabel)}\"," +
                "\"catchphrase\":\"${escapeJson(partner.personalityCatchphrase)}\"," +
                "\"current_phrase\":\"${escapeJson(partner.personalityCurrentPhrase)}\"," +
                "\"favorite_activities\":[\"${escapeJson(partner.personalityFavoriteActivity)}\"]," +
                "\"favorite_food\":\"${escapeJson(partner.personalityFavoriteFood)}\"," +
                "\"disliked_food\":\"${escapeJson(partner.personalityDislikedFood)}\"," +
                "\"passive\":{\"label\":\"${escapeJson(partner.personalityPassiveLabel)}\",\"description\":\"${escapeJson(partner.personalityPassiveDescription)}\"}," +
                "\"growth\":{\"favored_stat\":\"${escapeJson(partner.personalityFavoredStat)}\"}," +
                "\"quirks\":${partner.personalityQuirksJson.ifBlank { "[]" }}" +
                "}" +
                "}"
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and control characters are
     * not doubled. For example, a"b becomes a\"b.
     */
    private fun escapeJson(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * deviceId always comes from the deviceId argument, and lastSnapshotId is carried over from the
     * previous lease.
     */
    private fun LeaseGrant.toEntity(
        previous: DeviceLeaseEntity?,
        deviceId: String,
    ): DeviceLeaseEntity {
        // lastAckedActionSeq prefers the server's value, then the previous lease's, then 0.
        // lastSnapshotId is carried over even when the server returns a different lease id.
        return DeviceLeaseEntity(
            accountId = accountId,
            leaseId = leaseId,
            deviceId = deviceId,
            keyId = keyId,
            status = status,
            issuedAtEpochMs = issuedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            lastSnapshotId = previous?.lastSnapshotId,
            lastAckedActionSeq = serverAckedActionSeq ?: previous?.lastAckedActionSeq ?: 0L,
            // A blank server hash keeps the previous hash, or starts the chain at "GENESIS" without a previous lease.
            lastActionHash = serverActionHash?.trim().orEmpty().ifBlank { if (previous != null) previous.lastActionHash else GENESIS_HASH },
            updatedAtEpochMs = serverTimeEpochMs,
        )
    }

    companion object {
        /**
         * Public so other code can locate the same directory under filesDir.
         */
        const val ASSET_BASE_DIR = "sysanor-assets"
        /**
         * Together with MAX_UPLOAD_PASSES this caps one syncAll at 20 batches of at most 500 rows,
         * so at most 10,000 actions per pass. Reconciliation uses its own literal window of
         * 1..500.
         */
        private const val ACTION_BATCH_LIMIT = 500
        private const val MAX_UPLOAD_PASSES = 20
        /**
         * Compared as exact strings against the status stored from the lease grant.
         */
        private const val ACTIVE_STATUS = "ACTIVE"
        private const val RELEASED_STATUS = "RELEASED"
        // Default palette swatches.
        private const val DEFAULT_BODY_BG = "#D4483A"
        /**
         * Accent and button colours share the same default value.
         */
        private const val DEFAULT_ACCENT_BG = "#545458"
        private const val DEFAULT_BUTTON_BG = "#545458"
        /**
         * Row source markers. LOCAL_SOURCE is set by consume and grant, and compared
         * case-insensitively in persistInventory to decide whose quantity wins.
         */
        private const val LOCAL_SOURCE = "local"
        private const val SERVER_SOURCE = "server"
        /**
         * Chain tip used when a lease is created with no previous row and the server reports no
         * hash.
         */
        private const val GENESIS_HASH = "GENESIS"
    }
}
