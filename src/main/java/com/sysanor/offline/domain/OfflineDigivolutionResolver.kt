/*
 * Picks the species an offline partner can digivolve into and builds the partner's new state.
 * resolveTarget reads a JSON array of candidate rows. It skips rows that need an X-Antibody the
 * partner lacks, rows with malformed criteria and rows that describe a fusion, and returns the
 * first row whose criteria pass. evolve then turns that target, plus an optional species spec,
 * into an updated PartnerState. Criteria checks sort each configured condition into a main list
 * and a bonus list, then compare how many passed against the row's logic settings.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class OfflineDigivolutionResolver {
    /**
     * Rows are tried in array order, so an earlier passing row wins over a later one. The result
     * is null when the JSON cannot be parsed or no row passes.
     */
    fun resolveTarget(
        state: PartnerState,
        evolutionTargetsJson: String,
        ownedItemSlugs: Set<String> = emptySet(),
        now: LocalTime = LocalTime.now()
    ): OfflineEvolutionTarget? {
        // Malformed JSON yields null instead of throwing to the caller.
        val rawArray = runCatching { JSONArray(evolutionTargetsJson) }.getOrNull() ?: return null
        // Fractional hours are kept, e.g. 90 minutes gives 1.5, which is then checked against the
        // age_hours bounds.
        val ageHours = state.ageMinutes.toDouble() / 60.0
        // Owned slugs are normalized once with the same function later applied to required_item,
        // so both sides are compared in the same form.
        val normalizedItemSlugs = ownedItemSlugs.map { it.criteriaSlug() }.toSet()

        for (index in 0 until rawArray.length()) {
            val row = rawArray.optJSONObject(index) ?: continue
            val targetSlug = row.optString("to_slug", "").trim().lowercase(Locale.ROOT)
            if (targetSlug.isBlank()) continue

            // The X-Antibody gate runs before criteria, and the flag is also passed into
            // criteriaMet, where it adds a bonus entry.
            val requiresXAntibody = row.optBoolean("requires_x_antibody", false)
            if (requiresXAntibody && !state.hasXAntibody) continue

            // Missing or JSON-null criteria mean the row is unconditional, while any other
            // non-object value such as a string or array skips the row.
            val criteria = when (val raw = row.opt("criteria")) {
                null, JSONObject.NULL -> null
                is JSONObject -> raw
                else -> continue
            }

            // Fusion rows are never chosen here, even if their other conditions would pass.
            if (criteria != null && criteria.criteriaRequiresFusion()) continue
            if (criteria == null || criteria.criteriaMet(
                    state = state,
                    ageHours = ageHours,
                    ownedItemSlugs = normalizedItemSlugs,
                    now = now,
                    requiresXAntibody = requiresXAntibody
                )
            ) {
                // to_stage is copied as-is and may be blank, in which case evolve falls back to
                // the spec's stage.
                return OfflineEvolutionTarget(
                    slug = targetSlug,
                    stage = row.optString("to_stage", "")
                )
            }
        }
        return null
    }

    fun evolve(
        state: PartnerState,
        target: OfflineEvolutionTarget,
        targetSpec: DigimonSpecEntity?,
        occurredAtEpochMs: Long
    ): PartnerState {
        // Stage priority is the target's stage, then the spec's stage, then the current stage's
        // name, and finally IN_TRAINING.
        val resolvedStage = parseGrowthStage(target.stage.ifBlank { targetSpec?.stage.orEmpty() }, state.stage.name)
        val eventType = if (state.stage == GrowthStage.DIGITAMA) "hatch" else "digivolution"
        // Returns a copy with age, care mistakes, sickness, sleep and X-Antibody reset. Each stat
        // becomes the larger of current plus bonus and the spec's base, e.g. hp 50 with baseHp 120
        // gives 120, and hp 100 with baseHp 60 gives 130. With no spec, each stat is just current
        // plus bonus. The lifecycle key combines id, event type and timestamp, so one event time
        // always yields one key.
        return state.copy(
            speciesSlug = target.slug,
            stage = resolvedStage,
            ageMinutes = 0L,
            careMistakes = 0,
            sick = 0,
            hp = maxOf(state.hp + 30, targetSpec?.baseHp ?: state.hp),
            mp = maxOf(state.mp + 30, targetSpec?.baseMp ?: state.mp),
            offense = maxOf(state.offense + 8, targetSpec?.baseOffense ?: state.offense),
            defense = maxOf(state.defense + 8, targetSpec?.baseDefense ?: state.defense),
            speed = maxOf(state.speed + 8, targetSpec?.baseSpeed ?: state.speed),
            brains = maxOf(state.brains + 8, targetSpec?.baseBrains ?: state.brains),
            isAsleep = false,
            hasXAntibody = false,
            lastLifecycleEvent = eventType,
            lastLifecycleFromSpeciesSlug = state.speciesSlug,
            lastLifecycleAtEpochMs = occurredAtEpochMs,
            lastLifecycleKey = "offline:${state.id}:$eventType:$occurredAtEpochMs"
        )
    }

    /**
     * Input is normalized to enum-name form before lookup, e.g. " in-training" becomes
     * IN_TRAINING.
     */
    fun parseGrowthStage(preferred: String, fallback: String): GrowthStage {
        fun normalize(raw: String): String = raw
            .trim()
            .uppercase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
        // valueOf throws for an unknown name, and runCatching turns that failure into the fallback
        // path.
        return runCatching {
            GrowthStage.valueOf(normalize(preferred))
        }.getOrElse {
            runCatching { GrowthStage.valueOf(normalize(fallback)) }.getOrDefault(GrowthStage.IN_TRAINING)
        }
    }

    private fun JSONObject.criteriaMet(
        state: PartnerState,
        ageHours: Double,
        ownedItemSlugs: Set<String>,
        now: LocalTime,
        requiresXAntibody: Boolean
    ): Boolean {
        // Each entry records whether one configured condition passed. A condition absent from the
        // JSON adds no entry, so it neither helps nor hurts.
        val must = mutableListOf<Boolean>()
        val better = mutableListOf<Boolean>()
        // The first key holding a number, or a numeric string, is used. If no key matches, no
        // entry is added.
        fun minimum(value: Number, vararg keys: String) {
            val expected = firstNumber(*keys) ?: return
            must += value.toDouble() >= expected
        }
        // Both bounds are inclusive and either may be missing, e.g. care_mistakes max 3 with 4
        // mistakes adds false. Each call adds at most one entry.
        fun range(value: Number, minKeys: Array<String>, maxKeys: Array<String>, bucket: MutableList<Boolean> = must) {
            val min = minKeys.firstNotNullOfOrNull { numberAt(it) }
            val max = maxKeys.firstNotNullOfOrNull { numberAt(it) }
            if (min == null && max == null) return
            bucket += (min == null || value.toDouble() >= min) && (max == null || value.toDouble() <= max)
        }

        minimum(state.hp, "stats.hp_min", "hp_min", "")
        minimum(state.mp, "stats.mp_min", "mp_min", "")
        // Several spellings are accepted, and the first one present wins.
        minimum(state.offense, "stats.offense_min", "stats.offence_min", "offense_min", "offence_min", "offense", "offence")
        minimum(state.defense, "stats.defense_min", "stats.defence_min", "defense_min", "defence_min", "defense", "defence")
        minimum(state.speed, "stats.speed_min", "speed_min", "speed")
        minimum(state.brains, "stats.brains_min", "brains_min", "brains")
        range(state.careMistakes, arrayOf("care_mistakes.min", "care_mistakes_min"), arrayOf("care_mistakes.max", "care_mistakes_max"))
        range(state.weightGrams, arrayOf("weight.min", "weight_min"), arrayOf("weight.max", "weight_max"))
        range(state.discipline, arrayOf("discipline.min", "discipline_min"), arrayOf("discipline.max", "discipline_max"))
        range(state.happiness, arrayOf("happiness.min", "happiness_min"), arrayOf("happiness.max", "happiness_max"))

        val battles = state.battlesWon + state.battlesLost
        // Win rate is a percentage and 0 when no battles were fought, e.g. 3 wins and 1 loss gives
        // 75.0.
        val winRate = if (battles <= 0) 0.0 else state.battlesWon.toDouble() / battles.toDouble() * 100.0
        range(battles, arrayOf("battles.min", "battles_min"), arrayOf("battles.max", "battles_max"))
        range(state.battlesWon, arrayOf("wins.min", "wins_min"), arrayOf("wins.max", "wins_max"))
        range(winRate, arrayOf("win_rate.min", "win_rate_min"), arrayOf("win_rate.max", "win_rate_max"))
        range(state.techniqueCount, arrayOf("techniques.min", "techniques_min"), arrayOf("techniques.max", "techniques_max"))
        range(ageHours, arrayOf("age_hours.min", "age_hours_min"), arrayOf("age_hours.max", "age_hours_max"))
        range(state.effort, arrayOf("effort.min", "effort_min"), arrayOf("effort.max", "effort_max"))
        range(state.trainingSessions, arrayOf("training.min", "training_min"), arrayOf("training.max", "training_max"))
        range(state.overfeedCount, arrayOf("overfeed.min", "overfeed_min"), arrayOf("overfeed.max", "overfeed_max"))
        // Passes when the weight is within tolerance of the target. A negative or missing
        // tolerance becomes 0, requiring an exact match; e.g. target 20, tolerance 5 and weight 26
        // fails.
        firstNumber("weight.target", "weight_target")?.let { target ->
            val tolerance = maxOf(0.0, firstNumber("weight.tolerance", "weight_tolerance") ?: 0.0)
            must += abs(state.weightGrams - target) <= tolerance
        }

        // Everything from here on goes into the bonus list rather than the main list.
        range(state.trophies, arrayOf("trophies.min", "trophies_min"), arrayOf("trophies.max", "trophies_max"), better)
        range(state.battle100Plus, arrayOf("special.battle_100_plus_min", "battle_100_plus_min"), emptyArray(), better)
        val requiredItem = firstString("special.required_item", "required_item")
        if (requiredItem.isNotBlank()) better += ownedItemSlugs.contains(requiredItem.criteriaSlug())
        val finishingTechnique = firstString("special.finishing_technique", "finishing_technique")
        if (finishingTechnique.isNotBlank()) better += false
        val timeWindow = firstString("special.time_window", "time_window")
        if (timeWindow.isNotBlank()) better += timeWindow.matchesTimeWindow(now)
        // resolveTarget already skipped rows where this flag is set and the partner lacks the
        // antibody, so this entry is always true.
        if (requiresXAntibody) better += state.hasXAntibody

        // A row with no configured conditions at all passes only for a Digitama.
        if (must.isEmpty() && better.isEmpty()) return state.stage == GrowthStage.DIGITAMA

        val logic = optJSONObject("logic")
        val mode = logic?.optString("mode", "")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val mustMet = must.count { it }
        val betterMet = better.count { it }
        // strict and manual modes require every entry in both lists to pass. Any other mode,
        // including blank, uses count thresholds.
        return when (mode) {
            "strict", "manual" -> mustMet == must.size && betterMet == better.size
            else -> {
                // If a logic object exists, its counts default to 3 main and 1 bonus and are
                // clamped to the list sizes. Without one, the same defaults are capped by the list
                // sizes. E.g. 5 main entries with 3 passing and no bonus entries gives required 3
                // and 0, so the row passes.
                val requiredMust = logic?.optInt("main_conditions_required", 3)?.coerceIn(0, must.size) ?: minOf(3, must.size)
                val requiredBetter = logic?.optInt("bonus_conditions_required", 1)?.coerceIn(0, better.size) ?: minOf(1, better.size)
                mustMet >= requiredMust && betterMet >= requiredBetter
            }
        }
    }

    /**
     * Any single fusion marker is enough: a non-blank partner under jogress.with or jogress_with,
     * a non-empty jogress object, or one of the jogress_* keys.
     */
    private fun JSONObject.criteriaRequiresFusion(): Boolean {
        val jogress = optJSONObject("jogress")
        val jogressWith = jogress?.optString("with", "").orEmpty().ifBlank { optString("jogress_with", "") }
        val dna = opt("")
        val hasDna = when (dna) {
            is JSONObject -> dna.optBoolean("enabled", false) || dna.optJSONArray("components")?.length() ?: 0 > 0
            is Boolean -> dna
            is String -> dna.equals("true", ignoreCase = true)
            else -> false
        }
        // Counts as a fusion marker when components is a non-empty array or a non-blank string.
        val hasComponents = when (val components = opt("components")) {
            is JSONArray -> components.length() > 0
            is String -> components.isNotBlank()
            else -> false
        }
        return jogressWith.isNotBlank() ||
            (jogress != null && jogress.length() > 0) ||
            has("jogress_count") ||
            has("jogress_attribute") ||
            has("jogress_stage") ||
            hasDna ||
            hasComponents
    }

    /**
     * Looks up each part of the split path in turn, descending only through JSONObjects. A missing
     * or JSON-null step returns null, and only numbers or numeric strings become a Double.
     */
    private fun JSONObject.numberAt(path: String): Double? {
        var current: Any? = this
        for (part in path.split(*charArrayOf())) {
            current = (current as? JSONObject)?.opt(part)
            if (current == null || current == JSONObject.NULL) return null
        }
        return when (current) {
            is Number -> current.toDouble()
            is String -> current.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Same walk as numberAt, but only string values are returned, trimmed. Anything else gives an
     * empty string.
     */
    private fun JSONObject.stringAt(path: String): String {
        var current: Any? = this
        for (part in path.split(*charArrayOf())) {
            current = (current as? JSONObject)?.opt(part)
            if (current == null || current == JSONObject.NULL) return ""
        }
        return (current as? String)?.trim().orEmpty()
    }

    private fun JSONObject.firstNumber(vararg paths: String): Double? = paths.firstNotNullOfOrNull { numberAt(it) }

    /**
     * Paths are tried in order, and the first non-blank value wins.
     */
    private fun JSONObject.firstString(vararg paths: String): String = paths
        .map { stringAt(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

    /**
     * Passes if any token matches. "day" covers 06:00 through 17:59 (minutes 360 to 1079), and
     * "night" covers the rest.
     */
    private fun String.matchesTimeWindow(now: LocalTime): Boolean {
        val minutes = now.hour * 60 + now.minute
        val tokens = lowercase(Locale.ROOT).split(Regex(""))
        return tokens.any { token ->
            when (token.trim()) {
                "day", "daytime" -> minutes in 360..1079
                "night", "nighttime" -> minutes !in 360..1079
                else -> {
                    val match = Regex("").matchEntire(token.trim()) ?: return@any false
                    // Hours are clamped to 0..23, and minutes to 0..59 or default to 0 when
                    // absent. The end time is inclusive.
                    val start = match.groupValues[1].toInt().coerceIn(0, 23) * 60 +
                        (match.groupValues[2].toIntOrNull() ?: 0).coerceIn(0, 59)
                    val end = match.groupValues[3].toInt().coerceIn(0, 23) * 60 +
                        (match.groupValues[4].toIntOrNull() ?: 0).coerceIn(0, 59)
                    // When start is later than end, the window wraps midnight, e.g. 22 to 2
                    // accepts 23:30 (1410) and 01:00 (60).
                    if (start <= end) minutes in start..end else minutes >= start || minutes <= end
                }
            }
        }
    }

    /**
     * Trims and lowercases the slug before the replace and trim steps, so case and surrounding
     * spaces never affect a match.
     */
    private fun String.criteriaSlug(): String = trim()
        .lowercase(Locale.ROOT)
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
}
