/*
 * One lifecycle event between two species slugs; tamer XP defaults to 0, sprite frames to empty.
 */
package com.sysanor.offline.ui

data class LifecycleCeremonyUi(
    val event: String,
    val fromSpeciesSlug: String,
    val toSpeciesSlug: String,
    val occurredAtEpochMs: Long,
    val tamerXpAwarded: Int = 0,
    val fromSpriteFrames: List<PartnerSpriteFrameUi> = emptyList(),
)
