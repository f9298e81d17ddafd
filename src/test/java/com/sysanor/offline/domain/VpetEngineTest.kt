/*
 * Tests VpetEngine, which applies care actions and ticks, returning an updated PartnerState. A
 * tick advances the partner by elapsed minutes and steps against a clock time and zone. Care calls
 * opened by tick carry a start time that evaluateCareDeadline later checks. VpetRules supplies the
 * precedence of care reasons and the sleep schedule times.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpetEngineTest {
    private val engine = VpetEngine()
    private val utc = ZoneOffset.UTC
    // 2024-01-01 12:00 UTC, a multiple of 240 minutes, so interval boundaries are easy to count.
    private val noon = 1_704_110_400_000L
    private val minute = 60_000L
    /**
     * The base rookie is awake with hunger 20, energy 90 and no waste; each test copies it and
     * changes the fields its rule needs.
     */
    private val rookie = PartnerState(stage = GrowthStage.ROOKIE, hunger = 20, energy = 90, wasteCount = 0)

    @Test
    fun feedLowersHungerByStageAndCountsOverfeedOnlyWhenFull() {
        val hungry = PartnerState(stage = GrowthStage.ROOKIE, hunger = 60, happiness = 50, weightGrams = 300)
        // Feeding a rookie at hunger 60 removes 28 hunger, adds 1 happiness and adds 50 grams.
        val fed = engine.applyCareAction(hungry, CareAction.FEED, noon)
        assertEquals(32, fed.hunger)
        assertEquals(51, fed.happiness)
        assertEquals(350, fed.weightGrams)
        assertEquals(0, fed.overfeedCount)
        // Feeding at hunger 10 counts as overfeeding, while feeding at 60 does not.
        assertEquals(1, engine.applyCareAction(hungry.copy(hunger = 10), CareAction.FEED, noon).overfeedCount)
    }

    @Test
    fun cleanTrainSleepWakeAndBattleChangeTheirStats() {
        val cleaned = engine.applyCareAction(rookie.copy(wasteCount = 3, virus = 30, sick = 10), CareAction.CLEAN, noon)
        // Cleaning clears waste, virus and sickness in one action and leaves happiness at 52.
        assertEquals(listOf(0, 0, 0, 52), listOf(cleaned.wasteCount, cleaned.virus, cleaned.sick, cleaned.happiness))

        val trained = engine.applyCareAction(rookie, CareAction.TRAIN_SPEED, noon)
        // Speed training raises speed to 12, costs 10 energy and 4 hunger, and counts one session.
        assertEquals(listOf(12, 80, 24, 1), listOf(trained.speed, trained.energy, trained.hunger, trained.trainingSessions))
        // Exhausted training gains 2 * 0.7 -> 1 and costs 14 energy.
        val tired = engine.applyCareAction(rookie.copy(energy = 20), CareAction.TRAIN_OFFENSE, noon)
        assertEquals(listOf(11, 6), listOf(tired.offense, tired.energy))

        val asleep = engine.applyCareAction(rookie, CareAction.SLEEP, noon)
        assertTrue(asleep.isAsleep)
        assertFalse(engine.applyCareAction(asleep, CareAction.WAKE, noon).isAsleep)
        val battled = engine.applyCareAction(rookie, CareAction.BATTLE, noon)
        // A battle costs 8 energy and adds 6 hunger.
        assertEquals(listOf(82, 26), listOf(battled.energy, battled.hunger))
    }

    @Test
    fun tickAdvancesNeedsAwakeAndAtSleepRatesAsleep() {
        val awake = engine.tick(rookie, 60, 0, noon, utc)
        // One awake hour adds 6 hunger, removes 3 energy, adds 1 virus and ages the partner 60
        // minutes.
        assertEquals(listOf(26, 87, 1), listOf(awake.hunger, awake.energy, awake.virus))
        assertEquals(60L, awake.ageMinutes)

        // A manual sleep is not ended by the schedule; asleep, hunger rises per 20 min, energy
        // returns per 10 min and age stands still.
        val asleep = engine.tick(rookie.copy(isAsleep = true), 60, 0, noon, utc)
        assertEquals(listOf(23, 96), listOf(asleep.hunger, asleep.energy))
        assertEquals(0L, asleep.ageMinutes)

        // Waste follows age multiples (ROOKIE every 180 min); a dead partner only records steps.
        assertEquals(2, engine.tick(rookie.copy(ageMinutes = 170), 200, 0, noon, utc).wasteCount)
        // At hp 0, totalSteps takes all 50 steps, but stepProgress stops at 1000 instead of
        // reaching 1040.
        val dead = engine.tick(rookie.copy(hp = 0, stepProgress = 990), 60, 50, noon, utc)
        assertEquals(listOf(20, 90, 1000), listOf(dead.hunger, dead.energy, dead.stepProgress))
        assertEquals(50L, dead.totalSteps)
    }

    @Test
    fun unansweredCareCallCountsOneMistakeAndCareClearsIt() {
        // Even a zero-minute tick checks needs, so hunger 85 opens a "hunger" call stamped with
        // the tick time.
        val called = engine.tick(rookie.copy(hunger = 85), 0, 0, noon, utc)
        assertEquals("hunger", called.careCallReason)
        assertEquals(noon, called.careCallStartedAtEpochMs)

        // Fifteen unanswered minutes add one mistake and mark the call missed. A later check on
        // the same call adds no second mistake.
        val missed = engine.evaluateCareDeadline(called, noon + 15 * minute)
        assertEquals(1, missed.careMistakes)
        assertTrue(missed.careCallMissed)
        assertEquals(1, engine.evaluateCareDeadline(missed, noon + 30 * minute).careMistakes)

        // Feeding clears both the reason and the missed flag.
        val fed = engine.applyCareAction(missed, CareAction.FEED, noon + 31 * minute)
        assertEquals("", fed.careCallReason)
        assertFalse(fed.careCallMissed)
    }

    @Test
    fun careReasonsFollowTheirPrecedence() {
        // The order shown: sickness at hp 0 beats waste, lights beats hunger while asleep, waste
        // beats hunger, and low energy raises its own call. A sleeper with the lights off raises
        // nothing.
        assertEquals(CareCallReason.SICKNESS, VpetRules.activeCareReason(rookie.copy(hp = 0, wasteCount = 2)))
        assertEquals(CareCallReason.LIGHTS, VpetRules.activeCareReason(rookie.copy(isAsleep = true, hunger = 90)))
        assertEquals(CareCallReason.WASTE, VpetRules.activeCareReason(rookie.copy(wasteCount = 1, hunger = 90)))
        assertEquals(CareCallReason.ENERGY, VpetRules.activeCareReason(rookie.copy(energy = 25)))
        assertNull(VpetRules.activeCareReason(rookie.copy(energy = 25, isAsleep = true, lightsOn = false)))
    }

    @Test
    fun scheduleSendsToSleepAtBedtimeAndWakesAtSeven() {
        val bedtime = noon + 9 * 60 * minute + 30 * minute // 21:30, ROOKIE window 21:00-06:59
        // A zero-minute tick inside the window starts a sleep flagged as scheduled.
        val slept = engine.tick(rookie, 0, 0, bedtime, utc)
        assertTrue(slept.isAsleep && slept.scheduledSleep)
        val woke = engine.tick(slept, 0, 0, noon + 19 * 60 * minute, utc) // 07:00 next day
        assertFalse(woke.isAsleep || woke.scheduledSleep)
        // Answering the bedtime lights call keeps the sleep the schedule's, so it still wakes.
        val lightsOff = engine.applyCareAction(slept, CareAction.SLEEP, bedtime)
        // The planner still offers a WAKE_UP alarm for this sleep.
        assertTrue(VpetAlarmType.WAKE_UP in VpetLifecyclePlanner.plan(lightsOff, bedtime, utc).map { it.type })
        assertFalse(engine.tick(lightsOff, 0, 0, noon + 19 * 60 * minute, utc).isAsleep)

        // beginScheduledSleep starts the same scheduled sleep directly. It refuses a partner at hp
        // 0, and wakeScheduledSleep ends the sleep.
        val alarmSleep = engine.beginScheduledSleep(rookie, bedtime)
        assertTrue(alarmSleep.isAsleep && alarmSleep.scheduledSleep)
        assertFalse(engine.beginScheduledSleep(rookie.copy(hp = 0), bedtime).isAsleep)
        assertFalse(engine.wakeScheduledSleep(alarmSleep, bedtime).isAsleep)

        // Already inside the bedtime window, the next bedtime is one second after now. From
        // exactly 07:00, the next wake is 07:00 the following day.
        assertEquals(bedtime + 1_000L, VpetRules.nextBedtimeEpochMs(rookie, bedtime, utc))
        val sevenAm = noon - 5 * 60 * minute
        assertEquals(sevenAm + 24 * 60 * minute, VpetRules.nextWakeEpochMs(sevenAm, utc))
    }
}
