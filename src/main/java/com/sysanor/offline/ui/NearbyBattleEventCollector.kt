/*
 * Forwards each nearby battle event from a flow to the view model's handler, one at a time as the
 * flow emits.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.link.NearbyBattleEvent

import kotlinx.coroutines.flow.FlowCollector

internal class NearbyBattleEventCollector(
    private val model: SysanorViewModel
) : FlowCollector<NearbyBattleEvent> {
    override suspend fun emit(value: NearbyBattleEvent) {
        model.handleNearbyBattleEvent(value)
    }
}
