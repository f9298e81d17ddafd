/*
 * Tests RoguelikeAdventureEngine, which builds a repeatable tile map from a run id, a series code,
 * a floor and a floor count. shortestPath walks road tiles between keyed tiles, and roamingWilds
 * places encounters whose battle seeds feed SeededEncounterEngine. The floor relative to the floor
 * count decides whether a boss appears and which portal choices are offered.
 */
package com.sysanor.offline.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoguelikeAdventureEngineTest {
    private val engine = RoguelikeAdventureEngine()
    private val seeded = SeededEncounterEngine()

    @Test
    fun travelFromStartStopsAtTheFirstEventWithABattleOrChoices() {
        val map = engine.generate("run-7", "JT", 2, 3)
        val path = engine.shortestPath(map, map.startKey, map.exitKey)
        assertEquals(map.startKey to map.exitKey, path.first() to path.last())
        // Each step moves to a road tile exactly one unit away in Manhattan distance, so the path
        // never goes diagonally or off-road.
        path.zipWithNext().forEach { (from, to) ->
            val a = map.byKey.getValue(from)
            val b = map.byKey.getValue(to)
            assertTrue(b.road && Math.abs(a.x - b.x) + Math.abs(a.y - b.y) == 1)
        }

        // The first stopping tile after the start is either a battle (encounter or boss) or an
        // event with choices. A battle seed made with series "JT" describes as JUNGLE_TROOPERS.
        val stop = path.drop(1).map { map.byKey.getValue(it) }.first { engine.isStoppingEvent(it.eventType) }
        if (stop.eventType == "encounter" || stop.eventType == "boss") {
            val seed = engine.battleSeed("run-7", "JT", 2, stop.key)
            assertEquals(EncounterFamily.JUNGLE_TROOPERS, seeded.describe(seed, "adventure").family)
        } else {
            assertTrue(engine.choicesFor(stop.eventType, 2, 3).isNotEmpty())
        }
        // On floor 2 of 3 a portal offers descend and extract; on floor 3 of 3 only extract is
        // left.
        assertEquals(listOf("descend", "extract"), engine.choicesFor("portal", 2, 3).map { it.id })
        assertEquals(listOf("extract"), engine.choicesFor("portal", 3, 3).map { it.id })
        assertTrue(engine.choicesFor("passage", 1, 3).isEmpty())
    }

    @Test
    fun mapsAreRepeatableConnectedAndHoldTheBossOnlyOnTheLastFloor() {
        // Lowercase "jt" with a 30 by 2 request yields the same map as "JT" with 15 by 7, and that
        // map is 15 by 7 with 105 tiles.
        val map = engine.generate("run-7", "jt", 3, 3, width = 30, height = 2)
        assertEquals(map, engine.generate("run-7", "JT", 3, 3, width = 15, height = 7))
        assertEquals(listOf(15, 7, 15 * 7), listOf(map.width, map.height, map.tiles.size))
        // Start and exit sit on row 3 at the left edge (x 0) and the right edge (x 14).
        assertEquals("0:3" to "14:3", map.startKey to map.exitKey)
        assertEquals("start" to "portal", map.byKey.getValue(map.startKey).eventType to map.byKey.getValue(map.exitKey).eventType)
        assertTrue(map.seedHash.matches(Regex("[0-9a-f]{16}")))
        assertEquals(1, map.tiles.count { it.eventType == "boss" })
        assertEquals(0, engine.generate("run-7", "JT", 2, 3).tiles.count { it.eventType == "boss" })
        // Road tiles have heights 1 to 4, while off-road tiles stay at 0 or 1 and have no
        // connections.
        assertTrue(map.roads.all { it.z in 1..4 } && map.tiles.filterNot { it.road }.all { it.z in 0..1 && it.connections.isEmpty() })
        // A path from a tile to itself is that single key, and an unreachable key gives an empty
        // list.
        assertEquals(listOf("5:5"), engine.shortestPath(map, "5:5", "5:5"))
        assertTrue(engine.shortestPath(map, map.startKey, "99:99").isEmpty())
    }

    @Test
    fun wildsHoldEveryFixedEncounterAndAvoidStartAndExit() {
        val map = engine.generate("run-7", "JT", 3, 3)
        val wilds = engine.roamingWilds(map, "run-7", "JT", 40)
        assertEquals(wilds, engine.roamingWilds(map, "run-7", "JT", 40))
        val fixed = map.roads.filter { it.eventType == "encounter" || it.eventType == "boss" }.map { it.key }
        assertTrue(wilds.map { it.originKey }.containsAll(fixed.take(12)))
        // The count lies between max(4, min(fixed, 12)) and max(9, min(fixed, 12)), so with 7
        // fixed encounters it must be 7 to 9.
        assertTrue(wilds.size in maxOf(4, minOf(fixed.size, 12))..maxOf(9, minOf(fixed.size, 12)))
        assertTrue(wilds.none { it.originKey == map.startKey || it.originKey == map.exitKey })
        wilds.forEach { wild ->
            assertEquals("wild-3-" + wild.originKey.replace(':', '-'), wild.id)
            assertEquals(engine.battleSeed("run-7", "JT", 3, wild.originKey), wild.encounterSeed)
            if (wild.isBoss) assertEquals(AdventureWildTemperament.AGGRESSIVE, wild.temperament)
        }
        assertTrue(wilds.any { it.isBoss })
    }
}
