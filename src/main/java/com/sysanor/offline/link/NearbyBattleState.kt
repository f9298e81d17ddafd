/*
 * Battle state tracked by host and client roles, where charges default to zero and the winner
 * stays null until set.
 */
package com.sysanor.offline.link

data class NearbyBattleState(
    val round: Int,
    val hostHp: Int,
    val hostMp: Int,
    val clientHp: Int,
    val clientMp: Int,
    val hostCharge: Int = 0,
    val clientCharge: Int = 0,
    val finished: Boolean = false,
    val hostWon: Boolean? = null,
    val combatLog: List<String> = emptyList(),
)
