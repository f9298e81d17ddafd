/*
 * Passes only the setup phase of each received UI state on to the wrapped collector, without
 * dropping repeats.
 */
package com.sysanor.offline.ui

import kotlinx.coroutines.flow.FlowCollector

class SetupPhaseMapCollector(
    private val collector: FlowCollector<MobileSetupPhase>
) : FlowCollector<SysanorUiState> {
    override suspend fun emit(value: SysanorUiState) {
        collector.emit(value.setupPhase)
    }
}
