package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.security.PhonePasskeyClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every collaborator has a default, which is what lets Factory construct this with no arguments;
 * callers can still pass their own instances.
 */
class SysanorViewModel(
    private val vpetEngine: VpetEngine = VpetEngine(),
    private val seededEncounterEngine: SeededEncounterEngine = SeededEncounterEngine(),
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine = RoguelikeAdventureEngine(),
    private val digivolutionResolver: OfflineDigivolutionResolver = OfflineDigivolutionResolver(),
    private val lanBattleLink: LanBattleLink = LanBattleLink(),
    private val nearbyBattleLink: NearbyBattleLink = NearbyBattleLink(),
    private val phonePasskeyClient: PhonePasskeyClient = PhonePasskeyClient(),
    private val strings: AndroidStringResolver = object : AndroidStringResolver {}
) : ViewModel() {
    // Only this class writes state; observers get the read-only ui view of the same flow.
    private val _ui = MutableStateFlow(SysanorUiState())
    val ui: StateFlow<SysanorUiState> = _ui
    private var consumptionNonce = 0L
    private var lastTrackedStepsToday: Int? = null
    private var pendingTrackedStepJournal = 0
    private var pairedCredentials: MobilePairingCredentials? = null
    private var automaticSyncJob: Job? = null
    private var lanHostJob: Job? = null
    private var nearbyLogLinesSeen = 0
    private var nearbyOutcomeApplied = false
    private var spriteAnimationJob: Job? = null
    private var loadedSpriteSpeciesSlug: String? = null
    private var adventureEncounterInFlight = false
    private var pendingPortableEncounter: PortableEncounterPayload? = null
    private val adventureSpriteFrameCache = mutableMapOf<String, List<PartnerSpriteFrameUi>>()

    companion object {
        private const val ADVENTURE_STEP_INTERVAL = 500L
        private const val TRACKER_STEP_JOURNAL_THRESHOLD = 50
        // Millisecond periods: 15 s, 1.25 s and 60 s.
        private const val FOREGROUND_VPET_CHECK_MS = 15_000L
        private const val ACTION_SYNC_DEBOUNCE_MS = 1_250L
        private const val FOREGROUND_SYNC_INTERVAL_MS = 60_000L
        // 1,440 minutes is 24 hours.
        private const val MAX_SERVER_TICK_MINUTES = 1_440L
        private val ADVENTURE_RUN_STATUSES = setOf("active", "completed", "extracted")
        // Every battle node type also appears in ADVENTURE_NODE_TYPES.
        private val ADVENTURE_BATTLE_NODE_TYPES = setOf("encounter", "boss", "raid")
        private val ADVENTURE_NODE_TYPES = setOf("encounter", "boss", "raid", "treasure", "hazard", "camp", "shrine", "market", "door", "portal")
        // Ignores modelClass and always returns a SysanorViewModel built from the constructor
        // defaults; the unchecked cast holds only when that class is the one requested.
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SysanorViewModel() as T
        }
    }

}
