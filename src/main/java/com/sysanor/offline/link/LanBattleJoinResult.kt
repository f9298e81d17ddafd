/*
 * Holds the same pair as the host result: remote snapshot plus resolution.
 */
package com.sysanor.offline.link

data class LanBattleJoinResult(
    val remoteSnapshot: LanBattleSnapshot,
    val resolution: LanBattleResolution,
)
