/*
 * Picks the ordered frame list for a partner sprite from its state. Death, sleep, and sickness or
 * zero hp each map to a fixed list of animation names; otherwise a preferred animation or
 * happiness decides. The first name with matching frames wins, and frames are sorted by frameIndex
 * then id. If no name matches, the alphabetically first non-silhouette animation group is used,
 * and after that all frames.
 */
package com.sysanor.offline.ui

object PartnerSpriteSelector {

    fun select(
        frames: List<PartnerSpriteFrameUi>,
        isAsleep: Boolean,
        isDead: Boolean,
        sick: Int,
        hp: Int,
        happiness: Int,
        preferredAnimation: String? = null,
    ): List<PartnerSpriteFrameUi> {
        if (frames.isEmpty()) {
            return emptyList()
        }

        // Death is checked before sleep, and sleep before sickness, so a dead sleeping partner
        // still shows its silhouette.
        val priority = when {
            isDead -> listOf("silhouette")
            isAsleep -> listOf("sleep", "tired", "idle", "walk")
            sick > 0 || hp <= 0 -> listOf("injured", "sad", "idle", "walk")
            else -> buildList {
                // An explicit preferred animation takes precedence over the happiness-based choice
                preferredAnimation?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
                // Example: happiness 85 with no preferred animation gives happy, idle, walk, while
                // a preferred "dance" gives dance, idle, walk whatever the happiness.
                if (preferredAnimation.isNullOrBlank() && happiness >= 70) {
                    add("happy")
                }
                add("idle")
                add("walk")
            }
        }

        priority.forEach { animationType ->
            val selected = frames
                .filter { frame ->
                    frame.animationType.equals(animationType, ignoreCase = true) ||
                        (animationType == "silhouette" && frame.isSilhouette)
                }
                .sortedWith(compareBy(PartnerSpriteFrameUi::frameIndex, PartnerSpriteFrameUi::id))
            if (selected.isNotEmpty()) {
                return if (animationType == "silhouette") {
                    // Only one silhouette frame is kept, so the dead sprite does not animate.
                    selected.take(1)
                } else {
                    selected
                }
            }
        }

        // Animation names are grouped case-insensitively and sorted, so with "Run" and "bounce"
        // frames the "bounce" group is returned.
        val fallback = frames
            .filterNot { it.isSilhouette }
            .groupBy { it.animationType.lowercase() }
            .toSortedMap()
            .values
            .firstOrNull()
        if (fallback != null) {
            return fallback.sortedWith(compareBy(PartnerSpriteFrameUi::frameIndex, PartnerSpriteFrameUi::id))
        }

        return frames.sortedWith(compareBy(PartnerSpriteFrameUi::frameIndex, PartnerSpriteFrameUi::id))
    }
}
