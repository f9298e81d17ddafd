/*
 * True for inventory items with a quantity above zero; zero or negative counts fail.
 */
package com.sysanor.offline.ui

private val HasQuantityPredicate: (InventoryItemUi) -> Boolean = { it.quantity > 0 }
