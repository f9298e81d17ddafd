/*
 * Carries one inventory entry's quantity, stack limit, price and sprite path and hash, with its
 * raw JSON.
 */
package com.sysanor.offline.sync.model

/**
 * itemId may be null, but itemSlug has no default.
 */
data class InventoryItemPayload(
    val itemId: Long? = null,
    val itemSlug: String,
    val name: String,
    val category: String,
    val itemType: String,
    val quantity: Int,
    val stackMax: Int,
    val price: Int,
    val spriteRelativePath: String = "",
    val spriteSha256: String = "",
    val rawPayloadJson: String = "{}",
)
