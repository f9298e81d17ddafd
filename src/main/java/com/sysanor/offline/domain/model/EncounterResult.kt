/*
 * Bundles one encounter's outcome: enemy, victory flag, HP/MP/XP/bits deltas, loot, seed details,
 * family, source, difficulty, rounds and combat log.
 */
package com.sysanor.offline.domain.model

/**
 * Only the first six fields are required; the rest default, with source "wild" and difficulty and
 * rounds 1.
 */
data class EncounterResult(
    val enemySlug: String,
    val victory: Boolean,
    val hpDelta: Int,
    val mpDelta: Int,
    val xpDelta: Int,
    val bitsDelta: Int,
    val lootDrops: List<EncounterLoot> = emptyList(),
    val seedHash: String = "",
    val seedVersion: String = "",
    val familyCode: String = "",
    val familyName: String = "",
    val source: String = "wild",
    val difficulty: Int = 1,
    val rounds: Int = 1,
    val combatLog: List<String> = emptyList()
)
