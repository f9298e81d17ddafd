/*
 * Turns a theme's hex color strings into Compose colors for the body, the accent and three button
 * bands, and pairs each with a readable foreground. Each string is normalized and parsed, with the
 * theme's default as the fallback. The luminance of the resulting color then picks dark or white
 * content.
 */
package com.sysanor.offline.ui

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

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

/**
 * Body and accent have their own defaults, but all three button bands share DEFAULT_BUTTON_BG;
 * each on-color is derived from its own background.
 */
fun SysanorThemeUi.toPalette(): SysanorPalette {
    val body = parseHexColor(bodyBgHex, SysanorThemeUi.DEFAULT_BODY_BG)
    val accent = parseHexColor(accentBgHex, SysanorThemeUi.DEFAULT_ACCENT_BG)
    val buttonTop = parseHexColor(buttonTopBgHex, SysanorThemeUi.DEFAULT_BUTTON_BG)
    val buttonMiddle = parseHexColor(buttonMiddleBgHex, SysanorThemeUi.DEFAULT_BUTTON_BG)
    val buttonBottom = parseHexColor(buttonBottomBgHex, SysanorThemeUi.DEFAULT_BUTTON_BG)

    return SysanorPalette(
        body = body,
        accent = accent,
        buttonTop = buttonTop,
        buttonMiddle = buttonMiddle,
        buttonBottom = buttonBottom,
        onBody = preferredContentColor(body),
        onAccent = preferredContentColor(accent),
        onButtonTop = preferredContentColor(buttonTop),
        onButtonMiddle = preferredContentColor(buttonMiddle),
        onButtonBottom = preferredContentColor(buttonBottom)
    )
}

private fun parseHexColor(value: String, fallback: String): Color {
    // Uses the value if it normalizes, else the normalized fallback, else black; for example,
    // blank input with fallback "fff" becomes "#FFFFFF".
    val normalized = normalizeHex(value) ?: normalizeHex(fallback) ?: "#000000"
    // If parsing still throws, it retries with the fallback, and uses BLACK if that fails too.
    val colorInt = runCatching { AndroidColor.parseColor(normalized) }
        .getOrElse {
            runCatching { AndroidColor.parseColor(normalizeHex(fallback) ?: "#000000") }
                .getOrDefault(AndroidColor.BLACK)
        }
    return Color(colorInt)
}

/**
 * Returns "#RRGGBB" in uppercase, or null for blank or malformed input; a missing "#" is added, so
 * "a1b2c3" becomes "#A1B2C3".
 */
private fun normalizeHex(value: String): String? {
    val raw = value.trim()
    if (raw.isEmpty()) return null
    val hashPrefixed = if (raw.startsWith("#")) raw else "#$raw"
    val shortHexMatch = Regex("^#([0-9a-fA-F]{3})$").find(hashPrefixed)
    if (shortHexMatch != null) {
        val compact = shortHexMatch.groupValues[1].uppercase()
        // Each short digit is doubled, so "#abc" becomes "#AABBCC".
        return "#${compact[0]}${compact[0]}${compact[1]}${compact[1]}${compact[2]}${compact[2]}"
    }
    // Eight-digit alpha forms and any other lengths fall through to null.
    return if (Regex("^#[0-9a-fA-F]{6}$").matches(hashPrefixed)) {
        hashPrefixed.uppercase()
    } else {
        null
    }
}

private fun preferredContentColor(background: Color): Color {
    // A failed luminance computation counts as 0, which selects white.
    val luminance = runCatching { background.luminance() }
        .getOrDefault(0f)
    // Backgrounds brighter than 0.52 get near-black content; all others get white.
    return if (luminance > 0.52f) {
        Color(0xFF111111)
    } else {
        Color(0xFFFFFFFF)
    }
}
