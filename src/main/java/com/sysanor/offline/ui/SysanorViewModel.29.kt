package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SysanorViewModel(
    private val strings: AndroidStringResolver
) : ViewModel() {

    private val vpetEngine = VpetEngine()
    private val digivolutionResolver = OfflineDigivolutionResolver()

    private val _ui = MutableStateFlow(SysanorUiState())

    private suspend fun maybeAutoDigivolve(state: PartnerState) {
        val readiness = DigivolutionClock.summarize(state)
        if (!readiness.isReady) return

        val spec = AppContainer.database.digimonSpecDao().bySlug(state.speciesSlug.lowercase())
        if (spec == null || spec.evolutionTargetsJson.isBlank()) {
            // Without spec targets, the stage-only result is just logged as pending and the
            // partner is never saved here.
            val stageOnlyTarget = vpetEngine.evaluateDigivolution(state) ?: return
            if (stageOnlyTarget != state.stage && state.stage != GrowthStage.MEGA) {
                pushLog(strings.get(R.string.vm_digivolution_pending, localizedGrowthStage(state.stage), localizedGrowthStage(stageOnlyTarget)))
            }
            return
        }

        val target = digivolutionResolver.resolveTarget(
            state,
            spec.evolutionTargetsJson,
            _ui.value.inventoryItems.asSequence().filter { it.quantity > 0 }.map { it.slug }.toSet()
        ) ?: return

        val targetSpec = AppContainer.database.digimonSpecDao().bySlug(target.slug)
        val evolved = digivolutionResolver.evolve(
            state,
            target,
            targetSpec,
            System.currentTimeMillis()
        )
        // If the resolver returns the same stage and species, nothing is saved or logged.
        if (evolved.stage == state.stage && evolved.speciesSlug == state.speciesSlug) return

        AppContainer.partnerRepository.save(evolved)
        appendAction(
            "digivolution.resolve",
            mapOf(
                "partner_id" to evolved.id,
                "from_species_slug" to state.speciesSlug,
                "to_species_slug" to evolved.speciesSlug,
                "from_stage" to state.stage.name,
                "to_stage" to evolved.stage.name
            )
        )
        pushLog(strings.get(R.string.vm_digivolved, state.speciesSlug, evolved.speciesSlug))
    }

    private fun resolveSpecEvolutionTarget(
        state: PartnerState,
        evolutionTargetsJson: String
    ): Pair<String, String>? {
        // Malformed JSON yields no target instead of throwing.
        val root = runCatching { JSONArray(evolutionTargetsJson) }.getOrNull() ?: return null
        // Age criteria are in hours, so 90 minutes gives 1.5.
        val ageHours = state.ageMinutes.toDouble() / 60.0
        for (i in 0 until root.length()) {
            val node = root.optJSONObject(i) ?: continue
            val toSlug = node.optString("to_slug", "").trim().lowercase()
            if (toSlug.isBlank()) continue
            val requiresXAntibody = node.optBoolean("requires_x_antibody", false)
            if (requiresXAntibody && !state.hasXAntibody) continue
            val criteria = node.opt("criteria")
            if (criteria != null && criteria != JSONObject.NULL) {
                // A "criteria" value that is present but not an object disqualifies the node
                // instead of being ignored.
                val criteriaObj = criteria as? JSONObject ?: continue
                if (criteriaRequiresMobileFusion(criteriaObj)) continue
                if (!criteriaMetForState(state, ageHours, criteriaObj, requiresXAntibody)) continue
            }
            // The first node that passes wins, so array order sets priority. The stage may come
            // back empty when "to_stage" is missing.
            return toSlug to node.optString("to_stage", "")
        }
        return null
    }

    private fun criteriaMetForState(
        state: PartnerState,
        ageHours: Double,
        criteria: JSONObject,
        requiresXAntibody: Boolean = false
    ): Boolean {
        // Conditions principales et bonus : par défaut, 3 principales et 1 bonus suffisent,
        // sauf si « logic » fixe d'autres seuils ; en mode strict ou manual, toutes sont requises.
        val mainConditions = mutableListOf<Boolean>()
        val bonusConditions = mutableListOf<Boolean>()

        fun addMinAny(value: Double, vararg paths: String) {
            criteriaMetForStateAddMinimum(criteria, mainConditions, value, *paths)
        }

        fun addRangeAny(value: Double, minPaths: Array<String>, maxPaths: Array<String>) {
            criteriaMetForStateAddRange(criteria, mainConditions, value, minPaths, maxPaths)
        }

        addMinAny(state.hp.toDouble(), "stats.hp_min", "hp_min", "hp")
        addMinAny(state.mp.toDouble(), "stats.mp_min", "mp_min", "mp")
        addMinAny(state.offense.toDouble(), "stats.offense_min", "stats.offence_min", "offense_min", "offence_min", "offense", "offence")
        addMinAny(state.defense.toDouble(), "stats.defense_min", "stats.defence_min", "defense_min", "defence_min", "defense", "defence")
        addMinAny(state.speed.toDouble(), "stats.speed_min", "speed_min", "speed")
        addMinAny(state.brains.toDouble(), "stats.brains_min", "brains_min", "brains")

        addRangeAny(state.careMistakes.toDouble(), arrayOf("care_mistakes.min", "care_mistakes_min"), arrayOf("care_mistakes.max", "care_mistakes_max"))
        addRangeAny(state.weightGrams.toDouble(), arrayOf("weight.min", "weight_min"), arrayOf("weight.max", "weight_max"))
        addRangeAny(state.discipline.toDouble(), arrayOf("discipline.min", "discipline_min"), arrayOf("discipline.max", "discipline_max"))
        addRangeAny(state.happiness.toDouble(), arrayOf("happiness.min", "happiness_min"), arrayOf("happiness.max", "happiness_max"))

        val battles = state.battlesWon + state.battlesLost
        // Win rate is a percentage: 3 wins and 1 loss give 75.0. With no battles it is 0.0, which
        // avoids dividing by zero.
        val winRate = if (battles <= 0) 0.0 else state.battlesWon.toDouble() / battles.toDouble() * 100.0
        addRangeAny(battles.toDouble(), arrayOf("battles.min", "battles_min"), arrayOf("battles.max", "battles_max"))
        addRangeAny(state.battlesWon.toDouble(), arrayOf("wins.min", "wins_min"), arrayOf("wins.max", "wins_max"))
        addRangeAny(winRate, arrayOf("win_rate.min", "win_rate_min"), arrayOf("win_rate.max", "win_rate_max"))
        addRangeAny(state.techniqueCount.toDouble(), arrayOf("techniques.min", "techniques_min"), arrayOf("techniques.max", "techniques_max"))

        addRangeAny(ageHours, arrayOf("age_hours.min", "age_hours_min"), arrayOf("age_hours.max", "age_hours_max"))
        addRangeAny(state.effort.toDouble(), arrayOf("effort.min", "effort_min"), arrayOf("effort.max", "effort_max"))
        addRangeAny(state.trainingSessions.toDouble(), arrayOf("training.min", "training_min"), arrayOf("training.max", "training_max"))
        addRangeAny(state.overfeedCount.toDouble(), arrayOf("overfeed.min", "overfeed_min"), arrayOf("overfeed.max", "overfeed_max"))

        criteriaMetForStateFirstNumber(criteria, "weight.target", "weight_target")?.let { target ->
            val tolerance = (criteriaMetForStateFirstNumber(criteria, "weight.tolerance", "weight_tolerance") ?: 0.0).coerceAtLeast(0.0)
            // With target 20 and tolerance 2, weights 18 to 22 pass. A missing or negative
            // tolerance becomes 0, so only the exact target passes.
            mainConditions += kotlin.math.abs(state.weightGrams.toDouble() - target) <= tolerance
        }

        // Trophées et combats 100+ comptent comme conditions bonus.
        criteriaMetForStateAddRange(criteria, bonusConditions, state.trophies.toDouble(), arrayOf("trophies.min", "trophies_min"), arrayOf("trophies.max", "trophies_max"))
        criteriaMetForStateAddRange(criteria, bonusConditions, state.battle100Plus.toDouble(), arrayOf("special.battle_100_plus_min", "battle_100_plus_min"), emptyArray())

        val requiredItem = criteriaMetForStateFirstString(criteria, "special.required_item", "required_item")
        if (!requiredItem.isNullOrBlank()) {
            val requiredSlug = criteriaSlug(requiredItem)
            // An item with a blank slug is matched by its name instead.
            val hasItem = _ui.value.inventoryItems.any { item ->
                item.quantity > 0 && criteriaSlug(item.slug.ifBlank { item.name }) == requiredSlug
            }
            bonusConditions += hasItem
        }

        val requiredTechnique = criteriaMetForStateFirstString(criteria, "special.finishing_technique", "finishing_technique")
        if (!requiredTechnique.isNullOrBlank()) {
            // La technique finale n'est pas vérifiable ici : la condition compte comme non remplie.
            bonusConditions += false
        }

        val timeWindow = criteriaMetForStateFirstString(criteria, "special.time_window", "time_window")
        if (!timeWindow.isNullOrBlank()) {
            // The result depends on the device's local clock at call time, so the same state can
            // pass or fail at different hours.
            bonusConditions += matchesCriteriaTimeWindow(timeWindow, LocalTime.now())
        }

        // When reached from resolveSpecEvolutionTarget, nodes needing the antibody were already
        // skipped for partners without it, so this bonus is always met there.
        if (requiresXAntibody) bonusConditions += state.hasXAntibody

        // A criteria object with no recognised keys adds no conditions, so only a Digitama may
        // pass.
        if (mainConditions.isEmpty() && bonusConditions.isEmpty()) {
            // Sans aucune condition, seul un Digitama peut évoluer.
            return state.stage == GrowthStage.DIGITAMA
        }

        val logic = criteria.optJSONObject("logic")
        val mode = logic?.optString("mode", "")?.trim()?.lowercase().orEmpty()
        val mainMet = mainConditions.count { it }
        val bonusMet = bonusConditions.count { it }
        // Strict and manual modes ignore the required counts and demand every collected condition.
        if (mode == "strict" || mode == "manual") {
            return mainMet == mainConditions.size && bonusMet == bonusConditions.size
        }
        // When "logic" is present but lacks a key, optInt falls back to 3 main and 1 bonus, then
        // clamps to the conditions actually found; for example, 2 main conditions with
        // "main_conditions_required": 5 needs only 2.
        val mainNeeded = logic?.optInt("main_conditions_required", 3)?.coerceIn(0, mainConditions.size)
            ?: minOf(3, mainConditions.size)
        val bonusNeeded = logic?.optInt("bonus_conditions_required", 1)?.coerceIn(0, bonusConditions.size)
            ?: minOf(1, bonusConditions.size)
        return mainMet >= mainNeeded && bonusMet >= bonusNeeded
    }

    // Suit un chemin pointé (ex. "stats.hp_min") dans les critères et lit un nombre ou un texte numérique.
    private fun criteriaMetForStateNumberAt(criteria: JSONObject, path: String): Double? {
        var cursor: Any? = criteria
        path.split('.').forEach { key ->
            cursor = (cursor as? JSONObject)?.opt(key)
            // A missing key, a JSON null, or a non-object in the middle of the path ends the
            // lookup with null.
            if (cursor == null || cursor == JSONObject.NULL) return null
        }
        // Numeric text is accepted ("12" gives 12.0). Any other value type counts as absent.
        return when (val raw = cursor) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
    }

}
