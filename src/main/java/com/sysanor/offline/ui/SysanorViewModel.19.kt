package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.notifications.SysanorNotificationCenter
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of the SysanorViewModel class. It holds the code that applies step
// deltas and advances the foreground virtual pet clock. The members below are declared
// elsewhere in the class and are used here:
//   private suspend fun advanceAdventureSteps(accountId: String, steps: Int): AdventureProgressEntity
//   private fun adventureProgressPayload(progress: AdventureProgressEntity): Map<String, Any?>
//   private suspend fun appendAction(type: String, payload: Map<String, Any?>, flag: Boolean = false)
//   private fun scheduleAutomaticSync()
//   private suspend fun refreshSyncMeta(accountId: String)
//   private suspend fun maybeAutoDigivolve(partner: PartnerState)
//   fun pushLog(message: String)
class SysanorViewModel : ViewModel() {
    private val vpetEngine = VpetEngine()
    internal val strings = AndroidStringResolver(AppContainer.applicationContext())
    internal val _ui = MutableStateFlow(SysanorUiState())
    /**
     * Counts tracked steps already applied to the partner but not yet journaled. It is held only
     * in this instance.
     */
    private var pendingTrackedStepJournal = 0

    internal suspend fun applyStepDelta(steps: Int, journalImmediately: Boolean, source: String) {
        if (steps <= 0) return
        val accountId = _ui.value.activeAccountId
        if (_ui.value.setupPhase != MobileSetupPhase.READY || accountId.isBlank()) return
        val lease = AppContainer.database.deviceLeaseDao().activeLease() ?: return
        // Steps are dropped, not queued, unless this device's active lease belongs to the active
        // account.
        if (lease.accountId != accountId) return
        val current = _ui.value.partner
        // Zero elapsed minutes means only steps are applied and the pet's clock does not move.
        val next = vpetEngine.tick(current, elapsedMinutes = 0L, incomingSteps = steps)
        AppContainer.partnerRepository.save(next)
        val adventure = advanceAdventureSteps(accountId, steps)
        if (journalImmediately) {
            appendAction(
                "steps.add",
                mapOf(
                    "steps" to steps,
                    "partner_id" to next.id,
                    "total_steps" to next.totalSteps,
                    "source" to source,
                    "adventure" to adventureProgressPayload(adventure),
                ),
            )
        } else {
            // Tracked steps are journaled in batches once at least 50 have accumulated.
            pendingTrackedStepJournal += steps
            // Steps from several calls are journaled as one entry. For example, 30 then 25 tracked
            // steps give one "steps.add" with 55 steps. That entry carries the partner, adventure
            // and source from the call that crosses 50.
            if (pendingTrackedStepJournal >= 50) {
                val flushSteps = pendingTrackedStepJournal
                // The counter is reset before appendAction suspends, so steps arriving meanwhile
                // start the next batch instead of being counted twice.
                pendingTrackedStepJournal = 0
                appendAction(
                    "steps.add",
                    mapOf(
                        "steps" to flushSteps,
                        "partner_id" to next.id,
                        "total_steps" to next.totalSteps,
                        "source" to source,
                        "adventure" to adventureProgressPayload(adventure),
                    ),
                )
            } else {
                // Below the threshold no entry is written, but sync metadata is still refreshed.
                refreshSyncMeta(_ui.value.activeAccountId)
            }
        }
        if (journalImmediately) {
            pushLog(strings.get(R.string.vm_walked_steps, steps))
        }
        maybeAutoDigivolve(next)
    }

    private suspend fun advanceForegroundVpetClock() {
        val state = _ui.value
        val accountId = state.activeAccountId.trim()
        if (state.setupPhase != MobileSetupPhase.READY || accountId.isBlank()) return
        val lease = AppContainer.database.deviceLeaseDao().activeLease() ?: return
        if (lease.accountId != accountId) return

        val now = System.currentTimeMillis()
        val elapsedMinutes = AppContainer.vpetClockStore.claimElapsedMinutes(accountId, now)
        // Zero or negative means no time is claimed, so nothing is ticked or saved.
        if (elapsedMinutes <= 0L) return

        val current = _ui.value.partner
        val next = vpetEngine.tick(current, elapsedMinutes = elapsedMinutes, incomingSteps = 0, nowEpochMs = now)
        AppContainer.partnerRepository.save(next)
        SysanorNotificationCenter.notifyPartnerNeeds(AppContainer.applicationContext(), next)

        // Journal minutes can be zero even after a tick. Then no entry is written and no sync is
        // scheduled.
        val journalMinutes = AppContainer.vpetClockStore.accrueJournalMinutes(accountId, elapsedMinutes, false)
        if (journalMinutes > 0L) {
            AppContainer.actionJournalRecorder.record(
                "tick.foreground",
                mapOf(
                    "minutes" to journalMinutes,
                    "partner_id" to next.id,
                    "age_minutes" to next.ageMinutes,
                    "waste_count" to next.wasteCount,
                    "care_call_reason" to next.careCallReason,
                    "lights_on" to next.lightsOn,
                    "scheduled_sleep" to next.scheduledSleep,
                ),
            )
            refreshSyncMeta(accountId)
            scheduleAutomaticSync()
        }

        maybeAutoDigivolve(next)
    }

}
