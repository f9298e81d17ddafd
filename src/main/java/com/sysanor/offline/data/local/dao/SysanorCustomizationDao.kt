/*
 * Holds sysanor_customizations rows. byAccount returns one account's row or null. latest returns
 * the row with the highest updatedAtEpochMs across all accounts, or null on an empty table. upsert
 * replaces a row with the same key.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity

@Dao
interface SysanorCustomizationDao {
    @Query("SELECT * FROM sysanor_customizations WHERE accountId = :accountId LIMIT 1")
    suspend fun byAccount(accountId: String): SysanorCustomizationEntity?

    @Query("SELECT * FROM sysanor_customizations ORDER BY updatedAtEpochMs DESC LIMIT 1")
    suspend fun latest(): SysanorCustomizationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: SysanorCustomizationEntity)
}
