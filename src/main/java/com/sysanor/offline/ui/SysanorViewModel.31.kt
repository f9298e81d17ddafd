package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.domain.AdventureNodeChoice
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/**
 * Labels are resolved through AndroidStringResolver, so this class gets localized text without
 * holding a Context.
 */
class SysanorViewModel(
    private val strings: AndroidStringResolver
) : ViewModel() {

    /**
     * This is the single mutable UI state; updates replace it with copies rather than changing it
     * in place.
     */
    private val _ui = MutableStateFlow(SysanorUiState())

    /**
     * Known choice ids get localized label and help text. Any other id falls back to the label and
     * description carried on the choice itself, so an unlisted id still renders.
     */
    private fun localizedAdventureChoice(choice: AdventureNodeChoice): AdventureChoiceUi =
        when (choice.id) {
            "deep_scan" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_deep_scan),
                strings.get(R.string.adventure_choice_deep_scan_help)
            )

            "attune_defense" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_defense),
                strings.get(R.string.adventure_choice_defense_help)
            )

            "extract" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_extract),
                strings.get(R.string.adventure_choice_extract_help)
            )

            "hack_gate" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_hack_gate),
                strings.get(R.string.adventure_choice_hack_gate_help)
            )

            "buy_supply" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_buy_supply),
                strings.get(R.string.adventure_choice_buy_supply_help)
            )

            "safe_decode" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_safe_decode),
                strings.get(R.string.adventure_choice_safe_decode_help)
            )

            "attune_offense" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_offense),
                strings.get(R.string.adventure_choice_offense_help)
            )

            "use_key" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_use_key),
                strings.get(R.string.adventure_choice_use_key_help)
            )

            "force_route" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_force_route),
                strings.get(R.string.adventure_choice_force_route_help)
            )

            "attune_brains" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_brains),
                strings.get(R.string.adventure_choice_brains_help)
            )

            "rest" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_rest),
                strings.get(R.string.adventure_choice_rest_help)
            )

            "attune_speed" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_speed),
                strings.get(R.string.adventure_choice_speed_help)
            )

            "leave" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_leave),
                strings.get(R.string.adventure_choice_leave_help)
            )

            "train" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_train),
                strings.get(R.string.adventure_choice_train_help)
            )

            "buy_key" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_buy_key),
                strings.get(R.string.adventure_choice_buy_key_help)
            )

            "route_around" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_stabilize),
                strings.get(R.string.adventure_choice_stabilize_help)
            )

            "retreat" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_retreat),
                strings.get(R.string.adventure_choice_retreat_help)
            )

            "descend" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_descend),
                strings.get(R.string.adventure_choice_descend_help)
            )

            else -> AdventureChoiceUi(choice.id, choice.label, choice.description)
        }

    /**
     * The known protocol keys match without regard to case or surrounding whitespace.
     */
    private fun localizedRelic(relic: String): String =
        when (relic.trim().lowercase(Locale.ROOT)) {
            "offense_protocol" -> strings.get(R.string.relic_offense_protocol)
            "defense_protocol" -> strings.get(R.string.relic_defense_protocol)
            "brains_protocol" -> strings.get(R.string.relic_brains_protocol)
            "speed_protocol" -> strings.get(R.string.relic_speed_protocol)
            else -> {
                // The regex is tested against the trimmed, lowercased text. For example,
                // "Layer_3_Boss_Core" yields floor 3 for the format argument. If no match is
                // found, or the digits overflow Int, the fallback uses the raw relic with
                // underscores turned into spaces, so "Ancient_Gear" shows as "Ancient Gear".
                val bossMatch = Regex("^layer_(\\d+)_boss_core$").matchEntire(relic.trim().lowercase(Locale.ROOT))
                bossMatch
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                    ?.let { floor -> strings.get(R.string.relic_layer_boss_core, floor) }
                    ?: relic.replace('_', ' ')
            }
        }

    internal fun pushLog(message: String) {
        // The new message is appended last, and only the newest 30 entries are kept. With 30
        // entries already present, adding one drops the oldest.
        val nextLog = (_ui.value.eventLog + message).takeLast(30)
        // The state is replaced with a copy, so only the event log changes and the other fields
        // carry over.
        _ui.value = _ui.value.copy(eventLog = nextLog)
    }

    private fun toThemeUi(customization: SysanorCustomizationEntity?): SysanorThemeUi {
        // Without a saved customization, the theme defaults come from SysanorThemeUi itself, not
        // from the fallbacks below.
        if (customization == null) return SysanorThemeUi()
        // This one fallback is shared by the accent and the three button colors; the body color
        // has its own fallback.
        val defaultAccent = "#545458"
        return SysanorThemeUi(
            bodyBgHex = normalizeHex(customization.bodyBgHex, "#D4483A"),
            accentBgHex = normalizeHex(customization.accentBgHex, defaultAccent),
            buttonTopBgHex = normalizeHex(customization.buttonTopBgHex, defaultAccent),
            buttonMiddleBgHex = normalizeHex(customization.buttonMiddleBgHex, defaultAccent),
            buttonBottomBgHex = normalizeHex(customization.buttonBottomBgHex, defaultAccent)
        )
    }

    private fun toLoadedPartnersUi(profile: TamerProfileEntity?): List<TamerPartnerUi> {
        // A missing profile, blank JSON or unparsable JSON all give the same empty list.
        if (profile == null) return emptyList()
        val raw = profile.loadedPartnersJson.trim()
        if (raw.isBlank()) return emptyList()
        // A malformed string, or JSON that is not an array, makes the JSONArray constructor throw;
        // runCatching turns that into an empty partner list instead of a crash.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped one by one, so a single bad entry
                // does not drop the rest of the array.
                val row = array.optJSONObject(index) ?: continue
                val speciesSlug = row.optString("species_slug", "").trim()
                // The species slug is the only required field; a row without it is skipped, and
                // every other field falls back to a default.
                if (speciesSlug.isBlank()) continue
                val personality = row.optJSONObject("personality")
                // Personality and lifecycle sub-objects are optional; each field read from them
                // becomes an empty string when they are absent.
                val favoriteActivities = personality?.optJSONArray("favorite_activities")
                val lifecyclePlan = row.optJSONObject("lifecycle_plan")
                val lifecycleTarget = lifecyclePlan?.optJSONObject("target")
                // Most numbers default to 0, but level defaults to 1 and lightsOn to true. For the
                // two digivolution minute fields, -1 marks "absent" and becomes null, so a stored
                // 0 stays 0. A negative due time is clamped to 0. The adventure and quirks
                // payloads default to "{}" and "[]" so they are always parseable JSON. Only the
                // first favorite activity is kept.
                add(
                    TamerPartnerUi(
                        id = row.optLong("id", 0L),
                        speciesSlug = speciesSlug,
                        speciesName = row.optString("species_name", "").trim(),
                        nickname = row.optString("nickname", "").trim(),
                        stage = row.optString("stage", "").trim(),
                        hp = row.optInt("hp", 0),
                        mp = row.optInt("mp", 0),
                        hunger = row.optInt("hunger", 0),
                        energy = row.optInt("energy", 0),
                        virus = row.optInt("virus", 0),
                        happiness = row.optInt("happiness", 0),
                        discipline = row.optInt("discipline", 0),
                        careMistakes = row.optInt("care_mistakes", 0),
                        isAsleep = row.optBoolean("is_asleep", false),
                        weightGrams = row.optInt("weight_grams", 0),
                        bond = row.optInt("bond", 0),
                        sick = row.optInt("sick", 0),
                        level = row.optInt("level", 1),
                        xp = row.optInt("xp", 0),
                        offense = row.optInt("offense", 0),
                        defense = row.optInt("defense", 0),
                        speed = row.optInt("speed", 0),
                        brains = row.optInt("brains", 0),
                        battlesWon = row.optInt("battles_won", 0),
                        battlesLost = row.optInt("battles_lost", 0),
                        digivolutionClock = row.optLong("digivolution_clock", 0L),
                        digivolutionRequiredMinutes = row.optLong("digivolution_required_minutes", -1L).takeIf { it >= 0L },
                        minutesToDigivolution = row.optLong("minutes_to_digivolution", -1L).takeIf { it >= 0L },
                        lifecycleKey = lifecyclePlan?.optString("key", "")?.trim().orEmpty(),
                        lifecycleStatus = lifecyclePlan?.optString("status", "")?.trim().orEmpty(),
                        lifecycleType = lifecyclePlan?.optString("type", "")?.trim().orEmpty(),
                        lifecycleDueAtEpochMs = lifecyclePlan?.optLong("due_at_epoch_ms", 0L)?.coerceAtLeast(0L) ?: 0L,
                        lifecycleTargetSlug = lifecycleTarget?.optString("slug", "")?.trim().orEmpty(),
                        lifecycleTargetName = lifecycleTarget?.optString("name", "")?.trim().orEmpty(),
                        totalSteps = row.optLong("total_steps", 0L),
                        stepProgress = row.optInt("step_progress", 0),
                        adventureJson = row.optJSONObject("adventure")?.toString().orEmpty().ifBlank { "{}" },
                        trainingSessions = row.optInt("training_sessions", 0),
                        overfeedCount = row.optInt("overfeed_count", 0),
                        techniqueCount = row.optInt("technique_count", 0),
                        effort = row.optInt("effort", 0),
                        trophies = row.optInt("trophies", 0),
                        battle100Plus = row.optInt("battle_100_plus", 0),
                        hasXAntibody = row.optBoolean("has_x_antibody", false),
                        wasteCount = row.optInt("waste_count", 0),
                        lightsOn = row.optBoolean("lights_on", true),
                        scheduledSleep = row.optBoolean("scheduled_sleep", false),
                        careCallReason = row.optString("care_call_reason", "").trim(),
                        personalityKey = personality?.optString("key", "")?.trim().orEmpty(),
                        personalityLabel = personality?.optString("label", "")?.trim().orEmpty(),
                        expressionLabel = personality?.optString("expression_label", "")?.trim().orEmpty(),
                        characteristic = personality?.optString("characteristic", "")?.trim().orEmpty(),
                        voiceLabel = personality?.optString("voice_label", "")?.trim().orEmpty(),
                        catchphrase = personality?.optString("catchphrase", "")?.trim().orEmpty(),
                        currentPhrase = personality?.optString("current_phrase", "")?.trim().orEmpty(),
                        favoriteActivity = favoriteActivities?.optString(0, "")?.trim().orEmpty(),
                        favoriteFood = personality?.optString("favorite_food", "")?.trim().orEmpty(),
                        dislikedFood = personality?.optString("disliked_food", "")?.trim().orEmpty(),
                        passiveLabel = personality?.optJSONObject("passive")?.optString("label", "")?.trim().orEmpty(),
                        passiveDescription = personality?.optJSONObject("passive")?.optString("description", "")?.trim().orEmpty(),
                        favoredStat = personality?.optJSONObject("growth")?.optString("favored_stat", "")?.trim().orEmpty(),
                        quirksJson = personality?.optJSONArray("quirks")?.toString().orEmpty().ifBlank { "[]" }
                    )
                )
            }
        }
    }
}
