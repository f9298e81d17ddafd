/*
 * Snapshot of a nearby battle: round, both sides' HP and MP, awaiting and finished flags, log and
 * status.
 */
package com.sysanor.offline.ui

data class NearbyBattleUi(
    val round: Int,
    val localHp: Int,
    val localMp: Int,
    val remoteHp: Int,
    val remoteMp: Int,
    val remoteSpeciesSlug: String,
    val remoteEndpointName: String,
    val awaitingAction: Boolean,
    val finished: Boolean,
    val combatLog: List<String>,
    val status: String,
)
