/*
 * Holds five hex colour strings for body, accent and three button bands, plus raw JSON.
 */
package com.sysanor.offline.sync.model

/**
 * version defaults to 1, and the timestamp to null.
 */
data class SysanorCustomization(
    val version: Int = 1,
    val updatedAtEpochMs: Long? = null,
    val bodyBgHex: String,
    val accentBgHex: String,
    val buttonTopBgHex: String,
    val buttonMiddleBgHex: String,
    val buttonBottomBgHex: String,
    val rawPayloadJson: String = "{}",
)
