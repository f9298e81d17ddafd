/*
 * Declares the Room table device_leases; accountId is the primary key, so each account holds at
 * most one lease row, with its device, key, status and times.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device_leases")
data class DeviceLeaseEntity(
    @PrimaryKey val accountId: String,
    val leaseId: String,
    val deviceId: String,
    val keyId: String,
    val status: String,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val lastSnapshotId: String?,
    val lastAckedActionSeq: Long,
    val lastActionHash: String,
    val updatedAtEpochMs: Long,
)
