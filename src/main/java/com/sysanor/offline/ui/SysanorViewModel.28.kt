package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.model.GrowthStage
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow

class SysanorViewModel : ViewModel() {
    private val _ui = MutableStateFlow(SysanorUiState())
    private lateinit var digivolutionResolver: OfflineDigivolutionResolver
    private lateinit var strings: AndroidStringResolver
    private var loadedSpriteSpeciesSlug: String = ""
    /**
     * Keyed by the trimmed, lowercased slug. It lives as long as the view model and is emptied
     * only by a forced refresh.
     */
    private val adventureSpriteFrameCache = mutableMapOf<String, List<PartnerSpriteFrameUi>>()

    private suspend fun hydratePrimaryPartnerFromProfile(accountId: String) {
        val safeAccount = accountId.trim()
        if (safeAccount.isBlank()) return
        val profile = AppContainer.assetSyncCoordinator.tamerProfileForAccount(safeAccount) ?: return
        // Only the first loaded partner is treated as primary. With no profile or no partners, the
        // state is left untouched.
        val serverPartner = profile.toLoadedPartnersUi().firstOrNull() ?: return

        val current = _ui.value.partner
        val dao = AppContainer.database.digimonSpecDao()
        // The slug is lowercased for the lookup. When no spec is found, the stage fallback is the
        // current stage name and the stat floors are the current stats.
        val spec = dao.bySlug(serverPartner.speciesSlug.lowercase())
        val server = serverPartner
        // Server values win but are clamped. The id, species slug and nickname keep the current
        // value when the server sends 0 or blank. Combat stats never drop below the species base:
        // server offense 3 with base 5 gives 5.
        val merged = current.copy(
            id = if (server.id > 0L) server.id else current.id,
            speciesSlug = server.speciesSlug.ifBlank { current.speciesSlug },
            stage = parseGrowthStage(server.stage, spec?.stage ?: current.stage.name),
            nickname = server.nickname.ifBlank { current.nickname },
            digivolutionClockMinutes = server.digivolutionClockMinutes.coerceAtLeast(0L),
            lifecyclePlanKey = server.lifecyclePlanKey,
            lifecyclePlanStatus = server.lifecyclePlanStatus,
            lifecycleType = server.lifecycleType,
            lifecycleDueAtEpochMs = server.lifecycleDueAtEpochMs,
            lifecycleTargetSpeciesSlug = server.lifecycleTargetSpeciesSlug,
            lifecycleTargetName = server.lifecycleTargetName,
            hunger = server.hunger.coerceIn(0, 100),
            energy = server.energy.coerceIn(0, 100),
            happiness = server.happiness.coerceIn(0, 100),
            discipline = server.discipline.coerceIn(0, 100),
            virus = server.virus.coerceIn(0, 100),
            bond = server.bond.coerceIn(0, 100),
            careMistakes = max(0, server.careMistakes),
            sick = server.sick.coerceIn(0, 100),
            level = max(1, server.level),
            xp = max(0, server.xp),
            battlesWon = max(0, server.battlesWon),
            battlesLost = max(0, server.battlesLost),
            trainingSessions = max(0, server.trainingSessions),
            overfeedCount = max(0, server.overfeedCount),
            techniqueCount = max(0, server.techniqueCount),
            effort = max(0, server.effort),
            trophies = max(0, server.trophies),
            battle100Plus = max(0, server.battle100Plus),
            hasXAntibody = server.hasXAntibody,
            wasteCount = server.wasteCount.coerceIn(0, 8),
            lightsOn = server.lightsOn,
            scheduledSleep = server.scheduledSleep,
            careCallReason = server.careCallReason,
            // A new care-call reason restarts the call timer; the same reason keeps its start time
            careCallStartedAtEpochMs = if (server.careCallReason.isBlank()) {
                // A blank reason means no active call, so the start time is zeroed.
                0L
            } else if (current.careCallReason != server.careCallReason) {
                System.currentTimeMillis()
            } else {
                current.careCallStartedAtEpochMs
            },
            careCallMissed = if (current.careCallReason == server.careCallReason) current.careCallMissed else false,
            isAsleep = server.isAsleep,
            weightGrams = max(0, server.weightGrams),
            hp = max(0, server.hp),
            mp = max(0, server.mp),
            offense = max(server.offense, spec?.baseOffense ?: current.offense),
            defense = max(server.defense, spec?.baseDefense ?: current.defense),
            speed = max(server.speed, spec?.baseSpeed ?: current.speed),
            brains = max(server.brains, spec?.baseBrains ?: current.brains),
            stepProgress = server.stepProgress.coerceIn(0, 1000),
            totalSteps = max(0L, server.totalSteps),
            personalityKey = server.personalityKey,
            personalityLabel = server.personalityLabel,
            personalityExpressionLabel = server.personalityExpressionLabel,
            personalityCharacteristic = server.personalityCharacteristic,
            personalityVoiceLabel = server.personalityVoiceLabel,
            personalityCatchphrase = server.personalityCatchphrase,
            personalityCurrentPhrase = server.personalityCurrentPhrase,
            personalityFavoriteActivity = server.personalityFavoriteActivity,
            personalityFavoriteFood = server.personalityFavoriteFood,
            personalityDislikedFood = server.personalityDislikedFood,
            personalityPassiveLabel = server.personalityPassiveLabel,
            personalityPassiveDescription = server.personalityPassiveDescription,
            personalityFavoredStat = server.personalityFavoredStat,
            personalityQuirksJson = server.personalityQuirksJson
        )
        // Save and log only when the merge changed something, so a repeat hydrate with identical
        // server data writes nothing.
        if (merged != current) {
            AppContainer.partnerRepository.save(merged)
            pushLog(
                strings.get(
                    R.string.vm_loaded_synced_partner,
                    merged.speciesSlug
                )
            )
        }
        // Runs whether or not the partner changed, so adventure state is hydrated on every
        // successful profile load.
        hydrateAdventureFromServer(safeAccount, server.adventureJson)
    }


    internal suspend fun adventureFramesForSpecies(speciesSlug: String): List<PartnerSpriteFrameUi> {
        // Blank slugs return an empty list without touching the cache.
        val normalizedSlug = speciesSlug.trim().lowercase()
        if (normalizedSlug.isBlank()) return emptyList()
        // Empty results are cached too, so a species with no frames is not queried again until a
        // forced refresh clears the cache.
        adventureSpriteFrameCache[normalizedSlug]?.let { return it }
        val frames = AppContainer.database.spriteAssetDao()
            .byDigimon(normalizedSlug)
            .map { frame ->
                PartnerSpriteFrameUi(
                    id = frame.id,
                    animationType = frame.animationType,
                    frameKey = frame.frameKey,
                    frameIndex = frame.frameIndex,
                    durationMs = frame.durationMs,
                    isLooping = frame.isLooping,
                    isSilhouette = frame.isSilhouette,
                    relativePath = frame.relativePath,
                    sha256 = frame.sha256
                )
            }
        adventureSpriteFrameCache[normalizedSlug] = frames
        return frames
    }

    private suspend fun refreshPartnerSprites(speciesSlug: String, force: Boolean = false) {
        val normalizedSlug = speciesSlug.trim().lowercase()
        if (force) {
            // Clears every species, not just this one, so all later lookups go back to the
            // database.
            adventureSpriteFrameCache.clear()
        }
        if (normalizedSlug.isBlank()) {
            // Resetting the slug makes the next non-blank species always load.
            loadedSpriteSpeciesSlug = ""
            _ui.value = _ui.value.copy(
                partnerSpriteFrames = emptyList()
            )
            return
        }
        // Skips the reload only when the same species is already showing at least one frame.
        if (!force && normalizedSlug == loadedSpriteSpeciesSlug && _ui.value.partnerSpriteFrames.isNotEmpty()) {
            return
        }

        val frames = adventureFramesForSpecies(normalizedSlug)
        // Recorded even when the frame list is empty.
        loadedSpriteSpeciesSlug = normalizedSlug
        _ui.value = _ui.value.copy(partnerSpriteFrames = frames)
    }

    private fun parseGrowthStage(
        preferred: String,
        fallback: String
    ): GrowthStage {
        return digivolutionResolver.parseGrowthStage(preferred, fallback)
    }

}
