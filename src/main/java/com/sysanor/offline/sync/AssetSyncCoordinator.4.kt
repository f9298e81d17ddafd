package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao
import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.dao.TamerProfileDao
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.sync.model.LeaseReleaseRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import kotlin.math.max

class AssetSyncCoordinator(
    private val syncClient: SysanorSyncClient,
    private val deviceLeaseDao: DeviceLeaseDao,
    private val sysanorCustomizationDao: SysanorCustomizationDao,
    private val tamerProfileDao: TamerProfileDao,
    private val inventoryItemDao: InventoryItemDao
) {
    // Serializes lease changes so a release cannot interleave with other sync work.
    private val syncMutex = Mutex()

    suspend fun releaseForWeb(
        accountId: String,
        authToken: String
    ): ReleaseSummary {
        try {
            return syncMutex.withLock {
                // A missing lease is the only case that reports failure without contacting the
                // server.
                val lease = deviceLeaseDao.byAccount(accountId)
                    ?: return@withLock ReleaseSummary(
                        success = false,
                        leaseId = null,
                        message = "No phone sync session found"
                    )
                // Any status other than ACTIVE counts as already disconnected: it reports success
                // and makes no remote call.
                if (lease.status != "ACTIVE") {
                    return@withLock ReleaseSummary(
                        success = true,
                        leaseId = lease.leaseId,
                        message = "Phone state sync is already disconnected"
                    )
                }
                // The server release comes before the local status change, so if it throws, the
                // lease stays ACTIVE and a retry calls the server again.
                syncClient.releaseLease(
                    LeaseReleaseRequest(
                        accountId = accountId,
                        leaseId = lease.leaseId,
                        deviceId = lease.deviceId,
                        authToken = authToken
                    )
                )
                deviceLeaseDao.updateStatus(accountId, "RELEASED", System.currentTimeMillis())
                ReleaseSummary(
                    success = true,
                    leaseId = lease.leaseId,
                    message = "Phone state sync disconnected"
                )
            }
        } catch (undeclared: Throwable) {
            throw rethrow<RuntimeException>(undeclared)
        }
    }

    suspend fun leaseStatus(accountId: String): DeviceLeaseEntity? {
        return deviceLeaseDao.byAccount(accountId)
    }

    suspend fun customizationForAccount(accountId: String): SysanorCustomizationEntity? {
        return sysanorCustomizationDao.byAccount(accountId)
    }

    suspend fun latestCustomization(): SysanorCustomizationEntity? {
        return sysanorCustomizationDao.latest()
    }

    suspend fun tamerProfileForAccount(accountId: String): TamerProfileEntity? {
        return tamerProfileDao.byAccount(accountId)
    }

    suspend fun applyTamerProgressDelta(
        accountId: String,
        xpDelta: Int = 0,
        bitsDelta: Int = 0
    ): TamerProfileEntity? {
        // A blank account id returns null and writes nothing.
        val normalizedAccountId = accountId.trim()
        if (normalizedAccountId.isBlank()) {
            return null
        }
        val updatedAt = System.currentTimeMillis()
        val existing = tamerProfileDao.byAccount(normalizedAccountId)
        val updatedProfile = if (existing != null) {
            // Totals never drop below zero and level never below 1; xp 30 with a delta of -50
            // stores 0.
            existing.copy(
                level = max(1, existing.level),
                xp = max(0, existing.xp + xpDelta),
                bits = max(0, existing.bits + bitsDelta),
                updatedAt = updatedAt
            )
        } else {
            // A new profile starts at level 1, and negative deltas are dropped rather than stored.
            TamerProfileEntity(
                accountId = normalizedAccountId,
                displayName = "",
                avatarRef = "",
                level = 1,
                xp = max(0, xpDelta),
                bits = max(0, bitsDelta),
                updatedAt = updatedAt,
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

    suspend fun inventoryItem(
        accountId: String,
        itemSlug: String
    ): InventoryItemEntity? {
        // The slug is trimmed and lowercased with Locale.ROOT so the lookup does not depend on the
        // device locale, but the account id is passed as given.
        val normalizedSlug = itemSlug.trim().lowercase(Locale.ROOT)
        if (accountId.isBlank() || normalizedSlug.isBlank()) {
            return null
        }
        return inventoryItemDao.byAccountAndSlug(accountId, normalizedSlug)
    }

    suspend fun consumeInventoryItem(
        accountId: String,
        itemSlug: String,
        quantity: Int = 1
    ): Boolean {
        // Zero or negative requests consume one item.
        val consumeQuantity = max(1, quantity)
        val existing = inventoryItem(accountId = accountId, itemSlug = itemSlug) ?: return false
        // Clamped at zero: holding 2 and consuming 5 leaves 0, not -3.
        val nextQuantity = (existing.quantity - consumeQuantity).coerceAtLeast(0)
        // Equal only when the stored quantity is already zero or less, so nothing is written and
        // false is returned.
        if (nextQuantity == existing.quantity) {
            return false
        }
        inventoryItemDao.upsert(
            existing.copy(
                quantity = nextQuantity,
                source = "local",
                updatedAt = System.currentTimeMillis()
            )
        )
        return true
    }

}
