/*
 * Rebuilds the hash chain of pending journal entries so it continues from the server's last
 * acknowledged seq and hash, and checks a server acknowledgment against that chain. build
 * renumbers entries from the acknowledged seq plus one and rehashes them with the recorder's field
 * order. acknowledgedLocalSeq calls build on the acknowledged prefix before it trusts the server's
 * hash.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.data.local.entity.ActionJournalEntity
import com.sysanor.offline.sync.model.SignedAction

internal object ActionUploadChainBuilder {
    private const val GENESIS_HASH = "GENESIS"

    fun build(
        pendingActions: List<ActionJournalEntity>,
        lastAckedActionSeq: Long,
        lastActionHash: String
    ): List<SignedAction> {
        // A negative acknowledged seq is treated as 0, so numbering starts at 1, and a blank hash
        // falls back to GENESIS.
        var nextSeq = lastAckedActionSeq.coerceAtLeast(0L) + 1L
        var previousHash = lastActionHash.trim().ifBlank { GENESIS_HASH }

        return pendingActions.map { action ->
            val actionHash = Hashing.sha256Hex(
                listOf(
                    nextSeq.toString(),
                    action.actionType,
                    action.occurredAtEpochMs.toString(),
                    previousHash,
                    action.canonicalPayload
                ).joinToString("|").encodeToByteArray()
            )
            // The stored signature is carried over unchanged, even though seq, prevHash and
            // actionHash may differ from the recorded values.
            val chainedAction = SignedAction(
                seq = nextSeq,
                actionType = action.actionType,
                canonicalPayload = action.canonicalPayload,
                occurredAtEpochMs = action.occurredAtEpochMs,
                prevHash = previousHash,
                actionHash = actionHash,
                signature = action.signature
            )
            nextSeq += 1L
            previousHash = actionHash
            chainedAction
        }
    }

    fun acknowledgedLocalSeq(
        pendingActions: List<ActionJournalEntity>,
        previousAckedActionSeq: Long,
        previousActionHash: String,
        serverAckedActionSeq: Long,
        serverActionHash: String
    ): Long? {
        // For example, a previous ack of 5 and a server ack of 8 cover the first 3 pending
        // actions. A count of zero or less, or one larger than the pending list, returns null.
        val ackedActionCount = serverAckedActionSeq - previousAckedActionSeq
        if (ackedActionCount <= 0L || ackedActionCount > pendingActions.size.toLong()) {
            return null
        }

        val acknowledgedActions = pendingActions.take(ackedActionCount.toInt())
        val expectedChain = build(acknowledgedActions, previousAckedActionSeq, previousActionHash)
        val expectedServerHash = expectedChain.lastOrNull()?.actionHash ?: return null
        // Returns the local journal seq, not the renumbered upload seq, and only when the server
        // hash matches case-insensitively.
        return acknowledgedActions.lastOrNull()
            ?.takeIf { serverActionHash.equals(expectedServerHash, ignoreCase = true) }
            ?.seq
    }
}
