/*
 * Maps one action_journal row, keyed by a seq the caller chooses because autoGenerate is off.
 * syncedAtEpochMs stays null until the row is synced. The two indexes serve lookups by leaseId or
 * by accountId together with sync state.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "action_journal",
    indices = [
        Index(value = ["leaseId", "syncedAtEpochMs"]),
        Index(value = ["accountId", "syncedAtEpochMs"]),
    ],
)
data class ActionJournalEntity(
    @PrimaryKey val seq: Long,
    val leaseId: String,
    val accountId: String,
    val actionType: String,
    val canonicalPayload: String,
    val occurredAtEpochMs: Long,
    val prevHash: String,
    val actionHash: String,
    val signature: String,
    val syncedAtEpochMs: Long?,
)
