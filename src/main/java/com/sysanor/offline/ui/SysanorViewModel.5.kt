package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.tracking.FakeStepTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(
    private val lanBattleLink: LanBattleLink,
    private val strings: AndroidStringResolver,
    private val _ui: MutableStateFlow<SysanorUiState>,
) : ViewModel() {
    private var pendingPortableEncounter: PortableEncounterPayload? = null

    fun movePartnerStorage(partnerId: Long, loadToSysanor: Boolean) {
        // Non-positive ids are ignored without queuing or logging.
        if (partnerId <= 0L) return
        
        viewModelScope.launch {
            val action = if (loadToSysanor) "storage.load" else "storage.unload"
            appendAction(action, mapOf("partner_id" to partnerId))
            pushLog(strings.get(if (loadToSysanor) R.string.vm_storage_load_queued else R.string.vm_storage_unload_queued))
        }
    }

    fun acknowledgeLifecycleCeremony() {
        viewModelScope.launch {
            val partner = _ui.value.partner

            if (!partner.hasUnseenLifecycleEvent) {
                _ui.value = _ui.value.copy()
                return@launch
            }

            val acknowledgedPartner = partner.copy(
                lastLifecycleAtEpochMs = partner.lastLifecycleAtEpochMs,
            )
            // The partner is saved before the acknowledgement is journaled.
            AppContainer.partnerRepository.save(acknowledgedPartner)

            // Offline-generated lifecycle keys are not journaled.
            if (partner.lastLifecycleKey.isNotBlank() && !partner.lastLifecycleKey.startsWith("offline:")) {
                AppContainer.actionJournalRecorder.record(
                    "lifecycle.presentation_ack",
                    mapOf(
                        "partner_id" to partner.id,
                        "sequence_key" to partner.lastLifecycleKey,
                    ),
                )
            }
        }
    }

    fun addSteps(steps: Int) {
        if (steps <= 0) return

        val tracker = AppContainer.stepTracker
        // Only a FakeStepTracker is fed the steps directly. The delta is applied and journaled
        // whatever the tracker.
        if (tracker is FakeStepTracker) {
            tracker.addSteps(steps)
        }

        viewModelScope.launch {
            applyStepDelta(steps, journalImmediately = true, source = "manual")
        }
    }

    fun runEncounterNow() {
        viewModelScope.launch {
            // A blank account id falls back to "offline", e.g. "WILD:offline:1200:<current
            // millis>". The timestamp makes repeated runs at the same step count give different
            // seeds.
            val seed = "WILD:${_ui.value.activeAccountId.ifBlank { "offline" }}:${_ui.value.partner.totalSteps}:${System.currentTimeMillis()}"
            // Failures are reported through the log instead of escaping the coroutine.
            runCatching {
                runEncounter(
                    _ui.value.partner,
                    seed,
                    "wild",
                )
            }.onFailure { encounterError ->
                pushLog(strings.get(R.string.vm_pve_unavailable, friendlyEncounterError(encounterError)))
            }
        }
    }

    /**
     * Formats are tried in a fixed order: portable encounter payload, local link code, LAN invite.
     * Any other non-blank text becomes the seed of a scanner encounter.
     */
    fun handleBattleScan(rawValue: String) {
        val payload = rawValue.trim()
        if (payload.isBlank()) {
            pushLog(strings.get(R.string.vm_scanned_battle_empty))
        } else {
            val portablePayload = try {
                PortableEncounterParser.parseOrNull(payload)
            } catch (error: IllegalArgumentException) {
                pushLog(strings.get(R.string.vm_encounter_link_rejected, error.message ?: strings.get(R.string.vm_invalid_signal)))
                return
            }
            if (portablePayload != null) {
                queuePortableEncounter(portablePayload)
            } else if (decodeLocalLinkCode(payload) != null) {
                runLocalLinkBattle(payload)
            } else if (lanBattleLink.isValidInvite(payload)) {
                joinLanBattle(payload)
            } else {
                viewModelScope.launch {
                    runCatching {
                        runEncounter(
                            _ui.value.partner,
                            payload,
                            "scanner",
                        )
                    }.onFailure { encounterError ->
                        pushLog(strings.get(R.string.vm_encounter_scan_failed, encounterError.message ?: strings.get(R.string.vm_invalid_code)))
                    }
                }
            }
        }
    }

    fun handlePortableEncounterLink(rawValue: String) {
        val portablePayload = try {
            PortableEncounterParser.parseOrNull(rawValue)
        } catch (error: IllegalArgumentException) {
            pushLog(strings.get(R.string.vm_encounter_link_rejected, error.message ?: strings.get(R.string.vm_invalid_signal)))
            return
        } ?: run {
            pushLog(strings.get(R.string.vm_encounter_link_unrecognized))
            return
        }

        queuePortableEncounter(portablePayload)
    }

    private fun queuePortableEncounter(payload: PortableEncounterPayload) {
        // Only one portable encounter is held, and a newer one replaces any not yet resolved.
        pendingPortableEncounter = payload
        // Before setup reaches READY the encounter is only kept and logged. It is resolved at once
        // only when setup is READY.
        if (_ui.value.setupPhase != MobileSetupPhase.READY) {
            pushLog(strings.get(R.string.vm_encounter_signal_queued, payload.enemySlug))
        } else {
            resolvePendingPortableEncounter()
        }
    }

}
