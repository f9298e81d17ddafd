/*
 * Simulates random encounters for a partner. canTrigger rolls whether an encounter starts, with
 * better odds for more step progress. runEncounter maps the partner's stage to a pool key, picks
 * an enemy, and settles victory by comparing summed stats with a random enemy power. It returns
 * HP, MP, XP and bits deltas plus optional loot. Every roll uses the injected Random, so a seeded
 * instance gives repeatable results.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.EncounterLoot
import com.sysanor.offline.domain.model.EncounterResult
import com.sysanor.offline.domain.model.PartnerState
import kotlin.random.Random

class EncounterEngine(private val random: Random = Random) {
    /**
     * Enemy slugs per stage key; a key missing here makes runEncounter fall back to agumon.
     */
    private val poolByStage = mapOf(
        "rookie" to listOf("betamon", "elecmon", "kunemon"),
        "champion" to listOf("greymon", "garurumon", "kabuterimon"),
        "ultimate" to listOf("metalgreymon", "vademon", "andromon"),
        "mega" to listOf("wargreymon", "metalgarurumon", "machinedramon"),
    )
    /**
     * Loot choices per stage key; a missing or empty entry falls back to the rookie list.
     */
    private val lootPoolByStage = mapOf(
        "rookie" to listOf(
            EncounterLoot(itemSlug = "meat", name = "Meat", category = "food", quantity = 1),
            EncounterLoot(itemSlug = "sirloin", name = "Sirloin", category = "food", quantity = 1),
        ),
        "champion" to listOf(
            EncounterLoot(itemSlug = "giant-meat", name = "Giant Meat", category = "food", quantity = 1),
            EncounterLoot(itemSlug = "bandage", name = "Bandage", category = "recovery", quantity = 1),
        ),
        "ultimate" to listOf(
            EncounterLoot(itemSlug = "bandage", name = "Bandage", category = "recovery", quantity = 1),
            EncounterLoot(itemSlug = "protein", name = "Protein", category = "training", quantity = 1),
        ),
        "mega" to listOf(
            EncounterLoot(itemSlug = "super-meat", name = "Super Meat", category = "food", quantity = 1),
            EncounterLoot(itemSlug = "mega-bandage", name = "Mega Bandage", category = "recovery", quantity = 1),
        ),
    )

    fun canTrigger(state: PartnerState): Boolean {
        val baseChance = 0.08
        // Example: stepProgress 1000 gives 0.08 + 5 * 0.05 = 0.33; the coerce caps the chance at
        // 0.45 however high progress gets.
        val stepBonus = (state.stepProgress / 200) * 0.05
        return random.nextDouble() < (baseChance + stepBonus).coerceAtMost(0.45)
    }

    fun runEncounter(state: PartnerState): EncounterResult {
        // Stage names are lowercased before matching, and any stage other than the three listed,
        // including unknown ones, uses the rookie pools.
        val key = when (state.stage.name.lowercase()) {
            "ultimate" -> "ultimate"
            "mega" -> "mega"
            "champion" -> "champion"
            else -> "rookie"
        }
        // The enemy is drawn from the injected Random, so seeded runs pick the same enemy.
        val enemy = poolByStage[key].orEmpty().ifEmpty { listOf("agumon") }.random(random)
        val playerPower = state.brains + state.offense + state.speed
        // nextInt's upper bound is exclusive, so enemy power lies in 20..179.
        val enemyPower = random.nextInt(20, 180)
        // Example: brains + offense + speed = 100 beats any enemy power up to 100, and still wins
        // 35% of the time against a stronger one.
        val won = playerPower >= enemyPower || random.nextDouble() < 0.35

        // Only wins can drop loot, and then only on a 65% roll.
        val loot = if (won && random.nextDouble() < 0.65) {
            val candidates = lootPoolByStage[key].orEmpty().ifEmpty { lootPoolByStage["rookie"].orEmpty() }
            // randomOrNull gives null only when the candidate list is empty, which yields no loot.
            val reward = candidates.randomOrNull(random)
            when {
                reward == null -> emptyList()
                // Occasionally grant an extra single unit of the same reward.
                random.nextDouble() < 0.28 -> listOf(reward, reward.copy(quantity = 1))
                else -> listOf(reward)
            }
        } else {
            emptyList()
        }

        // Win ranges: HP -2..-9, MP -4..-11, XP 8..23, bits 12..79.
        return if (won) {
            // These delta rolls come after the enemy, power and loot rolls, so reordering any draw
            // changes every seeded outcome.
            EncounterResult(
                enemySlug = enemy,
                victory = true,
                hpDelta = -random.nextInt(2, 10),
                mpDelta = -random.nextInt(4, 12),
                xpDelta = random.nextInt(8, 24),
                bitsDelta = random.nextInt(12, 80),
                lootDrops = loot,
            )
        } else {
            // Loss ranges: HP -12..-29, MP -8..-19, no XP, bits 1..7, never loot.
            EncounterResult(
                enemySlug = enemy,
                victory = false,
                hpDelta = -random.nextInt(12, 30),
                mpDelta = -random.nextInt(8, 20),
                xpDelta = 0,
                bitsDelta = random.nextInt(1, 8),
                lootDrops = emptyList(),
            )
        }
    }
}
