package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.sysanor.offline.data.local.entity.PartnerEntity
import kotlinx.coroutines.flow.Flow

/**
 * current is the row with the lowest id other than the seed row 1, or the seed row when it is the
 * only one. Several rows can exist until replaceCurrent prunes them.
 */
@Dao
interface PartnerDao {
    @Query("SELECT * FROM partners WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): PartnerEntity?

    @Query("SELECT * FROM partners ORDER BY CASE WHEN id = 1 THEN 1 ELSE 0 END ASC, id ASC LIMIT 1")
    suspend fun current(): PartnerEntity?

    @Query("SELECT * FROM partners ORDER BY CASE WHEN id = 1 THEN 1 ELSE 0 END ASC, id ASC LIMIT 1")
    fun observeCurrent(): Flow<PartnerEntity?>

    /**
     * If no row has currentId, this empties the table.
     */
    @Query("DELETE FROM partners WHERE id != :currentId")
    suspend fun deleteOtherPartners(currentId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: PartnerEntity)

    /**
     * Upsert runs before delete in one transaction, so the table is never left without the new
     * partner.
     */
    @Transaction
    suspend fun replaceCurrent(row: PartnerEntity) {
        upsert(row)
        deleteOtherPartners(row.id)
    }

    @Transaction
    suspend fun insertIfEmpty(row: PartnerEntity) {
        // The emptiness check and the insert share one transaction.
        if (current() == null) {
            upsert(row)
        }
    }
}
