package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.link.NearbyBattleLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(
    private val strings: AndroidStringResolver,
    private val nearbyBattleLink: NearbyBattleLink,
    private val lanBattleLink: LanBattleLink = LanBattleLink()
) : ViewModel() {

    private var lanHostJob: Job? = null
    private val _ui = MutableStateFlow(SysanorUiState())

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws IllegalStateException if the creation extras carry no Application.
                val application = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                SysanorViewModel(
                    strings = AndroidStringResolver(application),
                    nearbyBattleLink = NearbyBattleLink(application)
                )
            }
        }
    }

    fun startLanBattleHost() {
        val state = _ui.value
        if (state.partner.isAsleep || state.partner.isDead) {
            _ui.value = state.copy(status = strings.get(R.string.vm_wake_before_battling))
            return
        }
        if (_ui.value.lanLinkBusy) {
            _ui.value = _ui.value.copy(status = strings.get(R.string.vm_lan_busy))
            return
        }
        // Only the host coroutine is kept in lanHostJob. A running join is guarded only by
        // lanLinkBusy.
        if (lanHostJob?.isActive == true) {
            _ui.value = _ui.value.copy(status = strings.get(R.string.vm_lan_host_active))
            return
        }
        // The snapshot is taken before launching, so the battle uses the partner as it was when
        // the call was made.
        val local = buildLocalBattleSnapshot(_ui.value.partner)
        lanHostJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(
                lanLinkBusy = true,
                battleLog = "",
                status = strings.get(R.string.vm_lan_host_starting)
            )
            runCatching {
                lanBattleLink.host(local, onStatus = ::handleLanLinkStatus)
            }.onSuccess { result ->
                val outcome = result.resolution.hostOutcome()
                val note = applyPeerBattleOutcome(
                    result.remoteSnapshot.speciesSlug,
                    outcome.victory,
                    outcome.hpLoss,
                    outcome.mpLoss,
                    "lan_host"
                )
                // battleLog is emptied before pushLog records the outcome note.
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    battleLog = "",
                    status = strings.get(R.string.vm_lan_host_complete, note)
                )
                pushLog(strings.get(R.string.vm_lan_host_battle_log, note))
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    status = strings.get(R.string.vm_lan_host_failed, friendlyLanError(failure))
                )
                pushLog(strings.get(R.string.vm_lan_host_failed_short))
            }
        }
    }

    fun joinLanBattle(inviteCode: String) {
        // Surrounding whitespace from a pasted invite is dropped before the blank check and before
        // it is passed to join.
        val trimmed = inviteCode.trim()
        val state = _ui.value
        if (state.partner.isAsleep || state.partner.isDead) {
            _ui.value = state.copy(status = strings.get(R.string.vm_wake_before_battling))
            return
        }
        if (_ui.value.lanLinkBusy) {
            _ui.value = _ui.value.copy(status = strings.get(R.string.vm_lan_busy))
            return
        }
        if (trimmed.isBlank()) {
            _ui.value = _ui.value.copy(status = strings.get(R.string.vm_lan_paste_invite))
            return
        }
        // A join is refused while this device's own host job is still active.
        if (lanHostJob?.isActive == true) {
            _ui.value = _ui.value.copy(status = strings.get(R.string.vm_lan_stop_host_before_join))
            return
        }
        val local = buildLocalBattleSnapshot(_ui.value.partner)
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                lanLinkBusy = true,
                status = strings.get(R.string.vm_lan_connecting)
            )
            runCatching {
                lanBattleLink.join(trimmed, local)
            }.onSuccess { result ->
                val outcome = result.resolution.clientOutcome()
                val note = applyPeerBattleOutcome(
                    result.remoteSnapshot.speciesSlug,
                    outcome.victory,
                    outcome.hpLoss,
                    outcome.mpLoss,
                    "lan_join"
                )
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    status = strings.get(R.string.vm_lan_join_complete, note)
                )
                pushLog(strings.get(R.string.vm_lan_join_battle_log, note))
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    status = strings.get(R.string.vm_lan_join_failed, friendlyLanError(failure))
                )
                pushLog(strings.get(R.string.vm_lan_join_failed_short))
            }
        }
    }

    fun startNearbyBattleHost() {
        // A null snapshot means the battle should not start, so hosting is skipped.
        val local = prepareNearbyBattle(strings.get(R.string.vm_nearby_host_starting)) ?: return
        nearbyBattleLink.startHosting(local, localEndpointName = nearbyEndpointName())
    }

    fun discoverNearbyBattles() {
        val local = prepareNearbyBattle(strings.get(R.string.vm_nearby_looking)) ?: return
        nearbyBattleLink.startDiscovery(local, localEndpointName = nearbyEndpointName())
    }

    fun connectNearbyBattle(endpointId: String) {
        // A blank id is rejected before nearbyBusy is set, so no connection is requested.
        if (endpointId.isBlank()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_opponent_unavailable)
            )
            return
        }
        _ui.value = _ui.value.copy(
            nearbyBusy = true,
            nearbyStatus = strings.get(R.string.vm_nearby_requesting_connection),
            nearbyError = null
        )
        nearbyBattleLink.connect(endpointId)
    }

    fun acceptNearbyBattleConnection() {
        // There is nothing to accept until a connection is awaiting authentication.
        val authentication = _ui.value.nearbyAuthentication ?: return
        _ui.value = _ui.value.copy(
            nearbyStatus = strings.get(R.string.vm_nearby_accepting, authentication.endpointName)
        )
        nearbyBattleLink.acceptConnection(authentication.endpointId)
    }

}
