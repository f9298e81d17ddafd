/*
 * Applies each emitted partner state to the view model's UI state. When the partner has an unseen
 * lifecycle event, it builds a ceremony for the UI from that event. It then stores the partner and
 * the summarized digivolution clock in one copy of the state. Partner sprites are refreshed for
 * the new species only after that copy.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.model.PartnerState

import kotlinx.coroutines.flow.FlowCollector

internal class PartnerStateCollector(
    private val model: SysanorViewModel
) : FlowCollector<PartnerState> {
    override suspend fun emit(value: PartnerState) {
        with(model) {
            val partner = value
            // Null when there is no unseen event, so the copy below also clears any pending
            // ceremony; negative XP is shown as zero, e.g. -5 becomes 0.
            val lifecycleCeremony = partner.takeIf { it.hasUnseenLifecycleEvent }?.let { lifecycle ->
                LifecycleCeremonyUi(
                    event = lifecycle.lastLifecycleEvent,
                    fromSpeciesSlug = lifecycle.lastLifecycleFromSpeciesSlug,
                    toSpeciesSlug = lifecycle.speciesSlug,
                    occurredAtEpochMs = lifecycle.lastLifecycleAtEpochMs,
                    tamerXpAwarded = lifecycle.lastLifecycleTamerXp.coerceAtLeast(0),
                    fromSpriteFrames = adventureFramesForSpecies(lifecycle.lastLifecycleFromSpeciesSlug)
                )
            }
            _ui.value = _ui.value.copy(
                partner = partner,
                digivolutionClock = DigivolutionClock.summarize(partner).toUi(),
                pendingLifecycleCeremony = lifecycleCeremony
            )
            refreshPartnerSprites(speciesSlug = partner.speciesSlug)
        }
    }
}
