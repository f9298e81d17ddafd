/*
 * Hex-encodes SHA-256 digests and HMAC-SHA256 tags as two lowercase digits per byte, and compares
 * two hex strings after trimming and lowercasing both.
 */
package com.sysanor.offline.sync

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Hashing {

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { value -> "%02x".format(value) }
    }

    fun hmacSha256Hex(message: ByteArray, secret: String): String {
        val key = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        val digest = mac.doFinal(message)
        return digest.joinToString("") { value -> "%02x".format(value) }
    }

    /**
     * A length difference returns early. Otherwise the XOR of every byte pair is ORed into diff,
     * so all positions are read before the result is given.
     */
    fun secureEqualsHex(left: String, right: String): Boolean {
        val leftBytes = left.trim().lowercase().encodeToByteArray()
        val rightBytes = right.trim().lowercase().encodeToByteArray()
        if (leftBytes.size != rightBytes.size) return false

        var diff = 0
        for (index in leftBytes.indices) {
            diff = diff or (leftBytes[index].toInt() xor rightBytes[index].toInt())
        }
        return diff == 0
    }
}
