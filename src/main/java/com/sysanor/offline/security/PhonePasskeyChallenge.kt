/*
 * Pairs a passkey operation name with its request JSON payload.
 */
package com.sysanor.offline.security

data class PhonePasskeyChallenge(
    val operation: String,
    val requestJson: String
)
