/*
 * Plain value record of one fighter's species slug, four stats, HP and MP.
 */
package com.sysanor.offline.link

data class LanBattleSnapshot(
    val speciesSlug: String,
    val offense: Int,
    val defense: Int,
    val speed: Int,
    val brains: Int,
    val hp: Int,
    val mp: Int,
)
