/*
 * Holds five hex color strings for the body, the accent and three button backgrounds, each
 * defaulting to a companion constant.
 */
package com.sysanor.offline.ui

data class SysanorThemeUi(
    val bodyBgHex: String = DEFAULT_BODY_BG,
    val accentBgHex: String = DEFAULT_ACCENT_BG,
    val buttonTopBgHex: String = DEFAULT_BUTTON_BG,
    val buttonMiddleBgHex: String = DEFAULT_BUTTON_BG,
    val buttonBottomBgHex: String = DEFAULT_BUTTON_BG
) {
    companion object {
        const val DEFAULT_BODY_BG = "#D4483A"
        const val DEFAULT_ACCENT_BG = "#545458"
        /**
         * All three button fields default to this one constant, which has the same value as the
         * accent default.
         */
        const val DEFAULT_BUTTON_BG = "#545458"
    }
}
