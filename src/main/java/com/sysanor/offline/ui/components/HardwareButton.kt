package com.sysanor.offline.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Private, so only this file can build these button descriptions.
 */
private data class HardwareButton(
    val label: String,
    val hint: String,
    val containerColor: Color,
    val contentColor: Color,
    val onClick: () -> Unit,
)
