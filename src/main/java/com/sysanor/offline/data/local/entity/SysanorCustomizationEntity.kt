/*
 * Defines the Room table of customizations, with one row per account keyed by accountId alone.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every column is non-null, so each row must carry a snapshot id and a raw payload JSON.
 */
@Entity(tableName = "sysanor_customizations")
data class SysanorCustomizationEntity(
    @PrimaryKey val accountId: String,
    val version: Int,
    val updatedAtEpochMs: Long,
    val bodyBgHex: String,
    val accentBgHex: String,
    val buttonTopBgHex: String,
    val buttonMiddleBgHex: String,
    val buttonBottomBgHex: String,
    val sourceSnapshotId: String,
    val rawPayloadJson: String,
)
