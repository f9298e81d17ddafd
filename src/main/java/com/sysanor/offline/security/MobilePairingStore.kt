/*
 * Keeps one set of pairing credentials in encrypted shared preferences and returns them as a
 * MobilePairingCredentials value. The preferences handle is built once, when the store is
 * constructed, and is null if encrypted storage can't be opened. In that case current() returns
 * null, clear() does nothing and save() throws. save() trims and normalizes each value before
 * writing it, and current() applies the same normalization when reading, so a saved record reads
 * back in the same form.
 */
package com.sysanor.offline.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class MobilePairingStore(context: Context) {
    /**
     * Uses the application context so the store does not keep the caller's context; null here
     * means encrypted storage failed to open.
     */
    private val prefs: SharedPreferences? = createPrefs(context.applicationContext)

    /**
     * Any exception while reading or decrypting is caught and reported as null, the same result as
     * having no pairing.
     */
    fun current(): MobilePairingCredentials? = runCatching {
        // Because runCatching is inline, this return leaves current() itself.
        val sharedPrefs = prefs ?: return null
        val accountId = sharedPrefs.getString(KEY_ACCOUNT_ID, null)?.trim().orEmpty()
        val authToken = sharedPrefs.getString(KEY_AUTH_TOKEN, null)?.trim().orEmpty()
        val apiBaseUrl = normalizeApiBaseUrl(sharedPrefs.getString(KEY_API_BASE_URL, null).orEmpty())
        // A pairing needs an account, a token and an API URL. If any of them is blank after
        // trimming or normalizing, the partial record is treated as absent.
        if (accountId.isBlank() || authToken.isBlank() || apiBaseUrl.isBlank()) return null
        // When no usable asset URL is stored, the API base URL is used for assets as well.
        val assetBaseUrl = normalizeAssetBaseUrl(sharedPrefs.getString(KEY_ASSET_BASE_URL, null).orEmpty())
            .ifBlank { apiBaseUrl }
        // Blank timestamps come back as null rather than as empty strings.
        val issuedAtIso = sharedPrefs.getString(KEY_ISSUED_AT, null)?.trim().orEmpty().ifBlank { null }
        val expiresAtIso = sharedPrefs.getString(KEY_EXPIRES_AT, null)?.trim().orEmpty().ifBlank { null }
        val initialDownloadComplete = sharedPrefs.getBoolean(KEY_INITIAL_DOWNLOAD_COMPLETE, false)
        MobilePairingCredentials(
            accountId = accountId,
            authToken = authToken,
            apiBaseUrl = apiBaseUrl,
            assetBaseUrl = assetBaseUrl,
            issuedAtIso = issuedAtIso,
            expiresAtIso = expiresAtIso,
            initialDownloadComplete = initialDownloadComplete
        )
    }.getOrElse { null }

    fun save(credentials: MobilePairingCredentials) {
        // Unlike current() and clear(), saving without secure storage fails with an
        // IllegalStateException instead of silently dropping the credentials.
        val sharedPrefs = prefs ?: error("Secure pairing storage is unavailable on this device")
        sharedPrefs.edit()
            .putString(KEY_ACCOUNT_ID, credentials.accountId.trim())
            .putString(KEY_AUTH_TOKEN, credentials.authToken.trim())
            .putString(KEY_API_BASE_URL, normalizeApiBaseUrl(credentials.apiBaseUrl))
            .putString(KEY_ASSET_BASE_URL, normalizeAssetBaseUrl(credentials.assetBaseUrl))
            .putString(KEY_ISSUED_AT, credentials.issuedAtIso)
            .putString(KEY_EXPIRES_AT, credentials.expiresAtIso)
            .putBoolean(KEY_INITIAL_DOWNLOAD_COMPLETE, credentials.initialDownloadComplete)
            .apply()
    }

    fun clear() {
        // Without secure storage this is a no-op; otherwise all seven keys are removed in a single
        // edit.
        prefs?.edit()
            ?.remove(KEY_ACCOUNT_ID)
            ?.remove(KEY_AUTH_TOKEN)
            ?.remove(KEY_API_BASE_URL)
            ?.remove(KEY_ASSET_BASE_URL)
            ?.remove(KEY_ISSUED_AT)
            ?.remove(KEY_EXPIRES_AT)
            ?.remove(KEY_INITIAL_DOWNLOAD_COMPLETE)
            ?.apply()
    }

    private fun createPrefs(context: Context): SharedPreferences? {
        return runCatching {
            // The master key lives in the Android Keystore. Any failure while building it or
            // opening the file makes createPrefs return null.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrNull()
    }

    private fun normalizeApiBaseUrl(value: String): String {
        return MobileBaseUrlPolicy.normalize(
            value,
            "https://app.example"
        )
    }

    private fun normalizeAssetBaseUrl(value: String): String {
        return MobileBaseUrlPolicy.normalize(
            value,
            "https://app.example"
        )
    }

    companion object {
        /**
         * Changing the file name or any of the keys below orphans credentials already stored on
         * devices.
         */
        private const val PREFS_NAME = "sysanor_mobile_pairing"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_ASSET_BASE_URL = "asset_base_url"
        private const val KEY_ISSUED_AT = "issued_at_iso"
        private const val KEY_EXPIRES_AT = "expires_at_iso"
        private const val KEY_INITIAL_DOWNLOAD_COMPLETE = "initial_download_complete"
    }
}
