/*
 * Holds the result of a completed phone passkey ceremony, and recoveryPhrase may be null.
 */
package com.sysanor.offline.security

data class PhonePasskeyCompletion(
    val credentials: MobilePairingCredentials,
    val recoveryPhrase: String?,
)
