/*
 * Immutable fusion record holding its mode, the participants' names and whether turn-back is
 * available.
 */
package com.sysanor.offline.ui

data class JogressFusionUi(
    val fusionId: Long,
    val mode: String,
    val fromName: String,
    val partnerName: String,
    val toName: String,
    val turnBackAvailable: Boolean,
)
