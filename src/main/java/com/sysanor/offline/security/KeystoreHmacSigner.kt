/*
 * Signs messages with an HMAC-SHA256 key kept in the Android Keystore, reusing the key under a
 * fixed alias or generating it once. The key is loaded in the constructor, so a failure to reach
 * the Keystore shows up at construction rather than in sign.
 */
package com.sysanor.offline.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * An HMAC-SHA256 key kept in the Android Keystore. The constructor throws where the Keystore
 * cannot be used, so the caller can fall back to a software signer.
 */
class KeystoreHmacSigner : DeviceSigner {
    override val keyId: String = "keystore-hmac-v1"

    private val key: SecretKey = loadOrCreateKey()

    override fun sign(message: String): String {
        // A new Mac per call, because Mac instances hold state and are not meant to be shared
        // across threads.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(key)
        // Each byte becomes two lowercase hex digits, so the 32-byte HMAC-SHA256 tag gives a
        // 64-character string.
        return mac.doFinal(message.toByteArray(Charsets.UTF_8)).joinToString("") { value -> "%02x".format(value) }
    }

    private fun loadOrCreateKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore provider can be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
        generator.init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build())
        return generator.generateKey()
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "sysanor_device_signer"
        private const val ALGORITHM = "HmacSHA256"
    }
}
