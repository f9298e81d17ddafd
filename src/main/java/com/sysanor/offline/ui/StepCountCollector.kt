/*
 * Turns the tracker's running step count for today into positive step deltas and applies them to
 * the view model, doing nothing while the step tracker is a FakeStepTracker.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.tracking.FakeStepTracker

import kotlinx.coroutines.flow.FlowCollector

internal class StepCountCollector(
    private val model: SysanorViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        with(model) {
            if (AppContainer.stepTracker is FakeStepTracker) return
            val previous = lastTrackedStepsToday
            lastTrackedStepsToday = value
            // The first reading only sets the baseline, and no steps are applied.
            if (previous == null) return@with
            val delta = value - previous
            // Readings that drop or stay the same apply nothing; for example, 1200 followed by
            // 1000 gives -200, which is skipped, though the baseline still moves to 1000.
            if (delta > 0) {
                applyStepDelta(delta, journalImmediately = false, source = "tracker")
            }
        }
    }
}
