/*
 * Immutable value for one map tile: its key, x/y/z position, road flag, connected keys, event
 * type, prop and status flags.
 */
package com.sysanor.offline.ui

data class AdventureTileUi(
    val key: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val road: Boolean,
    val connections: Set<String> = emptySet(),
    val eventType: String = "terrain",
    val prop: String = "",
    val current: Boolean = false,
    val visited: Boolean = false,
    val resolved: Boolean = false
)
