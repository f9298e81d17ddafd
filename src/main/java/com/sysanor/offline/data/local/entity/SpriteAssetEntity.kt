package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on digimonSlug serves per-species lookups; frames are told apart by id alone.
 */
@Entity(
    tableName = "sprite_assets",
    indices = [
        Index(value = ["digimonSlug"]),
    ],
)
data class SpriteAssetEntity(
    @PrimaryKey val id: String,
    val digimonSlug: String,
    val animationType: String,
    val frameKey: String,
    val frameIndex: Int,
    val durationMs: Long,
    val isLooping: Boolean,
    val isSilhouette: Boolean,
    val relativePath: String,
    val sha256: String,
    val byteSize: Long,
)
