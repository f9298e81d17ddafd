package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.link.LanBattleSnapshot
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class SysanorViewModel : ViewModel() {
    private val vpetEngine: VpetEngine
    internal val strings: AndroidStringResolver
    internal val _ui: MutableStateFlow<SysanorUiState>

    private fun buildLocalBattleSnapshot(state: PartnerState): LanBattleSnapshot {
        // Stats are floored at 0, so a negative value is never sent to the peer. For example, the
        // slug "  Foo " becomes "foo".
        val slug = state.speciesSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }
        return LanBattleSnapshot(
            slug,
            maxOf(0, state.offense),
            maxOf(0, state.defense),
            maxOf(0, state.speed),
            maxOf(0, state.brains),
            maxOf(0, state.hp),
            maxOf(0, state.mp),
        )
    }

    private suspend fun applyPeerBattleOutcome(
        opponentSlug: String,
        victory: Boolean,
        hpLoss: Int,
        mpLoss: Int,
        source: String,
        metadata: Map<String, Any?> = emptyMap(),
    ): String {
        val current = _ui.value.partner
        // The BATTLE care action is applied before the peer losses, so the losses come off the
        // stats after that action.
        val battled = vpetEngine.applyCareAction(current, CareAction.BATTLE)
        playSpriteAnimation("attack", 1400L)
        // Peer-reported losses are clamped so a bad payload cannot wipe the partner.
        val safeHpLoss = hpLoss.coerceIn(0, 500)
        val safeMpLoss = mpLoss.coerceIn(0, 500)
        // hp is floored at 1, so a loss of any size never leaves the partner at zero. mp is
        // floored at 0. For example, hp 120 with a reported loss of 900 clamps the loss to 500 and
        // keeps hp at 1.
        val next = battled.copy(
            hp = maxOf(1, battled.hp - safeHpLoss),
            mp = maxOf(0, battled.mp - safeMpLoss),
            battlesWon = battled.battlesWon + if (victory) 1 else 0,
            battlesLost = battled.battlesLost + if (victory) 0 else 1,
        )
        // The partner is saved before the log entry is appended.
        AppContainer.partnerRepository.save(next)
        appendAction(
            "encounter.resolve",
            mapOf(
                "enemy" to "local-link-${opponentSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }}",
                "victory" to victory,
                "hp_delta" to -safeHpLoss,
                "mp_delta" to -safeMpLoss,
                "xp_delta" to 0,
                "bits_delta" to 0,
                "loot" to emptyList<Any>(),
                "source" to source,
            ) + metadata,
        )
        val result = strings.get(if (victory) R.string.common_victory else R.string.common_defeat)
        // The shown name keeps the peer's original casing, unlike the lowercased enemy id in the
        // log. A blank slug shows the localized partner label.
        val opponentName = opponentSlug.trim().ifBlank { strings.get(R.string.vm_partner) }
        return strings.get(R.string.vm_peer_battle_summary, result, opponentName, safeHpLoss, safeMpLoss)
    }

    /**
     * Unknown messages are shown as they are. A null message falls back to common_unknown.
     */
    private fun friendlyLanError(error: Throwable): String = when (error.message) {
        "lan_invite_missing" -> strings.get(R.string.vm_lan_error_invite_missing)
        "lan_invite_invalid" -> strings.get(R.string.vm_lan_error_invite_invalid)
        "no_lan_ipv4" -> strings.get(R.string.vm_lan_error_wifi)
        "lan_host_timeout" -> strings.get(R.string.vm_lan_error_timeout)
        "lan_connect_failed" -> strings.get(R.string.vm_lan_error_connect)
        "lan_host_snapshot_missing" -> strings.get(R.string.vm_lan_error_host_data)
        "lan_remote_snapshot_missing" -> strings.get(R.string.vm_lan_error_opponent_data)
        "lan_snapshot_invalid" -> strings.get(R.string.vm_lan_error_integrity)
        "lan_result_missing" -> strings.get(R.string.vm_lan_error_result_missing)
        "lan_result_invalid" -> strings.get(R.string.vm_lan_error_result_invalid)
        else -> error.message ?: strings.get(R.string.common_unknown)
    }

    // Nearby error codes may carry a ":detail" suffix; only the prefix selects the message.
    private fun friendlyNearbyError(code: String): String = when (code.substringBefore(':')) {
        "nearby_play_services_unavailable" -> strings.get(R.string.vm_nearby_error_unavailable)
        "nearby_permissions_required" -> strings.get(R.string.vm_nearby_error_permissions)
        "nearby_advertise_failed" -> strings.get(R.string.vm_nearby_error_advertise)
        "nearby_discovery_failed" -> strings.get(R.string.vm_nearby_error_discovery)
        "nearby_connect_failed" -> strings.get(R.string.vm_nearby_error_connect)
        "nearby_accept_failed" -> strings.get(R.string.vm_nearby_error_accept)
        "nearby_connection_8002" -> strings.get(R.string.vm_nearby_error_rejected)
        "nearby_auth_code_missing" -> strings.get(R.string.vm_nearby_error_auth_code)
        "nearby_auth_request_expired" -> strings.get(R.string.vm_nearby_error_auth_expired)
        "nearby_protocol_mismatch" -> strings.get(R.string.vm_nearby_error_version)
        "nearby_engine_mismatch" -> strings.get(R.string.vm_nearby_error_version)
        "nearby_snapshot_invalid" -> strings.get(R.string.vm_nearby_error_snapshot)
        "nearby_battle_not_ready" -> strings.get(R.string.vm_nearby_error_not_ready)
        "nearby_action_already_locked" -> strings.get(R.string.vm_nearby_error_action_locked)
        "nearby_commit_invalid" -> strings.get(R.string.vm_nearby_error_action_verify)
        "nearby_reveal_invalid" -> strings.get(R.string.vm_nearby_error_action_verify)
        "nearby_state_desync" -> strings.get(R.string.vm_nearby_error_desync)
        "nearby_send_failed" -> strings.get(R.string.vm_nearby_error_send)
        "nearby_peer_aborted" -> strings.get(R.string.vm_nearby_error_aborted)
        "nearby_peer_disconnected" -> strings.get(R.string.vm_nearby_error_disconnected)
        else -> strings.get(R.string.vm_nearby_error_generic, code.substringBefore(':'))
    }

    // Joins the messages of up to three levels of the cause chain, falling back to the
    // error's own message and then its class name.
    private fun diagnosticError(error: Throwable): String {
        // Messages are deduplicated after take(3), so a wrapper that repeats its cause's message
        // appears once. Blank messages are dropped.
        val chain = generateSequence(error) { it.cause }
            .take(3)
            .mapNotNull { it.message?.trim()?.takeIf { message -> message.isNotBlank() } }
            .toList()
            .distinct()
        if (chain.isNotEmpty()) {
            return chain.joinToString(" <- ")
        }
        val direct = error.message?.trim() ?: ""
        if (direct.isNotBlank()) {
            return direct
        }
        return error.javaClass.simpleName.ifBlank { "unknown" }
    }
}
