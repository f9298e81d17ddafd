/*
 * Sorts nearby peers by endpoint name, ignoring letter case by lowercasing each name before
 * comparing.
 */
package com.sysanor.offline.ui

private val NearbyPeerNameComparator =
    compareBy<NearbyPeerUi> { it.endpointName.lowercase() }
