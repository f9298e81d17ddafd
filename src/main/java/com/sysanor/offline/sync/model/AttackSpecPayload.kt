/*
 * Flat data record for one attack; power, mpCost and accuracy are Ints, while element and
 * usableStage are plain strings.
 */
package com.sysanor.offline.sync.model

data class AttackSpecPayload(
    val id: String,
    val attackSlug: String,
    val ownerSlug: String,
    val name: String,
    val element: String,
    val power: Int,
    val mpCost: Int,
    val accuracy: Int,
    val usableStage: String,
    val canLearn: Boolean
)
