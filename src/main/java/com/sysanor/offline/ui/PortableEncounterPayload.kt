/*
 * Immutable value holding an encounter's ids, seed, difficulty and epoch-second expiry.
 */
package com.sysanor.offline.ui

data class PortableEncounterPayload(
    val eventId: String,
    val seed: String,
    val familyCode: String,
    val enemySlug: String,
    val difficulty: Int,
    val expiresAtEpochSeconds: Long,
    val extensionDeviceId: Long = 0,
)
