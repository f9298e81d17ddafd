/*
 * Formats one encounter loot entry as its name, " x", then its quantity; for example, name Potion
 * and quantity 2 give "Potion x2".
 */
package com.sysanor.offline.ui

import com.sysanor.offline.domain.model.EncounterLoot

private object LootSummary : (EncounterLoot) -> CharSequence {
    override fun invoke(it: EncounterLoot): CharSequence {
        return "${it.name} x${it.quantity}"
    }
}
