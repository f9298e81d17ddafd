/*
 * Carries an endpoint's id, name and authentication digits, all as strings.
 */
package com.sysanor.offline.ui

data class NearbyAuthenticationUi(
    val endpointId: String,
    val endpointName: String,
    val digits: String,
)
