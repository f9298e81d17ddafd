/*
 * Holds one immutable snapshot of a partner creature's care, growth, battle, lifecycle and
 * personality values, with defaults for a freshly started partner. Three flags are derived from
 * the stored fields each time they are read rather than being stored themselves. As a data class,
 * changes are made by copying with new values, and equality compares every constructor field.
 */
package com.sysanor.offline.domain.model

/**
 * Most stat defaults sit in a 0–100 style range, but nothing here clamps values, so callers must
 * keep them in bounds; personalityQuirksJson starts as the text of an empty JSON array.
 */
data class PartnerState(
    val id: Long = 1,
    val speciesSlug: String = "koromon",
    val nickname: String = "",
    val stage: GrowthStage = GrowthStage.IN_TRAINING,
    val ageMinutes: Long = 0,
    val hunger: Int = 20,
    val energy: Int = 90,
    val happiness: Int = 50,
    val discipline: Int = 50,
    val virus: Int = 0,
    val careMistakes: Int = 0,
    val isAsleep: Boolean = false,
    val weightGrams: Int = 300,
    val hp: Int = 100,
    val mp: Int = 100,
    val offense: Int = 10,
    val defense: Int = 10,
    val speed: Int = 10,
    val brains: Int = 10,
    val stepProgress: Int = 0,
    val totalSteps: Long = 0,
    val bond: Int = 0,
    val sick: Int = 0,
    val level: Int = 1,
    val xp: Int = 0,
    val battlesWon: Int = 0,
    val battlesLost: Int = 0,
    val trainingSessions: Int = 0,
    val overfeedCount: Int = 0,
    val techniqueCount: Int = 0,
    val effort: Int = 0,
    val trophies: Int = 0,
    val battle100Plus: Int = 0,
    val hasXAntibody: Boolean = false,
    val wasteCount: Int = 0,
    val lightsOn: Boolean = true,
    val scheduledSleep: Boolean = false,
    val manualSleepLocked: Boolean = false,
    val careCallReason: String = "",
    val careCallStartedAtEpochMs: Long = 0,
    val careCallMissed: Boolean = false,
    val lastLifecycleEvent: String = "",
    val lastLifecycleFromSpeciesSlug: String = "",
    val lastLifecycleAtEpochMs: Long = 0,
    val lastLifecycleAcknowledgedAtEpochMs: Long = 0,
    val lifecyclePlanKey: String = "",
    val lifecyclePlanStatus: String = "",
    val lifecycleType: String = "",
    val lifecycleDueAtEpochMs: Long = 0,
    val lifecycleTargetSpeciesSlug: String = "",
    val lifecycleTargetName: String = "",
    val lastLifecycleKey: String = "",
    val lastLifecycleTamerXp: Int = 0,
    val personalityKey: String = "",
    val personalityLabel: String = "",
    val personalityExpressionLabel: String = "",
    val personalityCharacteristic: String = "",
    val personalityVoiceLabel: String = "",
    val personalityCatchphrase: String = "",
    val personalityCurrentPhrase: String = "",
    val personalityFavoriteActivity: String = "",
    val personalityFavoriteFood: String = "",
    val personalityDislikedFood: String = "",
    val personalityPassiveLabel: String = "",
    val personalityPassiveDescription: String = "",
    val personalityFavoredStat: String = "",
    val personalityQuirksJson: String = "[]",
) {
    // Uses "at or below zero" so that damage taking hp negative still counts as dead, e.g. hp -5
    // gives true.
    val isDead: Boolean get() = hp <= 0
    // Whitespace-only reasons count as no care call.
    val hasActiveCareCall: Boolean get() = careCallReason.isNotBlank()
    // Needs both a non-blank event and a strictly later timestamp; event at 5000 with
    // acknowledgement at 5000 is seen, at 4000 unseen.
    val hasUnseenLifecycleEvent: Boolean
        get() = lastLifecycleEvent.isNotBlank() && lastLifecycleAtEpochMs > lastLifecycleAcknowledgedAtEpochMs
}
