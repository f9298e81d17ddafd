package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine,
    internal val strings: AndroidStringResolver,
    internal val _ui: MutableStateFlow<SysanorUiState>
) : ViewModel() {

    fun travelAdventureNode(targetKey: String) {
        val accountId = _ui.value.activeAccountId.trim()
        if (accountId.isBlank()) return
        viewModelScope.launch {
            val progress = ensureAdventureProgress(accountId)
            if (!progress.enabled) {
                pushLog(strings.get(R.string.vm_enable_adventure_before_moving))
                return@launch
            }
            if (progress.pendingNodeKey.isNotBlank() || progress.pendingSeed.isNotBlank()) {
                pushLog(strings.get(R.string.vm_resolve_node_before_moving))
                return@launch
            }
            if (progress.movementEnergy <= 0) {
                // Shows steps left until the next encounter, never below zero, e.g. 120 - 100 =
                // 20.
                pushLog(strings.get(R.string.vm_walk_more_steps, maxOf(0L, progress.nextEncounterAt - progress.adventureSteps)))
                return@launch
            }
            val map = roguelikeAdventureEngine.generate(progress.runSeed, progress.routeCode, progress.floor, progress.maxFloor)
            val resolved = parseStringSet(progress.resolvedNodesJson).toMutableSet()
            // Origins of wild spawns still roaming on this floor; their tiles are not resolved while passing.
            val blockedWilds = roguelikeAdventureEngine.roamingWilds(map, progress.runSeed, progress.routeCode, progress.threat)
                .map { it.originKey }
                .filterNot { resolved.contains(adventureRunNodeKey(progress.floor, it)) }
                .toSet()
            // A saved position that is not on a road tile, or is missing from the map, is dropped
            // and the path starts from the floor's start tile.
            val start = if (map.byKey[RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY)]?.road == true) RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY) else map.startKey
            val path = roguelikeAdventureEngine.shortestPath(map, start, targetKey)
            // A path of one tile or fewer means the target is the current tile or cannot be
            // reached.
            if (path.size <= 1) {
                pushLog(strings.get(R.string.vm_no_stable_road))
                return@launch
            }
            var energy = progress.movementEnergy
            var score = progress.score
            var x = progress.nodeX
            var y = progress.nodeY
            var pendingSeed = ""
            var pendingKey = ""
            var pendingType = ""
            var pendingChoices = "[]"
            var moved = 0
            // Walk the path until energy runs out or a stopping event is reached.
            for (key in path.drop(1)) {
                // Each step costs 1 energy and adds 1 score, so 3 energy on a 6-tile path moves 3
                // tiles.
                if (energy <= 0) break
                val node = map.byKey[key] ?: break
                x = node.x
                y = node.y
                energy -= 1
                score += 1
                moved += 1
                val tileKey = adventureRunNodeKey(progress.floor, key)
                // Resolved tiles and tiles where a still-roaming wild originates are crossed
                // without triggering; any other non-stopping tile is marked resolved as it is
                // passed.
                if (!resolved.contains(tileKey) && !blockedWilds.contains(key)) {
                    if (roguelikeAdventureEngine.isStoppingEvent(node.eventType)) {
                        pendingKey = key
                        pendingType = node.eventType
                        // Only encounter and boss tiles get a battle seed; other stopping events
                        // get encoded choices and leave pendingSeed blank.
                        if (node.eventType in setOf("encounter", "boss")) {
                            pendingSeed = roguelikeAdventureEngine.battleSeed(progress.runSeed, progress.routeCode, progress.floor, key)
                        } else {
                            pendingChoices = encodeAdventureChoices(roguelikeAdventureEngine.choicesFor(node.eventType, progress.floor, progress.maxFloor))
                        }
                        // Movement stops on the event tile itself, so stepping onto it still costs
                        // energy and scores a point.
                        break
                    }
                    resolved.add(tileKey)
                }
            }
            // Nothing is saved if no step was taken.
            if (moved <= 0) return@launch
            val updated = progress.copy(
                pendingSeed = pendingSeed,
                nodeX = x,
                nodeY = y,
                movementEnergy = energy,
                score = score,
                resolvedNodesJson = encodeStringSet(resolved),
                pendingNodeKey = pendingKey,
                pendingNodeType = pendingType,
                pendingChoices = pendingChoices,
                revision = progress.revision + 1,
                updatedAt = System.currentTimeMillis()
            )
            AppContainer.database.adventureProgressDao().upsert(updated)
            refreshAdventureUi(updated)
            appendAdventureProgress(updated)
            pushLog(
                if (pendingType.isBlank()) strings.get(R.string.vm_road_segments_traversed, moved)
                else strings.get(R.string.vm_node_discovered, localizedAdventureNodeType(pendingType), updated.floor)
            )
        }
    }

}
