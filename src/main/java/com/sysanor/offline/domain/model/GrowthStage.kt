/*
 * Declares seven growth stages, with ordinals rising from DIGITAMA to MEGA.
 */
package com.sysanor.offline.domain.model

enum class GrowthStage {
    DIGITAMA,
    FRESH,
    IN_TRAINING,
    ROOKIE,
    CHAMPION,
    ULTIMATE,
    MEGA
}
