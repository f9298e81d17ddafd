package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.sync.Hashing
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(private val strings: AndroidStringResolver) : ViewModel() {
    private var pairedCredentials: MobilePairingCredentials? = null

    private val _ui = MutableStateFlow(SysanorUiState())

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws if this factory is used without the application in its creation extras.
                val application = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                SysanorViewModel(AndroidStringResolver(application))
            }
        }
    }

    fun respondToBattleChallenge(challengeId: Long, decision: String) {
        // Falls back to the stored pairing when none is cached here. The credentials are captured
        // before the launch, so the request uses this snapshot even if pairing changes while it
        // runs.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(battleStatus = strings.get(R.string.vm_pair_before_respond_challenge))
            return
        }
        val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
        // Any decision other than "accept" or "decline" (after trimming and lowercasing) is
        // dropped with no status change and no network call.
        if (normalizedDecision != "accept" && normalizedDecision != "decline") {
            return
        }
        viewModelScope.launch {
            // battleInFlight is set inside the coroutine, and both the success and failure
            // branches reset it to false.
            _ui.value = _ui.value.copy(
                battleInFlight = true,
                battleStatus = strings.get(
                    if (normalizedDecision == "accept") {
                        R.string.vm_accepting_challenge
                    } else {
                        R.string.vm_declining_challenge
                    }
                )
            )
            runCatching {
                AppContainer.syncClient.respondBattleChallenge(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken,
                    challengeId = challengeId,
                    decision = normalizedDecision
                )
            }.onSuccess { challenge ->
                val resultText = if (challenge.status == "accepted") {
                    // Only a returned status of exactly "accepted" picks this text. Any other
                    // status is shown as declined.
                    strings.get(R.string.vm_challenge_accepted)
                } else {
                    strings.get(R.string.vm_challenge_declined)
                }
                _ui.value = _ui.value.copy(
                    battleInFlight = false,
                    battleStatus = resultText
                )
                pushLog(
                    strings.get(R.string.vm_challenge_result_log, resultText, challenge.challengeId)
                )
                // The challenge list is reloaded only after success. A failed response leaves it
                // as it was.
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    battleInFlight = false,
                    battleStatus = strings.get(
                        R.string.vm_challenge_response_failed,
                        error.message ?: strings.get(R.string.common_unknown)
                    )
                )
                pushLog(strings.get(R.string.vm_challenge_response_failed_short))
            }
        }
    }

    fun createBattleChallenge(challengedTamerId: Long, mode: String = "natural", note: String = "") {
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(battleStatus = strings.get(R.string.vm_pair_before_send_challenge))
            return
        }
        // Zero or negative ids are rejected before any request is sent.
        if (challengedTamerId <= 0L) {
            _ui.value = _ui.value.copy(battleStatus = strings.get(R.string.vm_target_tamer_required))
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                battleInFlight = true,
                battleStatus = strings.get(R.string.vm_sending_challenge)
            )
            runCatching {
                AppContainer.syncClient.createBattleChallenge(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken,
                    challengedTamerId = challengedTamerId,
                    mode = mode,
                    note = note
                )
            }.onSuccess { challenge ->
                _ui.value = _ui.value.copy(
                    battleInFlight = false,
                    battleStatus = strings.get(R.string.vm_challenge_sent, challenge.challengeId)
                )
                pushLog(strings.get(R.string.vm_challenge_sent_to_tamer, challengedTamerId))
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    battleInFlight = false,
                    battleStatus = strings.get(
                        R.string.vm_challenge_send_failed,
                        error.message ?: strings.get(R.string.common_unknown)
                    )
                )
                pushLog(strings.get(R.string.vm_challenge_send_failed_short))
            }
        }
    }

    // Packs the partner's battle stats into a "|"-joined payload with a short SHA-256 checksum,
    // then encodes it as URL-safe Base64 without padding.
    fun generateLocalLinkCode() {
        val partner = _ui.value.partner
        val snapshot = buildLocalBattleSnapshot(partner)
        // A blank slug becomes "partner" so the second field is never empty.
        val slug = snapshot.speciesSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }
        val source = listOf(
            "v1",
            slug,
            snapshot.offense.toString(),
            snapshot.defense.toString(),
            snapshot.speed.toString(),
            snapshot.brains.toString(),
            snapshot.hp.toString(),
            snapshot.mp.toString()
        ).joinToString("|")
        // Only the first 8 hex characters (32 bits) of the SHA-256 digest of the joined fields are
        // kept.
        val checksum = Hashing.sha256Hex(source.encodeToByteArray()).take(8)
        val packed = "$source|$checksum"
        // The URL-safe alphabet avoids '+' and '/', and dropping padding removes '='. For example,
        // 40 packed bytes encode to 54 characters instead of 56.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(packed.encodeToByteArray())
        _ui.value = _ui.value.copy(
            localLinkPayload = payload,
            localLinkStatus = strings.get(R.string.vm_local_link_ready)
        )
        pushLog(strings.get(R.string.vm_local_link_generated))
    }

}
