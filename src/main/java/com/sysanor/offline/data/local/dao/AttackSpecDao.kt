/*
 * Holds attack_specs rows looked up by ownerSlug, and byOwner returns an empty list when nothing
 * matches. clearAll empties the whole table, so calling it before upsertAll swaps in a fresh set.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.AttackSpecEntity

@Dao
interface AttackSpecDao {
    @Query("SELECT * FROM attack_specs WHERE ownerSlug = :ownerSlug")
    suspend fun byOwner(ownerSlug: String): List<AttackSpecEntity>

    @Query("DELETE FROM attack_specs")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AttackSpecEntity>)
}
