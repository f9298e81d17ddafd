/*
 * Records one battle's winner and both sides' HP and MP losses from the host's view; each outcome
 * method projects this onto one side, and since the client's victory is the negation of hostWon,
 * exactly one side wins.
 */
package com.sysanor.offline.link

data class LanBattleResolution(
    val hostWon: Boolean,
    val hostHpLoss: Int,
    val hostMpLoss: Int,
    val clientHpLoss: Int,
    val clientMpLoss: Int,
) {
    fun hostOutcome(): LanBattleSideOutcome = LanBattleSideOutcome(
        victory = hostWon,
        hpLoss = hostHpLoss,
        mpLoss = hostMpLoss,
    )

    fun clientOutcome(): LanBattleSideOutcome = LanBattleSideOutcome(
        victory = !hostWon,
        hpLoss = clientHpLoss,
        mpLoss = clientMpLoss,
    )
}
