package com.sysanor.offline.data.local.entity

/**
 * Partner list and raw payload are held as JSON strings in this row.
 */
data class TamerProfileEntity(
    val accountId: String,
    val displayName: String,
    val trustTier: String,
    val level: Int,
    val xp: Int,
    val bits: Int,
    val lastSyncEpochMs: Long,
    val loadedPartnersJson: String,
    val rawPayloadJson: String
)
