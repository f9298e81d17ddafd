/*
 * Reads one tamer_profile row by accountId, returning null when absent, and writes it with upsert,
 * which replaces a row sharing its primary key.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.TamerProfileEntity

@Dao
interface TamerProfileDao {
    @Query("SELECT * FROM tamer_profile WHERE accountId = :accountId LIMIT 1")
    suspend fun byAccount(accountId: String): TamerProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: TamerProfileEntity)
}
