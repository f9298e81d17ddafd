package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local adventure state of one account.
 */
@Entity(tableName = "adventure_progress")
data class AdventureProgressEntity(
    @PrimaryKey val accountId: String,
    val enabled: Boolean = true,
    val routeCode: String = "DR",
    val adventureSteps: Long = 0L,
    val nextEncounterAt: Long = 500L,
    val encounterCount: Int = 0,
    val victoryCount: Int = 0,
    val streak: Int = 0,
    val pendingSeed: String = "",
    val lastSeedHash: String = "",
    val discoveredFamiliesJson: String = "[]",
    val runSeed: String = "",
    val runStatus: String = "active",
    val floor: Int = 1,
    val maxFloor: Int = 6,
    val nodeX: Int = 0,
    val nodeY: Int = 4,
    val supplies: Int = 4,
    val threat: Int = 0,
    val dataShards: Int = 0,
    val securityKeys: Int = 0,
    val score: Int = 0,
    val movementEnergy: Int = 3,
    val resolvedNodesJson: String = "[]",
    val relicsJson: String = "[]",
    val pendingNodeKey: String = "",
    val pendingNodeType: String = "",
    val pendingChoicesJson: String = "[]",
    val revision: Int = 0,
    val updatedAtEpochMs: Long = 0L,
)
