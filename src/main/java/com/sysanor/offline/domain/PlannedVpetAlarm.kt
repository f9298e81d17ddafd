/*
 * One scheduled alarm: its type, trigger time and event key.
 */
package com.sysanor.offline.domain

data class PlannedVpetAlarm(
    val type: VpetAlarmType,
    val triggerAtEpochMs: Long,
    val eventKey: String,
    val lifecycleMinutesRemaining: Long? = null,
)
