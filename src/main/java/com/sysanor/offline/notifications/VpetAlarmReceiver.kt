/*
 * Receives a fired pet lifecycle alarm, checks its extras, and hands the event to
 * VpetLifecycleProcessor on a background coroutine. The broadcast is kept alive with goAsync until
 * processing ends.
 */
package com.sysanor.offline.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sysanor.offline.domain.VpetAlarmType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VpetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An unknown or missing type string yields null, and the alarm is dropped before any work
        // starts.
        val type = VpetAlarmType.fromWireValue(intent.getStringExtra(EXTRA_ALARM_TYPE).orEmpty())
            ?: return
        val eventKey = intent.getStringExtra(EXTRA_EVENT_KEY).orEmpty()
        val expectedPartnerId = intent.getLongExtra(EXTRA_PARTNER_ID, -1L)
        val expectedSpeciesSlug = intent.getStringExtra(EXTRA_SPECIES_SLUG).orEmpty()
        val expectedStage = intent.getStringExtra(EXTRA_STAGE).orEmpty()
        // All four identifying extras are needed so the processor can match the alarm against the
        // current partner; one missing or blank value ends handling.
        if (eventKey.isBlank() || expectedPartnerId <= 0L || expectedSpeciesSlug.isBlank() || expectedStage.isBlank()) return

        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can finish
        // its I/O work.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                VpetLifecycleProcessor.process(
                    context = context.applicationContext,
                    type = type,
                    eventKey = eventKey,
                    expectedPartnerId = expectedPartnerId,
                    expectedSpeciesSlug = expectedSpeciesSlug,
                    expectedStage = expectedStage,
                    lifecycleMinutes = intent.getLongExtra(EXTRA_LIFECYCLE_MINUTES, -1L),
                )
            } finally {
                // Inside finally, the broadcast is released even if processing throws.
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * These keys are shared with VpetAlarmScheduler, which writes the same extras when it
         * builds each PendingIntent.
         */
        const val EXTRA_ALARM_TYPE = "vpet_alarm_type"
        const val EXTRA_EVENT_KEY = "vpet_event_key"
        const val EXTRA_PARTNER_ID = "vpet_partner_id"
        const val EXTRA_SPECIES_SLUG = "vpet_species_slug"
        const val EXTRA_STAGE = "vpet_stage"
        const val EXTRA_LIFECYCLE_MINUTES = "vpet_lifecycle_minutes"
    }
}
