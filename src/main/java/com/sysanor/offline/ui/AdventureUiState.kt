/*
 * Holds one immutable snapshot of the adventure screen, with defaults for a fresh run; as a data
 * class it gets value equality and copy() for changing single fields while keeping the rest.
 */
package com.sysanor.offline.ui

/**
 * By default a run starts on floor 1 of 6 with 4 supplies, 3 movement energy, zero steps and the
 * next encounter due at 500 steps; the 10 by 9 map size implies 90 cells, though mapTiles starts
 * empty.
 */
data class AdventureUiState(
    val enabled: Boolean = true,
    val routeCode: String = "DR",
    val routeName: String = "Dragon's Roar",
    val steps: Long = 0,
    val nextEncounterAt: Long = 500,
    val encounterCount: Int = 0,
    val victoryCount: Int = 0,
    val streak: Int = 0,
    val pendingSeed: String = "",
    val pendingEnemySlug: String = "",
    val pendingEnemyName: String = "",
    val pendingFamilyName: String = "",
    val pendingDifficulty: Int = 0,
    val discoveredFamilies: List<String> = emptyList(),
    val runSeedHash: String = "",
    val runStatus: String = "active",
    val biomeName: String = "Dragon Highlands",
    val floor: Int = 1,
    val maxFloor: Int = 6,
    val supplies: Int = 4,
    val threat: Int = 0,
    val dataShards: Int = 0,
    val securityKeys: Int = 0,
    val score: Int = 0,
    val movementEnergy: Int = 3,
    val currentNodeKey: String = "0:4",
    val pendingNodeKey: String = "",
    val pendingNodeType: String = "",
    val pendingChoices: List<AdventureChoiceUi> = emptyList(),
    val relics: List<String> = emptyList(),
    val mapWidth: Int = 10,
    val mapHeight: Int = 9,
    val mapTiles: List<AdventureTileUi> = emptyList(),
    val wildDigimon: List<AdventureWildUi> = emptyList(),
    val partyMembers: List<AdventurePartyMemberUi> = emptyList()
)
