package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.notifications.SysanorNotificationCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel : ViewModel() {
    internal val strings = AndroidStringResolver(AppContainer.applicationContext())
    private val vpetEngine = VpetEngine()
    internal val _ui = MutableStateFlow(SysanorUiState())

    fun applyCare(action: CareAction) {
        // A second FEED is ignored while a meal is still pending, so meals never stack. The check
        // runs before launching, against the state at call time.
        if (action == CareAction.FEED && _ui.value.pendingConsumption != null) {
            return
        }
        viewModelScope.launch {
            // The partner is read inside the coroutine, so this is the state when the job runs,
            // not when it was queued.
            val current = _ui.value.partner
            // Sleep blocks only training and battle. Feeding, cleaning, waking and the rest still
            // go through.
            if (current.isAsleep && action in setOf(
                    CareAction.TRAIN_OFFENSE,
                    CareAction.TRAIN_DEFENSE,
                    CareAction.TRAIN_SPEED,
                    CareAction.TRAIN_BRAINS,
                    CareAction.BATTLE
                )
            ) {
                pushLog(strings.get(R.string.vm_wake_before_training))
                return@launch
            }
            val next = vpetEngine.applyCareAction(current, action)
            // The result is saved before notifying, logging or digivolving, so those steps all see
            // the persisted partner.
            AppContainer.partnerRepository.save(next)
            SysanorNotificationCenter.notifyPartnerNeeds(AppContainer.applicationContext(), next)
            appendAction(
                "care.${action.name.lowercase()}",
                mapOf(
                    "partner_id" to next.id,
                    "stage" to next.stage.name,
                    "hunger" to next.hunger,
                    "energy" to next.energy,
                    "virus" to next.virus
                    ,
                    "hp" to next.hp,
                    "waste_count" to next.wasteCount,
                    "care_call_reason" to next.careCallReason,
                    "lights_on" to next.lightsOn
                )
            )
            pushLog(strings.get(R.string.vm_care_action, localizedCareAction(action)))
            if (action == CareAction.FEED) {
                queueConsumption(
                    key = "standard-meal",
                    title = strings.get(R.string.vm_standard_meal),
                    category = "food",
                    image = "images/Menu/meat.png"
                )
            }
            // This `when` is an argument, so it must cover every CareAction. A new action will not
            // compile until it has an animation.
            playSpriteAnimation(
                when (action) {
                    CareAction.FEED -> "eat"
                    CareAction.TRAIN_OFFENSE,
                    CareAction.TRAIN_DEFENSE,
                    CareAction.TRAIN_SPEED,
                    CareAction.TRAIN_BRAINS,
                    CareAction.BATTLE -> "attack"
                    CareAction.SCOLD -> "angry"
                    CareAction.PRAISE,
                    CareAction.CLEAN,
                    CareAction.WAKE -> "happy"
                    CareAction.SLEEP -> "sleep"
                }
            )
            maybeAutoDigivolve(next)
        }
    }

    fun checkDigivolution() {
        viewModelScope.launch {
            val state = _ui.value.partner
            val clock = DigivolutionClock.summarize(state)
            if (clock.isPaused) {
                pushLog(strings.get(R.string.vm_clock_paused, clock.pausedReason ?: strings.get(R.string.common_unknown)))
                return@launch
            }
            if (clock.requiredMinutes == null) {
                pushLog(strings.get(R.string.vm_no_later_clock_stage, localizedGrowthStage(state.stage)))
                return@launch
            }
            // A null remainingMinutes counts as 0, meaning ready.
            if ((clock.remainingMinutes ?: 0L) > 0L) {
                pushLog(strings.get(R.string.vm_clock_more_minutes, clock.remainingMinutes ?: 0L))
                return@launch
            }

            // The slug is compared against the repository's partner after the attempt. If it is
            // unchanged, time was up but no route fired.
            val before = state.speciesSlug
            maybeAutoDigivolve(state)
            if (AppContainer.partnerRepository.partner.value.speciesSlug == before) {
                pushLog(strings.get(R.string.vm_clock_ready_routes))
            }
        }
    }

    fun registerJogressBackup(partnerId: Long) {
        // Non-positive ids are dropped silently, with no action and no log.
        if (partnerId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "backup.save",
                payload = mapOf("partner_id" to partnerId)
            )
            pushLog(strings.get(R.string.vm_backup_queued))
        }
    }

    fun clearJogressBackup(snapshotId: Long) {
        if (snapshotId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "backup.clear",
                payload = mapOf("snapshot_id" to snapshotId)
            )
            pushLog(strings.get(R.string.vm_backup_clear_queued))
        }
    }

    fun executeJogress(
        primaryPartnerId: Long,
        digivolutionId: Long,
        mode: String,
        sourceId: Long
    ) {
        if (primaryPartnerId <= 0L || digivolutionId <= 0L || sourceId <= 0L) return
        // The mode is matched after trimming and lowercasing, so " Link " becomes "link". Any
        // other mode is dropped silently.
        val normalizedMode = mode.trim().lowercase()
        if (normalizedMode !in setOf("backup", "link")) return
        viewModelScope.launch {
            appendAction(
                actionType = "jogress.execute",
                payload = mapOf(
                    "partner_id" to primaryPartnerId,
                    "digivolution_id" to digivolutionId,
                    "mode" to normalizedMode,
                    "source_id" to sourceId
                )
            )
            pushLog(strings.get(R.string.vm_jogress_queued))
        }
    }

    fun revertJogress(fusionId: Long) {
        if (fusionId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "jogress.revert",
                payload = mapOf("fusion_id" to fusionId)
            )
            pushLog(strings.get(R.string.vm_jogress_revert_queued))
        }
    }

}
