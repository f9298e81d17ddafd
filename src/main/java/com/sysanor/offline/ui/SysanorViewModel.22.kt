package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.model.EncounterResult

// Adventure logic that advances step counts and applies encounter results to saved progress.
// Members used here but declared elsewhere in the class:
//   private suspend fun ensureAdventureProgress(s: String): AdventureProgressEntity
//   private suspend fun refreshAdventureUi(entity: AdventureProgressEntity)
//   private suspend fun appendAdventureProgress(progress: AdventureProgressEntity)
//   private fun parseFamilyCodes(raw: String): List<String>
//   private fun encodeFamilyCodes(values: Collection<String>): String
//   private fun parseStringSet(raw: String): Set<String>
//   private fun encodeStringSet(values: Collection<String>): String
//   private fun adventureRunNodeKey(floor: Int, nodeKey: String): String
//   private fun adventureRoll(seed: String, minimum: Int, maximum: Int): Int
//   fun pushLog(message: String)
class SysanorViewModel(
    internal val strings: AndroidStringResolver,
) : ViewModel() {

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SysanorViewModel(
                    strings = AndroidStringResolver(AppContainer.appContext),
                ) as T
            }
        }
    }

    private suspend fun advanceAdventureSteps(accountId: String, steps: Int): AdventureProgressEntity {
        val current = ensureAdventureProgress(accountId)
        // Negative step counts can lower the total but never below zero.
        val total = (current.adventureSteps + steps).coerceAtLeast(0L)
        // Never earlier than step 500, so a stored zero cannot trigger a milestone on every call.
        var nextEncounter = current.nextEncounterAt.coerceAtLeast(500L)
        var energy = 0
        if (current.enabled && total >= nextEncounter) {
            // One energy per 500-step milestone crossed; the next milestone saturates instead of overflowing.
            val crossedCount = ((total - nextEncounter) / 500L) + 1L
            energy = crossedCount.coerceAtMost(999L).toInt()
            // For example, with the next milestone at 500 and a total of 1700, three milestones
            // are crossed and the next one becomes 2000.
            val last = if (crossedCount <= (Long.MAX_VALUE - nextEncounter) / 500L) crossedCount * 500L + nextEncounter else Long.MAX_VALUE
            nextEncounter = last
        }
        val updated = current.copy(
            adventureSteps = total,
            nextEncounterAt = nextEncounter,
            movementEnergy = (current.movementEnergy + energy).coerceAtMost(999),
            revision = current.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
        AppContainer.database.adventureProgressDao().upsert(updated)
        refreshAdventureUi(updated)
        // Only log when at least one milestone was crossed. Energy is capped at 999 per call and
        // in the stored total.
        if (energy > 0) {
            pushLog(strings.get(R.string.vm_compiled_route_energy, energy))
        }
        return updated
    }

    private suspend fun completeAdventureEncounter(entity: AdventureProgressEntity, result: EncounterResult) {
        val discovered = parseFamilyCodes(entity.discoveredFamiliesJson).toMutableSet()
        // An unrecognised family code is skipped rather than recorded.
        EncounterFamily.fromCodeOrName(result.familyCode)?.let { discovered += it.code }
        val resolved = parseStringSet(entity.resolvedNodesJson).toMutableSet()
        var supplies = entity.supplies
        var threat = entity.threat
        var data = entity.dataShards
        var score = entity.score
        var relics = parseStringSet(entity.relicsJson).toMutableSet()
        if (result.victory) {
            // A blank pending node has nothing to mark resolved, but the rewards still apply.
            if (entity.pendingNodeKey.isNotBlank()) {
                resolved += adventureRunNodeKey(entity.floor, entity.pendingNodeKey)
            }
            // The roll seed combines run, floor and node. The bounds grow with the floor; floor 3
            // gives 18 and 36.
            val around = adventureRoll(entity.runSeed + "|" + entity.floor + "|" + entity.pendingNodeKey + "|battle", entity.floor * 2 + 12, entity.floor * 4 + 24)
            data += around
            val boss = entity.pendingNodeType == "boss" || entity.pendingNodeType == "raid"
            // On floor 3 a normal win scores 135, and a boss or raid win scores 385.
            score += entity.floor * 25 + 60 + if (boss) 250 else 0
            threat = (threat + if (boss) 8 else 5).coerceAtMost(100)
            // Relics are a set, so winning the same boss or raid again adds no duplicate.
            if (boss) relics += (if (entity.pendingNodeType == "raid") "world_raid_signal_core" else "layer_${entity.floor}_boss_core")
        } else {
            // A loss costs one supply, never going below zero. It raises threat by 10, capped at
            // 100, and resets the streak.
            supplies = (supplies - 1).coerceAtLeast(0)
            threat = (threat + 10).coerceAtMost(100)
        }
        // The finished encounter clears the pending node and its encounter state.
        val updated = entity.copy(
            encounterCount = entity.encounterCount + 1,
            victoryCount = entity.victoryCount + if (result.victory) 1 else 0,
            streak = if (result.victory) entity.streak + 1 else 0,
            pendingEncounterKey = "",
            seedHash = result.seedHash,
            discoveredFamiliesJson = encodeFamilyCodes(discovered),
            supplies = supplies,
            threat = threat,
            dataShards = data,
            score = score,
            resolvedNodesJson = encodeStringSet(resolved),
            relicsJson = encodeStringSet(relics),
            pendingNodeKey = "",
            pendingNodeType = "",
            pendingChoicesJson = "[]",
            revision = entity.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
        // Progress is saved before the UI refresh and the progress append, so both see the stored
        // revision.
        AppContainer.database.adventureProgressDao().upsert(updated)
        refreshAdventureUi(updated)
        appendAdventureProgress(updated)
    }

}
