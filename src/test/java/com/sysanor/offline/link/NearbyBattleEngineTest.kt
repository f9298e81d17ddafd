/*
 * Checks the battle rules in NearbyBattleEngine and the turn commitments with no device link
 * involved. Each test builds states from two fixed LanBattleSnapshot values and passes them to
 * resolveRound, resolution and stateHash, always with the same seed string. Outcomes are compared
 * across different actions taken from one start state, so the rules are checked against each other
 * rather than against exact damage figures.
 */
package com.sysanor.offline.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NearbyBattleEngineTest {
    private val engine = NearbyBattleEngine()
    private val host = LanBattleSnapshot("agumon", 40, 30, 20, 10, 90, 5)
    private val client = LanBattleSnapshot("gabumon", 35, 35, 25, 15, 80, 50)

    @Test
    fun techniqueWithoutMpAttacksGuardCutsDamageAndChargeRecoversMp() {
        // Client MP starts at 40 here, so the charge case below can show it rising to 50.
        val start = engine.initialState(host, client).copy(clientMp = 40)
        val open = engine.resolveRound(start, host, client, NearbyBattleAction.TECHNIQUE, NearbyBattleAction.ATTACK, "seed")
        assertTrue("agumon lacked MP and attacked instead." in open.combatLog)
        assertEquals(5, open.hostMp)
        val guarded = engine.resolveRound(start, host, client, NearbyBattleAction.ATTACK, NearbyBattleAction.GUARD, "seed")
        // Compares HP lost, not HP left. With the same seed and start, the client's guard is the
        // only difference between the two rounds, so the smaller loss is the guard's cut.
        assertTrue(80 - guarded.clientHp < 80 - open.clientHp)
        val charged = engine.resolveRound(start, host, client, NearbyBattleAction.ATTACK, NearbyBattleAction.CHARGE, "seed")
        // One list checks three things: client MP went from 40 to 50, one charge was stored, and
        // host HP is still the snapshot's 90, so a charging client deals no damage.
        assertEquals(listOf(50, 1, 90), listOf(charged.clientMp, charged.clientCharge, charged.hostHp))
        // fromWire ignores surrounding spaces and letter case, as this padded, mixed-case input
        // shows.
        assertEquals(NearbyBattleAction.GUARD, NearbyBattleAction.fromWire(" Guard "))
    }

    @Test
    fun lastRoundEndsTheBattleAndTheLargerHpShareWins() {
        // Starting at MAX_ROUNDS makes the next resolveRound the last one, with host HP 45 against
        // client HP 60.
        val last = NearbyBattleState(round = NearbyBattleEngine.MAX_ROUNDS, hostHp = 45, hostMp = 5, clientHp = 60, clientMp = 50)
        val end = engine.resolveRound(last, host, client, NearbyBattleAction.GUARD, NearbyBattleAction.GUARD, "seed")
        assertTrue(end.finished)
        // 45 of the host's 90 is a half and 60 of the client's 80 is three quarters, so the client
        // wins even though both sides only guarded.
        assertEquals(false, end.hostWon)
        assertEquals(LanBattleResolution(false, 45, 0, 20, 0), engine.resolution(end, host, client))
        // Resolving a round after the battle is finished must throw with exactly this message.
        assertEquals("nearby_battle_already_finished", runCatching { engine.resolveRound(end, host, client, NearbyBattleAction.ATTACK, NearbyBattleAction.ATTACK, "seed") }.exceptionOrNull()?.message)
        // The hash covers MP as well as HP: one point of host MP changes it.
        assertFalse(engine.stateHash(end, "seed") == engine.stateHash(end.copy(hostMp = 6), "seed"))
    }

    @Test
    fun commitmentsMatchOnlyTheirOwnTurn() {
        // A commitment is bound to the seed, the round, the action and the salt together.
        val commit = NearbyBattleTurnCommitment.create("seed", 2, NearbyBattleAction.GUARD, "salt")
        // Matching ignores surrounding spaces and upper case in the stored commitment.
        assertTrue(NearbyBattleTurnCommitment.matches(" ${commit.uppercase()} ", "seed", 2, NearbyBattleAction.GUARD, "salt"))
        assertFalse(NearbyBattleTurnCommitment.matches(commit, "seed", 2, NearbyBattleAction.ATTACK, "salt"))
        assertFalse(NearbyBattleTurnCommitment.matches(commit, "seed", 3, NearbyBattleAction.GUARD, "salt"))
        // Rounds are numbered from 1, so round 0 is refused with this message.
        assertEquals("nearby_battle_round_invalid", runCatching { NearbyBattleTurnCommitment.create("seed", 0, NearbyBattleAction.GUARD, "salt") }.exceptionOrNull()?.message)
        // A session id is 24 lower-case hex characters derived from the seed.
        assertTrue(NearbyBattleTurnCommitment.sessionId("seed").matches(Regex("[0-9a-f]{24}")))
    }
}
