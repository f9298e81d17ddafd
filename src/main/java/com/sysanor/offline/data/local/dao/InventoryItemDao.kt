/*
 * Holds inventory_items rows per account. byAccountAndSlug returns null when the account lacks
 * that item and takes the first match if several exist. clearByAccount deletes only that account's
 * rows.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.InventoryItemEntity

@Dao
interface InventoryItemDao {
    @Query("SELECT * FROM inventory_items WHERE accountId = :accountId")
    suspend fun byAccount(accountId: String): List<InventoryItemEntity>

    @Query("SELECT * FROM inventory_items WHERE accountId = :accountId AND itemSlug = :itemSlug LIMIT 1")
    suspend fun byAccountAndSlug(accountId: String, itemSlug: String): InventoryItemEntity?

    @Query("DELETE FROM inventory_items WHERE accountId = :accountId")
    suspend fun clearByAccount(accountId: String)

    /**
     * REPLACE overwrites a row with the same primary key rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: InventoryItemEntity)
}
