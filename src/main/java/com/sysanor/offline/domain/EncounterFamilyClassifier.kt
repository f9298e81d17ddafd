/*
 * Assigns an encounter family to a creature from its slug, name and type. classify joins the three
 * into one lowercase string and tests marker lists in a fixed priority order, returning the first
 * family whose list has a substring match. Text that matches no marker gets a family from a hash
 * of the string, so the same text always gets the same family. Because the order decides, text
 * matching several lists takes the earlier family.
 */
package com.sysanor.offline.domain

import java.util.Locale

object EncounterFamilyClassifier {
    fun classify(
        slug: String,
        name: String = "",
        type: String = "",
    ): EncounterFamily {
        // Blank name or type only add spaces, which trim removes at the ends, so a lone slug
        // hashes the same as the slug text.
        val value = "$slug $name $type".lowercase(Locale.US).trim()
        return when {
            value.containsAny(VIRUS_BUSTER_MARKERS) -> EncounterFamily.VIRUS_BUSTERS
            value.containsAny(NIGHTMARE_MARKERS) -> EncounterFamily.NIGHTMARE_SOLDIERS
            // Example: "metalgreymon" contains both "metal" and "greymon", but this check runs
            // before the dragon one, so it gets Metal Empire.
            value.containsAny(METAL_MARKERS) -> EncounterFamily.METAL_EMPIRE
            // Example: "seadramon" also holds "dramon", yet Deep Savers is checked first and wins.
            value.containsAny(DEEP_SAVER_MARKERS) -> EncounterFamily.DEEP_SAVERS
            value.containsAny(WIND_MARKERS) -> EncounterFamily.WIND_GUARDIANS
            value.containsAny(JUNGLE_MARKERS) -> EncounterFamily.JUNGLE_TROOPERS
            value.containsAny(NATURE_MARKERS) -> EncounterFamily.NATURE_SPIRITS
            value.containsAny(DRAGON_MARKERS) -> EncounterFamily.DRAGONS_ROAR
            else -> {
                // No marker matched: pick a stable family from the text's hash.
                val families = EncounterFamily.entries
                // The index is the value from unsignedByte on the hash, taken modulo the entry
                // count. Adding, removing or reordering EncounterFamily entries changes which
                // family unmatched text receives.
                families[unsignedByte(sha256(value), 0) % families.size]
            }
        }
    }

    /**
     * A plain substring test, so short markers such as "cat" or "sea" also match inside longer,
     * unrelated words.
     */
    private fun String.containsAny(markers: List<String>): Boolean = markers.any { contains(it) }

    /**
     * Markers must stay lowercase, since they are compared against the lowercased input and
     * uppercase ones would never match.
     */
    private val VIRUS_BUSTER_MARKERS = listOf(
        "angel", "holy", "seraphi", "ophani", "magnadramon", "omni", "omegamon", "alphamon",
        "gallant", "dukemon", "jesmon", "gankoo", "crania", "dynas", "examon", "ulforce",
        "kentauros", "sleipmon", "leopardmon", "duftmon",
    )
    private val NIGHTMARE_MARKERS = listOf(
        "devimon", "demon", "daemon", "vamp", "myotis", "beelze", "belial", "lucemon", "skull",
        "ghost", "bakemon", "phantomon", "piedmon", "impmon", "witch", "wizard", "candlemon",
        "dark", "evil",
    )
    private val METAL_MARKERS = listOf(
        "metal", "machine", "mecha", "cyber", "guardromon", "andromon", "hagurumon", "clockmon",
        "tankmon", "mechanorimon", "boltmon", "hiandromon", "nanomon",
    )
    private val DEEP_SAVER_MARKERS = listOf(
        "marine", "sea", "aqua", "fish", "whamon", "seadramon", "shellmon", "gesomon", "octomon",
        "dolphmon", "ebidramon", "crabmon", "coelamon", "betamon", "gomamon", "ikkakumon",
        "zudomon", "plesiomon", "leviamon", "mermaimon",
    )
    private val WIND_MARKERS = listOf(
        "bird", "wing", "hawk", "falco", "biyomon", "garudamon", "phoenixmon", "aero", "aquilamon",
        "silphymon", "peckmon", "ravemon", "valdurmon", "kiwimon",
    )
    private val JUNGLE_MARKERS = listOf(
        "insect", "plant", "kabuteri", "kuwaga", "tentomon", "palmon", "togemon", "lilymon",
        "rosemon", "woodmon", "vegiemon", "floramon", "kunemon", "wormmon", "stingmon", "lotusmon",
        "bloomlord", "herculeskabuterimon",
    )
    private val NATURE_MARKERS = listOf(
        "beast", "animal", "garuru", "gabumon", "leomon", "elecmon", "terriermon", "lopmon",
        "renamon", "bearmon", "monzaemon", "gaomon", "liollmon", "labramon", "sangloupmon", "wolf",
        "lion", "rabbit", "fox", "cat", "dog",
    )
    private val DRAGON_MARKERS = listOf(
        "dragon", "dramon", "greymon", "agumon", "guilmon", "veemon", "tyrannomon", "dracomon",
        "dinosaur", "dino", "monochromon", "triceramon", "coredramon", "exveemon",
    )
}
