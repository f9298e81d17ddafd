/*
 * Immutable snapshot of Jogress screen data; every field has a default, so JogressUiState() yields
 * backup capacity 1 and empty lists.
 */
package com.sysanor.offline.ui

data class JogressUiState(
    val backupCapacity: Int = 1,
    val backups: List<JogressBackupUi> = emptyList(),
    val loadedPartners: List<JogressPartnerUi> = emptyList(),
    val storedPartners: List<JogressPartnerUi> = emptyList(),
    val routes: List<JogressRouteUi> = emptyList(),
    val activeFusions: List<JogressFusionUi> = emptyList(),
)
