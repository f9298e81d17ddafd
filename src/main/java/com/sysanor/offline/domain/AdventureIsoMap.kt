/*
 * Describes one map floor; roads and byKey are rebuilt from tiles on every read.
 */
package com.sysanor.offline.domain

data class AdventureIsoMap(
    val version: Int = 2,
    val seedHash: String,
    val biome: String,
    val width: Int,
    val height: Int,
    val floor: Int,
    val maxFloor: Int,
    val startKey: String,
    val exitKey: String,
    val tiles: List<AdventureIsoTile>,
) {
    val roads: List<AdventureIsoTile> get() = tiles.filter { it.road }
    /**
     * If two tiles share a key, associateBy keeps the last one.
     */
    val byKey: Map<String, AdventureIsoTile> get() = tiles.associateBy { it.key }
}
