/*
 * Plays a two-sided battle round by round, with both sides acting at once, and derives every
 * random element from SHA-256 of a shared session seed, so two devices computing on their own
 * reach the same states. initialState builds round one from the two snapshots. resolveRound is
 * then called with each previous state until finished is true. resolution turns the finished state
 * into HP and MP losses, and stateHash lets peers compare their states.
 */
package com.sysanor.offline.link

import com.sysanor.offline.sync.Hashing

/** Deterministic simultaneous-round model for Nearby battles. */
class NearbyBattleEngine {
    /**
     * HP is floored at 1 and MP at 0, so neither side starts the battle already at zero HP.
     */
    fun initialState(host: LanBattleSnapshot, client: LanBattleSnapshot): NearbyBattleState = NearbyBattleState(
        round = 1,
        hostHp = host.hp.coerceAtLeast(1),
        hostMp = host.mp.coerceAtLeast(0),
        clientHp = client.hp.coerceAtLeast(1),
        clientMp = client.mp.coerceAtLeast(0),
    )

    fun resolveRound(
        state: NearbyBattleState,
        host: LanBattleSnapshot,
        client: LanBattleSnapshot,
        hostChoice: NearbyBattleAction,
        clientChoice: NearbyBattleAction,
        sessionSeed: String,
    ): NearbyBattleState {
        // Calling this after the battle has finished, or with a round outside 1..MAX_ROUNDS,
        // throws IllegalArgumentException.
        require(!state.finished) { "nearby_battle_already_finished" }
        require(state.round in 1..MAX_ROUNDS) { "nearby_battle_round_invalid" }
        // The raw choices are kept so the log can report a TECHNIQUE that was downgraded for lack
        // of MP.
        val hostAction = hostChoice.usableAgainstMp(state.hostMp)
        val clientAction = clientChoice.usableAgainstMp(state.clientMp)
        val hostMpAfterSpend = spendOrRecoverMp(state.hostMp, host.mp, host.brains, hostAction)
        val clientMpAfterSpend = spendOrRecoverMp(state.clientMp, client.mp, client.brains, clientAction)
        // Both damage values come from the state at the start of the round, so the two sides'
        // actions resolve at the same time. The "host" and "client" labels give each side its own
        // roll.
        val hostDamage = damage(host, client, hostAction, clientAction, state.hostCharge, state.round, stableRoll(sessionSeed, state.round, "host", hostAction, clientAction))
        val clientDamage = damage(client, host, clientAction, hostAction, state.clientCharge, state.round, stableRoll(sessionSeed, state.round, "client", clientAction, hostAction))
        val nextHostHp = (state.hostHp - clientDamage).coerceAtLeast(0)
        val nextClientHp = (state.clientHp - hostDamage).coerceAtLeast(0)
        val reachedRoundLimit = state.round >= MAX_ROUNDS
        // The battle ends when either side reaches 0 HP or once round MAX_ROUNDS has been
        // resolved.
        val finished = nextHostHp == 0 || nextClientHp == 0 || reachedRoundLimit
        val hostWon = if (finished) decideWinner(nextHostHp, host.hp.coerceAtLeast(1), nextClientHp, client.hp.coerceAtLeast(1), sessionSeed) else null
        val roundLog = buildList {
            if (hostChoice == NearbyBattleAction.TECHNIQUE && hostAction != hostChoice) add("${host.speciesSlug} lacked MP and attacked instead.")
            if (clientChoice == NearbyBattleAction.TECHNIQUE && clientAction != clientChoice) add("${client.speciesSlug} lacked MP and attacked instead.")
            add("R${state.round}: ${host.speciesSlug} used ${hostAction.displayName}; ${client.speciesSlug} used ${clientAction.displayName}.")
            if (hostDamage <= 0 && clientDamage <= 0) add("Both Digimon regrouped without taking damage.")
            else add("Damage — ${host.speciesSlug} ${clientDamage}, ${client.speciesSlug} ${hostDamage}.")
            // A false winner flag names the client.
            if (finished) add("${if (hostWon == true) host.speciesSlug else client.speciesSlug} wins.")
        }
        return NearbyBattleState(
            round = if (finished) state.round else state.round + 1,
            hostHp = nextHostHp,
            hostMp = if (hostAction == NearbyBattleAction.CHARGE) hostMpAfterSpend.coerceAtMost(host.mp.coerceAtLeast(0)) else hostMpAfterSpend,
            clientHp = nextClientHp,
            clientMp = if (clientAction == NearbyBattleAction.CHARGE) clientMpAfterSpend.coerceAtMost(client.mp.coerceAtLeast(0)) else clientMpAfterSpend,
            hostCharge = nextCharge(state.hostCharge, hostAction),
            clientCharge = nextCharge(state.clientCharge, clientAction),
            finished = finished,
            hostWon = hostWon,
            combatLog = (state.combatLog + roundLog).takeLast(MAX_LOG_LINES),
        )
    }

    /**
     * The log is left out of the hash. Only the numeric fields, the finish flag and the winner
     * flag (coded 1, 0 or -1) are joined with "|".
     */
    fun stateHash(state: NearbyBattleState, sessionSeed: String): String = Hashing.sha256Hex(
        listOf(
            PROTOCOL_VERSION,
            sessionSeed,
            state.round,
            state.hostHp,
            state.hostMp,
            state.clientHp,
            state.clientMp,
            state.hostCharge,
            state.clientCharge,
            if (state.finished) 1 else 0,
            when (state.hostWon) { true -> 1; false -> 0; null -> -1 },
        ).joinToString("|").encodeToByteArray()
    )

    fun resolution(state: NearbyBattleState, host: LanBattleSnapshot, client: LanBattleSnapshot): LanBattleResolution {
        require(state.finished) { "nearby_battle_not_finished" }
        return LanBattleResolution(
            state.hostWon ?: throw IllegalArgumentException("nearby_battle_winner_missing"),
            (host.hp - state.hostHp).coerceAtLeast(0),
            (host.mp - state.hostMp).coerceAtLeast(0),
            (client.hp - state.clientHp).coerceAtLeast(0),
            (client.mp - state.clientMp).coerceAtLeast(0),
        )
    }

    /**
     * For example, a side with 11 MP that picks TECHNIQUE attacks instead.
     */
    private fun NearbyBattleAction.usableAgainstMp(currentMp: Int): NearbyBattleAction =
        if (this == NearbyBattleAction.TECHNIQUE && currentMp < TECHNIQUE_MP_COST) NearbyBattleAction.ATTACK else this

    private fun spendOrRecoverMp(currentMp: Int, maximumMp: Int, brains: Int, action: NearbyBattleAction): Int = when (action) {
        NearbyBattleAction.TECHNIQUE -> (currentMp - TECHNIQUE_MP_COST).coerceAtLeast(0)
        // For example, 20 MP with 45 brains gives 20 + 10 + 2 = 32, capped at the side's maximum
        // MP.
        NearbyBattleAction.CHARGE -> (currentMp + 10 + brains.coerceAtLeast(0) / 20).coerceAtMost(maximumMp.coerceAtLeast(0))
        NearbyBattleAction.GUARD -> (currentMp + 3).coerceAtMost(maximumMp.coerceAtLeast(0))
        NearbyBattleAction.ATTACK -> currentMp
    }

    private fun damage(
        attacker: LanBattleSnapshot,
        defender: LanBattleSnapshot,
        action: NearbyBattleAction,
        defenderAction: NearbyBattleAction,
        charge: Int,
        round: Int,
        roll: Int,
    ): Int {
        // Worked attack: offense 50, speed 30 and brains 20 give 280. A defender with defense 40
        // and speed 30 gives 150. In round 3 with roll 4 the value is 8 + 11 - 3 + 2 + 4 = 22. Two
        // charges raise it to 33, a guard cuts it to 14, and the cap for a 60-HP defender is 30,
        // so 14 is dealt.
        if (action == NearbyBattleAction.GUARD || action == NearbyBattleAction.CHARGE) return 0
        val offense = when (action) {
            NearbyBattleAction.TECHNIQUE -> attacker.offense.coerceAtLeast(0) * 2 + attacker.brains.coerceAtLeast(0) * 4 + attacker.speed.coerceAtLeast(0)
            else -> attacker.offense.coerceAtLeast(0) * 4 + attacker.speed.coerceAtLeast(0) * 2 + attacker.brains.coerceAtLeast(0)
        }
        val defense = defender.defense.coerceAtLeast(0) * 3 + defender.speed.coerceAtLeast(0)
        val base = if (action == NearbyBattleAction.TECHNIQUE) 12 else 8
        val scale = if (action == NearbyBattleAction.TECHNIQUE) 22 else 24
        var value = base + offense / scale - defense / 40 + (round - 1).coerceAtLeast(0).coerceAtMost(12) + roll
        value = value.coerceAtLeast(MIN_DAMAGE)
        // Each stored charge adds a quarter of the value, up to half at MAX_CHARGE.
        if (charge > 0) value += value * charge.coerceAtMost(MAX_CHARGE) / 4
        if (defenderAction == NearbyBattleAction.GUARD) value = (value * 45 / 100).coerceAtLeast(1)
        val defenderHp = defender.hp.coerceAtLeast(1)
        return value.coerceAtMost((defenderHp / 2).coerceAtLeast(12))
    }

    /**
     * Charge builds while charging, is kept through GUARD and is spent by either kind of hit.
     */
    private fun nextCharge(current: Int, action: NearbyBattleAction): Int = when (action) {
        NearbyBattleAction.CHARGE -> (current + 1).coerceAtMost(MAX_CHARGE)
        NearbyBattleAction.TECHNIQUE, NearbyBattleAction.ATTACK -> 0
        NearbyBattleAction.GUARD -> current
    }

    /**
     * The first 8 hex digits are read as an unsigned 32-bit number, and the remainder mod 9 gives
     * a roll from 0 to 8.
     */
    private fun stableRoll(seed: String, round: Int, side: String, left: NearbyBattleAction, right: NearbyBattleAction): Int =
        Hashing.sha256Hex("$PROTOCOL_VERSION|$seed|$round|$side|${left.wireName}|${right.wireName}".encodeToByteArray())
            .take(8).toLong(16).rem(9L).toInt()

    private fun decideWinner(hostHp: Int, hostMaxHp: Int, clientHp: Int, clientMaxHp: Int, seed: String): Boolean = when {
        hostHp == 0 && clientHp > 0 -> false
        clientHp == 0 && hostHp > 0 -> true
        // Remaining HP fractions are compared by cross-multiplying in Long. For example, 30/60
        // against 20/50 gives 1500 against 1200, so the host wins. Two sides that both reach 0
        // compare equal and fall to the tiebreak.
        hostHp.toLong() * clientMaxHp != clientHp.toLong() * hostMaxHp -> hostHp.toLong() * clientMaxHp > clientHp.toLong() * hostMaxHp
        else -> Hashing.sha256Hex("$PROTOCOL_VERSION|$seed|tie".encodeToByteArray()).take(2).toInt(16) % 2 == 0
    }

    companion object {
        /**
         * This tag is mixed into every roll, tiebreak and state hash, so peers using different
         * tags will diverge.
         */
        const val PROTOCOL_VERSION = "DV-NEARBY-BATTLE-V2"
        const val MAX_ROUNDS = 20
        const val TECHNIQUE_MP_COST = 12
        private const val MAX_CHARGE = 2
        private const val MIN_DAMAGE = 3
        private const val MAX_LOG_LINES = 12
    }
}
