package com.sysanor.offline.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per digimonSlug and frameKey pair, even when ids differ.
 */
@Entity(
    tableName = "sprite_assets",
    indices = [
        Index(value = ["digimonSlug", "frameKey"], unique = true),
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
