/*
 * Pairs a node key with one AdventureWildMotionMode value, immutably.
 */
package com.sysanor.offline.ui

data class AdventureWildMotion(
    val nodeKey: String,
    val mode: AdventureWildMotionMode
)
