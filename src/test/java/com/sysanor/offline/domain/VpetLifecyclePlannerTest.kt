/*
 * Tests VpetLifecyclePlanner.plan, which lists a partner's alarms in time order for a given
 * moment. The alarms cover countdown milestones to the next stage, the ready time, bedtime,
 * wake-up and care deadlines. Event keys come from the partner's own fields unless a server plan
 * supplies its key.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class VpetLifecyclePlannerTest {
    private val utc = ZoneOffset.UTC
    private val noon = 1_704_110_400_000L // 2024-01-01 12:00 UTC
    private val minute = 60_000L
    // ROOKIE needs 1440 minutes; 45 are left.
    private val rookie = PartnerState(stage = GrowthStage.ROOKIE, ageMinutes = 1395)

    private fun plan(state: PartnerState) = VpetLifecyclePlanner.plan(state, noon, utc)

    @Test
    fun awakePartnerGetsMilestonesReadyAndBedtimeInTimeOrder() {
        val alarms = plan(rookie)
        assertEquals(
            listOf(VpetAlarmType.LIFECYCLE_THIRTY_MINUTES, VpetAlarmType.LIFECYCLE_FIVE_MINUTES, VpetAlarmType.LIFECYCLE_READY, VpetAlarmType.BEDTIME),
            alarms.map { it.type },
        )
        // With 45 minutes left, the 30- and 5-minute milestones fall 15 and 40 minutes out and
        // ready at 45. Bedtime falls nine hours after noon.
        assertEquals(listOf(noon + 15 * minute, noon + 40 * minute, noon + 45 * minute, noon + 9 * 60 * minute), alarms.map { it.triggerAtEpochMs })
        // The key carries the stage, the event name and the milestone name, as in ROOKIE,
        // digivolution and lifecycle_30m.
        assertEquals("1:koromon:ROOKIE:digivolution:lifecycle_30m", alarms[0].eventKey)
        assertEquals(listOf(30L, 5L, 0L, null), alarms.map { it.lifecycleMinutesRemaining })
    }

    @Test
    fun milestonesSleepCareAndServerPlanBranches() {
        // 20 minutes left keeps only the 5-minute milestone; 3 minutes left fires at once.
        assertEquals(
            listOf(VpetAlarmType.LIFECYCLE_FIVE_MINUTES, VpetAlarmType.LIFECYCLE_READY),
            plan(rookie.copy(ageMinutes = 1420)).map { it.type }.filter { it != VpetAlarmType.BEDTIME },
        )
        // With 3 minutes left, a single "imminent" alarm fires one second after now instead of any
        // milestones.
        val imminent = plan(rookie.copy(ageMinutes = 1437)).first()
        assertEquals("1:koromon:ROOKIE:digivolution:imminent" to noon + 1_000L, imminent.eventKey to imminent.triggerAtEpochMs)
        // An egg is keyed with a hatch event instead of digivolution.
        assertEquals("1:koromon:DIGITAMA:hatch:imminent", plan(PartnerState(stage = GrowthStage.DIGITAMA)).first().eventKey)

        // A scheduled sleeper gets only its wake-up (07:00 next day) and its pending care deadline.
        val asleep = rookie.copy(isAsleep = true, scheduledSleep = true, careCallReason = "lights", careCallStartedAtEpochMs = noon - 20 * minute)
        // The lights call began 20 minutes ago, so its deadline has already passed and the
        // deadline alarm fires one second after now.
        assertEquals(
            listOf(VpetAlarmType.CARE_DEADLINE to noon + 1_000L, VpetAlarmType.WAKE_UP to noon + 19 * 60 * minute),
            plan(asleep).map { it.type to it.triggerAtEpochMs },
        )
        // Once the call is marked missed, no deadline alarm is planned.
        assertEquals(listOf(VpetAlarmType.WAKE_UP), plan(asleep.copy(careCallMissed = true)).map { it.type })

        // A server plan that is not "planned" admits no lifecycle alarms; a planned one keys them by its own key.
        assertEquals(listOf(VpetAlarmType.BEDTIME), plan(rookie.copy(lifecyclePlanKey = "p1", lifecyclePlanStatus = "done")).map { it.type })
        val server = plan(rookie.copy(lifecyclePlanKey = "p1", lifecyclePlanStatus = "planned", lifecycleDueAtEpochMs = noon + 10 * minute))
        // The ready alarm takes the server's due time of 10 minutes rather than the 45 computed
        // from age.
        assertEquals("p1:digivolution:ready" to noon + 10 * minute, server.first { it.type == VpetAlarmType.LIFECYCLE_READY }.let { it.eventKey to it.triggerAtEpochMs })
    }
}
