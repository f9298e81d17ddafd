/*
 * Immutable route summary whose ready flag is stored apart from its options' eligible flags; as a
 * data class, equality compares the options list element by element.
 */
package com.sysanor.offline.ui

data class JogressRouteUi(
    val digivolutionId: Long,
    val primaryPartnerId: Long,
    val fromName: String,
    val toName: String,
    val toStage: String,
    val criteriaSummary: String,
    val ready: Boolean,
    val options: List<JogressRouteOptionUi>,
)
