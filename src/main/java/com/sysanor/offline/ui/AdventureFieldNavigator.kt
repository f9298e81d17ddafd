/*
 * Moves creatures and routes over a grid of road tiles keyed "x:y". Each public call rebuilds a
 * key lookup from the road tiles only, finds neighbors through each tile's direction letters, and
 * runs a breadth-first search for the fewest-step path. distance and boundedPath build on that
 * search. nextWildMotion uses them to pick a wild creature's next tile for one tick: chase, return
 * home, flee or wander. Its choices come from hashing the creature id and the tick into an index,
 * so the same inputs give the same move.
 */
package com.sysanor.offline.ui

import java.util.ArrayDeque

object AdventureFieldNavigator {
    fun adjacentKeys(
        tiles: List<AdventureTileUi>,
        key: String
    ): List<String> {
        val lookup = tiles.filter { it.road }.associateBy { it.key }
        return neighbors(lookup, key)
    }

    fun shortestPath(
        tiles: List<AdventureTileUi>,
        fromKey: String,
        targetKey: String
    ): List<String> {
        val tilesByKey = tiles.filter { it.road }.associateBy { it.key }
        // A start equal to the target gives a one-tile path. If either key is not a road tile, the
        // result is an empty list, which callers read as unreachable.
        if (fromKey == targetKey && fromKey in tilesByKey) return listOf(fromKey)
        if (fromKey !in tilesByKey || targetKey !in tilesByKey) return emptyList()

        val queue = ArrayDeque<String>()
        val previous = mutableMapOf<String, String?>()
        queue.add(fromKey)
        previous[fromKey] = null

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            neighbors(tilesByKey, current).forEach { neighbor ->
                if (neighbor !in previous) {
                    previous[neighbor] = current
                    if (neighbor == targetKey) return buildPath(previous, targetKey)
                    queue.add(neighbor)
                }
            }
        }
        return emptyList()
    }

    fun distance(
        tiles: List<AdventureTileUi>,
        fromKey: String,
        targetKey: String
    ): Int {
        val path = shortestPath(tiles, fromKey, targetKey)
        return if (path.isEmpty()) {
            // An unreachable target maps to Int.MAX_VALUE so that radius checks fail; a path [a,
            // b, c] gives 2.
            Int.MAX_VALUE
        } else {
            path.size - 1
        }
    }

    fun boundedPath(
        tiles: List<AdventureTileUi>,
        fromKey: String,
        targetKey: String,
        maximumSteps: Int,
        shouldStop: (AdventureTileUi) -> Boolean
    ): List<String> {
        val path = shortestPath(tiles, fromKey, targetKey)
        if (path.isEmpty()) return emptyList()

        val byKey = tiles.filter { it.road }.associateBy { it.key }
        val bounded = mutableListOf(path.first())
        // At most maximumSteps tiles past the start are added, and a negative limit returns only
        // the start. The first tile where shouldStop holds is kept, and the walk ends there.
        path.drop(1)
            .take(maximumSteps.coerceAtLeast(0))
            .forEach { key ->
                val tile = byKey[key] ?: return bounded
                bounded.add(key)
                if (shouldStop(tile)) return bounded
            }
        return bounded
    }

    fun nextWildMotion(
        tiles: List<AdventureTileUi>,
        wild: AdventureWildUi,
        currentKey: String,
        playerKey: String,
        tick: Long
    ): AdventureWildMotion {
        val byKey = tiles.filter { it.road }.associateBy { it.key }
        if (currentKey !in byKey || playerKey !in byKey) {
            return AdventureWildMotion(wild.originNodeKey, AdventureWildMotionMode.IDLE)
        }

        val playerDistance = distance(tiles, currentKey, playerKey)
        val temperament = wild.temperament.trim().uppercase()
        if (temperament == "AGGRESSIVE" && playerDistance <= wild.aggroRadius) {
            val pathToPlayer = shortestPath(tiles, currentKey, playerKey)
            // A boss moves two steps. The index is capped at lastIndex so the creature stops on
            // the player's tile; for example, a path [w, p] with a boss gives index min(2, 1) = 1,
            // which is p.
            val stepCount = if (wild.isBoss) 2 else 1
            val nextKey = pathToPlayer
                .getOrNull(stepCount.coerceAtMost(pathToPlayer.lastIndex))
                ?: currentKey
            return AdventureWildMotion(nextKey, AdventureWildMotionMode.CHASING)
        }

        // An unreachable origin also counts as outside the radius. If there is no path home, the
        // creature stays put.
        if (distance(tiles, wild.originNodeKey, currentKey) > wild.roamRadius) {
            val homePath = shortestPath(tiles, currentKey, wild.originNodeKey)
            return AdventureWildMotion(
                nodeKey = homePath.getOrNull(1) ?: currentKey,
                mode = AdventureWildMotionMode.RETURNING
            )
        }

        // Candidates are staying put or moving to a neighbor, kept only if within roamRadius of
        // the origin, and the list is never empty.
        val candidates = (listOf(currentKey) + neighbors(byKey, currentKey))
            .distinct()
            .filter { distance(tiles, wild.originNodeKey, it) <= wild.roamRadius }
            .ifEmpty { listOf(currentKey) }

        if (temperament == "SKITTISH" && playerDistance <= 2) {
            val farthestDistance = candidates.maxOf { distance(tiles, it, playerKey) }
            val escapeCandidates = candidates
                .filter { distance(tiles, it, playerKey) == farthestDistance }
                .sorted()
            return AdventureWildMotion(
                nodeKey = escapeCandidates.getOrNull(
                    stableIndex("${wild.id}|flee|$tick", escapeCandidates.size)
                ) ?: currentKey,
                mode = AdventureWildMotionMode.FLEEING
            )
        }

        // A moveEveryTicks of 0 or below counts as 1; with 3, wandering happens on ticks 0, 3, 6
        // and so on.
        val isPhase = tick % wild.moveEveryTicks.coerceAtLeast(1) == 0L
        if (!isPhase) return AdventureWildMotion(currentKey, AdventureWildMotionMode.IDLE)

        val orderedCandidates = candidates.sorted()
        val targetKey = orderedCandidates[stableIndex("${wild.id}|wander|$tick", orderedCandidates.size)]
        return AdventureWildMotion(
            nodeKey = targetKey,
            mode = if (targetKey == currentKey) {
                AdventureWildMotionMode.IDLE
            } else {
                AdventureWildMotionMode.WANDERING
            }
        )
    }

    private fun neighbors(
        lookup: Map<String, AdventureTileUi>,
        key: String
    ): List<String> {
        val tile = lookup[key] ?: return emptyList()
        // y grows to the south, and any letter other than e, s or w means north. Sorting the
        // neighbors makes the search order and tie-breaks fixed.
        return tile.connections.mapNotNull { direction ->
            val (dx, dy) = when (direction) {
                "e" -> 1 to 0
                "s" -> 0 to 1
                "w" -> -1 to 0
                else -> 0 to -1
            }
            val neighborKey = "${tile.x + dx}:${tile.y + dy}"
            neighborKey.takeIf { it in lookup }
        }.sorted()
    }

    private fun buildPath(
        previous: Map<String, String?>,
        target: String
    ): List<String> {
        val values = mutableListOf<String>()
        var cursor: String? = target
        // The loop follows predecessors back to the start's null entry, then reverses the list
        // into start-to-target order.
        while (cursor != null) {
            values.add(cursor)
            cursor = previous[cursor]
        }
        return values.reversed()
    }

    // Deterministic index derived from a string hash of the seed.
    private fun stableIndex(seed: String, size: Int): Int {
        if (size <= 1) return 0
        var value = 17L
        // Masking to 31 bits keeps the value non-negative, so the modulo lands in 0 to size-1.
        seed.forEach { value = (value * 31L + it.code) and 0x7fffffffL }
        return (value % size).toInt()
    }
}
