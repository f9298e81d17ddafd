/*
 * One immutable route choice, pairing a mode and source id with an eligibility flag and a reason
 * string.
 */
package com.sysanor.offline.ui

data class JogressRouteOptionUi(
    val mode: String,
    val sourceId: Long,
    val label: String,
    val eligible: Boolean,
    val reason: String,
)
