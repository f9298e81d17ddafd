/*
 * Describes one sprite animation frame file, with its timing flags and where and how big it is on
 * disk.
 */
package com.sysanor.offline.sync.model

/**
 * Unset frames default to index 0, 350 ms, looping and not silhouette, while path, SHA-256 hash
 * and byte size must always be given.
 */
data class SpriteAssetPayload(
    val id: String,
    val digimonSlug: String,
    val animationType: String,
    val frameKey: String = "",
    val frameIndex: Int = 0,
    val durationMs: Long = 350L,
    val isLooping: Boolean = true,
    val isSilhouette: Boolean = false,
    val relativePath: String,
    val sha256: String,
    val byteSize: Long,
)
