package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.link.NearbyBattleEvent
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.security.PhonePasskeyClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Holds the single UI state for the device screens. Each update rebuilds it through copy on the
 * current value, and every loop runs in viewModelScope, so all of them stop when the ViewModel is
 * cleared.
 */
class SysanorViewModel(
    private val vpetEngine: VpetEngine,
    private val seededEncounterEngine: SeededEncounterEngine,
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine,
    private val digivolutionResolver: OfflineDigivolutionResolver,
    private val lanBattleLink: LanBattleLink,
    private val nearbyBattleLink: NearbyBattleLink,
    private val phonePasskeyClient: PhonePasskeyClient,
    private val strings: AndroidStringResolver,
) : ViewModel() {
    /**
     * Until the flows below emit, the screen shows these localized placeholder texts.
     */
    private val _ui = MutableStateFlow(
        SysanorUiState(
            pairingStatusText = strings.get(R.string.vm_online_challenges_unloaded),
            nearbyStatusText = strings.get(R.string.vm_nearby_ready),
            mobileSetupTitle = strings.get(R.string.vm_not_connected),
            mobileSetupMessage = strings.get(R.string.vm_scan_connect_qr),
            adventure = AdventureUiState(
                familyLabel = strings.get(R.string.family_dragons_roar),
                biomeLabel = strings.get(R.string.biome_dragon_highlands),
            ),
        )
    )
    val ui: StateFlow<SysanorUiState> = _ui.asStateFlow()

    companion object {
        // Dependencies come from AppContainer. The init block also reads partnerRepository and
        // stepTracker from AppContainer directly rather than through the constructor.
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                SysanorViewModel(
                    AppContainer.vpetEngine,
                    AppContainer.seededEncounterEngine,
                    AppContainer.roguelikeAdventureEngine,
                    AppContainer.offlineDigivolutionResolver,
                    AppContainer.lanBattleLink,
                    AppContainer.nearbyBattleLink,
                    AppContainer.phonePasskeyClient,
                    AppContainer.androidStringResolver,
                )
            }
        }
    }

    private var loadedSpriteSpeciesSlug: String = ""
    private val adventureSpriteFrameCache = mutableMapOf<String, List<PartnerSpriteFrameUi>>()

    init {
        viewModelScope.launch {
            try {
                // Each emission replaces only the partner field and keeps the rest of the current
                // state.
                AppContainer.partnerRepository.partner.collect { partner: PartnerState ->
                    _ui.value = _ui.value.copy(partner = partner)
                }
            } catch (e: Throwable) {
                // Scope cancellation must propagate, so it is rethrown here rather than reported
                // as a partner-loading failure; without this, leaving the screen would show a
                // startup error.
                if (e is CancellationException) throw e
                // If the partner flow fails, setup switches to ERROR with the exception message,
                // or a generic unknown text when the message is null.
                _ui.value = _ui.value.copy(
                    mobileSetupPhase = MobileSetupPhase.ERROR,
                    mobileSetupMessage = strings.get(
                        R.string.vm_startup_partner_failed,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                    mobileSetupTitle = strings.get(R.string.vm_startup_error),
                )
            }
        }
        viewModelScope.launch {
            try {
                AppContainer.stepTracker.stepsToday.collect { steps ->
                    _ui.value = _ui.value.copy(stepsToday = steps)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that it is not logged as a step-tracker fault.
                if (e is CancellationException) throw e
                // A step-tracker failure is only logged and leaves the setup phase alone, unlike
                // the partner and pairing failures, which switch setup to ERROR.
                pushLog(
                    strings.get(
                        R.string.vm_step_tracker_unavailable,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                )
            }
        }
        viewModelScope.launch {
            try {
                bootstrapPairingState()
            } catch (e: Throwable) {
                // Cancellation is rethrown so that teardown during pairing bootstrap does not
                // surface as a startup error.
                if (e is CancellationException) throw e
                _ui.value = _ui.value.copy(
                    mobileSetupPhase = MobileSetupPhase.ERROR,
                    mobileSetupMessage = strings.get(
                        R.string.vm_startup_pairing_failed,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                    mobileSetupTitle = strings.get(R.string.vm_startup_error),
                )
            }
        }
        // Advances the VPET clock every 15 s; failures are logged and the loop keeps running.
        viewModelScope.launch {
            // The first clock tick comes 15 s after creation, not at construction.
            delay(15_000)
            while (true) {
                runCatching { advanceForegroundVpetClock() }
                    .onFailure { pushLog(strings.get(R.string.vm_clock_recovery, it.message ?: strings.get(R.string.common_unknown))) }
                delay(15_000)
            }
        }
        // Runs a silent sync every 60 s.
        viewModelScope.launch {
            while (true) {
                // The delay comes before the call, so the first silent sync runs 60 s after
                // creation. A failing sync is not caught here and ends this loop.
                delay(60_000)
                runSilentSync()
            }
        }
        // Collects events from nearby peers.
        viewModelScope.launch {
            nearbyBattleLink.events.collect { event ->
                when (event) {
                    is NearbyBattleEvent.PeerConnected -> {
                        pushLog(strings.get(R.string.vm_nearby_connected, event.peerName))
                        _ui.value = _ui.value.copy(nearbyStatusText = strings.get(R.string.vm_nearby_connected, event.peerName))
                    }
                    is NearbyBattleEvent.PeerDisconnected -> {
                        pushLog(strings.get(R.string.vm_nearby_disconnected, event.peerName))
                        _ui.value = _ui.value.copy(nearbyStatusText = strings.get(R.string.vm_nearby_disconnected, event.peerName))
                    }
                    is NearbyBattleEvent.IncomingBattleRequest -> {
                        pushLog(strings.get(R.string.vm_nearby_battle_request, event.peerName))
                        _ui.value = _ui.value.copy(
                            incomingBattleRequest = event,
                            nearbyStatusText = strings.get(R.string.deckbuilding_nearby_request_pending),
                        )
                    }
                    is NearbyBattleEvent.BattleAccepted -> {
                        pushLog(strings.get(R.string.vm_nearby_battle_accepted, event.peerName))
                        _ui.value = _ui.value.copy(
                            outgoingChallengeLabel = null,
                            incomingBattleRequest = null,
                            nearbyStatusText = strings.get(R.string.deckbuilding_nearby_request_accepted),
                        )
                        // The pending request and outgoing label are cleared before the host-side
                        // battle starts, so the UI never shows both a request and a battle.
                        startNearbyBattle(isHost = true, opponentName = event.peerName)
                    }
                    is NearbyBattleEvent.BattleRejected -> {
                        pushLog(strings.get(R.string.vm_nearby_battle_rejected, event.peerName))
                        _ui.value = _ui.value.copy(
                            outgoingChallengeLabel = null,
                            nearbyStatusText = strings.get(R.string.deckbuilding_nearby_request_rejected),
                        )
                    }
                    is NearbyBattleEvent.Battle -> { }
                    is NearbyBattleEvent.OutgoingBattleAccepted -> {
                        // Unlike IncomingBattle, this leaves incomingBattleRequest untouched.
                        _ui.value = _ui.value.copy(
                            screen = SysanorScreen.BATTLE,
                            outgoingChallengeLabel = null,
                            battle = ManualBattleUiState(
                                session = event.battle,
                                modeLabel = strings.get(R.string.battle_mode_nearby),
                                opponentLabel = event.opponentName,
                            ),
                            nearbyStatusText = strings.get(R.string.vm_nearby_battle_started),
                        )
                        pushLog(strings.get(R.string.vm_nearby_battle_joined, event.opponentName))
                    }
                    is NearbyBattleEvent.IncomingBattle -> {
                        _ui.value = _ui.value.copy(
                            screen = SysanorScreen.BATTLE,
                            outgoingChallengeLabel = null,
                            incomingBattleRequest = null,
                            battle = ManualBattleUiState(
                                session = event.battle,
                                modeLabel = strings.get(R.string.battle_mode_nearby),
                                opponentLabel = event.opponentName,
                            ),
                            nearbyStatusText = strings.get(R.string.vm_nearby_battle_started),
                        )
                        pushLog(strings.get(R.string.vm_nearby_battle_joined, event.opponentName))
                    }
                    is NearbyBattleEvent.Disconnected -> {
                        // A dropped link clears the peer list and any pending request, but keeps
                        // outgoingChallengeLabel and any active battle.
                        _ui.value = _ui.value.copy(
                            nearbyStatusText = strings.get(R.string.vm_nearby_link_dropped),
                            incomingBattleRequest = null,
                            nearbyPeers = emptyList(),
                        )
                    }
                }
            }
        }
        // Sprites reload only when the species slug changes, not on every UI update. A missing
        // partner maps to an empty slug, so losing the partner also triggers a reload.
        viewModelScope.launch {
            _ui
                .map { it.partner?.speciesSlug.orEmpty() }
                .distinctUntilChanged()
                .collect { slug ->
                    loadPartnerSprites(slug)
                }
        }
    }

}
