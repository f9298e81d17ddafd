package com.sysanor.offline.ui

import androidx.compose.ui.graphics.Color

/**
 * Equality and copy cover all ten colours, each set independently.
 */
data class SysanorPalette(
    val body: Color,
    val accent: Color,
    val buttonTop: Color,
    val buttonMiddle: Color,
    val buttonBottom: Color,
    val onBody: Color,
    val onAccent: Color,
    val onButtonTop: Color,
    val onButtonMiddle: Color,
    val onButtonBottom: Color
)
