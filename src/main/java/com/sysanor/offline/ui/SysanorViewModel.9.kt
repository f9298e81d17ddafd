package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.sync.Hashing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel : ViewModel() {
    private val vpetEngine = AppContainer.vpetEngine
    private val roguelikeAdventureEngine = RoguelikeAdventureEngine(vpetEngine)
    private val strings = AndroidStringResolver(AppContainer.applicationContext)
    private val _ui = MutableStateFlow(SysanorUiState())

    fun resolveAdventureChoice(choiceId: String) {
        // A blank account id, after trimming, makes this a no-op.
        val accountId = _ui.value.activeAccountId.trim()
        if (accountId.isBlank()) return
        viewModelScope.launch {
            val current = ensureAdventureProgress(accountId)
            val nodeType = current.pendingNodeType
            val nodeKey = current.pendingNodeKey
            // Nothing is resolved while pendingSeed is set, even if a node key and type are
            // pending. Every early return in this method comes before any write, so a refused
            // choice saves nothing.
            if (nodeType.isBlank() || nodeKey.isBlank() || current.pendingSeed.isBlank().not()) {
                pushLog(strings.get(R.string.vm_no_adventure_decision))
                return@launch
            }
            // Choice ids are checked against the engine's list for this node type and floor, so an
            // unknown id is rejected before any cost is paid.
            val validChoices = roguelikeAdventureEngine.choicesFor(nodeType, current.floor, current.maxFloor)
            if (validChoices.none { it.id == choiceId }) {
                pushLog(strings.get(R.string.vm_adventure_response_unavailable))
                return@launch
            }

            var next = current
            var resolvedNode = true
            var nextMessage = strings.get(R.string.vm_node_resolved)
            var extractionPayload: Map<String, Any>? = null

            // The reward seed is built from the run, floor, node and choice, so retrying the same
            // choice on the same node gives the same rolls rather than a fresh reroll.
            val rewardSeed = "${current.runSeed}|${current.floor}|$nodeKey|$choiceId"
            when (nodeType) {
                "hazard" -> {
                    if (choiceId == "route_around") {
                        if (current.supplies <= 0) {
                            pushLog(strings.get(R.string.vm_supply_required))
                            return@launch
                        }
                        next = next.copy(
                            supplies = next.supplies - 1,
                            threat = (next.threat - 8).coerceAtLeast(0),
                            score = next.score + 18,
                        )
                        nextMessage = strings.get(R.string.vm_supply_stabilized_road)
                    } else {
                        val shards = adventureRoll(rewardSeed, 10, 22)
                        next = next.copy(
                            threat = (next.threat + 16).coerceAtMost(100),
                            dataShards = next.dataShards + shards,
                            score = next.score + 35,
                        )
                        nextMessage = strings.get(R.string.vm_forced_route_reward, shards)
                    }
                }

                "market" -> {
                    if (choiceId == "buy_supply") {
                        if (next.dataShards < 30) {
                            pushLog(strings.get(R.string.vm_trader_requires_shards, 30))
                            return@launch
                        }
                        next = next.copy(dataShards = next.dataShards - 30, supplies = next.supplies + 1)
                        nextMessage = strings.get(R.string.vm_supply_compiled)
                    } else if (choiceId == "buy_key") {
                        if (next.dataShards < 45) {
                            pushLog(strings.get(R.string.vm_trader_requires_shards, 45))
                            return@launch
                        }
                        next = next.copy(dataShards = next.dataShards - 45, securityKeys = next.securityKeys + 1)
                        nextMessage = strings.get(R.string.vm_security_key_compiled)
                    } else {
                        nextMessage = strings.get(R.string.vm_trader_left)
                    }
                }

                "portal" -> {
                    // Only a descend below maxFloor takes this path. Any other portal choice,
                    // including descend on the last floor, falls through to extraction.
                    if (choiceId == "descend" && next.floor < next.maxFloor) {
                        val resolved = parseStringSet(next.resolvedNodesJson).toMutableSet()
                        // The node key is built from the floor before it is incremented, so the
                        // portal counts as resolved on the floor being left.
                        resolved += adventureRunNodeKey(next.floor, nodeKey)
                        // Example: descending from floor 2 adds 100 * 3 = 300 score.
                        next = next.copy(
                            floor = next.floor + 1,
                            floorProgress = 0,
                            xpBonus = 4,
                            threat = (next.threat - 12).coerceAtLeast(0),
                            score = next.score + 100 * (next.floor + 1),
                            resolvedNodesJson = encodeStringSet(resolved),
                            pendingNodeKey = "",
                            pendingNodeType = "",
                            availableMovesJson = "[]",
                            revision = next.revision + 1,
                            updatedAt = System.currentTimeMillis(),
                        )
                        // This path saves and logs on its own and returns, skipping the shared
                        // tail below.
                        AppContainer.database.adventureProgressDao().upsert(next)
                        refreshAdventureUi(next)
                        appendAdventureProgress(next)
                        pushLog(strings.get(R.string.vm_descended_layer, next.floor))
                        return@launch
                    }
                    // The boss gate applies only on the last floor. Extraction from a shallower
                    // portal needs no boss.
                    if (next.floor >= next.maxFloor) {
                        val currentMap = roguelikeAdventureEngine.generate(
                            runSeed = next.runSeed,
                            routeCode = next.routeCode,
                            floor = next.floor,
                            maxFloor = next.maxFloor,
                        )
                        val bossNode = currentMap.roads.firstOrNull { it.eventType == "boss" }?.key
                        // A map with no boss road counts as cleared.
                        val resolved = bossNode == null || parseStringSet(next.resolvedNodesJson).contains(adventureRunNodeKey(next.floor, bossNode))
                        if (!resolved) {
                            pushLog(strings.get(R.string.vm_boss_controls_portal))
                            return@launch
                        }
                    }
                    // Extraction: archive the run, pay out bits and restart at floor 1 with a new seed.
                    val archivedScore = next.score
                    val archivedRunSeed = next.runSeed
                    val archivedFloor = next.floor
                    val archivedShards = next.dataShards
                    // Example: 40 shards on floor 3 pays 40*3 + 3*75 = 345 bits.
                    val archivedBits = (archivedShards * 3 + archivedFloor * 75).coerceAtLeast(0)
                    extractionPayload = mapOf(
                        "partner_id" to _ui.value.partner.id,
                        "run_seed" to archivedRunSeed,
                        "floor" to archivedFloor,
                        "data_shards" to archivedShards,
                        "score" to archivedScore,
                        "bits_delta" to archivedBits,
                        "revision" to next.revision
                    )
                    AppContainer.assetSyncCoordinator.applyTamerProgressDelta(accountId, bitsDelta = archivedBits)
                    // The local bits total is clamped at zero. archivedBits is itself never
                    // negative.
                    _ui.value = _ui.value.copy(bits = Math.max(0, _ui.value.bits + archivedBits))

                    // The new run seed depends only on the old seed and revision, so the same
                    // extraction always produces the same next run. Only the first 32 hex
                    // characters are kept.
                    val nextSeed = Hashing.sha256Hex((next.runSeed + "|extract|" + next.revision).encodeToByteArray()).take(32)
                    next = next.copy(
                        runSeed = nextSeed,
                        floor = 1,
                        floorProgress = 0,
                        xpBonus = 4,
                        supplies = 4,
                        threat = 0,
                        dataShards = 0,
                        securityKeys = 0,
                        score = 0,
                        movementEnergy = Math.max(3, next.movementEnergy),
                        resolvedNodesJson = "[]",
                        relicsJson = "[]",
                    )
                    nextMessage = strings.get(R.string.vm_expedition_archived, archivedScore, archivedBits)
                }

                "shrine" -> {
                    // For example, "attune_x" becomes "x_protocol". An id without the prefix is
                    // kept whole. Relics form a set, so attuning the same one twice adds nothing.
                    val relicName = choiceId.removePrefix("attune_") + "_protocol"
                    val relicSet = parseStringSet(next.relicsJson).toMutableSet()
                    relicSet += relicName
                    next = next.copy(relicsJson = encodeStringSet(relicSet), score = next.score + 60)
                    nextMessage = strings.get(R.string.vm_protocol_installed, localizedRelic(relicName))
                }

                "camp" -> {
                    if (choiceId == "rest") {
                        if (current.supplies <= 0) {
                            pushLog(strings.get(R.string.vm_no_supplies_for_rest))
                            return@launch
                        }
                        val partner = _ui.value.partner
                        AppContainer.partnerRepository.save(
                            partner.copy(
                                hp = (partner.hp + maxOf(20, partner.hp / 2)).coerceAtMost(9999),
                                mp = (partner.mp + maxOf(10, partner.mp / 2)).coerceAtMost(9999),
                                energy = (partner.energy + 35).coerceAtMost(100),
                            ),
                        )
                        next = next.copy(supplies = next.supplies - 1, threat = (next.threat - 15).coerceAtLeast(0))
                        nextMessage = strings.get(R.string.vm_party_recovery_complete)
                    } else {
                        AppContainer.partnerRepository.save(
                            vpetEngine.applyCareAction(_ui.value.partner, CareAction.TRAIN_OFFENSE),
                        )
                        next = next.copy(score = next.score + 45, threat = (next.threat + 6).coerceAtMost(100))
                        nextMessage = strings.get(R.string.vm_camp_training_complete)
                    }
                }

                "door" -> {
                    if (choiceId == "use_key") {
                        if (current.securityKeys <= 0) {
                            pushLog(strings.get(R.string.vm_no_security_key))
                            return@launch
                        }
                        next = next.copy(securityKeys = next.securityKeys - 1, score = next.score + 25)
                        nextMessage = strings.get(R.string.vm_gate_opened)
                    } else if (choiceId == "hack_gate") {
                        next = next.copy(threat = (next.threat + 18).coerceAtMost(100), score = next.score + 40)
                        nextMessage = strings.get(R.string.vm_gate_hacked)
                    } else {
                        // Declining the door clears the pending decision but leaves the node
                        // unresolved.
                        resolvedNode = false
                        nextMessage = strings.get(R.string.vm_gate_remains_encrypted)
                    }
                }

                "treasure" -> {
                    var reward = adventureRoll(rewardSeed, 14, 25)
                    var threat = current.threat
                    if (choiceId == "deep_scan") {
                        // Truncates toward zero, e.g. a roll of 20 becomes 33.
                        reward = (reward * 1.65f).toInt()
                        threat = (threat + 12).coerceAtMost(100)
                        nextMessage = strings.get(R.string.vm_deep_scan_reward, reward)
                    } else {
                        nextMessage = strings.get(R.string.vm_safe_decode_reward, reward)
                    }
                    val keyRoll = adventureRoll("$rewardSeed|key", 1, 100)
                    // A key roll of 35 or less grants one key on deep scan, 18 or less on a safe
                    // decode.
                    val keyGain = if (keyRoll <= if (choiceId == "deep_scan") 35 else 18) 1 else 0
                    next = next.copy(
                        dataShards = next.dataShards + reward,
                        threat = threat,
                        securityKeys = next.securityKeys + keyGain,
                        score = next.score + reward * 2,
                    )
                }
            }

            // This shared tail runs for every branch that did not return early. It clears the
            // pending decision and bumps the revision once per resolved choice.
            val resolved = parseStringSet(next.resolvedNodesJson).toMutableSet()
            if (resolvedNode) resolved += adventureRunNodeKey(current.floor, nodeKey)
            next = next.copy(
                resolvedNodesJson = encodeStringSet(resolved),
                pendingNodeKey = "",
                pendingNodeType = "",
                availableMovesJson = "[]",
                revision = next.revision + 1,
                updatedAt = System.currentTimeMillis(),
            )
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            // The extract action is appended only after the progress row is saved.
            extractionPayload?.let { appendAction("adventure.extract", it) }
            appendAdventureProgress(next)
            pushLog(nextMessage)
        }
    }
}
