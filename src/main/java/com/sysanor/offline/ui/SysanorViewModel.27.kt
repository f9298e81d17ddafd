package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.core.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class SysanorViewModel : ViewModel() {
    private val _ui = MutableStateFlow(SysanorUiState())
    val ui: StateFlow<SysanorUiState> = _ui.asStateFlow()

    private suspend fun refreshSyncMeta(accountId: String) {
        // Read once and used by both branches.
        val pendingCount = AppContainer.assetSyncCoordinator.pendingJournalCount()
        if (accountId.isBlank()) {
            // No account bound: reset tamer data and fall back to the most recent customization.
            val defaultTheme = toThemeUi(AppContainer.assetSyncCoordinator.latestCustomization())
            _ui.value =
                _ui.value.copy(
                    tamerEvolutionName = "",
                    trustTier = "",
                    tamerLevel = 1,
                    tamerXp = 0,
                    tamerPartners = emptyList(),
                    jogress = JogressUiState(),
                    inventoryItems = emptyList(),
                    inventoryCount = 0,
                    theme = defaultTheme,
                    adventure = AdventureUiState(),
                    pendingSyncCount = pendingCount,
                )
            // Returns before any lease, profile or adventure lookup.
            return
        }
        val lease = AppContainer.assetSyncCoordinator.leaseStatus(accountId)
        val theme = toThemeUi(AppContainer.assetSyncCoordinator.customizationForAccount(accountId))
        val profile = AppContainer.assetSyncCoordinator.tamerProfileForAccount(accountId)
        val inventoryRows = AppContainer.assetSyncCoordinator.inventoryForAccount(accountId)
        val inventoryItems =
            inventoryRows.map { row ->
                val payload = runCatching { JSONObject(row.rawPayloadJson) }.getOrNull()
                // Quantities are clamped to zero so that negative rows cannot lower the inventory
                // total.
                InventoryItemUi(
                    slug = row.itemSlug,
                    name = row.name.ifBlank { row.itemSlug },
                    category = row.category,
                    quantity = row.quantity.coerceAtLeast(0),
                    spritePath = payload?.optString("sprite_path", "").orEmpty(),
                    spriteSha256 = payload?.optString("sprite_sha256", "").orEmpty(),
                )
            }
        val loadedProfilePartners = toLoadedPartnersUi(profile)
        // While journal entries are still pending, keep the higher bits value already shown.
        val computedTamerBits =
            (profile?.bits ?: 0)
                .coerceAtLeast(0)
                .let { localBits ->
                    if (pendingCount != 0 && _ui.value.bits > 0) {
                        // The profile may not yet include pending journal entries, so the
                        // displayed bits must not drop. For example, profile 40, shown 55 and 2
                        // pending gives 55. With nothing pending, the profile value wins even if
                        // it is lower.
                        maxOf(localBits, _ui.value.bits)
                    } else {
                        localBits
                    }
                }
        // A missing lease shows as "UNBOUND" with sequence 0. Level is floored at 1, and
        // syncInFlight is cleared.
        _ui.value =
            _ui.value.copy(
                deviceLeaseId = lease?.leaseId,
                tamerEvolutionName = profile?.displayName.orEmpty(),
                trustTier = profile?.trustTier.orEmpty(),
                tamerLevel = (profile?.level ?: 1).coerceAtLeast(1),
                tamerXp = (profile?.xp ?: 0).coerceAtLeast(0),
                tamerPartners = loadedProfilePartners,
                jogress = toJogressUi(profile),
                inventoryItems = inventoryItems,
                inventoryCount = inventoryItems.sumOf { it.quantity.coerceAtLeast(0) },
                bits = computedTamerBits,
                lastAckedActionSeq = lease?.lastAckedActionSeq ?: 0L,
                leaseStatus = lease?.status ?: "UNBOUND",
                theme = theme,
                syncInFlight = false,
                pendingSyncCount = pendingCount,
            )

        // Adventure state is loaded only after the tamer state is published.
        val adventureProgress = ensureAdventureProgress(accountId)
        refreshAdventureUi(adventureProgress)
    }
}
