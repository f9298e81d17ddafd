/*
 * Rebuilds local partner state from a server payload, taking nearly every field from the server
 * after trimming, lowercasing or clamping it. Local values are kept only for a blank species or
 * nickname or a missing or non-positive id. Lifecycle-event fields change only when the server
 * sends a new event key. Care-call timing depends on whether the server's reason differs from the
 * local one.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.VpetRules
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.sync.model.TamerPartnerPayload
import kotlin.math.max

internal object CanonicalPartnerMerger {
    /**
     * The clock and the stage parser are parameters so callers can fix them; the defaults read the
     * system clock and build a new resolver on each call.
     */
    fun merge(
        current: PartnerState,
        server: TamerPartnerPayload,
        spec: DigimonSpecEntity?,
        nowEpochMs: Long = System.currentTimeMillis(),
        resolver: OfflineDigivolutionResolver = OfflineDigivolutionResolver()
    ): PartnerState {
        // A blank server species keeps the local slug instead of emptying it.
        val serverSpeciesSlug = server.speciesSlug
            .trim()
            .lowercase()
            .ifBlank { current.speciesSlug }
        val serverCareCallReason = server.careCallReason.trim().lowercase()
        // The server reason is compared after trimming and lowercasing, the same form this merge
        // stores.
        val careCallReasonChanged = current.careCallReason != serverCareCallReason
        val serverLifecycleEventKey = server.lifecycleEventKey.trim()
        // An event counts as fresh only when its key is non-blank and differs from the last
        // applied key, so a repeated sync does not replay a hatch or digivolution.
        val receivesFreshLifecycleEvent = serverLifecycleEventKey.isNotBlank() &&
            serverLifecycleEventKey != current.lastLifecycleKey
        // A null or non-positive server timestamp falls back to the merge time, so 0 becomes
        // nowEpochMs.
        val serverLifecycleAt = server.lifecycleEventAtEpochMs
            ?.takeIf { it > 0L }
            ?: nowEpochMs
        // Needs are clamped to 0..100 and step progress to 0..1000, and level is at least 1;
        // combat stats are raised to the spec's base, or 1 without a spec, so server offense 0
        // with base 12 gives 12.
        return current.copy(
            // Only a positive server ID replaces the local one.
            id = server.id?.takeIf { it > 0L } ?: current.id,
            speciesSlug = serverSpeciesSlug,
            nickname = server.nickname.trim().ifBlank { current.nickname },
            stage = resolver.parseGrowthStage(server.stage, spec?.stage ?: current.stage.name),
            ageMinutes = server.digivolutionClockMinutes.coerceAtLeast(0),
            hunger = server.hunger.coerceIn(0, 100),
            energy = server.energy.coerceIn(0, 100),
            happiness = server.happiness.coerceIn(0, 100),
            discipline = server.discipline.coerceIn(0, 100),
            virus = server.virus.coerceIn(0, 100),
            careMistakes = server.careMistakes.coerceAtLeast(0),
            isAsleep = server.isAsleep,
            weightGrams = server.weightGrams.coerceAtLeast(0),
            hp = server.hp.coerceAtLeast(0),
            mp = server.mp.coerceAtLeast(0),
            offense = max(spec?.baseOffense ?: 1, server.offense),
            defense = max(spec?.baseDefense ?: 1, server.defense),
            speed = max(spec?.baseSpeed ?: 1, server.speed),
            brains = max(spec?.baseBrains ?: 1, server.brains),
            stepProgress = server.stepProgress.coerceIn(0, 1000),
            totalSteps = server.totalSteps.coerceAtLeast(0L),
            bond = server.bond.coerceIn(0, 100),
            sick = server.sick.coerceIn(0, 100),
            level = server.level.coerceAtLeast(1),
            xp = server.xp.coerceAtLeast(0),
            battlesWon = server.battlesWon.coerceAtLeast(0),
            battlesLost = server.battlesLost.coerceAtLeast(0),
            trainingSessions = server.trainingSessions.coerceAtLeast(0),
            overfeedCount = server.overfeedCount.coerceAtLeast(0),
            techniqueCount = server.techniqueCount.coerceAtLeast(0),
            effort = server.effort.coerceAtLeast(0),
            trophies = server.trophies.coerceAtLeast(0),
            battle100Plus = server.battle100Plus.coerceAtLeast(0),
            hasXAntibody = server.hasXAntibody,
            wasteCount = server.wasteCount.coerceIn(0, VpetRules.MAX_WASTE),
            lightsOn = server.lightsOn,
            scheduledSleep = server.scheduledSleep,
            careCallReason = serverCareCallReason,
            careCallStartedAtEpochMs = when {
                // No server reason means no active call, so the start time is zeroed.
                serverCareCallReason.isBlank() -> 0L
                // A changed reason restarts the timer and clears the missed flag; an unchanged
                // reason keeps both.
                careCallReasonChanged -> nowEpochMs
                else -> current.careCallStartedAtEpochMs
            },
            careCallMissed = if (careCallReasonChanged) false else current.careCallMissed,
            lastLifecycleEvent = if (receivesFreshLifecycleEvent) {
                server.lifecycleEventType.trim().lowercase().ifBlank {
                    // Without an event type, the kind is inferred from the pre-merge stage, with a
                    // DIGITAMA partner taken to have hatched.
                    if (current.stage == GrowthStage.DIGITAMA) "hatch" else "digivolution"
                }
            } else {
                current.lastLifecycleEvent
            },
            lastLifecycleFromSpeciesSlug = if (receivesFreshLifecycleEvent) {
                // A blank origin falls back to the species held before this merge.
                server.lifecycleEventFromSpeciesSlug.trim().lowercase().ifBlank { current.speciesSlug }
            } else {
                current.lastLifecycleFromSpeciesSlug
            },
            lastLifecycleAtEpochMs = if (receivesFreshLifecycleEvent) serverLifecycleAt else current.lastLifecycleAtEpochMs,
            lifecyclePlanKey = server.lifecyclePlanKey.trim(),
            lifecyclePlanStatus = server.lifecyclePlanStatus.trim().lowercase(),
            lifecycleType = server.lifecycleType.trim().lowercase(),
            lifecycleDueAtEpochMs = server.lifecycleDueAtEpochMs?.coerceAtLeast(0L) ?: 0L,
            lifecycleTargetSpeciesSlug = server.lifecycleTargetSpeciesSlug.trim().lowercase(),
            lifecycleTargetName = server.lifecycleTargetName.trim(),
            lastLifecycleKey = if (receivesFreshLifecycleEvent) serverLifecycleEventKey else current.lastLifecycleKey,
            lastLifecycleTamerXp = if (receivesFreshLifecycleEvent) {
                server.lifecycleEventTamerXp.coerceAtLeast(0)
            } else {
                current.lastLifecycleTamerXp
            },
            personalityKey = server.personalityKey.trim(),
            personalityLabel = server.personalityLabel.trim(),
            personalityExpressionLabel = server.personalityExpressionLabel.trim(),
            personalityCharacteristic = server.personalityCharacteristic.trim(),
            personalityVoiceLabel = server.personalityVoiceLabel.trim(),
            personalityCatchphrase = server.personalityCatchphrase.trim(),
            personalityCurrentPhrase = server.personalityCurrentPhrase.trim(),
            personalityFavoriteActivity = server.personalityFavoriteActivity.trim(),
            personalityFavoriteFood = server.personalityFavoriteFood.trim(),
            personalityDislikedFood = server.personalityDislikedFood.trim(),
            personalityPassiveLabel = server.personalityPassiveLabel.trim(),
            personalityPassiveDescription = server.personalityPassiveDescription.trim(),
            personalityFavoredStat = server.personalityFavoredStat.trim(),
            personalityQuirksJson = server.personalityQuirksJson.ifBlank { "[]" }
        )
    }
}
