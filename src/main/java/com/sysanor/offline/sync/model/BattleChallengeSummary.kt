/*
 * Carries one battle challenge as an immutable value, with its optional timestamps held as epoch
 * milliseconds.
 */
package com.sysanor.offline.sync.model

/**
 * Only the first four fields are required; ids and times default to null, the three flags to
 * false, and resultJson to an empty JSON object.
 */
data class BattleChallengeSummary(
    val challengeId: Long,
    val status: String,
    val mode: String,
    val note: String,
    val decisionDueAtEpochMs: Long? = null,
    val acceptedAtEpochMs: Long? = null,
    val resolvedAtEpochMs: Long? = null,
    val challengerId: Long? = null,
    val challengerName: String = "",
    val challengedId: Long? = null,
    val challengedName: String = "",
    val roomId: Long? = null,
    val roomCode: String = "",
    val roomStatus: String = "",
    val canRespond: Boolean = false,
    val isIncoming: Boolean = false,
    val isOutgoing: Boolean = false,
    val resultJson: String = "{}"
)
