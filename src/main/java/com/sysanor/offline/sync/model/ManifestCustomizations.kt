package com.sysanor.offline.sync.model

/**
 * When absent, sysanor and tamer default to null and inventory to empty.
 */
data class ManifestCustomizations(
    val sysanor: SysanorCustomization? = null,
    val tamer: TamerProfilePayload? = null,
    val inventory: List<InventoryItemPayload> = emptyList(),
)
