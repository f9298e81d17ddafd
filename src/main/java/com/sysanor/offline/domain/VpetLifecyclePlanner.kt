/*
 * Builds a partner's alarm plan as a list sorted by trigger time, from its state and the current
 * time. Living partners first get a wake or a bedtime alarm, and an open care call adds a deadline
 * alarm. Lifecycle milestone alarms follow, unless the partner is dead or asleep or a server plan
 * is in a status other than planned. The lifecycle due time is the server plan's due time when one
 * is set, otherwise now plus DigivolutionClock's remaining minutes. Each event key begins with a
 * shared state signature.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.max

object VpetLifecyclePlanner {
    /**
     * Floor for clamped triggers: such an alarm fires at least one second after now, so an overdue
     * deadline is pushed just ahead rather than into the past.
     */
    private const val MIN_TRIGGER_DELAY_MS = 1_000L

    fun plan(
        state: PartnerState,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<PlannedVpetAlarm> {
        val alarms = mutableListOf<PlannedVpetAlarm>()
        // The server plan key is used when it is non-blank; otherwise the key is id, species and
        // stage, so keys change when the stage changes.
        val stateSignature = state.lifecyclePlanKey.trim().ifBlank {
            "${state.id}:${state.speciesSlug}:${state.stage.name}"
        }
        if (!state.isDead) {
            // A scheduled sleeper gets a wake alarm and an awake partner gets a bedtime alarm; a
            // partner asleep outside the schedule gets neither.
            if (state.scheduledSleep) {
                val wakeAt = VpetRules.nextWakeEpochMs(nowEpochMs, zoneId)
                alarms += PlannedVpetAlarm(
                    type = VpetAlarmType.WAKE_UP,
                    triggerAtEpochMs = wakeAt,
                    eventKey = "$stateSignature:wake:$wakeAt",
                )
            } else if (!state.isAsleep) {
                val bedtimeAt = VpetRules.nextBedtimeEpochMs(state, nowEpochMs, zoneId)
                alarms += PlannedVpetAlarm(
                    type = VpetAlarmType.BEDTIME,
                    triggerAtEpochMs = bedtimeAt,
                    eventKey = "$stateSignature:bedtime:$bedtimeAt",
                )
            }
        }
        if (
            state.hasActiveCareCall &&
            !state.careCallMissed &&
            state.careCallStartedAtEpochMs > 0L
        ) {
            // The deadline is the call start plus 15 minutes, e.g. a start of 1,000,000 ms gives
            // 1,900,000 ms; if that has already passed, it becomes now plus one second.
            alarms += PlannedVpetAlarm(
                type = VpetAlarmType.CARE_DEADLINE,
                triggerAtEpochMs = max(
                    nowEpochMs + MIN_TRIGGER_DELAY_MS,
                    state.careCallStartedAtEpochMs + VpetRules.CARE_RESPONSE_WINDOW_MINUTES * 60_000L,
                ),
                eventKey =
                    "$stateSignature:care:${state.careCallReason}:${state.careCallStartedAtEpochMs}",
            )
        }
        // Dead or sleeping partners keep only the sleep and care alarms gathered so far.
        if (state.isDead || state.isAsleep) {
            return alarms.sortedBy { it.triggerAtEpochMs }
        }
        // A server plan that is not in the "planned" state gets no lifecycle alarms.
        val serverPlanNotPlanned =
            state.lifecyclePlanKey.trim().isNotBlank() &&
                state.lifecyclePlanStatus.trim().lowercase() != "planned"
        if (serverPlanNotPlanned) {
            return alarms.sortedBy { it.triggerAtEpochMs }
        }

        // The server due time is taken only when it is positive; otherwise the local clock
        // decides.
        val exactServerDueAt =
            if (
                state.lifecyclePlanKey.trim().isNotBlank() &&
                state.lifecyclePlanStatus.trim().lowercase() == "planned" &&
                state.lifecycleDueAtEpochMs > 0L
            ) {
                state.lifecycleDueAtEpochMs
            } else {
                null
            }
        val clock = DigivolutionClock.summarize(state)
        // If the clock reports no remaining minutes, the plan ends here without any lifecycle
        // alarms.
        val readyAt = exactServerDueAt ?: (nowEpochMs + (clock.remainingMinutes ?: return alarms.sortedBy { it.triggerAtEpochMs }) * 60_000L)
        val remainingMinutes = if (exactServerDueAt != null) {
            // Rounds up to whole minutes, e.g. 90,001 ms left gives 2; a due time already past
            // gives 0.
            ceil(((readyAt - nowEpochMs).coerceAtLeast(0L)) / 60_000.0).toLong()
        } else {
            clock.remainingMinutes ?: return alarms.sortedBy { it.triggerAtEpochMs }
        }
        // The plan's lifecycle type names the keys; if it is blank, eggs use hatch and other
        // stages use digivolution.
        val planKeySuffix = state.lifecycleType.trim().lowercase().ifBlank {
            if (state.stage == GrowthStage.DIGITAMA) "hatch" else "digivolution"
        }
        // An egg with any time left gets a single imminent alarm one second out, whatever the
        // remaining minutes.
        if (state.stage == GrowthStage.DIGITAMA && remainingMinutes > 0L) {
            alarms += PlannedVpetAlarm(
                type = VpetAlarmType.LIFECYCLE_FIVE_MINUTES,
                triggerAtEpochMs = nowEpochMs + MIN_TRIGGER_DELAY_MS,
                eventKey = "$stateSignature:hatch:imminent",
                lifecycleMinutesRemaining = remainingMinutes,
            )
        } else if (remainingMinutes > 0L) {
            // Only milestones still ahead are kept, e.g. 12 minutes remaining keeps just the
            // 5-minute alarm, set at readyAt minus 5 minutes.
            val milestones =
                listOf(30L to VpetAlarmType.LIFECYCLE_THIRTY_MINUTES, 5L to VpetAlarmType.LIFECYCLE_FIVE_MINUTES)
                    .filter { (minutes, _) -> remainingMinutes >= minutes }
            for ((minutesBefore, type) in milestones) {
                alarms += PlannedVpetAlarm(
                    type = type,
                    triggerAtEpochMs = max(nowEpochMs + MIN_TRIGGER_DELAY_MS, readyAt - minutesBefore * 60_000L),
                    eventKey = "$stateSignature:$planKeySuffix:${type.wireValue}",
                    lifecycleMinutesRemaining = minutesBefore,
                )
            }
            // Under 5 minutes remaining leaves no milestone, so one imminent alarm fires one
            // second out instead.
            if (milestones.isEmpty()) {
                alarms += PlannedVpetAlarm(
                    type = VpetAlarmType.LIFECYCLE_FIVE_MINUTES,
                    triggerAtEpochMs = nowEpochMs + MIN_TRIGGER_DELAY_MS,
                    eventKey = "$stateSignature:$planKeySuffix:imminent",
                    lifecycleMinutesRemaining = remainingMinutes,
                )
            }
        }
        // Added on every path that reaches here, including when the due time has already passed.
        alarms += PlannedVpetAlarm(
            type = VpetAlarmType.LIFECYCLE_READY,
            triggerAtEpochMs = max(nowEpochMs + MIN_TRIGGER_DELAY_MS, readyAt),
            eventKey = "$stateSignature:$planKeySuffix:ready",
            lifecycleMinutesRemaining = 0L,
        )
        return alarms.sortedBy { it.triggerAtEpochMs }
    }
}
