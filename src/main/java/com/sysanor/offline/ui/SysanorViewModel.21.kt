package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import java.util.Locale
import org.json.JSONObject

// This file holds one part of SysanorViewModel: the code that rebuilds the adventure
// state from a server payload and saves it.
// Members used here but declared in other parts of the class:
//   companion object: val Factory: ViewModelProvider.Factory, ADVENTURE_RUN_STATUSES,
//     ADVENTURE_BATTLE_NODE_TYPES, ADVENTURE_NODE_TYPES (all Set<String>)
//   private suspend fun ensureAdventureProgress(s: String): AdventureProgressEntity
//   private suspend fun refreshAdventureUi(entity: AdventureProgressEntity)
//   private fun adventureSeed(accountId: String, routeCode: String, milestone: Long): String
//   private fun encodeFamilyCodes(values: Collection<String>): String
//   private fun parseStringSet(raw: String): Set<String>
//   private fun encodeStringSet(values: Collection<String>): String?
//   private fun parseAdventureChoices(raw: String): List<AdventureNodeChoice>
//   private fun encodeAdventureChoices(values: List<AdventureNodeChoice>): String?
//   private fun validAdventureRunNodeKey(value: String): Boolean
//   private fun validAdventureRelic(value: String): Boolean
//   private fun newAdventureRunSeed(s: String, l: Long): String, with a default for l
class SysanorViewModel(
    private val seededEncounterEngine: SeededEncounterEngine,
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine,
) : ViewModel() {

    private suspend fun hydrateAdventureFromServer(s: String, rawJson: String) {
        val accountId = s
        val server = runCatching { JSONObject(rawJson) }.getOrNull()
        // An unreadable or empty payload leaves the local state unchanged, but the UI is still
        // refreshed.
        if (server == null || server.length() == 0) {
            refreshAdventureUi(ensureAdventureProgress(accountId))
            return
        }
        val current = ensureAdventureProgress(accountId)
        // If the route is unknown, the local route is used, then DRAGONS_ROAR.
        val route = EncounterFamily.fromCodeOrName(server.optString("route_code", current.routeCode))
            ?: EncounterFamily.fromCodeOrName(current.routeCode)
            ?: EncounterFamily.DRAGONS_ROAR
        val serverRevision = server.optInt("revision", 0).coerceAtLeast(0)
        // A local run with a newer revision wins over an older server snapshot.
        if (server.has("run_seed") && current.runSeed.isNotBlank() && serverRevision < current.revision) {
            refreshAdventureUi(current)
            return
        }
        val runSeed = server.optString("run_seed", current.runSeed).trim()
            .takeIf { Regex("^[A-Za-z0-9:_-]{8,64}$").matches(it) }
            ?: current.runSeed.ifBlank { newAdventureRunSeed(accountId) }
        // An unknown status resets to "active" rather than keeping the local one.
        val runStatus = server.optString("run_status", current.runStatus).trim().lowercase(Locale.ROOT)
            .takeIf { it in ADVENTURE_RUN_STATUSES } ?: "active"
        val floor = server.optInt("floor", current.floor).coerceIn(1, 99)
        // This keeps floor <= maxFloor. For example, floor 5 with max_floor 3 gives maxFloor 5.
        val maxFloor = server.optInt("max_floor", current.maxFloor).coerceIn(floor, 99)
        // The map is regenerated from the resolved seed, route and floors. Node positions are then
        // checked against this map, so it must be built after those values are settled.
        val map = roguelikeAdventureEngine.generate(runSeed, route.code, floor, maxFloor)
        val requestedNode = RoguelikeAdventureEngine.key(
            server.optInt("node_x", current.nodeX).coerceIn(0, map.width - 1),
            server.optInt("node_y", current.nodeY).coerceIn(0, map.height - 1),
        )
        // Fall back to the start tile when the requested tile is missing or off the road.
        val currentNode = map.byKey[requestedNode]?.takeIf { it.road } ?: map.byKey.getValue(map.startKey)
        val pendingNodeKey = server.optString("pending_node_key", current.pendingNodeKey).trim()
            .takeIf { Regex("^\\d{1,2}:\\d{1,2}$").matches(it) && map.byKey[it]?.road == true }
            .orEmpty()
        val pendingNodeType = server.optString("pending_node_type", current.pendingNodeType).trim()
            .lowercase(Locale.ROOT)
            .takeIf { it in ADVENTURE_NODE_TYPES }
            .orEmpty()
        val pendingHash = server.optString("pending_seed_hash", "").trim().lowercase(Locale.ROOT)
        // This value is clamped to at least 500 before the encounter seed is rebuilt from it. For
        // example, a server value of 0 rebuilds the seed for milestone 500.
        val serverNextEncounterAt = server.optLong("next_encounter_at", current.nextEncounterAt).coerceAtLeast(500L)
        val currentPendingHash = if (current.pendingSeed.isBlank()) {
            ""
        } else {
            runCatching { seededEncounterEngine.describe(current.pendingSeed, "adventure").seedHash }.getOrDefault("")
        }
        val reconstructedNodePending =
            if (pendingNodeKey.isNotBlank() && pendingNodeType in ADVENTURE_BATTLE_NODE_TYPES) {
                roguelikeAdventureEngine.battleSeed(runSeed, route.code, floor, pendingNodeKey)
            } else {
                ""
            }
        val reconstructedPending = adventureSeed(accountId, route.code, serverNextEncounterAt)
        val reconstructedHash =
            runCatching { seededEncounterEngine.describe(reconstructedPending, "adventure").seedHash }.getOrDefault("")
        val reconstructedNodeHash = if (reconstructedNodePending.isBlank()) {
            ""
        } else {
            runCatching { seededEncounterEngine.describe(reconstructedNodePending, "adventure").seedHash }
                .getOrDefault("")
        }
        val serverDiscovered = server.optJSONArray("discovered_families")
        val discoveredFamiliesJson = if (serverDiscovered == null) {
            current.discoveredFamiliesJson
        } else {
            val codes = mutableListOf<String>()
            for (index in 0 until serverDiscovered.length()) {
                val code = serverDiscovered.optString(index, "")
                // Unknown families are dropped, names are normalized to codes, and duplicates are
                // removed. First-seen order is kept.
                EncounterFamily.fromCodeOrName(code)?.code?.let { normalized ->
                    if (normalized !in codes) codes += normalized
                }
            }
            encodeFamilyCodes(codes)
        }
        // The server only sends a hash; keep whichever known pending seed matches it.
        val pendingSeed = when {
            // This check must come first. A failed describe() yields an empty hash, and that must
            // never count as a match.
            pendingHash.isBlank() -> ""
            pendingHash == currentPendingHash -> current.pendingSeed
            pendingHash == reconstructedNodeHash -> reconstructedNodePending
            pendingHash == reconstructedHash -> reconstructedPending
            else -> ""
        }
        val resolvedNodesJson = server.optJSONArray("resolved_nodes")?.let {
            encodeStringSet(parseStringSet(it.toString()).filter(::validAdventureRunNodeKey))
        } ?: current.resolvedNodesJson
        val relicsJson = server.optJSONArray("relics")?.let {
            encodeStringSet(parseStringSet(it.toString()).filter(::validAdventureRelic))
        } ?: current.relicsJson
        // A choices array from the server wins. Without one, choices are rebuilt only for
        // non-battle node types, and battles get an empty list.
        val pendingChoicesJson = server.optJSONArray("pending_choices")?.let {
            encodeAdventureChoices(parseAdventureChoices(it.toString()))
        } ?: if (pendingNodeType.isNotBlank() && pendingNodeType !in ADVENTURE_BATTLE_NODE_TYPES) {
            encodeAdventureChoices(roguelikeAdventureEngine.choicesFor(pendingNodeType, floor, maxFloor))
        } else {
            "[]"
        }
        // Fields missing from the payload keep their local values. Counters are clamped to their
        // allowed ranges.
        val hydrated = current.copy(
            enabled = server.optBoolean("enabled", current.enabled),
            routeCode = route.code,
            adventureSteps = server.optLong("steps", current.adventureSteps).coerceAtLeast(0L),
            nextEncounterAt = serverNextEncounterAt,
            encounterCount = server.optInt("encounter_count", current.encounterCount).coerceAtLeast(0),
            victoryCount = server.optInt("victory_count", current.victoryCount).coerceAtLeast(0),
            streak = server.optInt("streak", current.streak).coerceAtLeast(0),
            pendingSeed = pendingSeed,
            lastSeedHash = server.optString("last_seed_hash", current.lastSeedHash).trim().lowercase(Locale.ROOT),
            discoveredFamiliesJson = discoveredFamiliesJson,
            runSeed = runSeed,
            runStatus = runStatus,
            floor = floor,
            maxFloor = maxFloor,
            nodeX = currentNode.x,
            nodeY = currentNode.y,
            supplies = server.optInt("supplies", current.supplies).coerceIn(0, 999),
            threat = server.optInt("threat", current.threat).coerceIn(0, 100),
            dataShards = server.optInt("data_shards", current.dataShards).coerceIn(0, 9999999),
            securityKeys = server.optInt("security_keys", current.securityKeys).coerceIn(0, 999),
            score = server.optInt("score", current.score).coerceIn(0, 99999999),
            movementEnergy = server.optInt("movement_energy", current.movementEnergy).coerceIn(0, 999),
            resolvedNodesJson = resolvedNodesJson,
            relicsJson = relicsJson,
            pendingNodeKey = pendingNodeKey,
            pendingNodeType = pendingNodeType,
            pendingChoicesJson = pendingChoicesJson,
            revision = maxOf(current.revision, serverRevision),
            updatedAt = System.currentTimeMillis(),
        )
        // The record is saved before the UI refresh, so the screen shows the stored state.
        AppContainer.database.adventureProgressDao().upsert(hydrated)
        refreshAdventureUi(hydrated)
    }
}
