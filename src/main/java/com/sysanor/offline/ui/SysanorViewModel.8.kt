package com.sysanor.offline.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(application: Application) : ViewModel() {
    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { SysanorViewModel(this[APPLICATION_KEY] as Application) }
        }
    }

    private val strings = AndroidStringResolver(application)

    private val _ui = MutableStateFlow(SysanorUiState())
    private val roguelikeAdventureEngine = RoguelikeAdventureEngine()

    // Guards against starting a second wild encounter while one is still running.
    private var adventureEncounterInFlight = false

    fun engageAdventureWild(wildId: String, collisionNodeKey: String) {
        val userId = _ui.value.activeAccountId.trim()
        if (userId.isBlank()) return
        viewModelScope.launch {
            // The flag is checked and set inside the coroutine rather than before launch, and the
            // finally block clears it on every early return or exception.
            if (adventureEncounterInFlight) return@launch
            adventureEncounterInFlight = true
            try {
                val progress = ensureAdventureProgress(userId)
                // A stored pending node or seed means an encounter is already set up, so a new one
                // must not overwrite it.
                if (!progress.enabled || progress.pendingNodeKey.isNotBlank() || progress.pendingSeed.isNotBlank()) return@launch
                val map = roguelikeAdventureEngine.generate(progress.runSeed, progress.routeCode, progress.floor, progress.maxFloor)
                val defeated = parseStringSet(progress.resolvedNodesJson)
                // The wild must match the id and its origin node on this floor must not already be
                // resolved.
                val wild = roguelikeAdventureEngine.roamingWilds(map, progress.runSeed, progress.routeCode, progress.threat)
                    .firstOrNull { it.id == wildId && adventureRunNodeKey(progress.floor, it.originKey) !in defeated }
                if (wild == null) {
                    pushLog(strings.get(R.string.vm_wild_signal_moved_on))
                    return@launch
                }
                val node = map.byKey[collisionNodeKey]?.takeIf { it.road } ?: run {
                    pushLog(strings.get(R.string.vm_wild_position_outside_field)); return@launch
                }
                // If the saved coordinates are not a road node, movement is measured from the map
                // start.
                val playerStart = RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY).takeIf { map.byKey[it]?.road == true } ?: map.startKey
                val playerPath = roguelikeAdventureEngine.shortestPath(map, playerStart, collisionNodeKey)
                if (playerPath.isEmpty()) return@launch
                // The path includes both endpoints, so a path of 4 nodes costs 3 energy.
                val steps = playerPath.size - 1
                if (steps > progress.movementEnergy) {
                    pushLog(strings.get(R.string.vm_wild_beyond_route_energy))
                    return@launch
                }
                val wildPath = roguelikeAdventureEngine.shortestPath(map, wild.originKey, collisionNodeKey)
                // Aggressive wilds may cross the whole road network to reach the collision point.
                val wildRange = if (wild.temperament.name == "AGGRESSIVE") map.roads.size else wild.roamRadius
                // An empty path means the wild cannot reach the collision node at all.
                if (wildPath.isEmpty() || wildPath.size - 1 > wildRange) {
                    pushLog(strings.get(R.string.vm_wild_position_unverified))
                    return@launch
                }

                // The pending encounter is written before the battle runs. Steps are taken from
                // energy and added to score, and the revision goes up by one.
                val pending = progress.copy(
                    nodeX = node.x,
                    nodeY = node.y,
                    movementEnergy = (progress.movementEnergy - steps).coerceAtLeast(0),
                    score = progress.score + steps,
                    pendingNodeKey = wild.originKey,
                    pendingEncounterType = if (wild.isBoss) "boss" else "encounter",
                    pendingRewardsJson = "[]",
                    pendingSeed = wild.encounterSeed,
                    revision = progress.revision + 1,
                    updatedAtMillis = System.currentTimeMillis()
                )
                AppContainer.database.adventureProgressDao().upsert(pending)
                refreshAdventureUi(pending); appendAdventureProgress(pending)
                // This reads the name from the UI state, so it depends on refreshAdventureUi
                // having run first.
                val wildName = _ui.value.adventure.pendingEnemyName.ifBlank { _ui.value.adventure.pendingEnemySlug }.ifBlank { strings.get(R.string.vm_wild_digimon) }
                pushLog(if (wild.temperament.name == "AGGRESSIVE") strings.get(R.string.vm_wild_charged_partner, wildName) else strings.get(R.string.vm_partner_encountered_wild, wildName))
                // Battle errors are logged instead of thrown, and completion runs only on success.
                runCatching { runEncounter(_ui.value.partner, pending.pendingSeed, "adventure", adventureBattleState(_ui.value.partner, pending), adventureDifficultyBonus(pending)) }
                    .onSuccess { completeAdventureEncounter(pending, it) }
                    .onFailure { pushLog(strings.get(R.string.vm_adventure_battle_failed, friendlyEncounterError(it))) }
            } finally {
                adventureEncounterInFlight = false
            }
        }
    }

}
