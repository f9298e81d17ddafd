/*
 * Holds care thresholds and per-stage schedule values, and computes sleep-window times in a given
 * time zone. activeCareReason picks one care reason from the state. isScheduledSleepTime defines
 * the nightly window from the stage's bedtime hour until 7:00. The next-bedtime and next-wake
 * methods turn that window into epoch milliseconds for alarm planning.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object VpetRules {
    const val HUNGER_CALL_THRESHOLD = 80
    const val ENERGY_CALL_THRESHOLD = 25
    const val SICKNESS_CALL_THRESHOLD = 60
    const val CRITICAL_HP_THRESHOLD = 30
    const val MAX_WASTE = 8
    const val CARE_RESPONSE_WINDOW_MINUTES = 15L
    const val CARE_REMINDER_MINUTES = 30L
    const val WAKE_HOUR = 7

    /**
     * Later stages go to bed later; the sleep window runs from this hour until WAKE_HOUR.
     */
    fun bedtimeHour(stage: GrowthStage): Int = when (stage) {
        GrowthStage.FRESH,
        GrowthStage.IN_TRAINING -> 20
        GrowthStage.ROOKIE -> 21
        GrowthStage.CHAMPION -> 22
        GrowthStage.ULTIMATE,
        GrowthStage.MEGA -> 23
        GrowthStage.DIGITAMA -> 23
    }

    /**
     * Each later stage waits 30 minutes longer between waste, and DIGITAMA uses Long.MAX_VALUE.
     */
    fun wasteIntervalMinutes(stage: GrowthStage): Long = when (stage) {
        GrowthStage.FRESH -> 120L
        GrowthStage.IN_TRAINING -> 150L
        GrowthStage.ROOKIE -> 180L
        GrowthStage.CHAMPION -> 210L
        GrowthStage.ULTIMATE -> 240L
        GrowthStage.MEGA -> 270L
        GrowthStage.DIGITAMA -> Long.MAX_VALUE
    }

    /**
     * The first matching branch wins, so a dead partner reports SICKNESS, lights count only while
     * asleep and low energy only while awake.
     */
    fun activeCareReason(state: PartnerState): CareCallReason? =
        when {
            state.isDead -> CareCallReason.SICKNESS
            state.isAsleep && state.lightsOn -> CareCallReason.LIGHTS
            state.sick >= SICKNESS_CALL_THRESHOLD || state.hp <= CRITICAL_HP_THRESHOLD ->
                CareCallReason.SICKNESS
            state.wasteCount > 0 -> CareCallReason.WASTE
            state.hunger >= HUNGER_CALL_THRESHOLD -> CareCallReason.HUNGER
            !state.isAsleep && state.energy <= ENERGY_CALL_THRESHOLD -> CareCallReason.ENERGY
            else -> null
        }

    fun isScheduledSleepTime(
        state: PartnerState,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val hour = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId).hour
        // The window wraps past midnight, e.g. a ROOKIE counts as in bed from 21:00 through 06:59.
        return hour >= bedtimeHour(state.stage) || hour < WAKE_HOUR
    }

    fun nextBedtimeEpochMs(
        state: PartnerState,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long {
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
        // Inside the window, bedtime is treated as one second from now.
        if (isScheduledSleepTime(state, nowEpochMs, zoneId)) return nowEpochMs + 1_000L
        val currentDayBedtime = now.toLocalDate().atTime(bedtimeHour(state.stage), 0).atZone(zoneId)
        // E.g. at 14:00 a CHAMPION's bedtime is 22:00 the same day; after bedtime the window check
        // above has already returned.
        val next = if (currentDayBedtime.isAfter(now)) currentDayBedtime else currentDayBedtime.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    fun nextWakeEpochMs(nowEpochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): Long {
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
        val currentDayWake = now.toLocalDate().atTime(WAKE_HOUR, 0).atZone(zoneId)
        // At exactly 07:00 isAfter is false, so the next wake is 07:00 the following day.
        val next = if (currentDayWake.isAfter(now)) currentDayWake else currentDayWake.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    fun localDateTime(
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): ZonedDateTime = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
}
