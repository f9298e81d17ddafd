/*
 * Holds one directed link between two slugs and their stages, with a boolean flag and criteria
 * text.
 */
package com.sysanor.offline.sync.model

data class EvolutionEdgePayload(
    val id: Long,
    val fromSlug: String,
    val toSlug: String,
    val fromStage: String,
    val toStage: String,
    val requiresXAntibody: Boolean,
    val criteriaJson: String = "{}",
    val criteriaSummary: String = "",
)
