/*
 * Pairs a nearby endpoint's id with its name, as carried by PeerFound.
 */
package com.sysanor.offline.link

data class NearbyBattlePeer(
    val endpointId: String,
    val endpointName: String
)
