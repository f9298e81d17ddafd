/*
 * Alarm kinds, each with its wire string. fromWireValue trims and lowercases its input before
 * matching and returns null when nothing matches.
 */
package com.sysanor.offline.domain

import java.util.Locale

enum class VpetAlarmType(val wireValue: String) {
    LIFECYCLE_THIRTY_MINUTES("lifecycle_30m"),
    LIFECYCLE_FIVE_MINUTES("lifecycle_5m"),
    LIFECYCLE_READY("lifecycle_ready"),
    CARE_DEADLINE("care_deadline"),
    BEDTIME("bedtime"),
    WAKE_UP("wake_up");

    companion object {
        fun fromWireValue(value: String): VpetAlarmType? = entries.firstOrNull {
            it.wireValue == value.trim().lowercase(Locale.ROOT)
        }
    }
}
