/*
 * Holds one creature spec as an immutable value, with its evolution targets kept as raw JSON text.
 */
package com.sysanor.offline.sync.model

/**
 * evolutionTargetsJson defaults to an empty JSON array.
 */
data class DigimonSpecPayload(
    val slug: String,
    val name: String,
    val stage: String,
    val family: String,
    val type: String,
    val baseHp: Int,
    val baseMp: Int,
    val baseOffense: Int,
    val baseDefense: Int,
    val baseSpeed: Int,
    val baseBrains: Int,
    val signatureAttackSlug: String,
    val evolutionTargetsJson: String = "[]",
)
