/*
 * Contract for a step source that can be started and stopped, exposing today's count.
 */
package com.sysanor.offline.tracking

import kotlinx.coroutines.flow.StateFlow

interface StepTracker {
    val stepsToday: StateFlow<Int>
    fun start()
    fun stop()
}
