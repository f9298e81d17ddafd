package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.EncounterResult
import com.sysanor.offline.domain.model.PartnerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max

class SysanorViewModel(
    private val vpetEngine: VpetEngine,
    private val seededEncounterEngine: SeededEncounterEngine,
    private val strings: AndroidStringResolver,
) : ViewModel() {
    private val _ui = MutableStateFlow(SysanorUiState())

    private suspend fun runEncounter(
        state: PartnerState,
        rawSeed: String,
        source: String,
        battleState: PartnerState = state,
        difficultyBonus: Int = 0,
        enemySlugOverride: String? = null,
        portableEncounterId: String? = null,
        portableEncounterDeviceId: Long = 0L,
    ): EncounterResult {
        // These message strings are matched literally in friendlyEncounterError, so renaming them
        // makes the user see the raw code. Both checks run before any spec lookup, save or grant.
        if (state.isAsleep) error("partner_asleep")
        if (state.isDead) error("partner_down")
        val specs = AppContainer.database.digimonSpecDao().all()
        // The encounter is resolved against battleState, but the deltas are applied to state. The
        // two are the same unless a caller passes a separate battleState.
        val encounter = seededEncounterEngine.resolve(battleState, rawSeed, specs, source, difficultyBonus, enemySlugOverride)
        val accountId = _ui.value.activeAccountId.trim()
        val resolvedState = vpetEngine.applyCareAction(state, CareAction.BATTLE)
        playSpriteAnimation("attack", 1400L)
        // HP is floored at 1, so a loss never takes the partner to 0. For example, hp 5 with
        // hpDelta -12 is saved as 1. MP is floored at 0.
        val updatedState = resolvedState.copy(
            hp = max(1, resolvedState.hp + encounter.hpDelta),
            mp = max(0, resolvedState.mp + encounter.mpDelta),
            battlesWon = resolvedState.battlesWon + if (encounter.victory) 1 else 0,
            battlesLost = resolvedState.battlesLost + if (encounter.victory) 0 else 1,
        )
        AppContainer.partnerRepository.save(updatedState)
        if (accountId.isNotBlank() && encounter.lootDrops.isNotEmpty()) {
            encounter.lootDrops.forEach { loot ->
                AppContainer.assetSyncCoordinator.grantInventoryItem(
                    accountId = accountId,
                    itemSlug = loot.itemSlug,
                    itemName = loot.name,
                    itemCategory = loot.category,
                    quantity = max(1, loot.quantity),
                )
            }
        }
        if (accountId.isNotBlank() && (encounter.xpDelta != 0 || encounter.bitsDelta != 0)) {
            AppContainer.assetSyncCoordinator.applyTamerProgressDelta(
                accountId = accountId,
                xpDelta = encounter.xpDelta,
                bitsDelta = encounter.bitsDelta,
            )
        }
        // The local totals are clamped at 0 no matter what the account update does. For example,
        // bits 10 with bitsDelta -25 shows 0.
        _ui.value = _ui.value.copy(
            bits = max(0, _ui.value.bits + encounter.bitsDelta),
            xp = max(0, _ui.value.xp + encounter.xpDelta),
            lastEncounter = encounter.copy(
                familyName = EncounterFamily.fromCodeOrName(encounter.familyCode)?.let { localizedFamilyName(it) }
                    ?: encounter.familyName,
            ),
        )
        appendAction(
            "encounter.resolve",
            mapOf(
                "enemy" to encounter.enemySlug,
                "victory" to encounter.victory,
                "hp_delta" to encounter.hpDelta,
                "mp_delta" to encounter.mpDelta,
                "xp_delta" to encounter.xpDelta,
                "bits_delta" to encounter.bitsDelta,
                "partner_id" to updatedState.id,
                "seed_hash" to encounter.seedHash,
                "seed_version" to encounter.seedVersion,
                "family_code" to encounter.familyCode,
                "source" to encounter.source,
                "difficulty" to encounter.difficulty,
                "rounds" to encounter.rounds,
                "portable_encounter_id" to portableEncounterId,
                "portable_encounter_device_id" to portableEncounterDeviceId.takeIf { it > 0L },
                "loot" to encounter.lootDrops.map { loot ->
                    mapOf(
                        "slug" to loot.itemSlug,
                        "name" to loot.name,
                        "category" to loot.category,
                        "qty" to loot.quantity,
                    )
                },
            ),
        )
        val outcome = strings.get(if (encounter.victory) R.string.common_victory else R.string.common_defeat)
        val familyLabel = EncounterFamily.fromCodeOrName(encounter.familyCode)?.let { localizedFamilyName(it) }
            ?: encounter.familyName.ifBlank { encounter.familyCode }
        val summary = strings.get(
            R.string.vm_encounter_summary,
            outcome,
            encounter.enemySlug,
            encounter.rounds,
            familyLabel,
        )
        if (encounter.lootDrops.isEmpty()) {
            pushLog(strings.get(R.string.vm_encounter_bits, summary, encounter.bitsDelta))
        } else {
            val lootSummary = encounter.lootDrops.joinToString { loot ->
                "${loot.name} x${loot.quantity}"
            }
            pushLog(strings.get(R.string.vm_encounter_bits_loot, summary, encounter.bitsDelta, lootSummary))
        }
        // Runs last, after the grants and progress deltas for this account have been sent.
        if (accountId.isNotBlank()) {
            refreshSyncMeta(accountId)
        }
        return encounter
    }

    /**
     * Maps the exact messages raised by the asleep and down checks in runEncounter to user-facing
     * text; any other message is shown as-is, and a null message becomes the generic unknown text.
     */
    private fun friendlyEncounterError(error: Throwable): String = when (error.message) {
        "partner_asleep" -> strings.get(R.string.vm_error_wake_partner)
        "partner_down" -> strings.get(R.string.vm_error_partner_down)
        else -> error.message ?: strings.get(R.string.common_unknown)
    }
}
