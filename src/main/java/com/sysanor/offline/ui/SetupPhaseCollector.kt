/*
 * Resolves a pending portable encounter on every READY emission, repeats included, and ignores all
 * other setup phases.
 */
package com.sysanor.offline.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SetupPhaseCollector(
    private val model: SysanorViewModel
) : FlowCollector<MobileSetupPhase> {
    override suspend fun emit(value: MobileSetupPhase) {
        with(model) {
            if (value == MobileSetupPhase.READY) {
                resolvePendingPortableEncounter()
            }
        }
    }
}
