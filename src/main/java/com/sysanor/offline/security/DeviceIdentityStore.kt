/*
 * Hands out one random id per install, kept in private shared preferences and created on the first
 * call that finds none stored.
 */
package com.sysanor.offline.security

import android.content.Context
import java.util.UUID

/**
 * A random id made on first use and kept for the life of the install.
 */
class DeviceIdentityStore(context: Context) {
    /**
     * applicationContext keeps the store from holding on to an activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun deviceId(): String {
        // A stored blank value counts as missing and is replaced with a fresh id.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = UUID.randomUUID().toString()
        // commit, not apply, so a second process never makes a different id.
        prefs.edit().putString(KEY_DEVICE_ID, created).commit()
        return created
    }

    companion object {
        private const val PREFS_NAME = "sysanor_device_identity"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
