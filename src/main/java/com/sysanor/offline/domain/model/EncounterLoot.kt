/*
 * Holds one loot entry: item slug, name, category and quantity.
 */
package com.sysanor.offline.domain.model

data class EncounterLoot(
    val itemSlug: String,
    val name: String,
    val category: String,
    val quantity: Int
)
