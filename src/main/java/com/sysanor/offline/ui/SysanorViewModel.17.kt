package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.link.LanBattleSideOutcome
import com.sysanor.offline.link.LanBattleSnapshot
import com.sysanor.offline.link.NearbyBattleEvent
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.link.NearbyBattleRole
import com.sysanor.offline.security.MobilePairingCredentials
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SysanorViewModel : ViewModel() {
    private val vpetEngine: VpetEngine = AppContainer.vpetEngine
    private val nearbyBattleLink: NearbyBattleLink = AppContainer.nearbyBattleLink
    private val strings: AndroidStringResolver = AppContainer.stringResolver
    private var pairedCredentials: MobilePairingCredentials? = AppContainer.mobilePairingStore.current()
    private var nearbyOutcomeApplied = false
    private var nearbyLogLinesSeen = 0
    private val _ui = MutableStateFlow(SysanorUiState())
    val ui: StateFlow<SysanorUiState> = _ui

    /**
     * Blank or whitespace-only inputs count as absent. If both values are given, fresh credentials
     * are built that keep the stored URLs and download flag but drop the pairing code and expiry.
     * A token without an account id gives null. An account id that differs from the stored one
     * gives null. If both are blank, the stored credentials are returned.
     */
    private fun resolveSyncCredentials(
        accountId: String,
        authToken: String
    ): MobilePairingCredentials? {
        val normalizedAccountId = accountId.trim()
        val normalizedAuthToken = authToken.trim()
        val stored = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (normalizedAccountId.isNotBlank() && normalizedAuthToken.isNotBlank()) {
            return MobilePairingCredentials(
                accountId = normalizedAccountId,
                authToken = normalizedAuthToken,
                apiBaseUrl = stored?.apiBaseUrl.orEmpty(),
                assetBaseUrl = stored?.assetBaseUrl.orEmpty(),
                pairingCode = null,
                expiresAtUnixMs = null,
                initialDownloadComplete = stored?.initialDownloadComplete == true
            )
        }
        if (stored == null) return null
        // Caches the store's value so later calls reuse it without reading the store again.
        pairedCredentials = stored
        if (normalizedAuthToken.isNotBlank() && normalizedAccountId.isBlank()) {
            return null
        }
        return if (normalizedAccountId.isBlank() || normalizedAccountId == stored.accountId) {
            stored
        } else {
            null
        }
    }

    /**
     * The category is trimmed and lowercased before matching, so " Food " counts as food. Unknown
     * categories fall back to PRAISE.
     */
    private fun applyInventoryItemEffect(state: PartnerState, item: InventoryItemEntity): PartnerState = when (item.category.trim().lowercase()) {
        "food" -> vpetEngine.applyCareAction(state, CareAction.FEED).let { fed ->
            fed.copy(
                energy = clamp100(fed.energy + 6),
                happiness = clamp100(fed.happiness + 2)
            )
        }
        "recovery", "medicine" -> vpetEngine.applyCareAction(state, CareAction.CLEAN).let { cleaned ->
            cleaned.copy(
                hp = min(9999, cleaned.hp + 18),
                mp = min(9999, cleaned.mp + 10),
                energy = clamp100(cleaned.energy + 4)
            )
        }
        "training" -> vpetEngine.applyCareAction(state, CareAction.TRAIN_OFFENSE)
        else -> vpetEngine.applyCareAction(state, CareAction.PRAISE)
    }

    /**
     * Checks run in order and stop at the first failure, each leaving its own status message. The
     * two session counters are reset only after all checks pass.
     */
    private fun prepareNearbyBattle(statusMessage: String): LanBattleSnapshot? {
        val partner = _ui.value.partner
        if (partner.isAsleep || partner.isDead) {
            _ui.value = _ui.value.copy(nearbyStatus = strings.get(R.string.vm_wake_before_battling))
            return null
        }
        if (!nearbyBattleLink.isAvailable()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_services_unavailable)
            )
            return null
        }
        if (!nearbyBattleLink.hasRequiredPermissions()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_permission_required)
            )
            return null
        }
        // Reset per session so the next Completed event is applied once and the log-growth check
        // starts from zero.
        nearbyOutcomeApplied = false
        nearbyLogLinesSeen = 0
        _ui.value = _ui.value.copy(
            nearbyStatus = statusMessage,
            nearbyBusy = true,
            nearbyPeers = emptyList(),
            nearbyAuthentication = null,
            nearbyBattle = null
        )
        return buildLocalBattleSnapshot(partner)
    }

    /**
     * Uses the trimmed display name, or "Tamer " plus the last six characters of the account id.
     * An id shorter than six characters is used whole.
     */
    private fun nearbyEndpointName(): String {
        val displayName = _ui.value.tamerDisplayName.trim()
        val fallback = "Tamer ${_ui.value.activeAccountId.takeLast(6)}"
        return displayName.ifBlank { fallback }.ifBlank { "Tamer" }
    }

    private fun handleNearbyBattleEvent(event: NearbyBattleEvent) {
        when (event) {
            is NearbyBattleEvent.Status -> {
                _ui.value = _ui.value.copy(
                    nearbyStatus = event.message
                )
            }

            is NearbyBattleEvent.PeerFound -> {
                // Re-reporting a known endpoint replaces its entry instead of duplicating it. The
                // list is then sorted by name, ignoring case.
                val peers = (_ui.value.nearbyPeers
                    .filterNot { it.endpointId == event.peer.endpointId } +
                    NearbyPeerUi(event.peer.endpointId, event.peer.endpointName))
                    .sortedBy { it.endpointName.lowercase() }
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_tamers_found, peers.size),
                    nearbyPeers = peers
                )
            }

            is NearbyBattleEvent.PeerLost -> {
                val peers = _ui.value.nearbyPeers.filterNot { it.endpointId == event.endpointId }
                // Status goes back to scanning only when the last peer is lost. Otherwise the
                // current status is kept.
                _ui.value = _ui.value.copy(
                    nearbyPeers = peers,
                    nearbyStatus = if (peers.isEmpty()) strings.get(R.string.vm_nearby_scanning) else _ui.value.nearbyStatus
                )
            }

            is NearbyBattleEvent.AuthenticationRequested -> {
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_compare_code),
                    nearbyBusy = true,
                    nearbyAuthentication = NearbyAuthenticationUi(
                        endpointId = event.endpointId,
                        endpointName = event.endpointName,
                        token = event.authenticationDigits
                    )
                )
            }

            is NearbyBattleEvent.Connected -> {
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_connected_exchange, event.endpointName),
                    nearbyBusy = true,
                    nearbyAuthentication = null
                )
                pushLog(strings.get(R.string.vm_nearby_peer_authenticated))
            }

            is NearbyBattleEvent.RoundUpdated -> {
                // The attack animation plays only when the combat log has grown. A repeated update
                // with the same log length refreshes the numbers without animating again.
                val newLines = event.battle.combatLog.size > nearbyLogLinesSeen
                if (newLines) {
                    nearbyLogLinesSeen = event.battle.combatLog.size
                    playSpriteAnimation("attack", 900L)
                }
                _ui.value = _ui.value.copy(
                    nearbyStatus = event.battle.status,
                    nearbyBusy = !event.battle.finished,
                    nearbyBattle = NearbyBattleUi(
                        round = event.battle.round,
                        localHp = event.battle.localHp,
                        localMp = event.battle.localMp,
                        remoteHp = event.battle.remoteHp,
                        remoteMp = event.battle.remoteMp,
                        remoteSpeciesSlug = event.battle.remoteSpeciesSlug,
                        remoteName = event.battle.remoteEndpointName,
                        awaitingAction = event.battle.awaitingAction,
                        finished = event.battle.finished,
                        log = event.battle.combatLog,
                        status = event.battle.status
                    )
                )
            }

            is NearbyBattleEvent.Completed -> {
                // Guards against a duplicate Completed event, which would otherwise apply the
                // HP/MP loss and result twice.
                if (nearbyOutcomeApplied) return
                nearbyOutcomeApplied = true
                // Each side applies only its own half of the shared resolution, chosen by role.
                val outcome: LanBattleSideOutcome = if (event.role == NearbyBattleRole.HOST) {
                    event.resolution.hostOutcome()
                } else {
                    event.resolution.clientOutcome()
                }
                // The outcome is applied inside a coroutine, so the completion status is updated
                // only after applyPeerBattleOutcome returns its summary.
                viewModelScope.launch {
                    val summary = applyPeerBattleOutcome(
                        opponentSlug = event.remoteSnapshot.speciesSlug,
                        victory = outcome.victory,
                        hpLoss = outcome.hpLoss,
                        mpLoss = outcome.mpLoss,
                        source = if (event.role == NearbyBattleRole.HOST) "nearby_host" else "nearby_join",
                        metadata = mapOf(
                            "peer_session_id" to event.sessionId,
                            "peer_protocol" to "DV-NEARBY-BATTLE-V2",
                            "peer_verified" to true,
                            "rounds" to event.finalState.round
                        )
                    )
                    _ui.value = _ui.value.copy(
                        nearbyStatus = strings.get(R.string.vm_nearby_battle_complete, summary),
                        nearbyBusy = false
                    )
                    pushLog(strings.get(R.string.vm_nearby_pvp_log, summary))
                }
            }

            is NearbyBattleEvent.Failed -> {
                // An already-locked action keeps the current busy and authentication state.
                val recoverableActionError = event.code == "nearby_action_already_locked"
                // Busy stays true only if it already was true and the error is the recoverable
                // lock. Every other error ends the busy state and clears any pending code
                // comparison.
                _ui.value = _ui.value.copy(
                    nearbyStatus = friendlyNearbyError(event.code),
                    nearbyBusy = _ui.value.nearbyBusy && recoverableActionError,
                    nearbyAuthentication = if (recoverableActionError) {
                        _ui.value.nearbyAuthentication
                    } else {
                        null
                    }
                )
                pushLog(strings.get(R.string.vm_nearby_link_log, friendlyNearbyError(event.code)))
            }

            NearbyBattleEvent.Stopped -> {
                // Only the log counter is reset here. nearbyOutcomeApplied is reset when the next
                // battle is prepared.
                nearbyLogLinesSeen = 0
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_stopped),
                    nearbyBusy = false,
                    nearbyPeers = emptyList(),
                    nearbyAuthentication = null,
                    nearbyBattle = null
                )
            }
        }
    }
}
