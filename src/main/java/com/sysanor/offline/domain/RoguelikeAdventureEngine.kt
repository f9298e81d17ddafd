/*
 * Builds reproducible isometric adventure floors from a run seed, route code and floor number, and
 * answers later questions about them. generate lays a main road from the middle row of the west
 * edge to the middle row of the east edge. It then grows random branches, adds a few loop tiles,
 * spreads elevations breadth-first and smooths them, tags road tiles with events, and returns
 * ordered tiles. Every random choice comes from the private Lcg seeded by a string hash, so equal
 * inputs give equal maps. shortestPath, choicesFor, isStoppingEvent, battleSeed and roamingWilds
 * work on a generated map or its event types, with positions written as "x:y" keys by key and
 * fromKey.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.sync.Hashing

class RoguelikeAdventureEngine {
    fun generate(
        runSeed: String,
        routeCode: String,
        floor: Int,
        maxFloor: Int,
        width: Int = 10,
        height: Int = 9,
    ): AdventureIsoMap {
        // Width and height are clamped to 7..15 so the spine can wander within rows 1..h-2 around
        // the middle row. Floor is raised to at least 1, and maxFloor to at least that floor.
        val w = width.coerceIn(7, 15)
        val h = height.coerceIn(7, 15)
        val safeFloor = floor.coerceAtLeast(1)
        val safeMaxFloor = maxFloor.coerceAtLeast(safeFloor)
        // A blank route falls back to "DR", which biomeFor sends to its else branch.
        val safeRoute = routeCode.trim().uppercase().ifBlank { "DR" }
        // This string keys the main generator, the per-tile event and terrain generators and the
        // returned seed hash, so each floor of a run gets its own but repeatable map.
        val seed = "$runSeed|$safeRoute|floor-$safeFloor|iso-v2"
        val rng = Lcg(seed)
        val sx = 0
        val sy = h / 2
        val ex = w - 1
        val ey = h / 2
        // roads holds every road key, while spine keeps only the main path in the order it was
        // first laid; spine order later decides where fixed events go.
        val roads = mutableSetOf<String>()
        val spine = mutableListOf<String>()
        fun add(x: Int, y: Int) {
            val item = key(x, y)
            if (roads.add(item)) spine += item
        }

        var y = sy
        add(sx, y)
        for (x in 1 until w) {
            val previousY = y
            // The last column never shifts. Elsewhere there is a 58% chance that y moves by -1, 0
            // or +1, kept within rows 1..h-2.
            if (x < w - 1 && rng.float() < 0.58) y = (y + rng.int(-1, 1)).coerceIn(1, h - 2)
            // The old row is laid first, then the connector runs from previousY+direction up to
            // and including y, keeping the path 4-connected. For example, previousY=4 and y=2 adds
            // (x,4), (x,3) and (x,2).
            add(x, previousY)
            if (previousY != y) {
                val direction = if (y > previousY) 1 else -1
                var connector = previousY + direction
                while (connector != y + direction) {
                    add(x, connector)
                    connector += direction
                }
            }
        }
        // The final column may end off the middle row, so this walk lays the vertical tiles needed
        // to reach the exit at (w-1, h/2).
        while (y != ey) {
            y += if (y < ey) 1 else -1
            add(ex, y)
        }

        // Branches grow by one per two floors from 6 and are capped at 13; floor 5 gives 6+2=8.
        val branchCount = (6 + safeFloor / 2).coerceAtMost(13)
        repeat(branchCount) {
            // Any current road can be a start, including tiles laid by earlier branches, because
            // roads grows as branches are added.
            val starting = fromKey(roads.toList()[rng.int(0, roads.size - 1)])
            var px = starting.first
            var py = starting.second
            var direction = rng.int(0, 3)
            // Length runs from 2 to min(4+floor/2, 7) steps, so floor 1 gives 2..4.
            val length = rng.int(2, (4 + safeFloor / 2).coerceAtMost(7))
            repeat(length) {
                // The four direction indices are shuffled each step and tried in that order. The
                // first step that stays in interior cells is taken, so a branch can turn, double
                // back, or run over existing road without adding anything.
                val order = listOf(direction, 0, 1, 2, 3).distinct().toMutableList()
                rng.shuffle(order)
                var moved = false
                for (candidate in order) {
                    val (dx, dy) = CARDINALS[candidate]
                    val nx = px + dx
                    val ny = py + dy
                    // Branches never add tiles on the outer ring of columns 0 and w-1 or rows 0
                    // and h-1.
                    if (nx !in 1 until w - 1 || ny !in 1 until h - 1) continue
                    px = nx
                    py = ny
                    direction = candidate
                    roads.add(key(px, py))
                    moved = true
                    break
                }
            }
        }

        // Loop candidates are interior non-road cells touching at least two roads. A third of
        // them, at most 4, become road, which can close cycles; 10 candidates give 3.
        val safePassageCandidates = (1 until h - 1).flatMap { terrainY ->
            (1 until w - 1).mapNotNull { terrainX ->
                val terrainKey = key(terrainX, terrainY)
                if (terrainKey in roads) return@mapNotNull null
                val connectivity = neighbors(terrainX, terrainY).count { key(it.first, it.second) in roads }
                if (connectivity >= 2) terrainKey else null
            }
        }.toMutableList()
        rng.shuffle(safePassageCandidates)
        val loopExtensions = minOf(safePassageCandidates.size / 3, 4)
        safePassageCandidates.take(loopExtensions).forEach(roads::add)

        // Heights spread breadth-first from the start over road tiles. Each new tile takes its
        // parent's height plus -1 (roll 0-1), +1 (roll 8-9) or 0, clamped to 0..3. The main rng is
        // drawn in visit order, so changing neighbour order changes every later draw.
        val elevations = mutableMapOf(key(sx, sy) to 0)
        val queue = ArrayDeque<String>()
        queue += key(sx, sy)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val point = fromKey(current)
            neighbors(point.first, point.second).forEach { next ->
                val nextKey = key(next.first, next.second)
                if (nextKey !in roads || nextKey in elevations) return@forEach
                val roll = rng.int(0, 9)
                val delta = when {
                    roll < 2 -> -1
                    roll > 7 -> 1
                    else -> 0
                }
                elevations[nextKey] = ((elevations[current] ?: 0) + delta).coerceIn(0, 3)
                queue += nextKey
            }
        }
        // Any road the walk did not reach gets height 0, so later lookups always find a value.
        roads.forEach { item -> elevations.putIfAbsent(item, 0) }
        // Four passes lower any road tile that stands more than one above a road neighbour to
        // neighbour+1. Heights are only ever lowered, so they stay in 0..3.
        repeat(4) {
            roads.forEach { item ->
                val point = fromKey(item)
                neighbors(point.first, point.second).forEach { next ->
                    val nextKey = key(next.first, next.second)
                    if (nextKey !in roads) return@forEach
                    val currentElevation = elevations[item] ?: 0
                    val neighborElevation = elevations[nextKey] ?: 0
                    if (currentElevation > neighborElevation + 1) elevations[item] = neighborElevation + 1
                }
            }
        }

        // Each road's event comes from its own hashed generator and does not touch the main rng.
        // Start and exit are then overwritten.
        val events = roads.associateWith { eventFor(seed, it) }.toMutableMap()
        val startNode = key(sx, sy)
        val exitNode = key(ex, ey)
        events[startNode] = "start"
        events[exitNode] = "portal"
        val routeNodes = spine.filter { it != startNode && it != exitNode }
        fun eventAt(percent: Int, type: String) {
            if (routeNodes.isEmpty()) return
            // The index is size*percent/7, capped at the last index. With 14 route nodes, treasure
            // lands at 4, camp at 6 and shrine at 8. With one node all three land on index 0, and
            // shrine wins because it is written last.
            val index = ((routeNodes.size * percent) / 7).coerceAtMost(routeNodes.lastIndex)
            events[routeNodes[index]] = type
        }
        eventAt(2, "treasure")
        eventAt(3, "camp")
        eventAt(4, "shrine")
        // On the last floor, the spine node just before the exit becomes the boss, replacing any
        // event set above.
        if (safeFloor >= safeMaxFloor && routeNodes.isNotEmpty()) events[routeNodes.last()] = "boss"

        val biome = biomeFor(safeRoute)
        val props = propsFor(biome)
        // Tiles are ordered by the diagonal x+y and then by z, an order suited to painting back to
        // front.
        val tiles = (0 until h).flatMap { terrainY ->
            (0 until w).map { terrainX ->
                val terrainKey = key(terrainX, terrainY)
                val isRoad = terrainKey in roads
                // A per-tile generator keeps terrain height and props independent of tile order
                // and of the main rng. Roads get z = elevation+1 (1..4), and terrain gets 0..1.
                val terrainRng = Lcg("$seed|terrain|$terrainKey")
                // CARDINALS and DIRECTION_NAMES share the order e, w, s, n, so each index pairs an
                // offset with its name.
                val connections = if (!isRoad) emptySet() else DIRECTION_NAMES.mapIndexedNotNull { index, name ->
                    val (dx, dy) = CARDINALS[index]
                    name.takeIf { key(terrainX + dx, terrainY + dy) in roads }
                }.toSet()
                AdventureIsoTile(
                    key = terrainKey,
                    x = terrainX,
                    y = terrainY,
                    z = if (isRoad) (elevations[terrainKey] ?: 0) + 1 else terrainRng.int(0, 1),
                    road = isRoad,
                    connections = connections,
                    eventType = if (isRoad) events[terrainKey] ?: "passage" else "terrain",
                    prop = if (!isRoad && terrainRng.float() < 0.24) props[terrainRng.int(0, props.lastIndex)] else "",
                )
            }
        }.sortedWith(compareBy<AdventureIsoTile> { it.x + it.y }.thenBy { it.z })

        // The seed hash is the first 16 hex digits of the seed's SHA-256, so the same run, route and
        // floor always give the same seed hash.
        return AdventureIsoMap(
            seedHash = Hashing.sha256Hex(seed.encodeToByteArray()).take(16),
            biome = biome,
            width = w,
            height = h,
            floor = safeFloor,
            maxFloor = safeMaxFloor,
            startKey = startNode,
            exitKey = exitNode,
            tiles = tiles,
        )
    }

    /**
     * Breadth-first search over the tiles in map.roads that follows each tile's connections. It
     * returns the path including both ends, or an empty list when either key is not a road tile or
     * the target is unreachable. Equal keys return a one-item list before the road check.
     */
    fun shortestPath(map: AdventureIsoMap, fromKey: String, targetKey: String): List<String> {
        val tiles = map.roads.associateBy { it.key }
        if (fromKey == targetKey) return listOf(fromKey)
        if (fromKey !in tiles || targetKey !in tiles) return emptyList()
        val queue = ArrayDeque<String>()
        val previous = mutableMapOf<String, String?>(fromKey to null)
        queue += fromKey
        while (queue.isNotEmpty()) {
            val currentKey = queue.removeFirst()
            val current = tiles[currentKey] ?: continue
            for (direction in current.connections) {
                val (dx, dy) = deltaFor(direction)
                val nextKey = key(current.x + dx, current.y + dy)
                if (nextKey !in tiles || nextKey in previous) continue
                previous[nextKey] = currentKey
                if (nextKey == targetKey) {
                    // The path is rebuilt from the target back through previous until fromKey,
                    // whose entry is null, then reversed. A→B→C is collected as [C,B,A] and
                    // returned as [A,B,C].
                    val result = mutableListOf(targetKey)
                    var cursor: String? = currentKey
                    while (cursor != null) {
                        result += cursor
                        cursor = previous[cursor]
                    }
                    return result.reversed()
                }
                queue += nextKey
            }
        }
        return emptyList()
    }

    /**
     * Event types with no options here, such as encounter, boss, passage, start and terrain, give
     * an empty list. A portal on the last floor offers only extraction.
     */
    fun choicesFor(eventType: String, floor: Int, maxFloor: Int): List<AdventureNodeChoice> = when (eventType) {
        "camp" -> listOf(
            AdventureNodeChoice("rest", "Rest", "Spend 1 supply and lower threat."),
            AdventureNodeChoice("train", "Train", "Gain score, +6 threat."),
        )
        "shrine" -> listOf(
            AdventureNodeChoice("attune_offense", "Offense Protocol", "+5% offense this run."),
            AdventureNodeChoice("attune_defense", "Defense Protocol", "+5% defense this run."),
            AdventureNodeChoice("attune_speed", "Speed Protocol", "+5% speed this run."),
            AdventureNodeChoice("attune_brains", "Brains Protocol", "+5% brains this run."),
        )
        "treasure" -> listOf(
            AdventureNodeChoice("safe_decode", "Safe decode", "Reliable shards with no threat."),
            AdventureNodeChoice("deep_scan", "Deep scan", "More shards, +12 threat."),
        )
        "market" -> listOf(
            AdventureNodeChoice("buy_supply", "Supply · 30", "Compile one supply."),
            AdventureNodeChoice("buy_key", "Key · 45", "Compile one security key."),
            AdventureNodeChoice("leave", "Leave", "Keep your shards."),
        )
        "hazard" -> listOf(
            AdventureNodeChoice("route_around", "Stabilize", "Spend 1 supply and lower threat."),
            AdventureNodeChoice("force_route", "Force through", "Gain shards and score, +16 threat."),
        )
        "door" -> listOf(
            AdventureNodeChoice("use_key", "Use key", "Consume a security key."),
            AdventureNodeChoice("hack_gate", "Force hack", "+18 threat."),
            AdventureNodeChoice("retreat", "Retreat", "Leave the gate unresolved."),
        )
        "portal" -> if (floor >= maxFloor) {
            listOf(AdventureNodeChoice("extract", "Extract run", "Bank this expedition and begin a new map."))
        } else {
            listOf(
                AdventureNodeChoice("descend", "Descend", "Enter the next generated layer."),
                AdventureNodeChoice("extract", "Extract early", "Bank the current expedition."),
            )
        }
        else -> emptyList()
    }

    /**
     * Only terrain, start and passage let movement continue; every other string, including unknown
     * ones, counts as a stop.
     */
    fun isStoppingEvent(type: String): Boolean = type !in setOf("terrain", "start", "passage")

    /**
     * The route is trimmed and uppercased but not defaulted here, so a blank route yields a
     * different seed than generate's "DR" fallback.
     */
    fun battleSeed(runSeed: String, routeCode: String, floor: Int, nodeKey: String): String =
        "DG1:${routeCode.trim().uppercase()}:ADV2:$runSeed:$floor:$nodeKey"

    fun roamingWilds(
        map: AdventureIsoMap,
        runSeed: String,
        routeCode: String,
        threat: Int,
    ): List<AdventureWildSpawn> {
        // Encounter and boss tiles always get a wild, ahead of shuffled passage or start tiles
        // other than the start and exit keys. The shuffle is seeded by run, floor and route.
        val safeThreat = threat.coerceIn(0, 100)
        val fixedWildTiles = map.roads.filter { it.eventType == "encounter" || it.eventType == "boss" }
        val passageTiles = map.roads
            .filter { it.key != map.startKey && it.key != map.exitKey && it.eventType in setOf("passage", "start") }
            .toMutableList()
        Lcg("$runSeed|${map.floor}|$routeCode|wild-population-v1").shuffle(passageTiles)
        // For floor 3 and threat 70, the target is 4+1+2=7. The take keeps all fixed tiles even
        // beyond this target, but never more than 12 wilds in total.
        val populationTarget = (4 + (map.floor - 1) / 2 + safeThreat / 35).coerceIn(4, 9)
        return (fixedWildTiles + passageTiles)
            .distinctBy { it.key }
            .take(populationTarget.coerceAtLeast(fixedWildTiles.size).coerceAtMost(12))
            .map { tile ->
                val random = Lcg("$runSeed|${map.floor}|$routeCode|wild|${tile.key}")
                // For floor 3 and threat 70 the threshold is 28+9+35=72. A roll of 1..72 is
                // aggressive, 73..94 skittish (97 capped to 94) and 95..100 calm. Bosses are
                // always aggressive.
                val aggressionThreshold = (28 + map.floor * 3 + safeThreat / 2).coerceAtMost(82)
                val roll = random.int(1, 100)
                val temperament = when {
                    tile.eventType == "boss" -> AdventureWildTemperament.AGGRESSIVE
                    roll <= aggressionThreshold -> AdventureWildTemperament.AGGRESSIVE
                    roll <= (aggressionThreshold + 25).coerceAtMost(94) -> AdventureWildTemperament.SKITTISH
                    else -> AdventureWildTemperament.CALM
                }
                AdventureWildSpawn(
                    id = "wild-${map.floor}-${tile.key.replace(':', '-')}",
                    originKey = tile.key,
                    encounterSeed = battleSeed(runSeed, routeCode, map.floor, tile.key),
                    temperament = temperament,
                    aggroRadius = when (temperament) {
                        // For floor 3 and threat 70 the radius is 2+1+1=4, clamped to 2..6.
                        AdventureWildTemperament.AGGRESSIVE -> (2 + map.floor / 2 + safeThreat / 40).coerceIn(2, 6)
                        AdventureWildTemperament.SKITTISH -> 2
                        AdventureWildTemperament.CALM -> 0
                    },
                    roamRadius = if (tile.eventType == "boss") 2 else random.int(2, 4),
                    moveEveryTicks = when (temperament) {
                        AdventureWildTemperament.AGGRESSIVE -> 1
                        AdventureWildTemperament.SKITTISH -> 1
                        AdventureWildTemperament.CALM -> random.int(2, 3)
                    },
                    isBoss = tile.eventType == "boss",
                )
            }
    }

    /**
     * A node stays a plain passage when the first draw is at or above 0.47. Otherwise the roll
     * 1..100 picks a band, and encounter takes both 1..30 and 93..100.
     */
    private fun eventFor(seed: String, nodeKey: String): String {
        val rng = Lcg("$seed|event|$nodeKey")
        if (rng.float() >= 0.47) return "passage"
        val roll = rng.int(1, 100)
        return when {
            roll <= 30 -> "encounter"
            roll <= 46 -> "treasure"
            roll <= 60 -> "hazard"
            roll <= 70 -> "camp"
            roll <= 78 -> "shrine"
            roll <= 85 -> "market"
            roll <= 92 -> "door"
            else -> "encounter"
        }
    }

    private fun biomeFor(routeCode: String): String = when (routeCode) {
        "DS" -> "Tidal Data"; "JT" -> "Living Data Forest"
        "ME" -> "Machine Network"; "NS" -> "City Network"; "NMS" -> "Dark Area"
        "VB" -> "Ancient Ruins"; "WG" -> "Wind Network"; else -> "Dragon Highlands"
    }

    private fun propsFor(biome: String): List<String> = when (biome) {
        "Living Data Forest" -> listOf("tree", "spore", "crystal")
        "Ancient Ruins" -> listOf("pillar", "bone", "crystal")
        "City Network" -> listOf("terminal", "lamp", "packet")
        "Machine Network" -> listOf("gear", "terminal", "pipe")
        "Tidal Data" -> listOf("coral", "crystal", "bubble")
        "Wind Network" -> listOf("tree", "antenna", "cloud")
        "Dark Area" -> listOf("obelisk", "wisp", "crystal")
        else -> listOf("pillar", "crystal", "packet")
    }

    /**
     * Any string other than e, w or s is treated as north.
     */
    private fun deltaFor(direction: String): Pair<Int, Int> = when (direction) {
        "e" -> 1 to 0; "w" -> -1 to 0; "s" -> 0 to 1; else -> 0 to -1
    }

    private fun neighbors(x: Int, y: Int) = CARDINALS.map { x + it.first to y + it.second }

    private class Lcg(seed: String) {
        /**
         * The state starts from the first 8 hex digits of the seed's hash, giving at most 32 bits,
         * and is kept at least 1.
         */
        private var state = Hashing.sha256Hex(seed.encodeToByteArray()).take(8).toLong(16).coerceAtLeast(1L)
        private fun next(): Long {
            // Masking keeps the state within 31 bits. The returned value is at least 1, so float()
            // falls in (0, 1].
            state = (state * 1_103_515_245L + 12_345L) and 0x7fff_ffffL
            return state.coerceAtLeast(1L)
        }
        fun int(min: Int, max: Int): Int {
            // Bounds are inclusive. An empty or inverted range returns min without drawing, so it
            // does not advance the sequence.
            if (max <= min) return min
            return (min + next() % (max - min + 1)).toInt()
        }
        fun float(): Double = next() / 2_147_483_647.0
        /**
         * Walks from the end, swapping each position with a random index from 0 to itself, so
         * every order of the list can result.
         */
        fun <T> shuffle(values: MutableList<T>) {
            for (i in values.lastIndex downTo 1) {
                val j = int(0, i)
                val held = values[i]
                values[i] = values[j]
                values[j] = held
            }
        }
    }

    companion object {
        private val CARDINALS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
        private val DIRECTION_NAMES = listOf("e", "w", "s", "n")
        /**
         * Keys are "x:y". fromKey reads a missing or non-numeric part as 0, so a malformed key
         * maps to (0, 0) or a row or column 0.
         */
        fun key(x: Int, y: Int): String = "$x:$y"
        fun fromKey(key: String): Pair<Int, Int> {
            val parts = key.split(':', limit = 2)
            return (parts.getOrNull(0)?.toIntOrNull() ?: 0) to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }
    }
}
