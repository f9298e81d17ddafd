/*
 * Pairs the remote side's battle snapshot with the resolution of that battle.
 */
package com.sysanor.offline.link

data class LanBattleHostResult(
    val remoteSnapshot: LanBattleSnapshot,
    val resolution: LanBattleResolution,
)
