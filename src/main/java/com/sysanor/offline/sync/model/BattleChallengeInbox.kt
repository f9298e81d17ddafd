/*
 * Holds incoming, outgoing and recent challenge summaries; every field has a default, so
 * BattleChallengeInbox() gives empty lists and time zero.
 */
package com.sysanor.offline.sync.model

data class BattleChallengeInbox(
    val incoming: List<BattleChallengeSummary> = emptyList(),
    val outgoing: List<BattleChallengeSummary> = emptyList(),
    val recent: List<BattleChallengeSummary> = emptyList(),
    val serverTimeEpochMs: Long = 0L
)
