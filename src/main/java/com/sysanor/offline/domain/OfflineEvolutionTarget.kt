/*
 * Pairs a slug with a stage name as an evolution target.
 */
package com.sysanor.offline.domain

data class OfflineEvolutionTarget(
    val slug: String,
    val stage: String,
)
