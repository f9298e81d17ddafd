package com.sysanor.offline.ui

import com.sysanor.offline.domain.SeededEncounterEngine
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Charsets

object PortableEncounterParser {

    private val WEB_PATH = Regex("^/encounters/([0-9a-fA-F-]{36})/?$")
    /**
     * Only lowercase hex passes, so the id is lowercased before matching; the third group must
     * start with 1 to 5 and the fourth with 8, 9, a or b.
     */
    private val UUID = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    )
    private val ENEMY_SLUG = Regex("^[a-z0-9][a-z0-9-]{0,127}$")

    fun parseOrNull(rawValue: String, nowEpochSeconds: Long = System.currentTimeMillis() / 1_000): PortableEncounterPayload? {
        val value = rawValue.trim()
        // The length limit is checked before the link is recognized, so overlong text throws
        // rather than returning null.
        if (value.length > 4_096) {
            throw IllegalArgumentException("encounter_link_too_long")
        }

        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()

        val webPathMatch = if (scheme == "https" || scheme == "http") {
            WEB_PATH.matchEntire(uri.path.orEmpty())
        } else {
            null
        }

        val isNativeLink = scheme == "sysanor" && uri.host.equals("encounter", ignoreCase = true)
        if (webPathMatch == null && !isNativeLink) {
            return null
        }

        val version = queryParameter(uri, "v")?.toIntOrNull()
        if (version != 1) {
            throw IllegalArgumentException("encounter_link_version_unsupported")
        }

        val encounterId = (webPathMatch?.groupValues?.getOrNull(1) ?: queryParameter(uri, "eid"))
            .orEmpty()
            .trim()
            .lowercase(Locale.US)
        if (!UUID.matches(encounterId)) {
            throw IllegalArgumentException("encounter_link_id_invalid")
        }

        // Whitespace runs collapse to one space and letters are uppercased, so " ab  cd" becomes
        // "AB CD" before it reaches the engine.
        val seed = queryParameter(uri, "seed")
            .orEmpty()
            .trim()
            .replace(Regex("\\s+"), " ")
            .uppercase(Locale.US)
        if (seed.isBlank() || seed.length > 512) {
            throw IllegalArgumentException("encounter_seed_invalid")
        }

        val familyCode = queryParameter(uri, "family").orEmpty().trim().uppercase(Locale.US)
        val enemySlug = queryParameter(uri, "enemy").orEmpty().trim().lowercase(Locale.US)
        if (!ENEMY_SLUG.matches(enemySlug)) {
            throw IllegalArgumentException("encounter_enemy_invalid")
        }

        // A missing or non-numeric difficulty becomes 0 and is rejected the same way as an
        // out-of-range one.
        val difficulty = queryParameter(uri, "difficulty")?.toIntOrNull() ?: 0
        if (difficulty !in 1..5) {
            throw IllegalArgumentException("encounter_difficulty_invalid")
        }

        val descriptor = SeededEncounterEngine().describe(seed, "extension")
        if (descriptor.family.code != familyCode) {
            throw IllegalArgumentException("encounter_family_mismatch")
        }
        if (descriptor.difficulty != difficulty) {
            throw IllegalArgumentException("encounter_difficulty_mismatch")
        }

        // A missing or unparsable expiry becomes 0, which counts as expired for any non-negative
        // clock.
        val expiresAtSeconds = queryParameter(uri, "expires")?.toLongOrNull() ?: 0L
        if (expiresAtSeconds <= nowEpochSeconds) {
            throw IllegalArgumentException("encounter_link_expired")
        }

        // A missing, unparsable or negative device id becomes 0.
        val extensionDeviceId = (queryParameter(uri, "did")?.toLongOrNull() ?: 0L).coerceAtLeast(0L)

        return PortableEncounterPayload(
            encounterId,
            seed,
            familyCode,
            enemySlug,
            difficulty,
            expiresAtSeconds,
            extensionDeviceId,
        )
    }

    /**
     * Works on the raw query so that encoded & and = inside values do not split pairs. The first
     * pair whose decoded name equals key wins, and a bare key without = gives an empty string.
     */
    private fun queryParameter(uri: URI, key: String): String? {
        val query = uri.rawQuery ?: return null
        return query.split('&').firstNotNullOfOrNull { pair ->
            val separator = pair.indexOf('=')
            val name = if (separator >= 0) pair.substring(0, separator) else pair
            if (urlDecode(name) != key) {
                null
            } else if (separator >= 0) {
                urlDecode(pair.substring(separator + 1))
            } else {
                ""
            }
        }
    }

    /**
     * A malformed escape leaves the text undecoded instead of failing, and URLDecoder also turns +
     * into a space.
     */
    private fun urlDecode(value: String): String = runCatching {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    }.getOrElse { value }
}
