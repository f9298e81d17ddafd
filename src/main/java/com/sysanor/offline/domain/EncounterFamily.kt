/*
 * Lists the encounter families, each with a short code and a display name. It also resolves
 * free-form text to a family by code, constant name or normalized display name.
 */
package com.sysanor.offline.domain

import java.util.Locale

enum class EncounterFamily(val code: String, val displayName: String) {
    DRAGONS_ROAR("DR", "Dragon's Roar"),
    NATURE_SPIRITS("NS", "Nature Spirits"),
    DEEP_SAVERS("DS", "Deep Savers"),
    WIND_GUARDIANS("WG", "Wind Guardians"),
    METAL_EMPIRE("ME", "Metal Empire"),
    NIGHTMARE_SOLDIERS("NMS", "Nightmare Soldiers"),
    JUNGLE_TROOPERS("JT", "Jungle Troopers"),
    VIRUS_BUSTERS("VB", "Virus Busters");

    companion object {
        fun fromCodeOrName(value: String): EncounterFamily? {
            // Example: " Dragon's Roar " is trimmed, uppercased, stripped of the apostrophe, and
            // has its space turned to an underscore, giving DRAGONS_ROAR, which matches the
            // constant name. Input matching nothing returns null.
            val normalized = value
                .trim()
                .uppercase(Locale.US)
                .replace("'", "")
                .replace(Regex("[^A-Z0-9]+"), "_")
                .trim('_')

            return entries.firstOrNull { family ->
                family.code == normalized ||
                    family.name == normalized ||
                    family.displayName.uppercase(Locale.US).replace("'", "").replace(Regex("[^A-Z0-9]+"), "_") == normalized
            }
        }
    }
}
