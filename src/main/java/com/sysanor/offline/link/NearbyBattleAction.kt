/*
 * Lists the battle actions, each with a lowercase wire name and a display label.
 */
package com.sysanor.offline.link

enum class NearbyBattleAction(
    val wireName: String,
    val displayName: String,
) {
    ATTACK(wireName = "attack", displayName = "Attack"),
    GUARD(wireName = "guard", displayName = "Guard"),
    TECHNIQUE(wireName = "technique", displayName = "Technique"),
    CHARGE(wireName = "charge", displayName = "Charge"),
    ;

    companion object {
        /**
         * Trims and lowercases the input before matching, so " Guard " maps to GUARD; an unknown
         * name returns null.
         */
        fun fromWire(raw: String): NearbyBattleAction? = entries.firstOrNull {
            it.wireName == raw.trim().lowercase()
        }
    }
}
