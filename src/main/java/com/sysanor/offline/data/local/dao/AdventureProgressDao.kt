/*
 * Holds one adventure_progress row per account: byAccount returns null when none exists, and
 * upsert replaces any row sharing its primary key.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.AdventureProgressEntity

@Dao
interface AdventureProgressDao {
    @Query("SELECT * FROM adventure_progress WHERE accountId = :accountId LIMIT 1")
    suspend fun byAccount(accountId: String): AdventureProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: AdventureProgressEntity)
}
