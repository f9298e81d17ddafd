package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity

/**
 * Only status 'ACTIVE' counts as active. With several active rows, activeLease returns one
 * arbitrarily.
 */
@Dao
interface DeviceLeaseDao {
    /**
     * Null when the account has no lease row.
     */
    @Query("SELECT * FROM device_leases WHERE accountId = :accountId LIMIT 1")
    suspend fun byAccount(accountId: String): DeviceLeaseEntity?

    @Query("SELECT * FROM device_leases WHERE status = 'ACTIVE' LIMIT 1")
    suspend fun activeLease(): DeviceLeaseEntity?

    @Query("UPDATE device_leases SET status = :status, updatedAtEpochMs = :updatedAtEpochMs WHERE accountId = :accountId")
    suspend fun updateStatus(accountId: String, status: String, updatedAtEpochMs: Long)

    /**
     * REPLACE overwrites any row with the same key, including a released one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: DeviceLeaseEntity)
}
