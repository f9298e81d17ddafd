/*
 * Reads and rewrites the digimon_specs table, where bySlug returns null for an unknown slug.
 * Calling clearAll and then upsertAll swaps in a full new set, while upsertAll alone overwrites
 * matching keys and keeps other rows.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.DigimonSpecEntity

@Dao
interface DigimonSpecDao {
    @Query("SELECT * FROM digimon_specs")
    suspend fun all(): List<DigimonSpecEntity>

    @Query("SELECT * FROM digimon_specs WHERE slug = :slug LIMIT 1")
    suspend fun bySlug(slug: String): DigimonSpecEntity?

    @Query("DELETE FROM digimon_specs")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<DigimonSpecEntity>)
}
