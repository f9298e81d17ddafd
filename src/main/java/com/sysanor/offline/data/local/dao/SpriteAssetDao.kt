/*
 * Stores sprite_assets rows per digimonSlug, and byDigimon returns an empty list for an unknown
 * slug. clearAll wipes the rows of every digimon, and upsertAll overwrites rows whose primary key
 * already exists.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.SpriteAssetEntity

@Dao
interface SpriteAssetDao {
    @Query("SELECT * FROM sprite_assets WHERE digimonSlug = :digimonSlug")
    suspend fun byDigimon(digimonSlug: String): List<SpriteAssetEntity>

    @Query("DELETE FROM sprite_assets")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<SpriteAssetEntity>)
}
