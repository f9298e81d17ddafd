package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import com.sysanor.offline.domain.AdventureNodeChoice
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.sync.Hashing
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class SysanorViewModel : ViewModel() {
    private val seededEncounterEngine: SeededEncounterEngine = SeededEncounterEngine()
    private val _ui: MutableStateFlow<SysanorUiState> = MutableStateFlow(SysanorUiState())

    private suspend fun appendAdventureProgress(progress: AdventureProgressEntity) {
        appendAction(
            "adventure.progress",
            mapOf("partner_id" to _ui.value.partner.id) + adventureProgressPayload(progress)
        )
    }

    private fun adventureProgressPayload(progress: AdventureProgressEntity): Map<String, Any?> = mapOf(
        "schema_version" to 2,
        "enabled" to progress.enabled,
        "route_code" to progress.routeCode,
        "steps" to progress.adventureSteps,
        "next_encounter_at" to progress.nextEncounterAt,
        "encounter_count" to progress.encounterCount,
        "victory_count" to progress.victoryCount,
        "streak" to progress.streak,
        // Never mirror raw collection seed material.
        "pending_seed_hash" to progress.pendingSeed.takeIf { it.isNotBlank() }?.let {
            // A blank seed or a failing describe both yield an empty hash, so the action is still
            // recorded.
            runCatching { seededEncounterEngine.describe(it, "adventure").seedHash }.getOrDefault("")
        }.orEmpty(),
        "last_seed_hash" to progress.lastSeedHash,
        "discovered_families" to parseFamilyCodes(progress.discoveredFamiliesJson),
        "run_seed" to progress.runSeed,
        "run_status" to progress.runStatus,
        "floor" to progress.floor,
        "max_floor" to progress.maxFloor,
        "node_x" to progress.nodeX,
        "node_y" to progress.nodeY,
        "supplies" to progress.supplies,
        "threat" to progress.threat,
        "data_shards" to progress.dataShards,
        "security_keys" to progress.securityKeys,
        "score" to progress.score,
        "movement_energy" to progress.movementEnergy,
        "resolved_nodes" to parseStringSet(progress.resolvedNodesJson).toList(),
        "relics" to parseStringSet(progress.relicsJson).toList(),
        "pending_node_key" to progress.pendingNodeKey,
        "pending_node_type" to progress.pendingNodeType,
        "pending_choices" to parseAdventureChoices(progress.pendingChoicesJson).map { choice ->
            mapOf(
                "id" to choice.id,
                "label" to choice.label,
                "description" to choice.description
            )
        },
        "revision" to progress.revision
    )

    private fun adventureSeed(accountId: String, routeCode: String, milestone: Long): String {
        // Trimming makes padded account ids produce the same seed. Only 12 hex digits of the hash
        // go into it.
        val accountHash = Hashing.sha256Hex(accountId.trim().encodeToByteArray()).take(12)
        return "DG1:$routeCode:$accountHash:$milestone"
    }

    private fun parseFamilyCodes(raw: String): List<String> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val code = array.optString(index, "").trim().uppercase(Locale.ROOT)
            // Codes are compared in root-locale upper case, so unknown codes are dropped and
            // duplicates keep their first position.
            if (EncounterFamily.fromCodeOrName(code) != null && code !in result) result += code
        }
        return result
    }

    private fun encodeFamilyCodes(values: Collection<String>): String = JSONArray().apply {
        values.forEach { put(it) }
    }.toString()

    private fun parseStringSet(raw: String): Set<String> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                // Blank entries and entries longer than 96 characters are dropped.
                array.optString(index, "").trim().takeIf { it.isNotBlank() && it.length <= 96 }?.let(::add)
            }
        }
    }

    private fun encodeStringSet(values: Collection<String>): String = JSONArray().apply {
        // Sorting gives the same stored text for the same set. At most 500 entries are kept.
        values.filter { it.isNotBlank() }.distinct().sorted().take(500).forEach { put(it) }
    }.toString()

    private fun parseAdventureChoices(raw: String): List<AdventureNodeChoice> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            // Only the first 8 array slots are read, so skipped invalid entries still use up
            // slots.
            for (index in 0 until minOf(array.length(), 8)) {
                val objectValue = array.optJSONObject(index) ?: continue
                val id = objectValue.optString("id", "").trim().lowercase(Locale.ROOT)
                val label = objectValue.optString("label", "").trim()
                val description = objectValue.optString("description", "").trim()
                // The id is lowercased before this check.
                if (id.matches(Regex("^[a-z0-9_-]{1,40}$")) && label.isNotBlank()) {
                    add(AdventureNodeChoice(id, label.take(64), description.take(160)))
                }
            }
        }.distinctBy { it.id }
    }

    private fun encodeAdventureChoices(values: List<AdventureNodeChoice>): String = JSONArray().apply {
        values.distinctBy { it.id }.take(8).forEach { choice ->
            put(JSONObject()
                .put("id", choice.id)
                .put("label", choice.label)
                .put("description", choice.description))
        }
    }.toString()

    private fun adventureRunNodeKey(floor: Int, nodeKey: String): String = "$floor:$nodeKey"

    /**
     * This matches floor:x:y with one or two digits each.
     */
    private fun validAdventureRunNodeKey(value: String): Boolean =
        Regex("^\\d{1,2}:\\d{1,2}:\\d{1,2}$").matches(value)

    private fun validAdventureRelic(value: String): Boolean =
        Regex("^[a-z0-9_-]{1,64}$").matches(value)

    private fun adventureRoll(seed: String, minimum: Int, maximum: Int): Int {
        // An empty or inverted range returns minimum, so the modulo below never divides by zero or
        // a negative size.
        if (maximum <= minimum) return minimum
        // The first 8 hex digits give an unsigned 32-bit value, so the bucket is never negative.
        // With minimum 1 and maximum 6 the result is bucket % 6 + 1.
        val bucket = Hashing.sha256Hex(seed.encodeToByteArray()).take(8).toLong(16)
        return (bucket % (maximum - minimum + 1L)).toInt() + minimum
    }

    private fun newAdventureRunSeed(accountId: String, previousTimestamp: Long = 0L): String {
        val now = System.currentTimeMillis()
        // The current time makes each run seed different even for identical arguments.
        return Hashing.sha256Hex("$accountId|$previousTimestamp|$now|roguelike-v2".encodeToByteArray()).take(32)
    }

    private fun adventureDifficultyBonus(progress: AdventureProgressEntity): Int =
        (((progress.floor - 1).coerceAtLeast(0) / 2) + (progress.threat / 34)).coerceIn(0, 4)

    private fun adventureBattleState(state: PartnerState, progress: AdventureProgressEntity): PartnerState {
        val relics = parseStringSet(progress.relicsJson)
        // Each boss core adds 10% to every stat; a matching protocol relic adds 5% to its stat.
        fun boosted(value: Int, stat: String): Int {
            val all = relics.count { it.endsWith("_boss_core") } * 10
            val focused = if ("${stat}_protocol" in relics) 5 else 0
            // Integer division truncates, and the floor of 1 keeps a stat from dropping to 0. For
            // example, offense 50 with two boss cores and offense_protocol gives 50 * 125 / 100 =
            // 62.
            return maxOf(1, value * (100 + all + focused) / 100)
        }
        return state.copy(
            offense = boosted(state.offense, "offense"),
            defense = boosted(state.defense, "defense"),
            speed = boosted(state.speed, "speed"),
            brains = boosted(state.brains, "brains")
        )
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { SysanorViewModel() }
        }
    }
}
