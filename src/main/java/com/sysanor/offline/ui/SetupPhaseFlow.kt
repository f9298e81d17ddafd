/*
 * A cold flow that maps each upstream UI state to its setup phase, by wrapping the downstream
 * collector.
 */
package com.sysanor.offline.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetupPhaseFlow(
    private val upstream: Flow<SysanorUiState>
) : Flow<MobileSetupPhase> {
    override suspend fun collect(collector: FlowCollector<MobileSetupPhase>) {
        upstream.collect(SetupPhaseMapCollector(collector))
    }
}
