/*
 * Contract for signers such as the Keystore HMAC signer.
 */
package com.sysanor.offline.security

/**
 * Signs journal entries and names its key for the lease. sign may throw.
 */
interface DeviceSigner {
    val keyId: String
    fun sign(message: String): String
}
