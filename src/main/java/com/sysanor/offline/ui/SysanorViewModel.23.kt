package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.AdventureWildSpawn
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max

// This file is one excerpt of the SysanorViewModel class. It holds the part that rebuilds
// the adventure section of the UI state from a saved adventure progress record.
//
// Members declared in other parts of the class and used here:
//   private fun parseFamilyCodes(raw: String): List<String>
//   private fun parseStringSet(raw: String): Set<String>
//   private fun parseAdventureChoices(raw: String): List<AdventureNodeChoice>
//   private fun adventureRunNodeKey(floor: Int, nodeKey: String): String
//   private fun newAdventureRunSeed(accountId: String, previousTimestamp: Long): String
//   private fun adventureDifficultyBonus(progress: AdventureProgressEntity): Int
//   suspend fun adventureFramesForSpecies(s: String): List<PartnerSpriteFrameUi>
//   private fun localizedFamilyName(family: EncounterFamily): String
//   private fun localizedBiomeName(family: EncounterFamily): String
//   private fun localizedAdventureChoice(choice: AdventureNodeChoice): AdventureChoiceUi
//   private fun localizedRelic(relic: String): String
class SysanorViewModel : ViewModel() {
    private val seededEncounterEngine = SeededEncounterEngine()
    private val roguelikeAdventureEngine = RoguelikeAdventureEngine()

    private val _ui = MutableStateFlow(SysanorUiState())
    val ui: StateFlow<SysanorUiState> = _ui

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { SysanorViewModel() }
        }
    }

    private suspend fun refreshAdventureUi(progress: AdventureProgressEntity) {
        // An unknown route code falls back to DRAGONS_ROAR instead of failing the refresh.
        val family = EncounterFamily.fromCodeOrName(progress.routeCode) ?: EncounterFamily.DRAGONS_ROAR
        val specDao = AppContainer.database.digimonSpecDao()
        val specs = specDao.all()
        // A blank seed means no encounter is pending. A preview that throws is also treated as
        // none, so the pending enemy fields become empty and the difficulty becomes 0.
        val preview = if (progress.pendingSeed.isBlank()) {
            null
        } else {
            runCatching {
                seededEncounterEngine.preview(progress.pendingSeed, _ui.value.partner.stage, specs, trigger = "adventure")
            }.getOrNull()
        }

        // Stored runs without a seed get a fresh one built from the account id and the last update
        // time, so the map can still be generated.
        val runSeed = progress.runSeed.ifBlank { newAdventureRunSeed(progress.accountId, progress.updatedAtEpochMs) }
        val map = roguelikeAdventureEngine.generate(runSeed, family.code, progress.floor, progress.maxFloor)
        val currentKey = RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY)
        // The saved coordinates are used only if they land on a road tile of the regenerated map.
        // Otherwise the party is placed on the map's start node.
        val currentNodeKey = if (map.byKey[currentKey]?.road == true) currentKey else map.startKey
        val resolved = parseStringSet(progress.resolvedNodesJson)

        val currentUi = _ui.value
        val loadedPartners = currentUi.tamerLoadedPartners
        // The leader profile is matched by id first, then by species slug ignoring case, then by
        // the first loaded partner. It is null only when no partners are loaded.
        val leaderProfile = loadedPartners.firstOrNull { partner -> partner.id == currentUi.partner.id }
            ?: loadedPartners.firstOrNull { partner -> partner.speciesSlug.equals(currentUi.partner.speciesSlug, ignoreCase = true) }
            ?: loadedPartners.firstOrNull()
        // The nickname comes first, then the species name, then the slug with hyphens turned into
        // spaces and the first letter capitalised. For example, "agu-mon" becomes "Agu mon".
        val leaderName = currentUi.partner.nickname.ifBlank {
            leaderProfile?.speciesName?.ifBlank { currentUi.partner.speciesSlug.replace('-', ' ').replaceFirstChar { it.uppercase() } }
                ?: currentUi.partner.speciesSlug.replace('-', ' ').replaceFirstChar { it.uppercase() }
        }
        // If no adventure frames exist for the species, the partner's regular sprite frames are
        // used.
        val partySprites = adventureFramesForSpecies(currentUi.partner.speciesSlug).ifEmpty { currentUi.partnerSpriteFrames }
        val partyMembers = mutableListOf(
            AdventurePartyMemberUi(
                partnerId = currentUi.partner.id,
                speciesSlug = currentUi.partner.speciesSlug,
                label = leaderName,
                role = "leader",
                frames = partySprites
            )
        )
        // At most one follower is shown: the first loaded partner that is not the leader profile.
        loadedPartners
            .filterNot { profile -> leaderProfile != null && profile.id == leaderProfile.id }
            .firstOrNull()
            ?.let { follower ->
                val followerSprites = adventureFramesForSpecies(follower.speciesSlug)
                partyMembers += AdventurePartyMemberUi(
                    partnerId = follower.id,
                    speciesSlug = follower.speciesSlug,
                    label = follower.nickname.ifBlank { follower.speciesName.ifBlank { follower.speciesSlug.replace('-', ' ') } },
                    role = "follower",
                    frames = followerSprites
                )
            }
        // Resolved nodes are stored per floor, so a wild is hidden only when its origin node was
        // resolved on this same floor.
        val roamingWilds = roguelikeAdventureEngine
            .roamingWilds(map, progress.runSeed, family.code, progress.threat)
            .filterNot { spawn -> resolved.contains(adventureRunNodeKey(progress.floor, spawn.originKey)) }
            .map { spawn: AdventureWildSpawn ->
                val spawnPreview = runCatching {
                    // When a spawn preview fails, the wild is still listed, but with an empty slug
                    // and label.
                    seededEncounterEngine.preview(spawn.encounterSeed, _ui.value.partner.stage, specs, trigger = "adventure")
                }.getOrNull()
                val slug = spawnPreview?.enemySlug.orEmpty()
                // Aggressive wilds always get an aggro radius of at least 3. For example, a radius
                // of 1 becomes 3, while 5 stays 5.
                val temperament = spawn.temperament.name
                AdventureWildUi(
                    id = spawn.id,
                    originKey = spawn.originKey,
                    speciesSlug = slug,
                    label = spawnPreview?.enemyName?.ifBlank { slug.replace('-', ' ').replaceFirstChar { it.uppercase() } } ?: slug.replace('-', ' ').replaceFirstChar { it.uppercase() },
                    temperament = temperament,
                    aggroRadius = when (temperament) {
                        "AGGRESSIVE" -> max(3, spawn.aggroRadius)
                        else -> spawn.aggroRadius
                    },
                    roamRadius = spawn.roamRadius,
                    moveEveryTicks = spawn.moveEveryTicks,
                    boss = spawn.isBoss,
                    frames = adventureFramesForSpecies(slug)
                )
            }
        // Stored choices win. They are regenerated only for a pending node with no encounter seed,
        // because a node with a seed is a fight and has no choices.
        val pendingChoices = parseAdventureChoices(progress.pendingChoicesJson).ifEmpty {
            if (progress.pendingNodeType.isNotBlank() && progress.pendingSeed.isBlank()) {
                roguelikeAdventureEngine.choicesFor(progress.pendingNodeType, progress.floor, progress.maxFloor)
            } else {
                emptyList()
            }
        }
        // This re-reads _ui.value instead of using currentUi, so fields changed during the
        // suspending calls above are kept. Only the adventure section is replaced.
        _ui.value = _ui.value.copy(
            adventure = AdventureUiState(
                enabled = progress.enabled,
                routeCode = family.code,
                routeName = localizedFamilyName(family),
                steps = progress.adventureSteps,
                nextEncounterAt = progress.nextEncounterAt,
                encounterCount = progress.encounterCount,
                victoryCount = progress.victoryCount,
                streak = progress.streak,
                pendingSeed = progress.pendingSeed,
                pendingEnemySlug = preview?.enemySlug.orEmpty(),
                pendingEnemyName = preview?.enemyName.orEmpty(),
                pendingFamily = preview?.descriptor?.family?.let(::localizedFamilyName).orEmpty(),
                pendingDifficulty = preview?.descriptor?.difficulty?.plus(adventureDifficultyBonus(progress))?.coerceIn(1, 8) ?: 0,
                discoveredFamilies = parseFamilyCodes(progress.discoveredFamiliesJson)
                    .mapNotNull { code -> EncounterFamily.fromCodeOrName(code)?.let(::localizedFamilyName) },
                mapSeedHash = map.seedHash,
                runStatus = progress.runStatus,
                biome = localizedBiomeName(family),
                floor = progress.floor,
                maxFloor = progress.maxFloor,
                supplies = progress.supplies,
                threat = progress.threat,
                dataShards = progress.dataShards,
                securityKeys = progress.securityKeys,
                pvpScore = progress.score,
                movementEnergy = progress.movementEnergy,
                nodeKey = currentNodeKey,
                pendingNodeKey = progress.pendingNodeKey,
                pendingNodeType = progress.pendingNodeType,
                choices = pendingChoices.map(::localizedAdventureChoice),
                relics = parseStringSet(progress.relicsJson).map(::localizedRelic),
                mapWidth = map.width,
                mapHeight = map.height,
                tiles = map.tiles.map { tile ->
                    val rx = adventureRunNodeKey(progress.floor, tile.key)
                    // The current tile counts as visited even before it is resolved. Only resolved
                    // tiles count as cleared.
                    AdventureTileUi(
                        key = tile.key,
                        x = tile.x,
                        y = tile.y,
                        z = tile.z,
                        road = tile.road,
                        connections = tile.connections,
                        eventType = tile.eventType,
                        prop = tile.prop,
                        current = tile.key == currentNodeKey,
                        visited = resolved.contains(rx) || tile.key == currentNodeKey,
                        cleared = resolved.contains(rx)
                    )
                },
                roamingWilds = roamingWilds,
                adventureParty = partyMembers
            )
        )
    }

}
