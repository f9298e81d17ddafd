/*
 * Reads and updates the action_journal table, where a row counts as pending while syncedAtEpochMs
 * is null. pendingByLease hands out pending rows oldest seq first in capped batches, and
 * markSyncedUpTo stamps them, so the pending counts fall as batches are marked. maxSeq and
 * latestHash look at the newest row across all leases, and both return null on an empty table.
 */
package com.sysanor.offline.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sysanor.offline.data.local.entity.ActionJournalEntity

@Dao
interface ActionJournalDao {
    @Query("SELECT * FROM action_journal WHERE leaseId = :leaseId AND syncedAtEpochMs IS NULL ORDER BY seq ASC LIMIT :limit")
    suspend fun pendingByLease(leaseId: String, limit: Int): List<ActionJournalEntity>

    @Query("SELECT actionHash FROM action_journal ORDER BY seq DESC LIMIT 1")
    suspend fun latestHash(): String?

    @Query("SELECT MAX(seq) FROM action_journal")
    suspend fun maxSeq(): Long?

    @Query("SELECT COUNT(*) FROM action_journal WHERE leaseId = :leaseId AND syncedAtEpochMs IS NULL")
    suspend fun pendingCountForLease(leaseId: String): Int

    @Query("SELECT COUNT(*) FROM action_journal WHERE syncedAtEpochMs IS NULL")
    suspend fun pendingCountAll(): Int

    /**
     * Only pending rows are stamped, so synced rows keep their first timestamp; with maxSeq 10,
     * pending seq 3 to 10 of that lease are marked and seq 11 stays pending.
     */
    @Query("UPDATE action_journal SET syncedAtEpochMs = :syncedAtEpochMs WHERE leaseId = :leaseId AND seq <= :maxSeq AND syncedAtEpochMs IS NULL")
    suspend fun markSyncedUpTo(leaseId: String, maxSeq: Long, syncedAtEpochMs: Long)

    @Query(
        "UPDATE action_journal " +
            "SET leaseId = :leaseId, accountId = :accountId " +
            "WHERE leaseId = :fromLeaseId AND syncedAtEpochMs IS NULL",
    )
    suspend fun rebindPendingLease(
        fromLeaseId: String,
        leaseId: String,
        accountId: String,
    )

    /**
     * seq is supplied by the caller, so a repeated seq makes this insert throw instead of
     * overwriting a row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(row: ActionJournalEntity)
}
