/*
 * Turns a partner's planned lifecycle events into AlarmManager broadcasts aimed at
 * VpetAlarmReceiver, and records which event keys were already delivered so they are not scheduled
 * again. schedule first clears the alarm for every type, then asks VpetLifecyclePlanner for events
 * and sets one alarm for each event not yet delivered. Every type maps to one PendingIntent,
 * identified by its own action and request code, so each type holds at most one pending alarm.
 * Delivered keys live in a private SharedPreferences string set capped at 256 entries.
 */
package com.sysanor.offline.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.sysanor.offline.domain.PlannedVpetAlarm
import com.sysanor.offline.domain.VpetAlarmType
import com.sysanor.offline.domain.VpetLifecyclePlanner
import com.sysanor.offline.domain.model.PartnerState

object VpetAlarmScheduler {
    private const val PREFS_NAME = "vpet_alarm_delivery"
    private const val DELIVERED_KEYS = "delivered_event_keys"
    /**
     * This cap stops the delivered-key set from growing without limit.
     */
    private const val MAX_DELIVERED_KEYS = 256
    private const val REQUEST_CODE_BASE = 91_000

    fun schedule(
        context: Context,
        state: PartnerState,
        nowEpochMs: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
        // Clearing first drops alarms for events the new plan no longer contains.
        cancelAll(alarmManager, app)
        VpetLifecyclePlanner.plan(state, nowEpochMs)
            .filterNot { alarm -> wasDelivered(app, alarm.eventKey) }
            .forEach { alarm -> scheduleOne(alarmManager, app, state, alarm) }
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
        cancelAll(alarmManager, app)
    }

    fun hasExactAlarmAccess(context: Context): Boolean {
        // Before Android S, exact alarms need no special grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        return alarmManager.canScheduleExactAlarms()
    }

    fun markDelivered(context: Context, eventKey: String) {
        if (eventKey.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The returned preference set must not be changed in place, so it is copied before adding.
        // After sorting in descending string order, the 256 highest keys are kept and the rest are
        // dropped.
        val next = prefs.getStringSet(DELIVERED_KEYS, emptySet())
            .orEmpty()
            .toMutableSet()
            .apply { add(eventKey) }
            .asSequence()
            .sortedDescending()
            .take(MAX_DELIVERED_KEYS)
            .toSet()
        prefs.edit().putStringSet(DELIVERED_KEYS, next).apply()
    }

    fun wasDelivered(context: Context, eventKey: String): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(DELIVERED_KEYS, emptySet())
            .orEmpty()
            .contains(eventKey)

    private fun scheduleOne(
        alarmManager: AlarmManager,
        context: Context,
        state: PartnerState,
        alarm: PlannedVpetAlarm,
    ) {
        // Planned alarms of one type share the same PendingIntent. FLAG_UPDATE_CURRENT replaces
        // its extras, and setting it again replaces any alarm already set with it.
        val pendingIntent = alarm.type.pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) {
            putExtra(VpetAlarmReceiver.EXTRA_EVENT_KEY, alarm.eventKey)
            putExtra(VpetAlarmReceiver.EXTRA_PARTNER_ID, state.id)
            putExtra(VpetAlarmReceiver.EXTRA_SPECIES_SLUG, state.speciesSlug)
            putExtra(VpetAlarmReceiver.EXTRA_STAGE, state.stage.name)
            // A missing remaining-minutes value is sent as -1, which is also the receiver's
            // default when it reads this extra.
            putExtra(VpetAlarmReceiver.EXTRA_LIFECYCLE_MINUTES, alarm.lifecycleMinutesRemaining ?: -1L)
        } ?: return
        try {
            if (hasExactAlarmAccess(context)) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarm.triggerAtEpochMs,
                    pendingIntent,
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarm.triggerAtEpochMs,
                    pendingIntent,
                )
            }
        } catch (_: SecurityException) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                alarm.triggerAtEpochMs,
                pendingIntent,
            )
        }
    }

    private fun cancelAll(alarmManager: AlarmManager, context: Context) {
        VpetAlarmType.entries.forEach { type ->
            val pendingIntent = type.pendingIntent(context, PendingIntent.FLAG_NO_CREATE)
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
    }

    private fun VpetAlarmType.pendingIntent(
        context: Context,
        flags: Int,
        configure: (Intent.() -> Unit)? = null,
    ): PendingIntent? {
        val intent = Intent(context, VpetAlarmReceiver::class.java).apply {
            // The action is unique to each type, which keeps each type's PendingIntent apart from
            // the others.
            action = "com.sysanor.offline.VPET_ALARM.$wireValue"
            putExtra(VpetAlarmReceiver.EXTRA_ALARM_TYPE, wireValue)
            configure?.invoke(this)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BASE + ordinal,
            intent,
            PendingIntent.FLAG_IMMUTABLE or flags,
        )
    }
}
