package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.dao.TamerProfileDao
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.sync.model.SyncManifest
import kotlin.math.max

class AssetSyncCoordinator(
    private val tamerProfileDao: TamerProfileDao,
    private val inventoryItemDao: InventoryItemDao
) {

    private suspend fun persistTamerProfile(
        accountId: String,
        manifest: SyncManifest,
        canonical: Boolean
    ) {
        // Without a tamer block the stored profile is left as it is.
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

        // Loaded partners are rebuilt only on a canonical sync or the first save. Otherwise the
        // stored JSON is kept.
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

    private suspend fun persistInventory(
        accountId: String,
        manifest: SyncManifest,
        canonical: Boolean
    ) {
        val now = System.currentTimeMillis()
        val payloadItems = manifest.customizations.inventory

        if (canonical) {
            // A canonical sync wipes the account's inventory first, so items missing from the
            // payload are removed, and an empty payload leaves none. Otherwise an empty payload
            // changes nothing.
            inventoryItemDao.clearByAccount(accountId)
        } else if (payloadItems.isEmpty()) {
            return
        }

        payloadItems.forEach { item ->
            val slug = item.itemSlug.trim().lowercase()
            // Slugs are trimmed and lowercased, so " Potion" and "potion" share one row. Blank
            // slugs are skipped.
            if (slug.isBlank()) return@forEach
            val existing = inventoryItemDao.byAccountAndSlug(accountId, slug)

            val serverQuantity = max(0, item.quantity)
            // Outside a canonical sync, quantities changed locally are kept over the server's.
            val useLocalQuantity = !canonical && existing?.source.equals("local", ignoreCase = true)
            val quantity = if (useLocalQuantity && existing != null) {
                max(0, existing.quantity)
            } else {
                serverQuantity
            }

            val source = if (useLocalQuantity) "local" else "server"
            val sourceSnapshotId = if (useLocalQuantity) {
                // Locally owned rows keep the snapshot they were last taken from, falling back to
                // this manifest's.
                existing?.sourceSnapshotId ?: manifest.snapshotId
            } else {
                manifest.snapshotId
            }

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
                            // A non-positive stackMax falls back to the stored value, then 99, and
                            // is clamped to at least 1.
                            item.stackMax > 0 -> item.stackMax
                            existing != null -> existing.stackMax
                            else -> 99
                        }
                    ),
                    max(
                        0,
                        when {
                            // A zero or negative price never clears a stored price. It is only
                            // used when no row exists, and becomes 0.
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
}
