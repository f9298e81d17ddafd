package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.security.DeviceSigner
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.LeaseGrant
import com.sysanor.offline.sync.model.LeaseHeartbeatRequest
import java.util.Locale

class AssetSyncCoordinator(
  private val syncClient: SysanorSyncClient,
  private val deviceLeaseDao: DeviceLeaseDao,
  private val inventoryItemDao: InventoryItemDao,
  private val actionJournalRecorder: ActionJournalRecorder,
  private val deviceSigner: DeviceSigner,
) {

  suspend fun grantInventoryItem(
    accountId: String,
    itemSlug: String,
    name: String,
    category: String,
    quantity: Int,
    itemType: String,
  ): InventoryItemEntity? {
    val normalizedAccountId = accountId.trim()
    // Locale.ROOT keeps slug lookups the same on every device locale.
    val normalizedSlug = itemSlug.trim().lowercase(Locale.ROOT)
    if (normalizedAccountId.isBlank() || normalizedSlug.isBlank()) {
      return null
    }

    // A quantity of zero or less grants one.
    val grantQuantity = quantity.coerceAtLeast(1)
    val now = System.currentTimeMillis()
    val existing = inventoryItemDao.byAccountAndSlug(normalizedAccountId, normalizedSlug)
    val updated = if (existing == null) {
      InventoryItemEntity(
        accountId = normalizedAccountId,
        itemSlug = normalizedSlug,
        null,
        name = name.trim().ifBlank { normalizedSlug.replace('-', ' ') },
        category = category.trim(),
        itemType = itemType.trim(),
        quantity = grantQuantity,
        slotCost = 999,
        equipped = 0,
        source = "local",
        lastUsedEpoch = null,
        updatedAtEpochMs = now,
        metadata = "{}",
      )
    } else {
      existing.copy(
        name = existing.name.ifBlank { name.trim() },
        category = existing.category.ifBlank { category.trim() },
        itemType = existing.itemType.ifBlank { itemType.trim() },
        quantity = (existing.quantity + grantQuantity).coerceAtLeast(0),
        source = "local",
        updatedAtEpochMs = now,
      )
    }
    inventoryItemDao.upsert(updated)
    return updated
  }

  suspend fun pendingJournalCount(): Int {
    return actionJournalRecorder.pendingCountAll()
  }

  private suspend fun ensureActiveLease(
    accountId: String,
    deviceId: String,
    authToken: String,
    now: Long,
  ): DeviceLeaseEntity {
    val existing = deviceLeaseDao.byAccount(accountId)
    // A new lease is requested when none is stored, it is not ACTIVE, it has expired at or before
    // now, or another device holds it; otherwise the lease is only heartbeated.
    val needsAcquire =
      existing == null ||
        existing.status != "ACTIVE" ||
        existing.expiresAtEpochMs <= now ||
        existing.deviceId != deviceId

    val granted =
      if (needsAcquire) {
        syncClient.acquireLease(
          LeaseAcquireRequest(
            account_id = accountId,
            device_id = deviceId,
            registration_id = deviceSigner.keyId,
            auth_token = authToken,
            requested_lease_id = existing?.leaseId,
          ),
        )
      } else {
        syncClient.heartbeatLease(
          LeaseHeartbeatRequest(
            account_id = accountId,
            lease_id = existing.leaseId,
            device_id = deviceId,
            sig = authToken,
          ),
        )
      }

    val merged = granted.toEntity(previous = existing, deviceId = deviceId)
    if (existing != null) {
      // Reconciliation reads the old lease's acked sequence and hash, so it must run before the
      // merged lease replaces it.
      reconcileServerAcknowledgement(existing = existing, granted = granted)
    }

    // When the server hands out a different lease id, pending journal entries are moved to it
    // before the new lease is stored, so they are not left on a lease that no longer exists.
    if (existing != null && existing.leaseId != merged.leaseId) {
      actionJournalRecorder.movePendingToLease(
        oldLeaseId = existing.leaseId,
        accountId = accountId,
        newLeaseId = merged.leaseId,
      )
    }

    deviceLeaseDao.upsert(merged)
    return merged
  }

  private suspend fun reconcileServerAcknowledgement(
    existing: DeviceLeaseEntity,
    granted: LeaseGrant,
  ) {
    val serverAckedSeq = granted.serverAckedActionSeq ?: return
    val serverAckedHash = granted.serverActionHash?.trim().orEmpty()
    if (serverAckedHash.isBlank()) {
      return
    }

    // Only reconcile when the server acknowledged between 1 and 500 new actions.
    val ackedDelta = serverAckedSeq - existing.lastAckedActionSeq
    if (ackedDelta !in 1..500L) {
      return
    }

    // The delta bounds how many pending actions are fetched, e.g. last acked 40 and server acked
    // 43 fetch 3; the range check keeps toInt() exact.
    val candidates = actionJournalRecorder.pendingForLease(existing.leaseId, limit = ackedDelta.toInt())
    val reconciledLocalSeq =
      ActionUploadChainBuilder.acknowledgedLocalSeq(
        candidates = candidates,
        lastAckedLocalSeq = existing.lastAckedActionSeq,
        lastAckedHash = existing.lastActionHash,
        targetAckedActionSeq = serverAckedSeq,
        targetLastHash = serverAckedHash,
      ) ?: return

    actionJournalRecorder.markSynced(
      leaseId = existing.leaseId,
      lastAckedActionSeq = reconciledLocalSeq,
    )
  }

}
