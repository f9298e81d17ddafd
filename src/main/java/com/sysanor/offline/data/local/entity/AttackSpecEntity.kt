package com.sysanor.offline.data.local.entity

/**
 * Value equality spans every field, so specs sharing attackSlug but differing in any stat are
 * unequal.
 */
data class AttackSpecEntity(
    val id: String,
    val attackSlug: String,
    val ownerSlug: String,
    val name: String,
    val element: String,
    val power: Int,
    val mpCost: Int,
    val accuracy: Int,
    val usableStage: String,
    val canLearn: Boolean,
)
