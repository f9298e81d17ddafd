/*
 * Immutable description of one wild entity: origin node, species, temperament, aggro and roam
 * radii, move interval, boss flag and sprite frames.
 */
package com.sysanor.offline.ui

data class AdventureWildUi(
    val id: String,
    val originNodeKey: String,
    val speciesSlug: String,
    val speciesName: String,
    val temperament: String,
    val aggroRadius: Int,
    val roamRadius: Int,
    val moveEveryTicks: Int,
    val isBoss: Boolean,
    val spriteFrames: List<PartnerSpriteFrameUi> = emptyList()
)
