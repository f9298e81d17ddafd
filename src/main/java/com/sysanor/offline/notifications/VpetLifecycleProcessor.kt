/*
 * Handles a fired virtual-pet alarm by reloading the current partner, checking that the alarm
 * still matches it, and then applying the state change for that alarm type. process rejects stale
 * alarms first, then dispatches on the type. Bedtime, wake-up and care-deadline alarms run an
 * engine transition; a changed state is saved and journalled, otherwise the scheduler is rerun for
 * the unchanged state. Lifecycle warnings only notify. The ready alarm goes to
 * processReadyLifecycle, which ages the partner and may evolve it, but only while a device lease
 * is active.
 */
package com.sysanor.offline.notifications

import android.content.Context
import com.sysanor.offline.MainActivity
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.VpetAlarmType
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.work.WorkScheduler
import java.time.Instant
import java.time.ZoneId

/**
 * Singleton, so the engine and resolver instances are shared by every alarm processed in this
 * process.
 */
object VpetLifecycleProcessor {
    private val engine = VpetEngine()
    private val resolver = OfflineDigivolutionResolver()

    suspend fun process(
        context: Context,
        type: VpetAlarmType,
        eventKey: String,
        expectedPartnerId: Long,
        expectedSpeciesSlug: String,
        expectedStage: String,
        lifecycleMinutes: Long,
        nowEpochMs: Long = System.currentTimeMillis(),
    ) {
        // Runs before any database or repository access below, which all go through the container.
        AppContainer.initialize(context)
        // With no current partner the method returns without marking the event delivered or
        // rescheduling anything.
        val current = AppContainer.database.partnerDao().current()?.toDomain() ?: return
        // The alarm belongs to an outdated partner state: drop it and reschedule for the current one.
        if (
            current.id != expectedPartnerId ||
            current.speciesSlug != expectedSpeciesSlug ||
            current.stage.name != expectedStage
        ) {
            // The stale event key is marked delivered first, then alarms are rebuilt from the
            // current partner state.
            VpetAlarmScheduler.markDelivered(context, eventKey)
            VpetAlarmScheduler.schedule(context, current, nowEpochMs)
            return
        }

        when (type) {
            VpetAlarmType.BEDTIME -> {
                VpetAlarmScheduler.markDelivered(context, eventKey)
                val sleeping = engine.beginScheduledSleep(current, nowEpochMs)
                // States are compared with equals: an unchanged result is not saved or journalled,
                // and the scheduler is rerun directly instead.
                if (sleeping != current) {
                    AppContainer.partnerRepository.save(sleeping)
                    AppContainer.actionJournalRecorder.record(
                        "care.scheduled_sleep",
                        mapOf("partner_id" to sleeping.id, "lights_on" to sleeping.lightsOn),
                    )
                } else {
                    VpetAlarmScheduler.schedule(context, sleeping, nowEpochMs)
                }
                // The alert is forced whether or not the sleep transition changed the state.
                SysanorNotificationCenter.notifyPartnerNeeds(context, sleeping, forceAlert = true)
            }

            VpetAlarmType.WAKE_UP -> {
                VpetAlarmScheduler.markDelivered(context, eventKey)
                val awake = engine.wakeScheduledSleep(current, nowEpochMs)
                if (awake != current) {
                    AppContainer.partnerRepository.save(awake)
                    AppContainer.actionJournalRecorder.record(
                        "care.scheduled_wake",
                        mapOf("partner_id" to awake.id),
                    )
                } else {
                    VpetAlarmScheduler.schedule(context, awake, nowEpochMs)
                }
                SysanorNotificationCenter.notifyWakeUp(context, awake)
            }

            VpetAlarmType.CARE_DEADLINE -> {
                VpetAlarmScheduler.markDelivered(context, eventKey)
                // With no open care call, or one already counted as missed, there is nothing to
                // evaluate, so alarms are just rebuilt.
                if (!current.hasActiveCareCall || current.careCallMissed) {
                    VpetAlarmScheduler.schedule(context, current, nowEpochMs)
                    return
                }
                val evaluated = engine.evaluateCareDeadline(current, nowEpochMs)
                if (evaluated != current) {
                    AppContainer.partnerRepository.save(evaluated)
                    AppContainer.actionJournalRecorder.record(
                        "care.call_missed",
                        mapOf(
                            "partner_id" to evaluated.id,
                            "reason" to evaluated.careCallReason,
                            "care_mistakes" to evaluated.careMistakes,
                        ),
                    )
                }
                // Notifies even when evaluation left the state unchanged.
                SysanorNotificationCenter.notifyPartnerNeeds(context, evaluated, forceAlert = true)
            }

            VpetAlarmType.LIFECYCLE_THIRTY_MINUTES,
            VpetAlarmType.LIFECYCLE_FIVE_MINUTES,
            -> {
                // A dead or sleeping partner leaves this event key undelivered and only rebuilds
                // the schedule.
                if (current.isDead || current.isAsleep) {
                    VpetAlarmScheduler.schedule(context, current, nowEpochMs)
                } else {
                    VpetAlarmScheduler.markDelivered(context, eventKey)
                    // minutesRemaining is floored at 1, so a passed value of 0 or -5 is shown as
                    // 1.
                    SysanorNotificationCenter.notifyLifecycleMilestone(
                        context = context,
                        partner = current,
                        minutesRemaining = lifecycleMinutes.coerceAtLeast(1),
                    )
                }
            }

            VpetAlarmType.LIFECYCLE_READY -> processReadyLifecycle(context, eventKey, current, nowEpochMs)
        }
    }

    private suspend fun processReadyLifecycle(
        context: Context,
        eventKey: String,
        state: PartnerState,
        nowEpochMs: Long,
    ) {
        if (state.isDead || state.isAsleep) {
            VpetAlarmScheduler.schedule(context, state, nowEpochMs)
            return
        }
        VpetAlarmScheduler.markDelivered(context, eventKey)
        // Without an active lease the partner is not evolved locally; the user is told it is ready
        // and a server alert check is queued.
        val lease = AppContainer.database.deviceLeaseDao().activeLease()
        if (lease == null) {
            SysanorNotificationCenter.notifyLifecycleReady(context, state)
            WorkScheduler.scheduleServerAlertsNow(context)
            return
        }
        // A stage with no required minutes ends processing here, after the key was already marked
        // delivered and with nothing saved.
        val requiredMinutes = DigivolutionClock.requiredMinutes(state.stage) ?: return
        // Age the partner up to the stage's required minutes before resolving its evolution.
        val matured = state.copy(ageMinutes = maxOf(state.ageMinutes, requiredMinutes))
        // The species slug is lowercased for the spec lookup, whereas target.slug below is looked
        // up as given.
        val speciesSlug = matured.speciesSlug.lowercase()
        val spec = AppContainer.database.digimonSpecDao().bySlug(speciesSlug)
        // With no spec or no evolution targets, the matured age is still saved so the partner
        // counts as ready.
        if (spec == null || spec.evolutionTargetsJson.isBlank()) {
            AppContainer.partnerRepository.save(matured)
            SysanorNotificationCenter.notifyLifecycleReady(context, matured)
            return
        }
        // Items with a positive quantity count as owned, keyed by slug, or by name when the slug
        // is blank.
        val ownedItems = AppContainer.database.inventoryItemDao()
            .byAccount(lease.accountId)
            .filter { it.quantity > 0 }
            .map { it.itemSlug.ifBlank { it.name } }
            .toSet()
        // Converts the alarm time to local time-of-day in the device's zone, for the resolver.
        val currentTime = Instant.ofEpochMilli(nowEpochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalTime()
        val target = resolver.resolveTarget(
            state = matured,
            evolutionTargetsJson = spec.evolutionTargetsJson,
            ownedItemSlugs = ownedItems,
            now = currentTime,
        )
        if (target == null) {
            AppContainer.partnerRepository.save(matured)
            SysanorNotificationCenter.notifyLifecycleReady(context, matured)
            return
        }
        // targetSpec may be null and is passed to evolve as is.
        val targetSpec = AppContainer.database.digimonSpecDao().bySlug(target.slug)
        val evolved = resolver.evolve(matured, target, targetSpec, nowEpochMs)
        AppContainer.partnerRepository.save(evolved)
        // The journal records the pre-evolution state as the source; leaving the DIGITAMA stage is
        // logged as a hatch.
        AppContainer.actionJournalRecorder.record(
            "digivolution.resolve",
            mapOf(
                "partner_id" to evolved.id,
                "from_species_slug" to state.speciesSlug,
                "to_species_slug" to evolved.speciesSlug,
                "from_stage" to state.stage.name,
                "to_stage" to evolved.stage.name,
                "reason" to if (state.stage == GrowthStage.DIGITAMA) "hatch" else "digivolution",
                "background" to true,
            ),
        )
        // The completion notification is posted only while the app is not visible.
        if (!MainActivity.isAppVisible()) {
            SysanorNotificationCenter.notifyLifecycleCompleted(context, evolved)
        }
    }
}
