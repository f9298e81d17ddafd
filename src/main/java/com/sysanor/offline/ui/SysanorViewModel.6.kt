package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.EncounterFamily
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel : ViewModel() {

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SysanorViewModel() as T
            }
        }
    }

    internal val strings: AndroidStringResolver = AndroidStringResolver(AppContainer.appContext)
    internal val _ui = MutableStateFlow(SysanorUiState())
    private var pendingPortableEncounter: PortableEncounterPayload? = null

    fun toggleAdventureMode() {
        // A blank or whitespace-only account id only logs and returns. No progress row is created.
        val accountId = _ui.value.activeAccountId.trim().takeIf { it.isNotBlank() } ?: run {
            pushLog(strings.get(R.string.vm_pair_before_adventure_toggle))
            return
        }
        viewModelScope.launch {
            val current = ensureAdventureProgress(accountId)
            // Every change bumps revision by one, alongside the new timestamp.
            val next = current.copy(
                enabled = !current.enabled,
                revision = current.revision + 1,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
            // The row is persisted before the UI and progress log reflect it.
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            appendAdventureProgress(next)
            pushLog(if (next.enabled) strings.get(R.string.vm_adventure_enabled) else strings.get(R.string.vm_adventure_paused))
        }
    }

    fun cycleAdventureRoute() {
        val accountId = _ui.value.activeAccountId.trim().takeIf { it.isNotBlank() } ?: run {
            pushLog(strings.get(R.string.vm_pair_before_adventure_route))
            return
        }
        viewModelScope.launch {
            val current = ensureAdventureProgress(accountId)
            // The route cannot change while a node is still pending.
            if (current.pendingSeed.isNotBlank() || current.pendingNodeKey.isNotBlank()) {
                pushLog(strings.get(R.string.vm_resolve_node_before_route))
                return@launch
            }
            val families = EncounterFamily.entries
            // An unknown or empty route code gives index -1, which is clamped to 0. The next route
            // is then entries[1], not entries[0]. The modulo wraps the last family back to the
            // first: with 3 families, index 2 goes to 0.
            val currentIndex = families.indexOfFirst { it.code == current.routeCode }.coerceAtLeast(0)
            val nextFamily = families[(currentIndex + 1) % families.size]
            val next = current.copy(
                routeCode = nextFamily.code,
                revision = current.revision + 1,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            appendAdventureProgress(next)
            pushLog(strings.get(R.string.vm_adventure_route, localizedFamilyName(nextFamily)))
        }
    }

    internal fun resolvePendingPortableEncounter() {
        val pendingPayload = pendingPortableEncounter ?: return
        if (_ui.value.setupPhase != MobileSetupPhase.READY) {
            return
        }
        // The payload is cleared before the expiry check and the launch, so an expired or failed
        // encounter is never retried. While setup is not READY it stays queued for a later call.
        pendingPortableEncounter = null
        // Expiry is in epoch seconds, so millis are divided by 1000. A payload expiring in the
        // current second counts as expired.
        if (pendingPayload.expiresAtEpochSeconds <= System.currentTimeMillis() / 1000L) {
            pushLog(strings.get(R.string.vm_portable_encounter_expired))
            return
        }
        viewModelScope.launch {
            runCatching {
                runEncounter(
                    partner = _ui.value.partner,
                    seed = pendingPayload.seed,
                    source = "extension",
                    enemySlugOverride = pendingPayload.enemySlug,
                    eventIdOverride = pendingPayload.eventId,
                    extensionDeviceIdOverride = pendingPayload.extensionDeviceId
                )
            }.onFailure { error ->
                pushLog(strings.get(R.string.vm_portable_encounter_failed, friendlyEncounterError(error)))
            }
        }
    }

}
