/*
 * Holds one manifest content pack: its version, an optional generation time, a payload flag, and
 * four counts beside four lists of digimon, attack, evolution and sprite entries.
 */
package com.sysanor.offline.sync.model

/**
 * Every field has a default, so an absent value becomes empty, null, false or zero; the counts are
 * separate fields, not computed from the lists.
 */
data class ManifestContentPack(
    val version: String = "",
    val generatedAtEpochMs: Long? = null,
    val hasPayload: Boolean = false,
    val digimonCount: Int = 0,
    val attackSpecCount: Int = 0,
    val evolutionEdgeCount: Int = 0,
    val spriteAssetCount: Int = 0,
    val digimon: List<DigimonSpecPayload> = emptyList(),
    val attackSpecs: List<AttackSpecPayload> = emptyList(),
    val evolutionEdges: List<EvolutionEdgePayload> = emptyList(),
    val spriteAssets: List<SpriteAssetPayload> = emptyList(),
)
