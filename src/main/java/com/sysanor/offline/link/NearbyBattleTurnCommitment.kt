/*
 * Builds salted SHA-256 commitments over a session seed, round and action, and checks a supplied
 * commit by recomputing it from the revealed salt and action.
 */
package com.sysanor.offline.link

import com.sysanor.offline.sync.Hashing
import java.security.MessageDigest

object NearbyBattleTurnCommitment {
    fun create(sessionSeed: String, round: Int, action: NearbyBattleAction, salt: String): String {
        // Rounds start at one, so zero or a negative round throws, including when called from
        // matches.
        require(round > 0) { "nearby_battle_round_invalid" }
        return Hashing.sha256Hex("DV-NEARBY-BATTLE-V2|$sessionSeed|$round|${action.wireName}|$salt".encodeToByteArray())
    }

    fun matches(providedCommit: String, sessionSeed: String, round: Int, action: NearbyBattleAction, salt: String): Boolean {
        // Trimming and lowercasing lets a commit with surrounding whitespace or different letter
        // case still match.
        val provided = providedCommit.trim().lowercase().encodeToByteArray()
        val expected = create(sessionSeed, round, action, salt).encodeToByteArray()
        // Constant-time comparison of the commitment hashes
        return MessageDigest.isEqual(provided, expected)
    }

    /**
     * The session id uses its own battle-id tag and keeps only the first 24 characters of the
     * hash.
     */
    fun sessionId(sessionSeed: String): String =
        Hashing.sha256Hex("DV-NEARBY-BATTLE-V2|battle-id|$sessionSeed".encodeToByteArray()).take(24)
}
