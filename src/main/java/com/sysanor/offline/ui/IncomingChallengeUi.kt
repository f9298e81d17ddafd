/*
 * Immutable UI row for an incoming challenge, with an optional decision deadline in epoch
 * milliseconds.
 */
package com.sysanor.offline.ui

data class IncomingChallengeUi(
    val id: Long,
    val challengerName: String,
    val mode: String,
    val note: String,
    val decisionDueAtEpochMs: Long? = null
)
