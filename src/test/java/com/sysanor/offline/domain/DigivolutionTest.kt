/*
 * Tests offline digivolution. OfflineDigivolutionResolver picks a target species from a JSON list
 * of candidate entries checked against a PartnerState, and evolve applies that target and stamps
 * the lifecycle fields. DigivolutionClock reports how far the current stage's timer has run. The
 * shared targets list mixes entries that must be passed over with one criteria-gated entry and one
 * unconditioned entry, so each assertion shows which rule decided the pick.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DigivolutionTest {
    private val resolver = OfflineDigivolutionResolver()
    /**
     * This ROOKIE has age 1440, the rookie requirement the clock test also uses. Offense 25 and
     * one care mistake meet greymon's offense_min 20 and care_mistakes_max 2, but not trophies_min
     * 1 until trophies is copied in.
     */
    private val ready = PartnerState(speciesSlug = "agumon", stage = GrowthStage.ROOKIE, ageMinutes = 1440, offense = 25, careMistakes = 1)
    /**
     * Entries the partner cannot use are skipped: the jogress entry, the X-antibody entry unless
     * hasXAntibody is set, and the entry whose criteria is a string. The padded " Greymon " slug
     * comes back trimmed and lowercased.
     */
    private val targets = """[
        {"to_slug": "metalgreymon", "to_stage": "ultimate", "criteria": {"jogress_with": "garurumon"}},
        {"to_slug": "tyrannomon", "requires_x_antibody": true},
        {"to_slug": "meramon", "criteria": "not an object"},
        {"to_slug": " Greymon ", "to_stage": "champion", "criteria": {"offense_min": 20, "care_mistakes_max": 2, "trophies_min": 1}},
        {"to_slug": "numemon", "to_stage": "champion"}
    ]"""

    @Test
    fun readyPartnerResolvesItsTargetAndEvolves() {
        assertTrue(DigivolutionClock.summarize(ready).isReady)
        // The third argument is the owned item set; it is empty because no entry here requires an
        // item.
        val target = resolver.resolveTarget(ready.copy(trophies = 1), targets, emptySet())!!
        assertEquals(OfflineEvolutionTarget("greymon", "champion"), target)

        // Setting hp 80 and sick 40 lets the checks below show that evolve sets hp to 110 and
        // clears sickness. The 5000 timestamp shows up in both lastLifecycleKey and
        // lastLifecycleAtEpochMs.
        val evolved = resolver.evolve(ready.copy(hp = 80, sick = 40), target, null, 5_000L)
        assertEquals("greymon" to GrowthStage.CHAMPION, evolved.speciesSlug to evolved.stage)
        assertEquals(listOf(110, 0), listOf(evolved.hp, evolved.sick))
        // Age and care mistakes restart at zero for the new stage.
        assertEquals(0L to 0, evolved.ageMinutes to evolved.careMistakes)
        assertEquals(listOf("digivolution", "agumon", "offline:1:digivolution:5000"), listOf(evolved.lastLifecycleEvent, evolved.lastLifecycleFromSpeciesSlug, evolved.lastLifecycleKey))
        assertEquals(5_000L, evolved.lastLifecycleAtEpochMs)
        assertTrue(evolved.hasUnseenLifecycleEvent)
        // Evolving out of DIGITAMA records the event as "hatch" rather than "digivolution".
        val egg = PartnerState(stage = GrowthStage.DIGITAMA)
        assertEquals("hatch", resolver.evolve(egg, OfflineEvolutionTarget("botamon", "fresh"), null, 1L).lastLifecycleEvent)
    }

    @Test
    fun criteriaGatesAndLogicModes() {
        // Without the bonus condition (trophies) the criteria fail and the unconditioned target wins.
        assertEquals("numemon", resolver.resolveTarget(ready, targets)?.slug)
        // With the antibody flag, the unconditioned tyrannomon entry is taken ahead of numemon.
        assertEquals("tyrannomon", resolver.resolveTarget(ready.copy(hasXAntibody = true), targets)?.slug)
        // Input that is not a JSON array yields null instead of throwing.
        assertNull(resolver.resolveTarget(ready, "not json"))

        // Strict mode needs every main condition, so the failing weight_min 400 rejects the entry
        // even though offense_min 20 passes.
        val strict = """[{"to_slug": "greymon", "criteria": {"offense_min": 20, "weight_min": 400, "logic": {"mode": "strict"}}}]"""
        assertNull(resolver.resolveTarget(ready, strict))
        // Needing only two of the three main conditions and no bonus ones lets offense_min and
        // wins_min 0 carry the entry despite weight_min failing.
        val anyTwoOfThree = """[{"to_slug": "greymon", "criteria": {"offense_min": 20, "weight_min": 400, "wins_min": 0, "logic": {"main_conditions_required": 2, "bonus_conditions_required": 0}}}]"""
        assertEquals("greymon", resolver.resolveTarget(ready, anyTwoOfThree)?.slug)
        // required_item is checked against the owned set, and holding only "meat" does not satisfy
        // "Dragon Chip".
        val item = """[{"to_slug": "greymon", "criteria": {"required_item": "Dragon Chip"}}]"""
        assertNull(resolver.resolveTarget(ready, item, setOf("meat")))

        // Criteria with no conditions only let an egg hatch.
        val empty = """[{"to_slug": "botamon", "criteria": {}}]"""
        assertNull(resolver.resolveTarget(ready, empty))
        assertEquals("botamon", resolver.resolveTarget(PartnerState(stage = GrowthStage.DIGITAMA), empty)?.slug)
    }

    @Test
    fun clockPausesAndStagesAdvanceOnlyWhenReady() {
        // A ROOKIE at 1000 minutes has 440 left before 1440. evaluateDigivolution gives null until
        // age reaches 1440, then CHAMPION.
        val rookie = PartnerState(stage = GrowthStage.ROOKIE, ageMinutes = 1000)
        assertEquals(440L, DigivolutionClock.summarize(rookie).remainingMinutes)
        assertNull(VpetEngine().evaluateDigivolution(rookie))
        assertEquals(GrowthStage.CHAMPION, VpetEngine().evaluateDigivolution(rookie.copy(ageMinutes = 1440)))
        // Being asleep pauses the clock and withholds readiness even once age has met the
        // requirement.
        val sleeping = DigivolutionClock.summarize(rookie.copy(ageMinutes = 1440, isAsleep = true))
        assertTrue(sleeping.isPaused)
        assertFalse(sleeping.isReady)
        // MEGA has no required minutes and shows full progress, yet it is never ready, however
        // old.
        val mega = DigivolutionClock.summarize(PartnerState(stage = GrowthStage.MEGA, ageMinutes = 99_999))
        assertEquals(null to 1f, mega.requiredMinutes to mega.progress)
        assertFalse(mega.isReady)

        // The first string is tried first, with the hyphenated "in-training" understood. An
        // unknown first value such as "adult" falls back to the second string, matched
        // case-insensitively, and "child" maps to IN_TRAINING.
        assertEquals(GrowthStage.IN_TRAINING, resolver.parseGrowthStage("in-training", "rookie"))
        assertEquals(GrowthStage.ROOKIE, resolver.parseGrowthStage("adult", "Rookie"))
        assertEquals(GrowthStage.IN_TRAINING, resolver.parseGrowthStage("adult", "child"))
    }
}
