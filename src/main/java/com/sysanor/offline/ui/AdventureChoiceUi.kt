package com.sysanor.offline.ui

/**
 * One answer the player can pick at a pending adventure node, with localized label and help text.
 */
data class AdventureChoiceUi(
    val id: String,
    val label: String,
    val description: String,
)
