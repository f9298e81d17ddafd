/*
 * Immutable UI state for a digivolution timer; required and remaining minutes are nullable, and
 * the other fields have defaults.
 */
package com.sysanor.offline.ui

data class DigivolutionClockUi(
    val elapsedMinutes: Long = 0L,
    val requiredMinutes: Long? = null,
    val remainingMinutes: Long? = null,
    val progress: Float = 0f,
    val paused: Boolean = false,
    val pausedReason: String = "",
    val ready: Boolean = false
)
