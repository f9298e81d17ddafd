/*
 * Identifies a nearby peer by endpoint id and name; data-class equality compares both.
 */
package com.sysanor.offline.ui

data class NearbyPeerUi(
    val endpointId: String,
    val endpointName: String,
)
