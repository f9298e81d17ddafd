/*
 * Room row storing one account's profile; loaded partners and the raw payload stay as JSON
 * strings.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * accountId is the primary key, so there is at most one row per account.
 */
@Entity(tableName = "tamer_profile")
data class TamerProfileEntity(
    @PrimaryKey val accountId: String,
    val displayName: String,
    val trustTier: String,
    val level: Int,
    val xp: Int,
    val bits: Int,
    val lastSyncEpochMs: Long,
    val loadedPartnersJson: String,
    val rawPayloadJson: String
)
