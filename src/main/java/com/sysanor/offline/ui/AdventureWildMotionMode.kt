/*
 * Five motion states: idle, wandering, fleeing, chasing and returning.
 */
package com.sysanor.offline.ui

enum class AdventureWildMotionMode {
    IDLE,
    WANDERING,
    FLEEING,
    CHASING,
    RETURNING
}
