package com.sysanor.offline.security

/**
 * The phone's pairing with the server. A blank apiBaseUrl means unpaired: sync uses the fakes.
 */
data class MobilePairingCredentials(
    val accountId: String,
    val authToken: String,
    val apiBaseUrl: String,
    val assetBaseUrl: String,
    val issuedAtIso: String? = null,
    val expiresAtIso: String? = null,
    val initialDownloadComplete: Boolean = false,
)
