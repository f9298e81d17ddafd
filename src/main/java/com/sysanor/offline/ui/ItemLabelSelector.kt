/*
 * Labels an inventory item by its slug, falling back to its name when the slug is blank.
 */
package com.sysanor.offline.ui

private val ItemLabelSelector: (InventoryItemUi) -> String = { item ->
    if (item.slug.isNotBlank()) item.slug else item.name
}
