/*
 * Defines the Room table of inventory items, with one row per item slug within each account.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity

/**
 * The composite key allows at most one row per accountId and itemSlug pair; itemId and
 * sourceSnapshotId may be null.
 */
@Entity(
    tableName = "inventory_items",
    primaryKeys = ["accountId", "itemSlug"],
)
data class InventoryItemEntity(
    val accountId: String,
    val itemSlug: String,
    val itemId: Long?,
    val name: String,
    val category: String,
    val itemType: String,
    val quantity: Int,
    val stackMax: Int,
    val price: Int,
    val source: String,
    val sourceSnapshotId: String?,
    val updatedAtEpochMs: Long,
    val rawPayloadJson: String,
)
