/*
 * Value holder for one battle round from the local side, holding both fighters' health, mana,
 * combat log and status text.
 */
package com.sysanor.offline.link

data class NearbyBattleRoundUpdate(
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
