/*
 * Advances a virtual pet's PartnerState through elapsed time, care actions and sleep changes, and
 * returns the resulting state. tick first applies the sleep schedule. It then derives hunger,
 * energy, virus, sickness, waste, HP and happiness changes from how many wall-clock interval
 * boundaries the elapsed time crossed. Every public method except evaluateDigivolution passes its
 * result through refreshCareCall, which opens, restarts, clears or marks a care call as missed and
 * counts care mistakes.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.ZoneId

class VpetEngine {
    fun tick(
        state: PartnerState,
        elapsedMinutes: Long,
        walkedSteps: Int,
        nowEpochMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): PartnerState {
        // With no time and no steps, only the sleep schedule and care call are updated. A negative
        // elapsedMinutes with positive steps still falls through, but its time is coerced to 0, so
        // no interval ticks occur.
        if (elapsedMinutes <= 0 && walkedSteps <= 0) {
            return state.applyScheduledSleep(nowEpochMs, zoneId).refreshCareCall(nowEpochMs)
        }

        val totalElapsedMinutes = elapsedMinutes.coerceAtLeast(0)
        val timedState = state.applyScheduledSleep(nowEpochMs, zoneId)

        // A dead partner keeps counting steps, but none of its vitals change.
        if (timedState.isDead) {
            return timedState.copy(
                stepProgress = (timedState.stepProgress + walkedSteps).clamp1000(),
                totalSteps = timedState.totalSteps + walkedSteps,
            ).refreshCareCall(nowEpochMs)
        }

        // Hunger rises one point per 10-minute boundary while awake and per 20-minute boundary
        // while asleep.
        val hungerTicks = if (timedState.isAsleep) {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 20)
        } else {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 10)
        }
        val passiveVirusTicks = if (timedState.isAsleep) {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 240)
        } else {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 120)
        }
        // Each 180-minute boundary adds one virus point per waste pile present before this tick's
        // new waste is generated.
        val wasteVirusGain = elapsedIntervals(nowEpochMs, totalElapsedMinutes, 180) *
            timedState.wasteCount.coerceAtLeast(0)
        // Sleeping restores energy, while being awake drains it at half that rate.
        val energyDelta = if (timedState.isAsleep) {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 10)
        } else {
            -elapsedIntervals(nowEpochMs, totalElapsedMinutes, 20)
        }

        // Age does not advance while asleep.
        val effectiveAgeDelta = if (timedState.isAsleep) 0L else totalElapsedMinutes
        val currentAge = timedState.ageMinutes + effectiveAgeDelta
        val wasteInterval = VpetRules.wasteIntervalMinutes(timedState.stage)
        // Counts multiples of the stage's waste interval crossed by age. For example, with an
        // interval of 60 and age going from 110 to 130, the result is 130/60 − 110/60 = 2 − 1 = 1.
        // An interval of Long.MAX_VALUE, or no age gain while asleep, produces no waste.
        val generatedWaste = if (effectiveAgeDelta > 0 && wasteInterval != Long.MAX_VALUE) {
            (currentAge / wasteInterval - timedState.ageMinutes / wasteInterval).coerceAtLeast(0).toInt()
        } else {
            0
        }
        val wasteCount = (timedState.wasteCount + generatedWaste).coerceIn(0, VpetRules.MAX_WASTE)

        // Sickness only accrues, at one point per hour boundary, once the updated virus value
        // reaches 80.
        val virus = (timedState.virus + passiveVirusTicks + wasteVirusGain).clamp100()
        val sickness = if (virus >= 80) {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 60)
        } else {
            0
        }
        // The first matching branch wins. Branches check the old sick value but the new
        // wasteCount. Damage lands every 30 minutes for sick ≥ 80 or waste ≥ 6, otherwise every 60
        // minutes for sick ≥ 60 or waste ≥ 4.
        val poopDamage = when {
            timedState.sick >= 80 -> elapsedIntervals(nowEpochMs, totalElapsedMinutes, 30)
            wasteCount >= 6 -> elapsedIntervals(nowEpochMs, totalElapsedMinutes, 30)
            timedState.sick >= 60 || wasteCount >= 4 -> elapsedIntervals(nowEpochMs, totalElapsedMinutes, 60)
            else -> 0
        }
        // Hunger and energy are tested before this tick's changes, while waste uses the updated
        // count.
        val unhappyHours = if (timedState.hunger >= 95 || timedState.energy <= 10 || wasteCount >= 4) {
            elapsedIntervals(nowEpochMs, totalElapsedMinutes, 60)
        } else {
            0
        }

        // HP is floored at 0 but has no upper clamp. stepProgress is capped at 1000, while
        // totalSteps keeps accumulating.
        val updated = timedState.copy(
            ageMinutes = currentAge,
            hunger = (timedState.hunger + hungerTicks).clamp100(),
            energy = (timedState.energy + energyDelta).clamp100(),
            happiness = (timedState.happiness - unhappyHours).clamp100(),
            virus = virus,
            sick = (timedState.sick + sickness).clamp100(),
            wasteCount = wasteCount,
            hp = (timedState.hp - poopDamage).coerceAtLeast(0),
            stepProgress = (timedState.stepProgress + walkedSteps).clamp1000(),
            totalSteps = timedState.totalSteps + walkedSteps,
        )
        return updated
            .refreshCareCall(nowEpochMs)
    }

    fun applyCareAction(
        state: PartnerState,
        action: CareAction,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): PartnerState {
        val updated = when (action) {
            CareAction.FEED -> {
                // Later stages get a smaller hunger reduction per meal. Overfeeding is counted
                // when hunger was already 10 or less before eating.
                val reduction = feedDeltaForStage(state.stage)
                state.copy(
                    hunger = (state.hunger - reduction).clamp100(),
                    happiness = (state.happiness + 1).clamp100(),
                    weightGrams = (state.weightGrams + 50).coerceAtLeast(0),
                    overfeedCount = state.overfeedCount + if (state.hunger <= 10) 1 else 0,
                )
            }
            // Cleaning removes all waste and lowers virus and sickness. Clamping keeps them from
            // going below 0.
            CareAction.CLEAN -> state.copy(
                wasteCount = 0,
                virus = (state.virus - 35).clamp100(),
                sick = (state.sick - 20).clamp100(),
                happiness = (state.happiness + 2).clamp100(),
            )
            CareAction.TRAIN_OFFENSE -> applyTraining(state = state, offense = 2)
            CareAction.TRAIN_DEFENSE -> applyTraining(state = state, defense = 2)
            CareAction.TRAIN_SPEED -> applyTraining(state = state, speed = 2)
            CareAction.TRAIN_BRAINS -> applyTraining(state = state, brains = 2)
            CareAction.PRAISE -> state.copy(
                happiness = (state.happiness + 6).clamp100(),
                bond = (state.bond + 1).clamp100(),
            )
            CareAction.SCOLD -> state.copy(
                happiness = (state.happiness - 4).clamp100(),
                discipline = (state.discipline + 6).clamp100(),
                bond = (state.bond - 1).clamp100(),
            )
            // Manual sleep clears manualSleepLocked, while manual waking sets it and drops the
            // scheduled flag.
            CareAction.SLEEP -> state.copy(isAsleep = true, lightsOn = false, manualSleepLocked = false)
            CareAction.WAKE -> state.copy(isAsleep = false, lightsOn = true, manualSleepLocked = true, scheduledSleep = false)
            CareAction.BATTLE -> state.copy(
                energy = (state.energy - 8).clamp100(),
                hunger = (state.hunger + 6).clamp100(),
            )
        }

        return updated
            .refreshCareCall(nowEpochMs)
    }

    fun beginScheduledSleep(
        state: PartnerState,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): PartnerState {
        // A dead or already sleeping partner is left unchanged apart from the care-call refresh.
        if (state.isDead || state.isAsleep) return state.refreshCareCall(nowEpochMs)
        return state.copy(
            isAsleep = true,
            scheduledSleep = true,
            manualSleepLocked = true,
        ).refreshCareCall(nowEpochMs)
    }

    /**
     * Wakes unconditionally, whether or not the current sleep was scheduled.
     */
    fun wakeScheduledSleep(
        state: PartnerState,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): PartnerState = state.copy(
        isAsleep = false,
        scheduledSleep = false,
        manualSleepLocked = true,
    ).refreshCareCall(nowEpochMs)

    fun evaluateCareDeadline(
        state: PartnerState,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): PartnerState = state.refreshCareCall(nowEpochMs)

    /**
     * Returns the next stage only when DigivolutionClock reports readiness. MEGA has no successor,
     * so it yields null.
     */
    fun evaluateDigivolution(state: PartnerState): GrowthStage? {
        if (!DigivolutionClock.summarize(state).isReady) return null
        return when (state.stage) {
            GrowthStage.DIGITAMA -> GrowthStage.FRESH
            GrowthStage.FRESH -> GrowthStage.IN_TRAINING
            GrowthStage.IN_TRAINING -> GrowthStage.ROOKIE
            GrowthStage.ROOKIE -> GrowthStage.CHAMPION
            GrowthStage.CHAMPION -> GrowthStage.ULTIMATE
            GrowthStage.ULTIMATE -> GrowthStage.MEGA
            GrowthStage.MEGA -> null
        }
    }

    private fun applyTraining(
        state: PartnerState,
        offense: Int = 0,
        defense: Int = 0,
        speed: Int = 0,
        brains: Int = 0,
    ): PartnerState {
        // At energy 20 or below, gains are scaled by 0.7. For example, 2 × 0.7 = 1.4 truncates to
        // 1, and the session costs 14 energy instead of 10.
        val exhausted = state.energy <= 20
        val multiplier = if (exhausted) 0.7 else 1.0
        // A trained stat always gains at least 1, even when exhausted.
        fun scaled(amount: Int) = if (amount <= 0) 0 else (amount * multiplier).toInt().coerceAtLeast(1)
        val nextOffense = state.offense + scaled(offense)
        val nextDefense = state.defense + scaled(defense)
        val nextSpeed = state.speed + scaled(speed)
        val nextBrains = state.brains + scaled(brains)

        return state.copy(
            offense = nextOffense,
            defense = nextDefense,
            speed = nextSpeed,
            brains = nextBrains,
            trainingSessions = state.trainingSessions + 1,
            effort = (state.effort + 2).clamp100(),
            energy = (state.energy - if (exhausted) 14 else 10).clamp100(),
            hunger = (state.hunger + 4).clamp100(),
            weightGrams = (state.weightGrams - 1).coerceAtLeast(0),
        )
    }

    private fun PartnerState.applyScheduledSleep(
        nowEpochMs: Long,
        zoneId: ZoneId,
    ): PartnerState {
        // Entering scheduled sleep marks the sleep as scheduled. Only a scheduled sleep is ended
        // when the schedule window closes, so a manual sleep continues.
        val shouldSleep = VpetRules.isScheduledSleepTime(this, nowEpochMs, zoneId)
        return when {
            shouldSleep && !isAsleep -> copy(isAsleep = true, manualSleepLocked = true, scheduledSleep = true)
            !shouldSleep && isAsleep && scheduledSleep ->
                copy(isAsleep = false, manualSleepLocked = true, scheduledSleep = false)
            else -> this
        }
    }

    private fun PartnerState.refreshCareCall(nowEpochMs: Long): PartnerState {
        // A missing reason becomes an empty string, which means no care call is needed.
        val reason = VpetRules.activeCareReason(this)?.wireValue.orEmpty()
        if (reason.isBlank()) {
            // Clears a stale call only when some call field is still set, otherwise returns the
            // same instance.
            return if (hasActiveCareCall || careCallStartedAtEpochMs > 0L || careCallMissed) {
                copy(
                    careCallStartedAtEpochMs = 0L,
                    careCallReason = "",
                    careCallMissed = false,
                )
            } else {
                this
            }
        }

        // A new or changed reason restarts the response timer at now and resets the missed flag.
        if (careCallReason != reason || careCallStartedAtEpochMs <= 0L) {
            return copy(
                careCallReason = reason,
                careCallStartedAtEpochMs = nowEpochMs,
                careCallMissed = false,
            )
        }

        val callStartedAt = careCallStartedAtEpochMs
        // The response window is given in minutes and converted to milliseconds.
        val expired = nowEpochMs >= callStartedAt + VpetRules.CARE_RESPONSE_WINDOW_MINUTES * 60_000L
        // careCallMissed ensures an expired call adds only one care mistake, no matter how many
        // later refreshes happen before the reason changes or clears.
        return if (expired && !careCallMissed) {
            copy(
                careMistakes = careMistakes + 1,
                careCallMissed = true,
            )
        } else {
            this
        }
    }

    private fun feedDeltaForStage(stage: GrowthStage): Int = when (stage) {
        GrowthStage.DIGITAMA -> 40
        GrowthStage.FRESH -> 38
        GrowthStage.IN_TRAINING -> 34
        GrowthStage.ROOKIE -> 28
        GrowthStage.CHAMPION -> 24
        GrowthStage.ULTIMATE -> 18
        GrowthStage.MEGA -> 15
    }

    // Counts how many wall-clock interval boundaries were crossed during the elapsed minutes.
    private fun elapsedIntervals(
        nowEpochMs: Long,
        elapsedMinutes: Long,
        intervalMinutes: Long,
    ): Int {
        if (elapsedMinutes <= 0 || intervalMinutes <= 0) return 0
        // Uses absolute minute boundaries rather than elapsed/interval. For example, now at minute
        // 100 with 25 elapsed gives a previous minute of 75, so 100/10 − 75/10 = 10 − 7 = 3 ticks,
        // where 25/10 would give 2.
        val currentMinute = Math.floorDiv(nowEpochMs, 60_000L)
        val previousMinute = currentMinute - elapsedMinutes
        val currentInterval = Math.floorDiv(currentMinute, intervalMinutes)
        val previousInterval = Math.floorDiv(previousMinute, intervalMinutes)
        return (currentInterval - previousInterval).coerceAtLeast(0).toInt()
    }

    /**
     * Keeps stats within 0..100, so subtractions cannot go negative and additions cannot exceed
     * 100.
     */
    private fun Int.clamp100(): Int = this.coerceIn(0, 100)

    private fun Int.clamp1000(): Int = this.coerceIn(0, 1000)
}
