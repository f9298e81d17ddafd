/*
 * Holds one clock reading: elapsed, required and remaining minutes, progress, pause state with
 * reason, and readiness.
 */
package com.sysanor.offline.domain

data class DigivolutionClockSummary(
    val elapsedMinutes: Long,
    val requiredMinutes: Long?,
    val remainingMinutes: Long?,
    val progress: Float,
    val isPaused: Boolean,
    val pausedReason: String?,
    val isReady: Boolean,
)
