/*
 * Turns a scanned seed string into a repeatable encounter. describe normalizes and hashes the seed
 * into a descriptor holding family, series and difficulty. preview uses the first eight hash bytes
 * to pick an enemy from the spec list. resolve runs a round-based fight whose rolls come from a
 * Random seeded by the hash and the partner's species slug, so the same seed, partner state and
 * spec list give the same result. resolve calls preview, which calls describe, so describe's
 * IllegalArgumentException checks apply to all three.
 */
package com.sysanor.offline.domain

import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.domain.model.EncounterLoot
import com.sysanor.offline.domain.model.EncounterResult
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import java.nio.ByteBuffer
import java.util.Random
import kotlin.math.max
import kotlin.math.min
import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Regex
import kotlin.text.encodeToByteArray

/**
 * Runs of whitespace collapse to one space and Locale.US uppercasing is used, so " dg1:abc  x "
 * and "DG1:ABC X" hash alike on any device language.
 */
internal fun normalizeSeed(raw: String): String = raw.trim().replace(Regex("\\s+"), " ").uppercase(Locale.US)

/**
 * encodeToByteArray uses UTF-8, and the digest is always 32 bytes.
 */
internal fun sha256(value: String): ByteArray = MessageDigest.getInstance("SHA-256")
    .digest(value.encodeToByteArray())

/**
 * Masking makes the value 0..255 (byte -1 becomes 255), which keeps the modulo results that use it
 * non-negative.
 */
internal fun unsignedByte(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

/**
 * Lowercase, two characters per byte, so a 32-byte hash gives 64 characters.
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Inverse of toHex. Odd-length input fails the require, and non-hex pairs throw
 * NumberFormatException; "ff" becomes byte -1.
 */
internal fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0)
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Holds no fields, so one instance can serve every call.
 */
class SeededEncounterEngine {
    /**
     * Precedence is an explicit DG1 code, then an all-numeric seed, then the hash; the hash alone
     * sets difficulty.
     */
    fun describe(rawSeed: String, source: String = "scanner"): EncounterSeedDescriptor {
        val seed = normalizeSeed(rawSeed)
        // The checks run on the normalized text, so whitespace-only input reports
        // encounter_seed_missing.
        require(seed.isNotBlank()) { "encounter_seed_missing" }
        require(seed.length <= 512) { "encounter_seed_too_long" }

        // Because the seed is already uppercased, lowercase "dg1:" input also matches; the payload
        // after the second colon affects only the hash.
        val explicit = EXPLICIT_SEED.matchEntire(seed)
        // Purely numeric seeds (digits, spaces, dashes) use their first digits as the series
        val numericSeries = seed.filter { it.isDigit() }
            .takeIf { it.length >= 3 && seed.all { ch -> ch.isDigit() || ch in " -" } }
            ?.take(4)
            .orEmpty()
        // SEED_VERSION is part of the hash input, so changing it changes every hash, family and
        // difficulty.
        val hash = sha256("$SEED_VERSION|$seed")
        val seedHex = hash.toHex()
        // An explicit code that matches no family falls through to the numeric or hash rule, but
        // still becomes the series below.
        val family = explicit?.groupValues?.getOrNull(1)
            ?.let { EncounterFamily.fromCodeOrName(it) }
            ?: if (numericSeries.isNotBlank()) {
                // Example: "1234 5678" has digits "12345678", so the series is "1234" and the
                // family index is 1234 mod the entry count.
                val familyIndex = numericSeries.toLong() % EncounterFamily.entries.size
                EncounterFamily.entries[familyIndex.toInt()]
            } else {
                // With no usable code and no numeric series, the first hash byte chooses the
                // family.
                EncounterFamily.entries[unsignedByte(hash, 0) % EncounterFamily.entries.size]
            }
        // An explicit code becomes the series even when it matched no family.
        val series = when {
            explicit != null -> explicit.groupValues[1]
            numericSeries.isNotBlank() -> numericSeries
            else -> seedHex.take(8).uppercase(Locale.US)
        }
        // The second hash byte gives a difficulty from 1 to 5; byte value 7 gives 1 + 7 % 5 = 3.
        val difficulty = 1 + (unsignedByte(hash, 1) % 5)
        // Source is trimmed, lowercased, set to "scanner" when blank, and cut to 32 characters.
        return EncounterSeedDescriptor(
            seed,
            seedHex,
            SEED_VERSION,
            family,
            series,
            difficulty,
            source.trim().lowercase(Locale.US).ifBlank { "scanner" }.take(32)
        )
    }

    fun preview(
        rawSeed: String,
        partnerStage: GrowthStage,
        specs: List<DigimonSpecEntity>,
        source: String = "scanner",
        enemySlugOverride: String? = null
    ): SeededEncounterPreview {
        val descriptor = describe(rawSeed, source)
        val candidates = encounterCandidates(descriptor.family, partnerStage, specs)
        val fallback = FALLBACK_BY_FAMILY.getValue(descriptor.family)
        // ByteBuffer reads the eight bytes big-endian as a signed Long, which may be negative, so
        // mod is used below rather than %.
        val index = ByteBuffer.wrap(descriptor.seedHash.hexToBytes().copyOfRange(0, 8)).long
        // An override skips the family and stage pool entirely. It must fit the slug pattern and
        // match a spec slug case-insensitively, or preview throws.
        val selected = enemySlugOverride?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotBlank() }?.let { requested ->
            require(requested.matches(Regex("^[a-z0-9][a-z0-9-]{0,127}$"))) { "encounter_enemy_invalid" }
            specs.firstOrNull { it.slug.lowercase(Locale.US) == requested }
                ?: throw IllegalArgumentException("encounter_enemy_unavailable")
        } ?: run {
            // mod keeps the index in range even when it is negative. The floor of 1 avoids a zero
            // divisor for an empty pool, where getOrNull then yields null.
            candidates.getOrNull(index.mod(candidates.size.toLong().coerceAtLeast(1L)).toInt())
        }
        // getValue throws NoSuchElementException for a family missing from FALLBACK_BY_FAMILY; the
        // fallback is computed even when it goes unused.
        val fallbackSlug = fallback[index.mod(fallback.size.toLong()).toInt()]
        val enemySlug = selected?.slug ?: fallbackSlug
        // The name falls back to the slug when no spec was chosen or its name is blank.
        val enemyName = selected?.name?.takeIf { it.isNotBlank() } ?: enemySlug
        return SeededEncounterPreview(
            descriptor,
            enemySlug,
            enemyName
        )
    }

    fun resolve(
        state: PartnerState,
        rawSeed: String,
        specs: List<DigimonSpecEntity>,
        source: String = "scanner",
        difficultyBonus: Int = 0,
        enemySlugOverride: String? = null
    ): EncounterResult {
        val preview = preview(rawSeed, state.stage, specs, source, enemySlugOverride)
        val descriptor = preview.descriptor
        // Example: difficulty 5 with bonus 4 clamps to 8, and a negative bonus cannot go below 1.
        val effectiveDifficulty = (descriptor.difficulty + difficultyBonus).coerceIn(1, 8)
        // This match is exact and case-sensitive; a fallback slug with no spec leaves enemy null,
        // and stats then come from the partner's stageBase.
        val enemy = specs.firstOrNull { it.slug == preview.enemySlug }
        // XOR with the species hashCode gives two partners different rolls for the same seed. The
        // order of nextInt calls fixes every later result.
        val random = Random(ByteBuffer.wrap(descriptor.seedHash.hexToBytes().copyOfRange(0, 8)).long xor state.speciesSlug.hashCode().toLong())
        // Enemy stats are scaled as a percentage: difficulty 1 gives 82% and difficulty 8 gives
        // 152%.
        val enemyScale = 72 + effectiveDifficulty * 10
        // The floor of 1 lets a partner at 0 HP still fight, and it keeps the victory ratio's
        // divisor nonzero.
        var playerHp = max(1, state.hp)
        // Example with no spec, a ROOKIE partner and difficulty 3: 54 * 102 / 100 = 55 HP, offense
        // 13 * 102 / 100 = 13, and defense 10 * 102 / 100 = 10.
        var enemyHp = max(24, ((enemy?.baseHp ?: stageBase(state.stage)) * enemyScale) / 100)
        val enemyOffense = max(8, ((enemy?.baseOffense ?: stageBase(state.stage) / 4) * enemyScale) / 100)
        val enemyDefense = max(6, ((enemy?.baseDefense ?: stageBase(state.stage) / 5) * enemyScale) / 100)
        val enemySpeed = max(6, ((enemy?.baseSpeed ?: stageBase(state.stage) / 5) * enemyScale) / 100)
        val enemyBrains = max(6, ((enemy?.baseBrains ?: stageBase(state.stage) / 5) * enemyScale) / 100)
        val initialPlayerHp = playerHp
        val initialEnemyHp = enemyHp
        val log = mutableListOf<String>()
        var rounds = 0

        // rounds is incremented before any attack, so the brains bonus lands in rounds 3, 6, 9 and
        // 12. Example: offense 20, roll 3 and enemy defense 10 give (20 + 3 - 5) / 2 = 9 damage.
        fun playerAttack() {
            val specialBonus = if (rounds % 3 == 0) state.brains / 2 else 0
            val roll = random.nextInt(max(2, state.speed / 3 + 2))
            val damage = max(2, (state.offense + specialBonus + roll - enemyDefense / 2) / 2)
            enemyHp = max(0, enemyHp - damage)
            log += "R$rounds: ${state.speciesSlug} dealt $damage"
        }

        // Mirrors playerAttack with enemy stats against the partner's defense; damage is at least
        // 2.
        fun enemyAttack() {
            val specialBonus = if (rounds % 3 == 0) enemyBrains / 2 else 0
            val roll = random.nextInt(max(2, enemySpeed / 3 + 2))
            val damage = max(2, (enemyOffense + specialBonus + roll - state.defense / 2) / 2)
            playerHp = max(0, playerHp - damage)
            log += "R$rounds: ${preview.enemySlug} dealt $damage"
        }

        // The loop always runs at least once, because both HP values start positive.
        while (playerHp > 0 && enemyHp > 0 && rounds < MAX_ROUNDS) {
            rounds += 1
            // Ties go to the partner because of the >= comparison.
            val playerFirst = state.speed + random.nextInt(max(2, state.speed / 4 + 2)) >=
                enemySpeed + random.nextInt(max(2, enemySpeed / 4 + 2))
            // The second attacker acts only if it is still standing.
            if (playerFirst) {
                playerAttack()
                if (enemyHp > 0) enemyAttack()
            } else {
                enemyAttack()
                if (playerHp > 0) playerAttack()
            }
        }

        // When the round limit is hit, the side with the larger remaining HP ratio wins
        val victory = enemyHp <= 0 || (playerHp > 0 && enemyHp / initialEnemyHp.toDouble() < playerHp / initialPlayerHp.toDouble())
        // The loss is capped at initial HP minus 1, so adding the delta to the starting HP leaves
        // at least 1. Example: 30 HP fully lost reports -29.
        val damageTaken = max(0, initialPlayerHp - playerHp).coerceAtMost(max(0, initialPlayerHp - 1))
        // Example: 4 rounds at difficulty 3 costs 16 MP, capped at the partner's current MP.
        val mpCost = min(state.mp, rounds * (1 + effectiveDifficulty))
        // Example: difficulty 3 over 4 rounds gives 6 + 15 + 4 = 25 experience.
        val experience = if (victory) 6 + effectiveDifficulty * 5 + rounds else 0
        // These draws follow the fight, so the coin amount depends on how many rolls the fight
        // consumed. A loss still pays 1 to 6 coins.
        val coins = if (victory) 10 + effectiveDifficulty * 13 + random.nextInt(18) else 1 + random.nextInt(6)
        // The loot decision reads hash byte 3 rather than the Random, so it depends only on the
        // seed.
        val loot = if (victory && unsignedByte(descriptor.seedHash.hexToBytes(), 3) % 100 < 62) {
            listOf(lootFor(descriptor.family, effectiveDifficulty))
        } else {
            emptyList()
        }
        // HP and MP changes are reported as negative deltas, and only the last 8 log lines are
        // kept.
        return EncounterResult(
            preview.enemySlug,
            victory,
            -damageTaken,
            -mpCost,
            experience,
            coins,
            loot,
            descriptor.seedHash,
            descriptor.seedVersion,
            descriptor.family.code,
            descriptor.family.displayName,
            descriptor.source,
            effectiveDifficulty,
            max(1, rounds),
            log.takeLast(8)
        )
    }

    /**
     * The pool narrows in steps: same family within one stage of the target, then same family at
     * any stage, then any family within one stage, then every spec at ROOKIE or above. The target
     * is never below ROOKIE. Sorting by stage and then slug makes the hash index independent of
     * the input list order.
     */
    private fun encounterCandidates(
        family: EncounterFamily,
        partnerStage: GrowthStage,
        specs: List<DigimonSpecEntity>
    ): List<DigimonSpecEntity> {
        val targetOrder = maxOf(stageOrder(GrowthStage.ROOKIE), stageOrder(partnerStage))
        val combatReady = specs.filter { stageOrder(it.stage) >= stageOrder(GrowthStage.ROOKIE) }
        val exactFamily = combatReady.filter {
            (EncounterFamily.fromCodeOrName(it.family) ?: EncounterFamilyClassifier.classify(it.slug, it.name, it.type)) == family
        }
        val nearStage = exactFamily.filter { kotlin.math.abs(stageOrder(it.stage) - targetOrder) <= 1 }
        val pool = nearStage.ifEmpty { exactFamily }
            .ifEmpty { combatReady.filter { kotlin.math.abs(stageOrder(it.stage) - targetOrder) <= 1 } }
            .ifEmpty { combatReady }
        return pool.sortedWith(compareBy<DigimonSpecEntity> { stageOrder(it.stage) }.thenBy { it.slug })
    }

    /**
     * Only the meat quantity depends on difficulty: 2 from difficulty 4 upward.
     */
    private fun lootFor(family: EncounterFamily, difficulty: Int): EncounterLoot = when (family) {
        EncounterFamily.METAL_EMPIRE,
        EncounterFamily.VIRUS_BUSTERS -> EncounterLoot("bandage", "Bandage", "recovery", 1)
        EncounterFamily.JUNGLE_TROOPERS,
        EncounterFamily.NATURE_SPIRITS -> EncounterLoot("meat", "Meat", "food", if (difficulty >= 4) 2 else 1)
        else -> EncounterLoot("protein", "Protein", "training", 1)
    }

    /**
     * Base HP for enemies without a spec; resolve divides it by 4 or 5 to get the other stats.
     */
    private fun stageBase(stage: GrowthStage): Int = when (stage) {
        GrowthStage.DIGITAMA,
        GrowthStage.FRESH, GrowthStage.IN_TRAINING -> 36
        GrowthStage.ROOKIE -> 54
        GrowthStage.CHAMPION -> 78
        GrowthStage.ULTIMATE -> 110
        GrowthStage.MEGA -> 145
    }

    /**
     * Stage distance relies on the declaration order of GrowthStage.
     */
    private fun stageOrder(stage: GrowthStage): Int = stage.ordinal

    /**
     * "in-training" and "In Training" both map to IN_TRAINING; unknown or blank text counts as
     * ROOKIE.
     */
    private fun stageOrder(raw: String): Int {
        val value = raw.trim().uppercase(Locale.US).replace('-', '_').replace(' ', '_')
        return runCatching { GrowthStage.valueOf(value).ordinal }.getOrDefault(GrowthStage.ROOKIE.ordinal)
    }

    companion object {
        /**
         * This value is both part of the hash input and copied into every result.
         */
        const val SEED_VERSION = "DV-ENCOUNTER-V1"
        private const val MAX_ROUNDS = 12
        /**
         * Matches "DG1:CODE:payload", where CODE is 2 to 32 characters from A-Z, 0-9, underscore,
         * apostrophe or hyphen.
         */
        private val EXPLICIT_SEED = Regex("^DG1:([A-Z0-9_'-]{2,32}):(.+)$")

        /**
         * preview reads this map with getValue, so any family describe can produce needs an entry
         * here.
         */
        private val FALLBACK_BY_FAMILY = mapOf(
            EncounterFamily.DRAGONS_ROAR to listOf("agumon", "greymon", "tyrannomon"),
            EncounterFamily.NATURE_SPIRITS to listOf("elecmon", "garurumon", "leomon"),
            EncounterFamily.DEEP_SAVERS to listOf("betamon", "seadramon", "whamon"),
            EncounterFamily.WIND_GUARDIANS to listOf("biyomon", "birdramon", "garudamon"),
            EncounterFamily.METAL_EMPIRE to listOf("hagurumon", "guardromon", "andromon"),
            EncounterFamily.NIGHTMARE_SOLDIERS to listOf("impmon", "devimon", "myotismon"),
            EncounterFamily.JUNGLE_TROOPERS to listOf("tentomon", "kabuterimon", "lillymon"),
            EncounterFamily.VIRUS_BUSTERS to listOf("patamon", "angemon", "magnangemon")
        )
    }
}
