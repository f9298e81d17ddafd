package com.sysanor.offline.domain

/**
 * One option offered at an adventure node; id is what the choice is resolved by.
 */
data class AdventureNodeChoice(
    val id: String,
    val label: String,
    val description: String,
)
