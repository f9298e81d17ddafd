/*
 * Works out which runtime permissions nearby battles need on an Android API level and which of
 * them are not yet granted. hasAll calls missing, which checks each entry from
 * requiredRuntimePermissions.
 */
package com.sysanor.offline.link

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object NearbyBattlePermissions {
    /**
     * Branches are tried from the newest level down. For example, sdkInt 30 skips both and yields
     * only ACCESS_FINE_LOCATION.
     */
    fun requiredRuntimePermissions(sdkInt: Int = Build.VERSION.SDK_INT): Array<String> = when {
        // API 33 and above asks for NEARBY_WIFI_DEVICES instead of fine location.
        sdkInt >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES
        )
        // API 31 and 32 still need fine location alongside the Bluetooth permissions.
        sdkInt >= Build.VERSION_CODES.S -> arrayOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        else -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Uses the device's own API level and returns an empty array when everything is granted.
     */
    fun missing(context: Context): Array<String> = requiredRuntimePermissions()
        .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        .toTypedArray()

    fun hasAll(context: Context): Boolean = missing(context).isEmpty()
}
