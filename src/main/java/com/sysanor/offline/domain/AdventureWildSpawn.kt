/*
 * Fixed settings for one wild spawn: origin tile key, temperament, radii, move interval and boss
 * flag.
 */
package com.sysanor.offline.domain

data class AdventureWildSpawn(
    val id: String,
    val originKey: String,
    val encounterSeed: String,
    val temperament: AdventureWildTemperament,
    val aggroRadius: Int,
    val roamRadius: Int,
    val moveEveryTicks: Int,
    val isBoss: Boolean,
)
