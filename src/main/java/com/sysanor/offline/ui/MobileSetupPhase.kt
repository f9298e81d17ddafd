/*
 * Enumerates the setup phases; ordinals follow declaration order, so NEEDS_QR_SCAN is 0.
 */
package com.sysanor.offline.ui

enum class MobileSetupPhase {
    NEEDS_QR_SCAN,
    CHECKING_UPDATES,
    READY_TO_DOWNLOAD,
    DOWNLOADING_TO_PHONE,
    READY,
    ERROR,
}
