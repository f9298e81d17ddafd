/*
 * Tests SeededEncounterEngine. describe turns a seed string into a descriptor holding family,
 * difficulty, source and seed hash, preview picks the enemy, and resolve plays out a whole fight.
 * The same seed must replay the same fight, so trimming, case and the order of the spec list must
 * not change the result.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SeededEncounterEngineTest {
    private val engine = SeededEncounterEngine()
    private val partner = PartnerState(speciesSlug = "agumon", stage = GrowthStage.ROOKIE, hp = 100, mp = 40, offense = 30, defense = 20, speed = 20, brains = 20)

    /**
     * Builds a DigimonSpecEntity with the given slug, its capitalised name, the stage, the family
     * code and base hp, offense and defense. The other fields get fixed values.
     */
    private fun spec(slug: String, family: String, stage: String = "rookie", hp: Int = 60, offense: Int = 12, defense: Int = 10) =
        DigimonSpecEntity(slug, slug.replaceFirstChar { it.uppercase() }, stage, family, "", "", hp, 40, offense, defense, 6, 6, "[]", 0L, "v1")

    /**
     * Only greymon is a champion, and the series codes NS, DS and DR spread the specs over several
     * families.
     */
    private val specs = listOf(spec("gabumon", "NS"), spec("betamon", "DS"), spec("greymon", "DR", "champion"), spec("agumon", "DR"), spec("elecmon", "NS"))

    @Test
    fun sameSeedReplaysTheSameFightWhateverTheSpecOrder() {
        // The second call's lowercased, space-padded seed and reversed spec list must give an
        // identical result.
        val result = engine.resolve(partner, "WILD:acct:120:99", specs, "scanner")
        assertEquals(result, engine.resolve(partner, "wild:acct:120:99 ", specs.reversed(), "scanner"))
        val descriptor = engine.describe("WILD:acct:120:99")
        assertEquals(descriptor.seedHash to descriptor.family.code, result.seedHash to result.familyCode)
        assertEquals(SeededEncounterEngine.SEED_VERSION, result.seedVersion)
        // A fight lasts at most 12 rounds and logs at most 8 lines. The partner keeps at least 1
        // of its 100 hp and can lose at most all 40 mp.
        assertTrue(result.rounds in 1..12 && result.combatLog.size <= 8)
        assertTrue(result.hpDelta in -99..0 && result.mpDelta in -40..0)
        // A win pays 6 + 5 × difficulty + rounds, so difficulty 3 over 4 rounds pays 25; a loss
        // pays 0.
        assertEquals(if (result.victory) 6 + result.difficulty * 5 + result.rounds else 0, result.xpDelta)
    }

    @Test
    fun seedsNameTheirFamilyDifficultyAndSource() {
        val explicit = engine.describe("  dg1:dr:abc  ", " Portal ")
        // A DG1 seed is trimmed and uppercased and names its series in its second field. The
        // source is trimmed and lowercased.
        assertEquals(listOf("DG1:DR:ABC", "DR", "portal"), listOf(explicit.normalizedSeed, explicit.series, explicit.source))
        assertEquals(EncounterFamily.DRAGONS_ROAR, explicit.family)
        assertEquals(EncounterFamily.DEEP_SAVERS, engine.describe("1234").family) // 1234 % 8
        // A blank source falls back to "scanner".
        assertEquals("scanner", engine.describe("abc", " ").source)
        assertTrue((1..200).map { engine.describe("seed-$it").difficulty }.all { it in 1..5 })
        // Failures come back as exception messages: a blank seed is missing, and more than 512
        // characters is too long.
        assertEquals("encounter_seed_missing", runCatching { engine.describe("   ") }.exceptionOrNull()?.message)
        assertEquals("encounter_seed_too_long", runCatching { engine.describe("x".repeat(513)) }.exceptionOrNull()?.message)

        // An override slug that is well formed but absent from specs is unavailable, and one
        // containing a space is invalid. A good override is matched case-insensitively and reports
        // the display name.
        assertEquals("encounter_enemy_unavailable", runCatching { engine.preview("abc", GrowthStage.ROOKIE, specs, enemySlugOverride = "numemon") }.exceptionOrNull()?.message)
        assertEquals("encounter_enemy_invalid", runCatching { engine.preview("abc", GrowthStage.ROOKIE, specs, enemySlugOverride = "bad slug") }.exceptionOrNull()?.message)
        assertEquals("Greymon", engine.preview("abc", GrowthStage.ROOKIE, specs, enemySlugOverride = "GREYMON").enemyName)
        // With no specs at all, preview still returns one of a fixed set of enemies for the DS
        // series.
        assertTrue(engine.preview("DG1:DS:x", GrowthStage.ROOKIE, emptyList()).enemySlug in listOf("betamon", "seadramon", "whamon"))
    }

    @Test
    fun lossNeverTakesThePartnerBelowOneHpOrPaysLootOrXp() {
        // A 5 hp partner with minimal stats faces a 400 hp, 80 offense enemy, with difficulty
        // raised by 3.
        val weak = partner.copy(hp = 5, offense = 1, defense = 1, speed = 1, brains = 1)
        val result = engine.resolve(weak, "abc", specs + spec("tankmon", "ME", hp = 400, offense = 80), difficultyBonus = 3, enemySlugOverride = "tankmon")
        assertFalse(result.victory)
        // The loss stops at 1 hp, so the delta is -4. XP and loot are withheld, but a bits payment
        // of 1 to 6 still arrives.
        assertEquals(listOf(-4, 0), listOf(result.hpDelta, result.xpDelta))
        assertTrue(result.lootDrops.isEmpty() && result.bitsDelta in 1..6)
    }

    @Test
    fun atTheRoundLimitTheLargerShareOfStartingHpWins() {
        // Both sides deal the 2-damage minimum for 12 rounds; the partner keeps 976/1000 of its HP.
        val wall = partner.copy(hp = 1000, offense = 0, defense = 200, speed = 1, brains = 0)
        fun fightAgainst(baseHp: Int) = engine.resolve(
            wall, "abc", listOf(spec("wallmon", "ME", hp = baseHp, offense = 1, defense = 200)), difficultyBonus = 10, enemySlugOverride = "wallmon",
        )
        // At difficulty 8 the enemy starts with 152% of its base HP: 760 keeps 736/760, less than the partner's share.
        val won = fightAgainst(500)
        // Twelve rounds at 2 damage each cost the partner 24 hp.
        assertEquals(12 to -24, won.rounds to won.hpDelta)
        assertTrue(won.victory)
        // 1520 keeps 1496/1520, more than the partner's share.
        assertFalse(fightAgainst(1000).victory)
    }
}
