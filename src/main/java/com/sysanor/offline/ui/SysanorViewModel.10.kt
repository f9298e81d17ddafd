package com.sysanor.offline.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(application: Application) : ViewModel() {
    private val strings: AndroidStringResolver = application.stringResolver()

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = sysanorApplication()
                SysanorViewModel(application)
            }
        }
    }

    private val _ui = MutableStateFlow(SysanorUiState(messageLog = listOf(strings.get(R.string.vm_log_ready))))
    private var pairedCredentials: MobilePairingCredentials? = null
    private var adventureEncounterInFlight = false

    /**
     * Runs the pending local adventure encounter at most once at a time.
     */
    fun runPendingAdventureEncounter() {
        val state = _ui.value
        val accountId = state.activeAccountId.trim()
        // A blank account id returns before anything launches, so no log entry or flag change
        // happens.
        if (accountId.isBlank()) return
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, and nothing suspends between this check
            // and the set below, so a second call always sees the flag and only logs.
            if (adventureEncounterInFlight) {
                pushLog(strings.get(R.string.vm_adventure_battle_in_progress))
                return@launch
            }
            adventureEncounterInFlight = true
            try {
                val progress = ensureAdventureProgress(accountId)
                // A blank seed means no encounter is waiting, so the player is told to keep
                // walking instead.
                if (progress.pendingSeed.isBlank()) {
                    pushLog(strings.get(R.string.vm_keep_walking_encounter))
                    return@launch
                }
                runCatching {
                    // Reads the current state again, not the snapshot taken before the launch, so
                    // the partner passed in is the latest one.
                    val before = _ui.value
                    runEncounter(
                        partner = before.partner,
                        seed = progress.pendingSeed,
                        mode = "adventure",
                        partnerBeforeBattle = adventureBattleState(before.partner, progress),
                        enemyFactorBasisPoints = adventureDifficultyBonus(progress),
                    )
                }.onSuccess { result ->
                    completeAdventureEncounter(progress, result)
                }.onFailure { error ->
                    pushLog(
                        strings.get(
                            R.string.vm_adventure_battle_failed,
                            error.message ?: strings.get(R.string.common_unknown),
                        ),
                    )
                }
            } finally {
                // Cleared on every exit, including the blank-seed return and a failed encounter,
                // so a later call is not blocked.
                adventureEncounterInFlight = false
            }
        }
    }

    /**
     * Retrieves battle challenges addressed to the paired tamer and normalizes blank values.
     */
    fun refreshBattleChallenges() {
        // Stored pairing is used when nothing is held in memory. With neither, the loading flag is
        // cleared and no request is made.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: run {
            _ui.value = _ui.value.copy(isLoading = false, statusMessage = strings.get(R.string.vm_pair_before_fetch_challenges))
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(isLoading = true, statusMessage = strings.get(R.string.vm_checking_server_challenges))
            runCatching {
                // Only challenges that can be answered or are still pending are kept, earliest
                // deadline first. Blank names and modes get defaults.
                AppContainer.syncClient.fetchBattleChallenges(credentials.accountId, credentials.authToken)
            }.onSuccess { inbox ->
                val incoming = inbox.incoming
                    .filter { it.canRespond || it.status == "pending" }
                    .sortedBy { it.decisionDueAtEpochMs }
                    .map { challenge ->
                        IncomingChallengeUi(
                            challengeId = challenge.challengeId,
                            challengerName = challenge.challengerName.ifBlank { strings.get(R.string.vm_unknown_tamer) },
                            mode = challenge.mode.ifBlank { "natural" },
                            note = challenge.note,
                            decisionDueAtEpochMs = challenge.decisionDueAtEpochMs,
                        )
                    }
                // Copies the current state so that any changes made during the request are kept.
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    incomingChallenges = incoming,
                    statusMessage = if (incoming.isEmpty()) strings.get(R.string.vm_no_incoming_challenges) else strings.get(R.string.vm_incoming_challenges, incoming.size),
                )
                pushLog(strings.get(R.string.vm_challenge_inbox_refreshed))
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    statusMessage = strings.get(R.string.vm_challenge_fetch_failed, error.message ?: strings.get(R.string.common_unknown)),
                )
                pushLog(strings.get(R.string.vm_challenge_inbox_failed))
            }
        }
    }

}
