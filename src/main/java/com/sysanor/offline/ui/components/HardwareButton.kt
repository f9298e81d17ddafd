/*
 * Describes one button's label, hint, colors and click action as a plain value.
 */
package com.sysanor.offline.ui.components

import androidx.compose.ui.graphics.Color

internal data class HardwareButton(
    val label: String,
    val hint: String,
    val containerColor: Color,
    val contentColor: Color,
    val onClick: () -> Unit,
)
