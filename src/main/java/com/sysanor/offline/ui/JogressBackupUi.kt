/*
 * Immutable row for one saved partner snapshot, linked to its source partner by id.
 */
package com.sysanor.offline.ui

data class JogressBackupUi(
    val snapshotId: Long,
    val sourcePartnerId: Long,
    val speciesSlug: String,
    val speciesName: String,
    val nickname: String,
    val stage: String,
    val attribute: String,
    val level: Int,
)
