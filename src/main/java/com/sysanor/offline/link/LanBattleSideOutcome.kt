/*
 * One side's battle result: whether it won and its HP and MP losses.
 */
package com.sysanor.offline.link

data class LanBattleSideOutcome(
    val victory: Boolean,
    val hpLoss: Int,
    val mpLoss: Int,
)
