/*
 * Turns a partner's stage and age into growth timing: requiredMinutes gives the minutes each stage
 * needs, and summarize derives remaining time, progress, pause state and readiness from it.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState

object DigivolutionClock {
    /**
     * MEGA has no next stage, so summarize reports progress 1 and readiness stays false.
     */
    fun requiredMinutes(stage: GrowthStage): Long? = when (stage) {
        GrowthStage.DIGITAMA -> 1L
        GrowthStage.FRESH -> 60L
        GrowthStage.IN_TRAINING -> 8L * 60L
        GrowthStage.ROOKIE -> 24L * 60L
        GrowthStage.CHAMPION -> 48L * 60L
        GrowthStage.ULTIMATE -> 72L * 60L
        GrowthStage.MEGA -> null
    }

    fun summarize(state: PartnerState): DigivolutionClockSummary {
        val elapsed = state.ageMinutes.coerceAtLeast(0L)
        val required = requiredMinutes(state.stage)
        val pauseReason = when {
            state.isDead -> "Partner is down"
            state.isAsleep -> "Sleeping"
            else -> null
        }
        // For example, ROOKIE needs 1440 minutes, so an age of 1000 leaves 440, and an age of 2000
        // clamps to 0.
        val remaining = required?.let { (it - elapsed).coerceAtLeast(0L) }
        val progress = if (required == null || required <= 0L) {
            1f
        } else {
            (elapsed.toDouble() / required.toDouble()).coerceIn(0.0, 1.0).toFloat()
        }
        return DigivolutionClockSummary(
            elapsed,
            required,
            remaining,
            progress,
            pauseReason != null,
            pauseReason,
            required != null && remaining == 0L && pauseReason == null,
        )
    }
}
