/*
 * Describes one partner sprite frame for the UI: its animation slot, timing, looping, file path
 * and sha256 string.
 */
package com.sysanor.offline.ui

data class PartnerSpriteFrameUi(
    val id: String,
    val animationType: String,
    val frameKey: String,
    val frameIndex: Int,
    val durationMs: Long,
    val isLooping: Boolean,
    val isSilhouette: Boolean,
    val relativePath: String,
    val sha256: String,
)
