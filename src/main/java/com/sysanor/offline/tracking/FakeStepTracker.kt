/*
 * Keeps the step count in memory and changes it only through addSteps; start and stop do nothing,
 * and the total never drops below zero.
 */
package com.sysanor.offline.tracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FakeStepTracker : StepTracker {
    private val state = MutableStateFlow(0)
    override val stepsToday: StateFlow<Int> = state

    override fun start() = Unit

    override fun stop() = Unit

    fun addSteps(delta: Int) {
        state.value = (state.value + delta).coerceAtLeast(0)
    }
}
