/*
 * Declares the Room table attack_specs, one row per attack keyed by its string id, holding combat
 * numbers and whether it can be learned.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on ownerSlug speeds queries that filter attacks by owner.
 */
@Entity(
    tableName = "attack_specs",
    indices = [Index(value = ["ownerSlug"])],
)
data class AttackSpecEntity(
    @PrimaryKey val id: String,
    val attackSlug: String,
    val ownerSlug: String,
    val name: String,
    val element: String,
    val power: Int,
    val mpCost: Int,
    val accuracy: Int,
    val usableStage: String,
    val canLearn: Boolean,
)
