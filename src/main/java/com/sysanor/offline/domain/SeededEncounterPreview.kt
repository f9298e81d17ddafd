/*
 * Describes a seed's chosen enemy before the fight is resolved.
 */
package com.sysanor.offline.domain

data class SeededEncounterPreview(
    val descriptor: EncounterSeedDescriptor,
    val enemySlug: String,
    val enemyName: String,
)
