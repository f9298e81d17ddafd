/*
 * Signs a message by hashing the text seed|message with Hashing.sha256Hex and reports a fixed key
 * id.
 */
package com.sysanor.offline.security

import com.sysanor.offline.sync.Hashing

class SoftwareFallbackSigner(
    private val seed: String,
) : DeviceSigner {
    override val keyId: String = "software-fallback-v1"

    override fun sign(message: String): String {
        return Hashing.sha256Hex("$seed|$message".toByteArray())
    }
}
