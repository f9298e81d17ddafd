/*
 * Immutable UI record of one item use; data class equality covers every field, so two uses of the
 * same item differ only by nonce.
 */
package com.sysanor.offline.ui

data class ItemConsumptionUi(
    val nonce: Long,
    val itemSlug: String,
    val itemName: String,
    val category: String,
    val spriteRelativePath: String = "",
    val spriteSha256: String = ""
)
