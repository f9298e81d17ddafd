/*
 * Enumerates eleven fixed actions covering feeding, cleaning, four trainings, discipline, sleep
 * and battle.
 */
package com.sysanor.offline.domain.model

enum class CareAction {
    FEED,
    CLEAN,
    TRAIN_OFFENSE,
    TRAIN_DEFENSE,
    TRAIN_SPEED,
    TRAIN_BRAINS,
    PRAISE,
    SCOLD,
    SLEEP,
    WAKE,
    BATTLE
}
