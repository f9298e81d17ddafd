/*
 * Advances the stored partner by the time since the last claimed tick, then passes the result on
 * to notifications, lifecycle processing and the action journal. It stops early with success when
 * there is no active device lease or no current partner. The elapsed minutes are claimed from
 * vpetClockStore for the lease's account. The same minute count feeds both engine.tick and the
 * journal accrual, so the saved state and the recorded tick actions cover the same span.
 */
package com.sysanor.offline.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.VpetAlarmType
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.VpetLifecyclePlanner
import com.sysanor.offline.notifications.SysanorNotificationCenter
import com.sysanor.offline.notifications.VpetAlarmScheduler
import com.sysanor.offline.notifications.VpetLifecycleProcessor

class NeedsTickWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val engine = VpetEngine()
    override suspend fun doWork(): Result {
        val credentialLease = AppContainer.database.deviceLeaseDao().activeLease()
            ?: return Result.success()
        val now = System.currentTimeMillis()
        // Capped at MAX_OFFLINE_TICK_MINUTES, which is 43200 minutes, so a device idle for more
        // than thirty days ticks only thirty days' worth.
        val minutes = AppContainer.vpetClockStore.claimElapsedMinutes(
            accountId = credentialLease.accountId,
            nowEpochMs = now,
            maxMinutes = MAX_OFFLINE_TICK_MINUTES,
        )
        val dao = AppContainer.database.partnerDao()
        val state = dao.current()?.toDomain() ?: return Result.success()
        // Background runs have no step data, so walking never contributes to this tick.
        val ticked = engine.tick(
            state = state,
            elapsedMinutes = minutes,
            walkedSteps = 0,
            nowEpochMs = now,
        )
        AppContainer.partnerRepository.save(ticked)
        SysanorNotificationCenter.notifyPartnerNeeds(applicationContext, ticked)
        // A ready event is handled only when three things hold: the clock says evolution is ready,
        // the planner yields a LIFECYCLE_READY event at now, and that event's key was not already
        // delivered. The last check keeps repeated runs from firing the same event twice.
        val readyEvent = DigivolutionClock.summarize(ticked)
            .takeIf { it.isReady }
            ?.let { VpetLifecyclePlanner.plan(ticked, now).firstOrNull { event -> event.type == VpetAlarmType.LIFECYCLE_READY } }
            ?.takeUnless { event ->
                VpetAlarmScheduler.wasDelivered(applicationContext, event.eventKey)
            }
        if (readyEvent != null) {
            // A null lifecycleMinutesRemaining is passed on as -1.
            VpetLifecycleProcessor.process(
                context = applicationContext,
                type = readyEvent.type,
                eventKey = readyEvent.eventKey,
                expectedPartnerId = ticked.id,
                expectedSpeciesSlug = ticked.speciesSlug,
                expectedStage = ticked.stage.name,
                lifecycleMinutes = readyEvent.lifecycleMinutesRemaining ?: -1L,
                nowEpochMs = now,
            )
        }
        // The loop below journals exactly the count this returns, not the raw elapsed minutes.
        var journalRemaining = AppContainer.vpetClockStore.accrueJournalMinutes(
            accountId = credentialLease.accountId,
            elapsedMinutes = minutes,
            flush = false,
        )
        // Record the accrued minutes in chunks of at most MAX_SERVER_TICK_MINUTES.
        while (journalRemaining > 0) {
            // Example: 3000 accrued minutes become records of 1440, 1440 and 120, each carrying
            // the same post-tick snapshot.
            val chunk = journalRemaining.coerceAtMost(MAX_SERVER_TICK_MINUTES)
            AppContainer.actionJournalRecorder.record(actionType = "tick.background", payload = mapOf(
                    "minutes" to chunk,
                    "partner_id" to ticked.id,
                    "age_minutes" to ticked.ageMinutes,
                    "waste_count" to ticked.wasteCount,
                    "care_call_reason" to ticked.careCallReason,
                    "lights_on" to ticked.lightsOn,
                    "scheduled_sleep" to ticked.scheduledSleep,
                ))
            journalRemaining -= chunk
        }
        return Result.success()
    }

    companion object {
        private const val MAX_OFFLINE_TICK_MINUTES = 30L * 24L * 60L

        private const val MAX_SERVER_TICK_MINUTES = 24L * 60L
    }
}
