package com.sysanor.offline.domain

import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Regex
import kotlin.text.encodeToByteArray

/**
 * Collapses whitespace runs and uppercases with Locale.US, so "  ab  c " and "AB C" normalize
 * identically on any device locale.
 */
internal fun normalizeSeed(raw: String): String = raw.trim().replace(Regex("\\s+"), " ").uppercase(Locale.US)

internal fun sha256(value: String): ByteArray = MessageDigest.getInstance("SHA-256")
    .digest(value.encodeToByteArray())

/**
 * Byte is signed; masking maps -1 to 255.
 */
internal fun unsignedByte(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

/**
 * Each byte becomes two lowercase hex digits, negative bytes included, so hexToBytes round-trips
 * it.
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

internal fun String.hexToBytes(): ByteArray {
    // Odd length fails here, and a non-hex pair throws when parsed below.
    require(length % 2 == 0)
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}
