/*
 * Display data for one party member, with sprite frames defaulting to none.
 */
package com.sysanor.offline.ui

data class AdventurePartyMemberUi(
    val id: Long,
    val speciesSlug: String,
    val name: String,
    val role: String,
    val spriteFrames: List<PartnerSpriteFrameUi> = emptyList()
)
