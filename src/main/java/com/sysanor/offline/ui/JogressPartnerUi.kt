/*
 * Immutable partner row whose loaded, asleep and dead flags are separate booleans, so any
 * combination of them can be stored.
 */
package com.sysanor.offline.ui

data class JogressPartnerUi(
    val id: Long,
    val speciesSlug: String,
    val speciesName: String,
    val nickname: String,
    val stage: String,
    val attribute: String,
    val level: Int,
    val isLoaded: Boolean,
    val isAsleep: Boolean,
    val isDead: Boolean,
)
