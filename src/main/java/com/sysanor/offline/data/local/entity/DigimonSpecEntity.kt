/*
 * Declares the Room table digimon_specs, one row per slug, holding base stats and a signature
 * attack slug.
 */
package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Evolution targets are kept together in a single JSON text column.
 */
@Entity(tableName = "digimon_specs")
data class DigimonSpecEntity(
    @PrimaryKey val slug: String,
    val name: String,
    val stage: String,
    val family: String,
    val type: String,
    val signatureAttackSlug: String,
    val baseHp: Int,
    val baseMp: Int,
    val baseOffense: Int,
    val baseDefense: Int,
    val baseSpeed: Int,
    val baseBrains: Int,
    val evolutionTargetsJson: String,
    val updatedAtEpochMs: Long,
    val spritePackVersion: String,
)
