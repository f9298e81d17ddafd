package com.sysanor.offline.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.link.NearbyBattleLink
import java.time.LocalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SysanorViewModel(application: Application) : ViewModel() {
    val strings = AndroidStringResolver(application)
    private val _ui = MutableStateFlow(loadState())
    private val nearbyBattleLink = NearbyBattleLink(
        context = application,
        onMessage = ::handleNearbyBattleMessage,
        onStatus = ::setLanHostStatus,
    )
    private var spriteAnimationJob: Job? = null
    private var lanHostJob: Job? = null
    private var consumptionNonce = 0L

    private fun criteriaMetForStateStringAt(criteria: JSONObject, path: String): String {
        var value: Any? = criteria
        path.split(*charArrayOf()).forEach { key ->
            value = (value as? JSONObject)?.opt(key)
            if (value == null || value == JSONObject.NULL) return ""
        }
        return (value as? String)?.trim().orEmpty()
    }

    private fun criteriaMetForStateFirstNumber(criteria: JSONObject, vararg paths: String): Double? {
        paths.forEach { path ->
            criteriaMetForStateNumberAt(criteria, path)?.let { return it }
        }
        return null
    }

    private fun criteriaMetForStateFirstString(criteria: JSONObject, vararg paths: String): String {
        paths.forEach { path ->
            val value = criteriaMetForStateStringAt(criteria, path)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun criteriaMetForStateAddMinimum(
        criteria: JSONObject,
        bucket: MutableList<Boolean>,
        actual: Double,
        vararg paths: String,
    ) {
        val required = criteriaMetForStateFirstNumber(criteria, *paths) ?: return
        bucket += actual >= required
    }

    private fun criteriaMetForStateAddRange(
        criteria: JSONObject,
        bucket: MutableList<Boolean>,
        actual: Double,
        minPaths: Array<String>,
        maxPaths: Array<String>,
    ) {
        val minimum = minPaths.firstNotNullOfOrNull { path -> criteriaMetForStateNumberAt(criteria, path) }
        val maximum = maxPaths.firstNotNullOfOrNull { path -> criteriaMetForStateNumberAt(criteria, path) }
        if (minimum == null && maximum == null) return
        bucket += (minimum == null || actual >= minimum) && (maximum == null || actual <= maximum)
    }

    private fun criteriaRequiresMobileFusion(criteria: JSONObject): Boolean {
        val nestedJogress = criteria.optJSONObject("jogress")
        val jogressWith = (
            nestedJogress?.optString("with", "").orEmpty().ifBlank {
                criteria.optString("jogress_with", "")
            }
            ).trim()
        val nestedDna = criteria.opt("")
        val dnaRequired = when (nestedDna) {
            is JSONObject -> nestedDna.optBoolean("enabled", false) || (nestedDna.optJSONArray("components")?.length() ?: 0) > 0
            is Boolean -> nestedDna
            is String -> nestedDna.equals("true", true)
            else -> false
        }
        val componentsRequired = when (val components = criteria.opt("components")) {
            is JSONArray -> components.length() > 0
            is String -> components.isNotBlank()
            else -> false
        }
        val jogressRequired = (nestedJogress?.length() ?: 0) > 0 ||
            criteria.has("jogress_count") ||
            criteria.has("jogress_attribute") ||
            criteria.has("jogress_stage")
        return jogressWith.isNotBlank() || jogressRequired || dnaRequired || componentsRequired
    }

    // Day runs from 06:00 until 18:00; a clock range whose end lies before its start wraps past midnight.
    private fun matchesCriteriaTimeWindow(raw: String, now: LocalTime): Boolean {
        val minuteOfDay = now.hour * 60 + now.minute
        raw.lowercase().split(Regex(""))
            .map { it.trim() }
            .forEach { item ->
                val match = when (item) {
                    "day", "daytime" -> minuteOfDay in 6 * 60 until 18 * 60
                    "night", "nighttime" -> minuteOfDay !in 6 * 60 until 18 * 60
                    else -> Regex("").matchEntire(item)?.let {
                        val start = (it.groupValues[1].toInt().coerceIn(0, 23) * 60) + it.groupValues[2].toIntOrNull().orEmptyInt().coerceIn(0, 59)
                        val end = (it.groupValues[3].toInt().coerceIn(0, 23) * 60) + it.groupValues[4].toIntOrNull().orEmptyInt().coerceIn(0, 59)
                        if (start <= end) minuteOfDay in start..end else minuteOfDay >= start || minuteOfDay <= end
                    } ?: false
                }
                if (match) return true
            }
        return false
    }

    private fun Int?.orEmptyInt(): Int = this ?: 0

    private fun criteriaSlug(value: String): String = value
        .trim()
        .lowercase()
        .replace(Regex(""), "-")
        .trim(*charArrayOf())

    private fun playSpriteAnimation(animation: String, durationMs: Long = 1_100L) {
        spriteAnimationJob?.cancel()
        val nonce = _ui.value.transientSpriteAnimationNonce + 1L
        _ui.value = _ui.value.copy(
            transientSpriteAnimation = animation,
            transientSpriteAnimationNonce = nonce,
        )
        spriteAnimationJob = viewModelScope.launch {
            delay(durationMs)
            if (_ui.value.transientSpriteAnimationNonce == nonce) {
                _ui.value = _ui.value.copy(
                    transientSpriteAnimation = null,
                )
            }
        }
    }

    private fun queueConsumption(
        itemSlug: String,
        itemName: String,
        category: String,
        spriteRelativePath: String,
        spriteSha256: String = "",
    ) {
        consumptionNonce += 1
        _ui.value = _ui.value.copy(
            transientItemConsumption = ItemConsumptionUi(
                nonce = consumptionNonce,
                itemSlug = itemSlug,
                itemName = itemName,
                category = category,
                spriteRelativePath = spriteRelativePath,
                spriteSha256 = spriteSha256,
            ),
        )
    }

    private fun localizedCareAction(action: CareAction): String = strings.get(
        when (action) {
            CareAction.FEED -> R.string.care_action_feed
            CareAction.CLEAN -> R.string.care_action_clean
            CareAction.TRAIN_OFFENSE -> R.string.care_action_train_offense
            CareAction.TRAIN_DEFENSE -> R.string.care_action_train_defense
            CareAction.TRAIN_SPEED -> R.string.care_action_train_speed
            CareAction.TRAIN_BRAINS -> R.string.care_action_train_brains
            CareAction.PRAISE -> R.string.care_action_praise
            CareAction.SCOLD -> R.string.care_action_scold
            CareAction.SLEEP -> R.string.care_action_sleep
            CareAction.WAKE -> R.string.care_action_wake
            CareAction.BATTLE -> R.string.care_action_battle
        },
    )

    private fun localizedGrowthStage(stage: GrowthStage): String = strings.get(
        when (stage) {
            GrowthStage.DIGITAMA -> R.string.stage_digitama
            GrowthStage.FRESH -> R.string.stage_fresh
            GrowthStage.IN_TRAINING -> R.string.stage_in_training
            GrowthStage.ROOKIE -> R.string.stage_rookie
            GrowthStage.CHAMPION -> R.string.stage_champion
            GrowthStage.ULTIMATE -> R.string.stage_ultimate
            GrowthStage.MEGA -> R.string.stage_mega
        },
    )

    private fun localizedFamilyName(family: EncounterFamily): String = strings.get(
        when (family) {
            EncounterFamily.DRAGONS_ROAR -> R.string.family_dragons_roar
            EncounterFamily.NATURE_SPIRITS -> R.string.family_nature_spirits
            EncounterFamily.DEEP_SAVERS -> R.string.family_deep_savers
            EncounterFamily.WIND_GUARDIANS -> R.string.family_wind_guardians
            EncounterFamily.METAL_EMPIRE -> R.string.family_metal_empire
            EncounterFamily.NIGHTMARE_SOLDIERS -> R.string.family_nightmare_soldiers
            EncounterFamily.JUNGLE_TROOPERS -> R.string.family_jungle_troopers
            EncounterFamily.VIRUS_BUSTERS -> R.string.family_virus_busters
        },
    )

    private fun localizedBiomeName(family: EncounterFamily): String = strings.get(
        when (family) {
            EncounterFamily.DRAGONS_ROAR -> R.string.biome_dragon_highlands
            EncounterFamily.NATURE_SPIRITS -> R.string.biome_city_network
            EncounterFamily.DEEP_SAVERS -> R.string.biome_tidal_data
            EncounterFamily.WIND_GUARDIANS -> R.string.biome_wind_network
            EncounterFamily.METAL_EMPIRE -> R.string.biome_machine_network
            EncounterFamily.NIGHTMARE_SOLDIERS -> R.string.biome_dark_area
            EncounterFamily.JUNGLE_TROOPERS -> R.string.biome_living_data_forest
            EncounterFamily.VIRUS_BUSTERS -> R.string.biome_ancient_ruins
        },
    )

    private fun localizedAdventureNodeType(type: String): String = strings.get(
        when (type.trim().lowercase()) {
            "camp" -> R.string.adventure_node_camp
            "encounter" -> R.string.adventure_node_encounter
            "shrine" -> R.string.adventure_node_shrine
            "treasure" -> R.string.adventure_node_treasure
            "market" -> R.string.adventure_node_market
            "hazard" -> R.string.adventure_node_hazard
            "portal" -> R.string.adventure_node_portal
            "boss" -> R.string.adventure_node_boss
            "raid" -> R.string.adventure_node_boss
            "door" -> R.string.adventure_node_door
            else -> R.string.adventure_node_road
        },
    )

    override fun onCleared() {
        lanHostJob?.cancel()
        lanHostJob = null
        nearbyBattleLink.stop()
        spriteAnimationJob?.cancel()
        spriteAnimationJob = null
        super.onCleared()
    }
}
