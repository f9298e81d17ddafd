package com.sysanor.offline.ui

import com.sysanor.offline.domain.model.EncounterResult
import com.sysanor.offline.domain.model.PartnerState

/**
 * Every property has a default, so SysanorUiState() is a complete starting state: setup at
 * NEEDS_QR_SCAN, lease "UNBOUND", tamer level 1, and null meaning nothing is pending or active.
 * Data-class equality covers every property, so bumping transientSpriteAnimationNonce makes a new
 * state unequal to the last one even when transientSpriteAnimation names the same animation again.
 */
data class SysanorUiState(
    val partner: PartnerState = PartnerState(),
    val bits: Int = 0,
    val xp: Int = 0,
    val tamerDisplayName: String = "",
    val tamerTrustTier: String = "",
    val tamerLevel: Int = 1,
    val tamerXp: Int = 0,
    val tamerLoadedPartners: List<TamerPartnerUi> = emptyList(),
    val jogress: JogressUiState = JogressUiState(),
    val inventoryItems: List<InventoryItemUi> = emptyList(),
    val inventoryTotalCount: Int = 0,
    val incomingChallenges: List<IncomingChallengeUi> = emptyList(),
    val battleChallengesLoading: Boolean = false,
    val battleChallengeStatus: String = "",
    val localLinkCode: String = "",
    val localLinkStatus: String = "",
    val lanLinkCode: String = "",
    val lanLinkStatus: String = "",
    val lanLinkBusy: Boolean = false,
    val nearbyStatus: String = "",
    val nearbyBusy: Boolean = false,
    val nearbyPeers: List<NearbyPeerUi> = emptyList(),
    val nearbyAuthentication: NearbyAuthenticationUi? = null,
    val nearbyBattle: NearbyBattleUi? = null,
    val lastEncounter: EncounterResult? = null,
    val digivolutionClock: DigivolutionClockUi = DigivolutionClockUi(),
    val adventure: AdventureUiState = AdventureUiState(),
    val eventLog: List<String> = emptyList(),
    val activeAccountId: String = "",
    val leaseId: String? = null,
    val webLocked: Boolean = false,
    val pendingActions: Int = 0,
    val ackedActions: Long = 0,
    val leaseStatus: String = "UNBOUND",
    val syncStatus: String = "",
    val syncing: Boolean = false,
    val theme: SysanorThemeUi = SysanorThemeUi(),
    val setupPhase: MobileSetupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
    val setupMessage: String = "",
    val setupPendingAssets: Int = 0,
    val setupSnapshotId: String? = null,
    val partnerSpriteFrames: List<PartnerSpriteFrameUi> = emptyList(),
    val transientSpriteAnimation: String? = null,
    val transientSpriteAnimationNonce: Long = 0,
    val pendingConsumption: ItemConsumptionUi? = null,
    val pendingLifecycleCeremony: LifecycleCeremonyUi? = null,
)
