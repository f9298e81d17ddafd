/*
 * Records hash-chained, signed journal entries for actions taken while a device lease is active,
 * and gives access to the entries not yet synced. record holds a mutex while it reads the highest
 * seq and latest hash and inserts the next entry. Each entry's hash covers its seq, type, time,
 * the previous hash and a canonical payload string. The other methods pass straight to the DAO to
 * list, rebind, count or mark pending entries by lease.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.data.local.dao.ActionJournalDao
import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.entity.ActionJournalEntity
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.security.DeviceSigner
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ActionJournalRecorder(
    private val actionJournalDao: ActionJournalDao,
    private val deviceLeaseDao: DeviceLeaseDao,
    private val identityStore: DeviceIdentityStore,
    private val signer: DeviceSigner,
    private val onEntryQueued: () -> Unit = {}
) {
    // Serializes record calls so two concurrent calls cannot read the same maxSeq and latestHash,
    // which would duplicate a seq or fork the chain.
    private val recordMutex = Mutex()

    // Returns the new entry's seq, or NO_ACTION_RECORDED when no lease is active, in which case
    // nothing is written.
    suspend fun record(actionType: String, payload: Map<String, Any?>): Long {
        return recordMutex.withLock {
            var nextSeq = NO_ACTION_RECORDED
            val lease = deviceLeaseDao.activeLease()
            if (lease != null) {
                val leaseId = lease.leaseId
                val accountId = lease.accountId
                // Seq numbering is shared across leases: in an empty journal maxSeq is null, so
                // the first entry gets 1, and after seq 7 the next entry gets 8.
                nextSeq = (actionJournalDao.maxSeq() ?: 0L) + 1L
                // The first entry chains from the GENESIS marker because there is no earlier hash.
                val previousHash = actionJournalDao.latestHash() ?: GENESIS_HASH
                val occurredAt = System.currentTimeMillis()
                val deviceId = identityStore.deviceId()
                // device_id is added after the caller's payload, so it replaces any caller key of
                // the same name and is covered by the hash.
                val canonicalPayload = canonicalizeMap(payload + mapOf("device_id" to deviceId))
                val hashMaterial = listOf(
                    nextSeq.toString(),
                    actionType,
                    occurredAt.toString(),
                    previousHash,
                    canonicalPayload
                ).joinToString("|")
                val actionHash = Hashing.sha256Hex(hashMaterial.encodeToByteArray())
                // If signing throws, the stored signature is the SHA-256 of the hash plus
                // "|unsigned", so a failing signer never stops the entry from being recorded.
                val signature = runCatching { signer.sign(actionHash) }
                    .getOrElse { Hashing.sha256Hex("$actionHash|unsigned".encodeToByteArray()) }

                actionJournalDao.insert(
                    ActionJournalEntity(
                        seq = nextSeq,
                        leaseId = leaseId,
                        accountId = accountId,
                        actionType = actionType,
                        canonicalPayload = canonicalPayload,
                        occurredAtEpochMs = occurredAt,
                        prevHash = previousHash,
                        actionHash = actionHash,
                        signature = signature,
                        syncedAtEpochMs = null
                    )
                )
                // Callback errors are swallowed because the entry is already inserted and record
                // should still return its seq.
                runCatching { onEntryQueued() }
            }
            nextSeq
        }
    }

    suspend fun pendingForLease(leaseId: String, limit: Int): List<ActionJournalEntity> {
        return actionJournalDao.pendingByLease(leaseId, limit)
    }

    // Does nothing when the source and target lease are the same; otherwise the DAO moves pending
    // entries to the new lease and account.
    suspend fun movePendingToLease(fromLeaseId: String, accountId: String, leaseId: String) {
        if (fromLeaseId == leaseId) {
            return
        }
        actionJournalDao.rebindPendingLease(
            fromLeaseId = fromLeaseId,
            leaseId = leaseId,
            accountId = accountId
        )
    }

    suspend fun markSynced(leaseId: String, maxSeq: Long) {
        actionJournalDao.markSyncedUpTo(
            leaseId = leaseId,
            maxSeq = maxSeq,
            syncedAtEpochMs = System.currentTimeMillis()
        )
    }

    suspend fun pendingCountAll(): Int = actionJournalDao.pendingCountAll()

    suspend fun pendingCountForLease(leaseId: String): Int = actionJournalDao.pendingCountForLease(leaseId)

    private fun canonicalizeMap(value: Map<String, Any?>): String {
        // Keys are sorted so the same map always gives the same string whatever its insertion
        // order; for example, b=1 and a="x" become "a=x&b=1".
        return value.toSortedMap().entries.joinToString("&") { (key, item) ->
            "${escape(key)}=${canonicalizeValue(item)}"
        }
    }

    private fun canonicalizeValue(value: Any?): String {
        return when (value) {
            null -> "null"
            is Number, is Boolean -> value.toString()
            is String -> escape(value)
            is Map<*, *> -> {
                // Nested maps keep only String keys, and entries with other keys are dropped
                // before canonicalizing.
                val casted = value.entries
                    .filter { it.key is String }
                    .associate { (it.key as String) to it.value }
                "{${canonicalizeMap(casted)}}"
            }
            is List<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalizeValue(it) }
            else -> escape(value.toString())
        }
    }

    // Percent-encodes the characters the canonical format uses as separators. "%" is replaced
    // first so the codes added by the later replacements are not encoded again.
    private fun escape(value: String): String {
        return value
            .replace("%", "%25")
            .replace("&", "%26")
            .replace("=", "%3D")
            .replace("|", "%7C")
            .replace(",", "%2C")
            .replace("{", "%7B")
            .replace("}", "%7D")
            .replace("[", "%5B")
            .replace("]", "%5D")
    }

    companion object {
        const val NO_ACTION_RECORDED = 0L
        private const val GENESIS_HASH = "GENESIS"
    }
}
