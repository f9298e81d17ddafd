/*
 * Value holder for a normalized, hashed encounter seed and the family, series and difficulty
 * derived from it.
 */
package com.sysanor.offline.domain

data class EncounterSeedDescriptor(
    val normalizedSeed: String,
    val seedHash: String,
    val seedVersion: String,
    val family: EncounterFamily,
    val series: String,
    val difficulty: Int,
    val source: String,
)
