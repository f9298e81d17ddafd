/*
 * Immutable UI entry for an inventory item, holding its quantity and an optional sprite path and
 * hash.
 */
package com.sysanor.offline.ui

data class InventoryItemUi(
    val slug: String,
    val name: String,
    val category: String,
    val quantity: Int,
    val spriteRelativePath: String = "",
    val spriteSha256: String = ""
)
