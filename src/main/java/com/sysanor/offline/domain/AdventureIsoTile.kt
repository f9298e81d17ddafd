/*
 * One map cell with its grid position, road flag and linked keys; the defaults describe plain
 * terrain.
 */
package com.sysanor.offline.domain

data class AdventureIsoTile(
    val key: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val road: Boolean,
    val connections: Set<String> = emptySet(),
    val eventType: String = "terrain",
    val prop: String = "",
)
