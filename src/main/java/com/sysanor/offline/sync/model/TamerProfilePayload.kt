/*
 * Holds a tamer profile's identity, trust tier, level, xp, bits and partners, plus a raw JSON
 * string that defaults to an empty object.
 */
package com.sysanor.offline.sync.model

data class TamerProfilePayload(
    val id: String,
    val displayName: String,
    val trustTier: String,
    val level: Int,
    val xp: Int,
    val bits: Int,
    val updatedAtEpochMs: Long? = null,
    val loadedPartners: List<TamerPartnerPayload> = emptyList(),
    val rawPayloadJson: String = "{}",
)
