/*
 * Drives the phone-side device screens from one MutableStateFlow of SysanorUiState. Public methods
 * check their input, launch work in viewModelScope, and write the partner, adventure progress and
 * action journal through AppContainer. They then publish a copied state and usually a log line.
 * Startup collects the partner, step count, pairing state, nearby events and setup phase, and
 * starts a 15 s VPET clock loop and a 60 s silent sync loop. Local changes become journal actions
 * through appendAction, which refreshes sync metadata and schedules a debounced silent sync once
 * the phone is paired, fully downloaded and READY. Sync results come back through
 * hydratePrimaryPartnerFromProfile and hydrateAdventureFromServer, which merge the server's
 * partner row and roguelike adventure snapshot into the local rows.
 */
package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.domain.AdventureNodeChoice
import com.sysanor.offline.domain.AdventureWildSpawn
import com.sysanor.offline.domain.DigivolutionClock
import com.sysanor.offline.domain.DigivolutionClockSummary
import com.sysanor.offline.domain.EncounterFamily
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.domain.VpetRules
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.EncounterResult
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.link.LanBattleSideOutcome
import com.sysanor.offline.link.LanBattleSnapshot
import com.sysanor.offline.link.NearbyBattleAction
import com.sysanor.offline.link.NearbyBattleEvent
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.link.NearbyBattleRole
import com.sysanor.offline.notifications.SysanorNotificationCenter
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.security.PhonePasskeyClient
import com.sysanor.offline.sync.Hashing
import com.sysanor.offline.tracking.FakeStepTracker
import java.time.LocalTime
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the single UI state for the device screens. Each update rebuilds it through copy on the
 * current value, and every loop runs in viewModelScope, so all of them stop when the ViewModel is
 * cleared.
 *
 * Holds the phone-side device state as one StateFlow. Default dependencies come from AppContainer,
 * so tests can pass their own.
 *
 * Labels are resolved through AndroidStringResolver, so this class gets localized text without
 * holding a Context.
 *
 * Extends ViewModel, so its state survives configuration changes such as screen rotation.
 *
 * Every collaborator has a default, which is what lets Factory construct this with no arguments;
 * callers can still pass their own instances.
 */
class SysanorViewModel(
    private val vpetEngine: VpetEngine = VpetEngine(),
    private val seededEncounterEngine: SeededEncounterEngine = SeededEncounterEngine(),
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine = RoguelikeAdventureEngine(),
    private val digivolutionResolver: OfflineDigivolutionResolver = OfflineDigivolutionResolver(),
    private val lanBattleLink: LanBattleLink = LanBattleLink(),
    private val nearbyBattleLink: NearbyBattleLink = AppContainer.nearbyBattleLink,
    private val phonePasskeyClient: PhonePasskeyClient = PhonePasskeyClient(),
    internal val strings: AndroidStringResolver = AppContainer.stringResolver
) : ViewModel() {
    /**
     * Until the flows below emit, the screen shows these localized placeholder texts.
     */
    // Only this class writes state; observers get the read-only ui view of the same flow.
    internal val _ui = MutableStateFlow(
        SysanorUiState(
            battleChallengeStatus = strings.get(R.string.vm_online_challenges_unloaded),
            nearbyStatus = strings.get(R.string.vm_nearby_ready),
            setupMessage = strings.get(R.string.vm_scan_connect_qr),
            adventure = AdventureUiState(
                routeName = strings.get(R.string.family_dragons_roar),
                biomeName = strings.get(R.string.biome_dragon_highlands),
            ),
        )
    )
    val ui: StateFlow<SysanorUiState> = _ui.asStateFlow()
    /**
     * Counter behind ItemConsumptionUi.nonce. queueConsumption increments it before each queued
     * item, so acknowledgeConsumption can tell an acknowledgement for an older item from one for
     * the item now shown. Example: items 3 and then 4 are queued, and a late ack for 3 leaves item
     * 4 pending.
     */
    private var consumptionNonce = 0L
    /**
     * Internal, so other code in the module can read and set it. This class itself only declares
     * it.
     */
    internal var lastTrackedStepsToday: Int? = null
    /**
     * Tracker steps already applied to the partner and adventure but not yet written as a
     * steps.add journal entry. applyStepDelta flushes it at TRACKER_STEP_JOURNAL_THRESHOLD, and
     * flushTrackedStepJournal empties it before every explicit, download or silent sync.
     */
    private var pendingTrackedStepJournal = 0
    /**
     * In-memory copy of the active pairing. Most entry points read it first and fall back to
     * mobilePairingStore.current(), so it can be null while stored credentials still exist.
     * acceptSecurePhonePairing, bootstrapPairingState, downloads and releases set it, and a
     * successful logout clears it.
     */
    internal var pairedCredentials: MobilePairingCredentials? = null
    /**
     * Pending debounced sync started by scheduleAutomaticSync. Each new schedule cancels the
     * previous job, so a burst of actions leads to one sync after the last of them.
     */
    private var automaticSyncJob: Job? = null
    /**
     * Coroutine of the current LAN host session. While it is active, a second host or a join is
     * refused, and onCleared cancels it.
     */
    private var lanHostJob: Job? = null
    /**
     * Size of the nearby combat log at the last RoundUpdated event. An attack animation plays only
     * when the log has grown past it, and it is reset to 0 when a nearby session is prepared or
     * stops.
     */
    private var nearbyLogLinesSeen = 0
    /**
     * Makes a nearby Completed event change the partner only once per session, even if the link
     * reports completion more than once. prepareNearbyBattle and stopNearbyBattle reset it.
     */
    private var nearbyOutcomeApplied = false
    /**
     * Coroutine that ends the current transient sprite animation. playSpriteAnimation cancels it
     * before starting a new one, so a new animation replaces the old reset timer.
     */
    private var spriteAnimationJob: Job? = null
    /**
     * Normalized species slug whose frames are in partnerSpriteFrames. refreshPartnerSprites
     * compares against it to skip a reload, and a blank slug resets it to empty.
     */
    private var loadedSpriteSpeciesSlug: String = ""
    // Guards against starting a second wild encounter while one is still running.
    private var adventureEncounterInFlight = false
    /**
     * One-slot queue for a portable encounter that arrived before setup reached READY. A newer
     * payload overwrites an unresolved older one, and resolvePendingPortableEncounter empties the
     * slot before it checks expiry.
     */
    private var pendingPortableEncounter: PortableEncounterPayload? = null
    /**
     * Sprite frames per lowercase trimmed species slug, filled by adventureFramesForSpecies. An
     * empty result is cached too, so a species with no frame rows is not queried again until a
     * forced refreshPartnerSprites clears the map.
     */
    private val adventureSpriteFrameCache = mutableMapOf<String, List<PartnerSpriteFrameUi>>()

    /**
     * Each launch below is a separate coroutine. A failure in one of the first three is caught and
     * reported without stopping the others. The later loops either catch their own errors or rely
     * on the callee to handle them.
     */
    init {
        viewModelScope.launch {
            try {
                // collect suspends for as long as the partner flow keeps emitting. The catch below
                // runs only when the flow itself throws, not on each emission.
                AppContainer.partnerRepository.partner.collect(PartnerStateCollector(this@SysanorViewModel))
            } catch (e: Throwable) {
                // Cancellation is rethrown so that clearing the ViewModel ends this coroutine
                // quietly instead of putting the screen into ERROR.
                if (e is CancellationException) throw e
                // A partner-flow failure switches setup to ERROR and shows the throwable's
                // message, or the localized unknown text when the message is null.
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.ERROR,
                    setupMessage = strings.get(
                        R.string.vm_startup_partner_failed,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                )
            }
        }
        viewModelScope.launch {
            try {
                // A step tracker failure is only logged. The setup phase is left alone, so the
                // device stays usable without step counts.
                AppContainer.stepTracker.stepsToday.collect(StepCountCollector(this@SysanorViewModel))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                pushLog(
                    strings.get(
                        R.string.vm_step_tracker_unavailable,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                )
            }
        }
        viewModelScope.launch {
            try {
                // Runs once at startup and suspends through the first update check when stored
                // credentials exist.
                bootstrapPairingState()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.ERROR,
                    setupMessage = strings.get(
                        R.string.vm_startup_pairing_failed,
                        e.message ?: strings.get(R.string.common_unknown),
                    ),
                )
            }
        }
        // Advances the VPET clock every 15 s; failures are logged and the loop keeps running.
        viewModelScope.launch {
            // The first clock advance waits one full interval, so nothing ticks during the first
            // 15 s after creation.
            delay(FOREGROUND_VPET_CHECK_MS)
            while (true) {
                // A failing tick is logged as a clock recovery, and the loop goes on to the next
                // delay. advanceForegroundVpetClock itself returns early unless setup is READY
                // with a matching active lease.
                runCatching { advanceForegroundVpetClock() }
                    .onFailure { pushLog(strings.get(R.string.vm_clock_recovery, it.message ?: strings.get(R.string.common_unknown))) }
                delay(FOREGROUND_VPET_CHECK_MS)
            }
        }
        // Runs a silent sync every 60 s.
        viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first silent sync runs 60 s after creation.
                // runSilentSync returns at once unless the phone is paired, fully downloaded,
                // READY, not already syncing and holding an ACTIVE lease.
                delay(FOREGROUND_SYNC_INTERVAL_MS)
                runSilentSync()
            }
        }
        // Collects events from nearby peers.
        viewModelScope.launch {
            // Each nearby link event goes to NearbyBattleEventCollector, which is given this
            // ViewModel. handleNearbyBattleEvent is internal so that such a collector can reach
            // it.
            nearbyBattleLink.events.collect(NearbyBattleEventCollector(this@SysanorViewModel))
        }
        // Sprites reload only when the species slug changes, not on every UI update.
        viewModelScope.launch {
            // The first emission is the slug present at creation, so sprites also load once at
            // startup. A forced reload after sync goes through refreshPartnerSprites directly.
            _ui
                .map { it.partner.speciesSlug }
                .distinctUntilChanged()
                .collect { slug ->
                    refreshPartnerSprites(slug)
                }
        }
        // A portable encounter queued before setup reached READY is resolved once it does.
        viewModelScope.launch {
            // SetupPhaseFlow is built over the same _ui flow that every method here writes.
            SetupPhaseFlow(_ui).collect(SetupPhaseCollector(this@SysanorViewModel))
        }
    }

    /**
     * A QR payload is never accepted here. Every call leaves setup in ERROR with the
     * secure-pairing status. A blank payload is reported as empty and any other text as stale, and
     * pairing goes through acceptSecurePhonePairing instead.
     */
    fun handlePairingQrPayload(rawPayload: String) {
        val message = if (rawPayload.isBlank()) {
            strings.get(R.string.vm_qr_empty)
        } else {
            strings.get(R.string.vm_qr_stale)
        }
        _ui.value = _ui.value.copy(
            syncStatus = strings.get(R.string.vm_secure_pairing_required),
            setupMessage = message,
            setupPhase = MobileSetupPhase.ERROR,
        )
    }

    /**
     * Shows CHECKING_UPDATES while an external passkey check runs. The caller supplies the
     * message, and neither credentials nor sync state change.
     */
    fun showSecurePhoneAuthProgress(message: String) {
        _ui.value = _ui.value.copy(
            syncStatus = strings.get(R.string.vm_verifying_phone_passkey),
            setupMessage = message,
            setupPhase = MobileSetupPhase.CHECKING_UPDATES,
        )
    }

    /**
     * Puts setup into ERROR with the caller's message. Stored pairing is not touched, so a later
     * retry can still use it.
     */
    fun showSecurePhoneAuthError(message: String) {
        _ui.value = _ui.value.copy(
            syncStatus = strings.get(R.string.vm_phone_passkey_failed),
            setupMessage = message,
            setupPhase = MobileSetupPhase.ERROR,
        )
    }

    /**
     * Example: the stored pairing is for account A with initialDownloadComplete = true, and a new
     * credential for A arrives. The new credential keeps true, so setup can fall back to READY
     * offline. A credential for account B keeps its own flag.
     */
    fun acceptSecurePhonePairing(credentials: MobilePairingCredentials) {
        // Keep the download state of an already paired account when it pairs again.
        val resolvedCredentials = (pairedCredentials ?: AppContainer.mobilePairingStore.current())
            ?.takeIf { it.accountId == credentials.accountId }?.let { existing ->
                credentials.copy(initialDownloadComplete = existing.initialDownloadComplete)
            } ?: credentials
        // The pairing is applied to AppContainer before the field and UI change. refreshSyncMeta
        // and checkForUpdates in the coroutine below then already see the new credentials.
        AppContainer.applyPairing(resolvedCredentials)
        pairedCredentials = resolvedCredentials
        _ui.value = _ui.value.copy(
            activeAccountId = resolvedCredentials.accountId,
            syncStatus = strings.get(R.string.vm_phone_credential_connected),
            setupMessage = strings.get(R.string.vm_passkey_verified),
            setupPhase = MobileSetupPhase.CHECKING_UPDATES,
        )
        // Sync metadata is refreshed before the update check, so tamer data, inventory and lease
        // status for the account show while the network call runs.
        viewModelScope.launch {
            refreshSyncMeta(resolvedCredentials.accountId)
            // allowOfflineReadyFallback follows the download flag. An account already downloaded
            // drops back to READY with an offline note if the check fails, while a first-time
            // account goes to ERROR.
            checkForUpdates(resolvedCredentials, allowOfflineReadyFallback = resolvedCredentials.initialDownloadComplete)
        }
    }

    fun retryUpdateCheck() {
        // The cached credentials win over the stored ones. Only when both are missing does the
        // user go back to the QR scan step.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_qr),
            )
            return
        }
        viewModelScope.launch {
            // This calls the two-argument retryUpdateCheck with the credentials and this
            // ViewModel, not this method again.
            retryUpdateCheck(credentials, this@SysanorViewModel)
        }
    }

    fun downloadSysanorToPhone() {
        // Without any credentials, nothing downloads and setup returns to NEEDS_QR_SCAN with a
        // scan-first message.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_first),
            )
            return
        }
        viewModelScope.launch {
            // syncing = true is set inside the coroutine, and both the success and the failure
            // branch set it back to false.
            _ui.value = _ui.value.copy(
                activeAccountId = credentials.accountId,
                syncStatus = strings.get(R.string.vm_downloading),
                syncing = true,
                setupPhase = MobileSetupPhase.DOWNLOADING_TO_PHONE,
                setupMessage = strings.get(R.string.vm_downloading_sysanor),
            )
            runCatching {
                // Batched tracker steps and accrued clock minutes are journaled before syncAll, so
                // they go up in this same sync and are not left behind.
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                AppContainer.assetSyncCoordinator.syncAll(credentials.accountId, credentials.authToken)
            }.onSuccess { summary ->
                val downloaded = credentials.copy(initialDownloadComplete = true)
                pairedCredentials = downloaded
                AppContainer.mobilePairingStore.save(downloaded)
                // The server profile is merged into the local partner only when no journal actions
                // are still pending. With unsent actions the local partner is newer, and merging
                // would overwrite those changes.
                if (summary.pendingActions == 0) {
                    hydratePrimaryPartnerFromProfile(credentials.accountId)
                }
                // Forced, because the download can replace sprite rows for the same slug. The
                // force also clears the whole adventure frame cache.
                refreshPartnerSprites(_ui.value.partner.speciesSlug, force = true)
                _ui.value = _ui.value.copy(
                    leaseId = summary.leaseId,
                    webLocked = summary.webLocked,
                    pendingActions = summary.pendingActions,
                    ackedActions = summary.ackedActions,
                    leaseStatus = "ACTIVE",
                    syncStatus = strings.get(
                        R.string.vm_synced_assets,
                        summary.downloadedAssets,
                        summary.totalAssets,
                        summary.removedAssets,
                        summary.snapshotId,
                    ),
                    syncing = false,
                    setupPhase = MobileSetupPhase.READY,
                    setupMessage = strings.get(R.string.vm_ready_everywhere),
                    setupSnapshotId = summary.snapshotId,
                )
                pushLog(strings.get(R.string.vm_downloaded_snapshot, summary.snapshotId))
                // The challenge inbox is only fetched once setup has reached READY after the
                // download.
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    syncStatus = strings.get(R.string.vm_download_failed, error.message ?: strings.get(R.string.common_unknown)),
                    syncing = false,
                    setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                    setupMessage = strings.get(R.string.vm_update_ok_download_failed),
                )
                pushLog(strings.get(R.string.vm_sysanor_download_failed))
            }
            // Runs after both outcomes, so pending and acked counts and the lease status always
            // reflect the latest journal.
            refreshSyncMeta(credentials.accountId)
        }
    }

    fun applyCare(action: CareAction) {
        // A second FEED is dropped silently while an earlier food consumption is still waiting for
        // acknowledgeConsumption. This keeps eating animations from stacking. Other actions are
        // not affected.
        if (action == CareAction.FEED && _ui.value.pendingConsumption != null) {
            return
        }
        viewModelScope.launch {
            val current = _ui.value.partner
            // A sleeping partner cannot train or battle. Care actions such as FEED, CLEAN or WAKE
            // still go through while it sleeps.
            if (current.isAsleep && action in setOf(
                    CareAction.TRAIN_OFFENSE,
                    CareAction.TRAIN_DEFENSE,
                    CareAction.TRAIN_SPEED,
                    CareAction.TRAIN_BRAINS,
                    CareAction.BATTLE
                )
            ) {
                pushLog(strings.get(R.string.vm_wake_before_training))
                return@launch
            }
            // The engine returns the next state. It is saved before the journal entry is written,
            // so the journal payload matches the stored row.
            val next = vpetEngine.applyCareAction(current, action)
            AppContainer.partnerRepository.save(next)
            // Needs notifications are checked against the state just saved, so a care call the
            // action cleared is not reported again.
            SysanorNotificationCenter.notifyPartnerNeeds(AppContainer.applicationContext(), next)
            // The action type is "care." plus the lowercase enum name. Example: TRAIN_SPEED
            // becomes "care.train_speed".
            appendAction(
                "care.${action.name.lowercase()}",
                mapOf(
                    "partner_id" to next.id,
                    "stage" to next.stage.name,
                    "hunger" to next.hunger,
                    "energy" to next.energy,
                    "virus" to next.virus
                    ,
                    "hp" to next.hp,
                    "waste_count" to next.wasteCount,
                    "care_call_reason" to next.careCallReason,
                    "lights_on" to next.lightsOn
                )
            )
            pushLog(strings.get(R.string.vm_care_action, localizedCareAction(action)))
            // Care-button feeding has no inventory item, so a fixed standard meal with a built-in
            // sprite path is queued for the eating animation.
            if (action == CareAction.FEED) {
                queueConsumption(
                    itemSlug = "standard-meal",
                    itemName = strings.get(R.string.vm_standard_meal),
                    category = "food",
                    spriteRelativePath = "images/Menu/meat.png"
                )
            }
            // This when is an expression over CareAction, so adding an enum constant stops
            // compilation until it is given an animation here.
            playSpriteAnimation(
                when (action) {
                    CareAction.FEED -> "eat"
                    CareAction.TRAIN_OFFENSE,
                    CareAction.TRAIN_DEFENSE,
                    CareAction.TRAIN_SPEED,
                    CareAction.TRAIN_BRAINS,
                    CareAction.BATTLE -> "attack"
                    CareAction.SCOLD -> "angry"
                    CareAction.PRAISE,
                    CareAction.CLEAN,
                    CareAction.WAKE -> "happy"
                    CareAction.SLEEP -> "sleep"
                }
            )
            // Uses the saved state, so a care action that finishes the growth clock can trigger
            // digivolution right away.
            maybeAutoDigivolve(next)
        }
    }

    fun checkDigivolution() {
        viewModelScope.launch {
            val state = _ui.value.partner
            // The clock summary decides which of the three early exits below applies before any
            // evolution is tried.
            val clock = DigivolutionClock.summarize(state)
            if (clock.isPaused) {
                pushLog(strings.get(R.string.vm_clock_paused, clock.pausedReason ?: strings.get(R.string.common_unknown)))
                return@launch
            }
            // A null requiredMinutes means the current stage has no further clock-driven stage,
            // for example a final stage.
            if (clock.requiredMinutes == null) {
                pushLog(strings.get(R.string.vm_no_later_clock_stage, localizedGrowthStage(state.stage)))
                return@launch
            }
            // Example: with 40 minutes left, the log reports 40 and nothing is attempted. A null
            // remaining value counts as 0 and falls through.
            if ((clock.remainingMinutes ?: 0L) > 0L) {
                pushLog(strings.get(R.string.vm_clock_more_minutes, clock.remainingMinutes ?: 0L))
                return@launch
            }

            // The slug is compared against the stored partner row after the attempt. If it is
            // unchanged, time was up but no route fired.
            val before = state.speciesSlug
            // maybeAutoDigivolve repeats the readiness check and may return without changing
            // anything, for example when no route's criteria are met.
            maybeAutoDigivolve(state)
            // The stored row is read instead of _ui, because the UI copy of the partner may not
            // yet show a save that maybeAutoDigivolve just made.
            if (AppContainer.database.partnerDao().current()?.speciesSlug == before) {
                pushLog(strings.get(R.string.vm_clock_ready_routes))
            }
        }
    }

    fun registerJogressBackup(partnerId: Long) {
        // Ids of zero or below are dropped silently. Only a backup.save journal entry is written,
        // and no local partner or jogress state changes here.
        if (partnerId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "backup.save",
                payload = mapOf("partner_id" to partnerId)
            )
            pushLog(strings.get(R.string.vm_backup_queued))
        }
    }

    fun clearJogressBackup(snapshotId: Long) {
        // Same pattern as registerJogressBackup. A positive snapshot id is required, and only a
        // backup.clear entry is queued.
        if (snapshotId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "backup.clear",
                payload = mapOf("snapshot_id" to snapshotId)
            )
            pushLog(strings.get(R.string.vm_backup_clear_queued))
        }
    }

    fun executeJogress(
        primaryPartnerId: Long,
        digivolutionId: Long,
        mode: String,
        sourceId: Long
    ) {
        // All three ids must be positive. Otherwise the call does nothing and logs nothing.
        if (primaryPartnerId <= 0L || digivolutionId <= 0L || sourceId <= 0L) return
        // Mode is normalized before validation. Example: " Link " becomes "link" and passes, while
        // "merge" is dropped silently.
        val normalizedMode = mode.trim().lowercase()
        if (normalizedMode !in setOf("backup", "link")) return
        viewModelScope.launch {
            appendAction(
                actionType = "jogress.execute",
                payload = mapOf(
                    "partner_id" to primaryPartnerId,
                    "digivolution_id" to digivolutionId,
                    "mode" to normalizedMode,
                    "source_id" to sourceId
                )
            )
            pushLog(strings.get(R.string.vm_jogress_queued))
        }
    }

    fun revertJogress(fusionId: Long) {
        // Only positive fusion ids are queued, as a jogress.revert journal entry.
        if (fusionId <= 0L) return
        viewModelScope.launch {
            appendAction(
                actionType = "jogress.revert",
                payload = mapOf("fusion_id" to fusionId)
            )
            pushLog(strings.get(R.string.vm_jogress_revert_queued))
        }
    }

    fun movePartnerStorage(partnerId: Long, loadToSysanor: Boolean) {
        if (partnerId <= 0L) return
        
        viewModelScope.launch {
            // One method covers both directions. loadToSysanor picks the storage.load or
            // storage.unload action type and the matching log text.
            val action = if (loadToSysanor) "storage.load" else "storage.unload"
            appendAction(action, mapOf("partner_id" to partnerId))
            pushLog(strings.get(if (loadToSysanor) R.string.vm_storage_load_queued else R.string.vm_storage_unload_queued))
        }
    }

    fun acknowledgeLifecycleCeremony() {
        viewModelScope.launch {
            val partner = _ui.value.partner

            // When nothing is unseen, the only effect is to clear the pending ceremony from the
            // UI. Nothing is saved or journaled.
            if (!partner.hasUnseenLifecycleEvent) {
                _ui.value = _ui.value.copy(pendingLifecycleCeremony = null)
                return@launch
            }

            // The acknowledged timestamp is set to the time of the last lifecycle event and saved.
            // The UI picks up the saved partner through the partner flow.
            val acknowledgedPartner = partner.copy(
                lastLifecycleAcknowledgedAtEpochMs = partner.lastLifecycleAtEpochMs,
            )
            AppContainer.partnerRepository.save(acknowledgedPartner)

            // Offline-generated lifecycle keys are not journaled.
            if (partner.lastLifecycleKey.isNotBlank() && !partner.lastLifecycleKey.startsWith("offline:")) {
                // This calls the recorder directly, not appendAction, so no sync metadata refresh
                // or automatic sync is scheduled for this entry.
                AppContainer.actionJournalRecorder.record(
                    "lifecycle.presentation_ack",
                    mapOf(
                        "partner_id" to partner.id,
                        "sequence_key" to partner.lastLifecycleKey,
                    ),
                )
            }
        }
    }

    fun addSteps(steps: Int) {
        // Zero or negative counts are ignored.
        if (steps <= 0) return

        val tracker = AppContainer.stepTracker
        // Only a FakeStepTracker is also fed the steps. A real tracker is left alone, and the
        // delta below is applied in either case.
        if (tracker is FakeStepTracker) {
            tracker.addSteps(steps)
        }

        viewModelScope.launch {
            // Manual steps are journaled at once with source "manual", unlike tracker steps, which
            // are batched.
            applyStepDelta(steps, journalImmediately = true, source = "manual")
        }
    }

    fun runEncounterNow() {
        viewModelScope.launch {
            // The seed joins the account id ("offline" when blank), the partner's total steps and
            // the current millisecond time. Example: "WILD:acct42:1200:" followed by the current
            // time, so two taps in different milliseconds give different seeds.
            val seed = "WILD:${_ui.value.activeAccountId.ifBlank { "offline" }}:${_ui.value.partner.totalSteps}:${System.currentTimeMillis()}"
            // runEncounter throws partner_asleep or partner_down instead of returning. runCatching
            // turns those and any engine error into a friendly log line.
            runCatching {
                runEncounter(
                    _ui.value.partner,
                    seed,
                    "wild",
                )
            }.onFailure { encounterError ->
                pushLog(strings.get(R.string.vm_pve_unavailable, friendlyEncounterError(encounterError)))
            }
        }
    }

    fun handleBattleScan(rawValue: String) {
        // Checks run in this order: portable encounter link, local link code, LAN invite, and
        // finally any other text used as an encounter seed.
        val payload = rawValue.trim()
        if (payload.isBlank()) {
            pushLog(strings.get(R.string.vm_scanned_battle_empty))
        } else {
            // The parser returns null for text that is not a portable encounter and throws
            // IllegalArgumentException for one it rejects. Only the throw stops the scan here.
            val portablePayload = try {
                PortableEncounterParser.parseOrNull(payload)
            } catch (error: IllegalArgumentException) {
                pushLog(strings.get(R.string.vm_encounter_link_rejected, error.message ?: strings.get(R.string.vm_invalid_signal)))
                return
            }
            if (portablePayload != null) {
                queuePortableEncounter(portablePayload)
            } else if (decodeLocalLinkCode(payload) != null) {
                // decodeLocalLinkCode runs here only to recognize the code. runLocalLinkBattle
                // decodes it again inside its coroutine.
                runLocalLinkBattle(payload)
            } else if (lanBattleLink.isValidInvite(payload)) {
                joinLanBattle(payload)
            } else {
                // Any other non-blank scanned text becomes the seed of an encounter with source
                // "scanner", so any readable code can start a battle.
                viewModelScope.launch {
                    runCatching {
                        runEncounter(
                            _ui.value.partner,
                            payload,
                            "scanner",
                        )
                    }.onFailure { encounterError ->
                        pushLog(strings.get(R.string.vm_encounter_scan_failed, friendlyEncounterError(encounterError)))
                    }
                }
            }
        }
    }

    fun handlePortableEncounterLink(rawValue: String) {
        // A rejected link is logged with the parser's message. A null result means the text is no
        // portable encounter link at all and gets a separate message.
        val portablePayload = try {
            PortableEncounterParser.parseOrNull(rawValue)
        } catch (error: IllegalArgumentException) {
            pushLog(strings.get(R.string.vm_encounter_link_rejected, error.message ?: strings.get(R.string.vm_invalid_signal)))
            return
        } ?: run {
            pushLog(strings.get(R.string.vm_encounter_link_unrecognized))
            return
        }

        queuePortableEncounter(portablePayload)
    }

    private fun queuePortableEncounter(payload: PortableEncounterPayload) {
        // The payload is stored even when it can run now, because resolvePendingPortableEncounter
        // reads it back from this slot.
        pendingPortableEncounter = payload
        // Before READY the payload only waits, and the log names the enemy slug. Otherwise it is
        // resolved at once.
        if (_ui.value.setupPhase != MobileSetupPhase.READY) {
            pushLog(strings.get(R.string.vm_encounter_signal_queued, payload.enemySlug))
        } else {
            resolvePendingPortableEncounter()
        }
    }

    fun toggleAdventureMode() {
        // Blank or whitespace-only account ids count as unpaired, and the user is told to pair
        // first.
        val accountId = _ui.value.activeAccountId.trim().takeIf { it.isNotBlank() } ?: run {
            pushLog(strings.get(R.string.vm_pair_before_adventure_toggle))
            return
        }
        viewModelScope.launch {
            // The progress row is created or re-seeded by ensureAdventureProgress if it is
            // missing, so toggling also works on the first use.
            val current = ensureAdventureProgress(accountId)
            // Every adventure change bumps revision. hydrateAdventureFromServer compares it with
            // the server revision to decide whose run wins.
            val next = current.copy(
                enabled = !current.enabled,
                revision = current.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            // The steps run in a fixed order: store the row, then re-render, then journal. The
            // journaled payload is the exact row that was stored.
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            appendAdventureProgress(next)
            pushLog(if (next.enabled) strings.get(R.string.vm_adventure_enabled) else strings.get(R.string.vm_adventure_paused))
        }
    }

    fun cycleAdventureRoute() {
        val accountId = _ui.value.activeAccountId.trim().takeIf { it.isNotBlank() } ?: run {
            pushLog(strings.get(R.string.vm_pair_before_adventure_route))
            return
        }
        viewModelScope.launch {
            val current = ensureAdventureProgress(accountId)
            // The route cannot change while a node is still pending.
            if (current.pendingSeed.isNotBlank() || current.pendingNodeKey.isNotBlank()) {
                pushLog(strings.get(R.string.vm_resolve_node_before_route))
                return@launch
            }
            val families = EncounterFamily.entries
            // An unknown route code gives index -1, which is coerced to 0, so the next route is
            // the second family. The last family wraps to the first through the modulo.
            val currentIndex = families.indexOfFirst { it.code == current.routeCode }.coerceAtLeast(0)
            val nextFamily = families[(currentIndex + 1) % families.size]
            val next = current.copy(
                routeCode = nextFamily.code,
                revision = current.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            appendAdventureProgress(next)
            pushLog(strings.get(R.string.vm_adventure_route, localizedFamilyName(nextFamily)))
        }
    }

    internal fun resolvePendingPortableEncounter() {
        // Nothing to do when no payload is queued.
        val pendingPayload = pendingPortableEncounter ?: return
        // Stays queued until setup becomes READY.
        if (_ui.value.setupPhase != MobileSetupPhase.READY) {
            return
        }
        // The slot is emptied before the expiry check, so an expired payload is dropped rather
        // than kept for a retry.
        pendingPortableEncounter = null
        // Expiry is compared in epoch seconds, and a payload expiring in this exact second already
        // counts as expired.
        if (pendingPayload.expiresAtEpochSeconds <= System.currentTimeMillis() / 1000L) {
            pushLog(strings.get(R.string.vm_portable_encounter_expired))
            return
        }
        viewModelScope.launch {
            runCatching {
                // The enemy override and the portable ids are passed through, so the journaled
                // encounter names the payload's enemy and event.
                runEncounter(
                    state = _ui.value.partner,
                    rawSeed = pendingPayload.seed,
                    source = "extension",
                    enemySlugOverride = pendingPayload.enemySlug,
                    portableEncounterId = pendingPayload.eventId,
                    portableEncounterDeviceId = pendingPayload.extensionDeviceId
                )
            }.onFailure { error ->
                pushLog(strings.get(R.string.vm_portable_encounter_failed, friendlyEncounterError(error)))
            }
        }
    }

    fun travelAdventureNode(targetKey: String) {
        val accountId = _ui.value.activeAccountId.trim()
        // Unlike the toggle and route methods, a blank account returns silently here with no log
        // line.
        if (accountId.isBlank()) return
        viewModelScope.launch {
            val progress = ensureAdventureProgress(accountId)
            if (!progress.enabled) {
                pushLog(strings.get(R.string.vm_enable_adventure_before_moving))
                return@launch
            }
            // A pending node or battle seed blocks movement until it is resolved.
            if (progress.pendingNodeKey.isNotBlank() || progress.pendingSeed.isNotBlank()) {
                pushLog(strings.get(R.string.vm_resolve_node_before_moving))
                return@launch
            }
            // Without movement energy the log shows the steps left to the next milestone. Example:
            // next at 1500 with 1320 walked gives 180. The value is floored at 0.
            if (progress.movementEnergy <= 0) {
                pushLog(strings.get(R.string.vm_walk_more_steps, maxOf(0L, progress.nextEncounterAt - progress.adventureSteps)))
                return@launch
            }
            // The map is not stored. It is regenerated each time from run seed, route, floor and
            // max floor, and every method here relies on getting the same map for the same values.
            val map = roguelikeAdventureEngine.generate(progress.runSeed, progress.routeCode, progress.floor, progress.maxFloor)
            // Resolved tiles are stored as run keys "floor:nodeKey", so the same tile on another
            // floor counts separately.
            val resolved = parseStringSet(progress.resolvedNodesJson).toMutableSet()
            // Origins of wild spawns still roaming on this floor; their tiles are not resolved while passing.
            val blockedWilds = roguelikeAdventureEngine.roamingWilds(map, progress.runSeed, progress.routeCode, progress.threat)
                .map { it.originKey }
                .filterNot { resolved.contains(adventureRunNodeKey(progress.floor, it)) }
                .toSet()
            // The walk starts from the saved position only when that tile is road on the
            // regenerated map. Otherwise it starts from the map's start tile.
            val start = if (map.byKey[RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY)]?.road == true) RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY) else map.startKey
            // The path includes its starting tile, so a size of 0 or 1 means the target is
            // unreachable or is the current tile.
            val path = roguelikeAdventureEngine.shortestPath(map, start, targetKey)
            if (path.size <= 1) {
                pushLog(strings.get(R.string.vm_no_stable_road))
                return@launch
            }
            var energy = progress.movementEnergy
            var score = progress.score
            var x = progress.nodeX
            var y = progress.nodeY
            var pendingSeed = ""
            var pendingKey = ""
            var pendingType = ""
            var pendingChoices = "[]"
            var moved = 0
            // Walk the path until energy runs out or a stopping event is reached.
            for (key in path.drop(1)) {
                // Each step costs one energy and adds one score point. Example: with energy 3 and
                // an event-free 5-step path, the partner stops after 3 tiles with energy 0 and
                // score +3.
                if (energy <= 0) break
                val node = map.byKey[key] ?: break
                x = node.x
                y = node.y
                energy -= 1
                score += 1
                moved += 1
                val tileKey = adventureRunNodeKey(progress.floor, key)
                // Tiles already resolved and origins of still-roaming wilds are crossed without
                // triggering or being marked.
                if (!resolved.contains(tileKey) && !blockedWilds.contains(key)) {
                    // A stopping event ends the walk on that tile and makes it the pending node.
                    // It is not added to the resolved set until it is settled.
                    if (roguelikeAdventureEngine.isStoppingEvent(node.eventType)) {
                        pendingKey = key
                        pendingType = node.eventType
                        // Encounter and boss tiles get a battle seed. Other stopping events get
                        // their choice list, stored as JSON for resolveAdventureChoice.
                        if (node.eventType in setOf("encounter", "boss")) {
                            pendingSeed = roguelikeAdventureEngine.battleSeed(progress.runSeed, progress.routeCode, progress.floor, key)
                        } else {
                            pendingChoices = encodeAdventureChoices(roguelikeAdventureEngine.choicesFor(node.eventType, progress.floor, progress.maxFloor))
                        }
                        break
                    }
                    // Non-stopping tiles on the route are marked resolved as they are passed, so
                    // they stay visited on this floor.
                    resolved.add(tileKey)
                }
            }
            // moved stays 0 only when the first path key is missing from the map. Then nothing is
            // saved or journaled.
            if (moved <= 0) return@launch
            val updated = progress.copy(
                pendingSeed = pendingSeed,
                nodeX = x,
                nodeY = y,
                movementEnergy = energy,
                score = score,
                resolvedNodesJson = encodeStringSet(resolved),
                pendingNodeKey = pendingKey,
                pendingNodeType = pendingType,
                pendingChoicesJson = pendingChoices,
                revision = progress.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            AppContainer.database.adventureProgressDao().upsert(updated)
            refreshAdventureUi(updated)
            appendAdventureProgress(updated)
            // The message names the node type and floor when a stopping event was reached,
            // otherwise the number of road segments traversed.
            pushLog(
                if (pendingType.isBlank()) strings.get(R.string.vm_road_segments_traversed, moved)
                else strings.get(R.string.vm_node_discovered, localizedAdventureNodeType(pendingType), updated.floor)
            )
        }
    }

    fun engageAdventureWild(wildId: String, collisionNodeKey: String) {
        val userId = _ui.value.activeAccountId.trim()
        // A blank account returns silently.
        if (userId.isBlank()) return
        viewModelScope.launch {
            // viewModelScope runs on the main thread, and the flag is checked and set with no
            // suspension in between, so two overlapping launches cannot both pass.
            if (adventureEncounterInFlight) return@launch
            adventureEncounterInFlight = true
            try {
                val progress = ensureAdventureProgress(userId)
                // Wilds cannot be engaged while adventure is disabled or another node or battle is
                // pending. These cases return without a log line.
                if (!progress.enabled || progress.pendingNodeKey.isNotBlank() || progress.pendingSeed.isNotBlank()) return@launch
                val map = roguelikeAdventureEngine.generate(progress.runSeed, progress.routeCode, progress.floor, progress.maxFloor)
                val defeated = parseStringSet(progress.resolvedNodesJson)
                // The wild must still roam on this floor under the given id, and its origin tile
                // must not already be resolved. Otherwise it has moved on or was defeated.
                val wild = roguelikeAdventureEngine.roamingWilds(map, progress.runSeed, progress.routeCode, progress.threat)
                    .firstOrNull { it.id == wildId && adventureRunNodeKey(progress.floor, it.originKey) !in defeated }
                if (wild == null) {
                    pushLog(strings.get(R.string.vm_wild_signal_moved_on))
                    return@launch
                }
                // The collision tile must be a road tile of the current map.
                val node = map.byKey[collisionNodeKey]?.takeIf { it.road } ?: run {
                    pushLog(strings.get(R.string.vm_wild_position_outside_field)); return@launch
                }
                // Same start rule as travelAdventureNode: the saved tile if it is road, otherwise
                // the map start.
                val playerStart = RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY).takeIf { map.byKey[it]?.road == true } ?: map.startKey
                val playerPath = roguelikeAdventureEngine.shortestPath(map, playerStart, collisionNodeKey)
                if (playerPath.isEmpty()) return@launch
                // Energy cost is the number of steps. Example: a path of 4 keys costs 3 energy,
                // and the engagement is refused with 2 energy.
                val steps = playerPath.size - 1
                if (steps > progress.movementEnergy) {
                    pushLog(strings.get(R.string.vm_wild_beyond_route_energy))
                    return@launch
                }
                val wildPath = roguelikeAdventureEngine.shortestPath(map, wild.originKey, collisionNodeKey)
                // Aggressive wilds may cross the whole road network to reach the collision point.
                val wildRange = if (wild.temperament.name == "AGGRESSIVE") map.roads.size else wild.roamRadius
                // Checks that the wild could have reached the collision tile. Example: roamRadius
                // 2 and a 3-step wild path is rejected unless the wild is AGGRESSIVE.
                if (wildPath.isEmpty() || wildPath.size - 1 > wildRange) {
                    pushLog(strings.get(R.string.vm_wild_position_unverified))
                    return@launch
                }

                // The partner is moved to the collision tile and the wild's origin becomes the
                // pending node. A win then resolves that origin, which removes the wild from later
                // roamingWilds lists.
                val pending = progress.copy(
                    nodeX = node.x,
                    nodeY = node.y,
                    movementEnergy = (progress.movementEnergy - steps).coerceAtLeast(0),
                    score = progress.score + steps,
                    pendingNodeKey = wild.originKey,
                    pendingNodeType = if (wild.isBoss) "boss" else "encounter",
                    pendingChoicesJson = "[]",
                    pendingSeed = wild.encounterSeed,
                    revision = progress.revision + 1,
                    updatedAtEpochMs = System.currentTimeMillis()
                )
                AppContainer.database.adventureProgressDao().upsert(pending)
                refreshAdventureUi(pending); appendAdventureProgress(pending)
                // The enemy name comes from the preview that refreshAdventureUi just built from
                // the new pending seed. It falls back to the slug and then to a generic wild
                // label.
                val wildName = _ui.value.adventure.pendingEnemyName.ifBlank { _ui.value.adventure.pendingEnemySlug }.ifBlank { strings.get(R.string.vm_wild_digimon) }
                pushLog(if (wild.temperament.name == "AGGRESSIVE") strings.get(R.string.vm_wild_charged_partner, wildName) else strings.get(R.string.vm_partner_encountered_wild, wildName))
                // The battle runs at once with relic-boosted stats and the floor and threat bonus.
                // If it fails, the pending row stays saved, so runPendingAdventureEncounter can
                // run it later.
                runCatching { runEncounter(_ui.value.partner, pending.pendingSeed, "adventure", adventureBattleState(_ui.value.partner, pending), adventureDifficultyBonus(pending)) }
                    .onSuccess { completeAdventureEncounter(pending, it) }
                    .onFailure { pushLog(strings.get(R.string.vm_adventure_battle_failed, friendlyEncounterError(it))) }
            } finally {
                // Released in finally, so an early return or an exception cannot leave wild
                // engagements blocked.
                adventureEncounterInFlight = false
            }
        }
    }

    fun resolveAdventureChoice(choiceId: String) {
        val accountId = _ui.value.activeAccountId.trim()
        // A blank account returns silently.
        if (accountId.isBlank()) return
        viewModelScope.launch {
            val current = ensureAdventureProgress(accountId)
            val nodeType = current.pendingNodeType
            val nodeKey = current.pendingNodeKey
            // Choices apply only to a pending non-battle node. A pending seed means the node is a
            // battle and must be fought instead.
            if (nodeType.isBlank() || nodeKey.isBlank() || current.pendingSeed.isBlank().not()) {
                pushLog(strings.get(R.string.vm_no_adventure_decision))
                return@launch
            }
            // choiceId must be one of the engine's choices for this node type and floor, so a
            // stale or forged id is refused.
            val validChoices = roguelikeAdventureEngine.choicesFor(nodeType, current.floor, current.maxFloor)
            if (validChoices.none { it.id == choiceId }) {
                pushLog(strings.get(R.string.vm_adventure_response_unavailable))
                return@launch
            }

            // next carries the changes of each branch. resolvedNode and nextMessage feed the
            // common tail after the when.
            var next = current
            var resolvedNode = true
            var nextMessage = strings.get(R.string.vm_node_resolved)
            var extractionPayload: Map<String, Any>? = null

            // Rolls are hashed from run seed, floor, node and choice. The same node and choice
            // always give the same reward, so retrying does not reroll.
            val rewardSeed = "${current.runSeed}|${current.floor}|$nodeKey|$choiceId"
            when (nodeType) {
                "hazard" -> {
                    // Stabilizing the road costs one supply for threat -8 and score +18. Without
                    // supplies it is refused and nothing changes.
                    if (choiceId == "route_around") {
                        if (current.supplies <= 0) {
                            pushLog(strings.get(R.string.vm_supply_required))
                            return@launch
                        }
                        next = next.copy(
                            supplies = next.supplies - 1,
                            threat = (next.threat - 8).coerceAtLeast(0),
                            score = next.score + 18,
                        )
                        nextMessage = strings.get(R.string.vm_supply_stabilized_road)
                    } else {
                        // Forcing the route pays 10 to 22 shards and adds 16 threat (capped at
                        // 100) and 35 score.
                        val shards = adventureRoll(rewardSeed, 10, 22)
                        next = next.copy(
                            threat = (next.threat + 16).coerceAtMost(100),
                            dataShards = next.dataShards + shards,
                            score = next.score + 35,
                        )
                        nextMessage = strings.get(R.string.vm_forced_route_reward, shards)
                    }
                }

                "market" -> {
                    // Prices: 30 shards for a supply, 45 for a security key. Example: with 40
                    // shards a key is refused and the message quotes 45. Any other choice just
                    // leaves the trader.
                    if (choiceId == "buy_supply") {
                        if (next.dataShards < 30) {
                            pushLog(strings.get(R.string.vm_trader_requires_shards, 30))
                            return@launch
                        }
                        next = next.copy(dataShards = next.dataShards - 30, supplies = next.supplies + 1)
                        nextMessage = strings.get(R.string.vm_supply_compiled)
                    } else if (choiceId == "buy_key") {
                        if (next.dataShards < 45) {
                            pushLog(strings.get(R.string.vm_trader_requires_shards, 45))
                            return@launch
                        }
                        next = next.copy(dataShards = next.dataShards - 45, securityKeys = next.securityKeys + 1)
                        nextMessage = strings.get(R.string.vm_security_key_compiled)
                    } else {
                        nextMessage = strings.get(R.string.vm_trader_left)
                    }
                }

                "portal" -> {
                    // Descending below the last floor marks the portal resolved, moves to the next
                    // floor at (0,4), lowers threat by 12 and adds 100 times the new floor to
                    // score. Example: floor 2 to 3 adds 300.
                    if (choiceId == "descend" && next.floor < next.maxFloor) {
                        val resolved = parseStringSet(next.resolvedNodesJson).toMutableSet()
                        resolved += adventureRunNodeKey(next.floor, nodeKey)
                        next = next.copy(
                            floor = next.floor + 1,
                            nodeX = 0,
                            nodeY = 4,
                            threat = (next.threat - 12).coerceAtLeast(0),
                            score = next.score + 100 * (next.floor + 1),
                            resolvedNodesJson = encodeStringSet(resolved),
                            pendingNodeKey = "",
                            pendingNodeType = "",
                            pendingChoicesJson = "[]",
                            revision = next.revision + 1,
                            updatedAtEpochMs = System.currentTimeMillis(),
                        )
                        // This branch saves, renders and journals by itself and returns, so the
                        // common tail below does not bump the revision a second time.
                        AppContainer.database.adventureProgressDao().upsert(next)
                        refreshAdventureUi(next)
                        appendAdventureProgress(next)
                        pushLog(strings.get(R.string.vm_descended_layer, next.floor))
                        return@launch
                    }
                    // On the last floor the portal works only once the floor's boss tile is
                    // resolved. A map without a boss tile allows it. Below the last floor, any
                    // choice other than "descend" also extracts.
                    if (next.floor >= next.maxFloor) {
                        val currentMap = roguelikeAdventureEngine.generate(
                            runSeed = next.runSeed,
                            routeCode = next.routeCode,
                            floor = next.floor,
                            maxFloor = next.maxFloor,
                        )
                        val bossNode = currentMap.roads.firstOrNull { it.eventType == "boss" }?.key
                        val resolved = bossNode == null || parseStringSet(next.resolvedNodesJson).contains(adventureRunNodeKey(next.floor, bossNode))
                        if (!resolved) {
                            pushLog(strings.get(R.string.vm_boss_controls_portal))
                            return@launch
                        }
                    }
                    // Extraction: archive the run, pay out bits and restart at floor 1 with a new seed.
                    val archivedScore = next.score
                    val archivedRunSeed = next.runSeed
                    val archivedFloor = next.floor
                    val archivedShards = next.dataShards
                    // Extraction pays shards × 3 + floor × 75 bits. Example: 40 shards on floor 3
                    // pays 120 + 225 = 345.
                    val archivedBits = (archivedShards * 3 + archivedFloor * 75).coerceAtLeast(0)
                    extractionPayload = mapOf(
                        "partner_id" to _ui.value.partner.id,
                        "run_seed" to archivedRunSeed,
                        "floor" to archivedFloor,
                        "data_shards" to archivedShards,
                        "score" to archivedScore,
                        "bits_delta" to archivedBits,
                        "revision" to next.revision
                    )
                    // The bits are applied locally and shown in the UI before the journal entry is
                    // written. The extract action in the tail records the same bits_delta.
                    AppContainer.assetSyncCoordinator.applyTamerProgressDelta(accountId, bitsDelta = archivedBits)
                    _ui.value = _ui.value.copy(bits = Math.max(0, _ui.value.bits + archivedBits))

                    // The next run seed is derived from the old seed and revision, cut to 32 hex
                    // characters, so each extraction starts a different map.
                    val nextSeed = Hashing.sha256Hex((next.runSeed + "|extract|" + next.revision).encodeToByteArray()).take(32)
                    // The new run starts on floor 1 at (0,4) with 4 supplies and zeroed threat,
                    // shards, keys, score, resolved tiles and relics. Movement energy is kept,
                    // with a minimum of 3.
                    next = next.copy(
                        runSeed = nextSeed,
                        floor = 1,
                        nodeX = 0,
                        nodeY = 4,
                        supplies = 4,
                        threat = 0,
                        dataShards = 0,
                        securityKeys = 0,
                        score = 0,
                        movementEnergy = Math.max(3, next.movementEnergy),
                        resolvedNodesJson = "[]",
                        relicsJson = "[]",
                    )
                    // The old portal key must not be written into the fresh run's resolved set.
                    resolvedNode = false
                    nextMessage = strings.get(R.string.vm_expedition_archived, archivedScore, archivedBits)
                }

                "shrine" -> {
                    // The relic name comes from the choice id. Example: attune_speed gives
                    // speed_protocol. A repeat attunement changes nothing in the set but still
                    // adds 60 score.
                    val relicName = choiceId.removePrefix("attune_") + "_protocol"
                    val relicSet = parseStringSet(next.relicsJson).toMutableSet()
                    relicSet += relicName
                    next = next.copy(relicsJson = encodeStringSet(relicSet), score = next.score + 60)
                    nextMessage = strings.get(R.string.vm_protocol_installed, localizedRelic(relicName))
                }

                "camp" -> {
                    if (choiceId == "rest") {
                        // Resting costs one supply.
                        if (current.supplies <= 0) {
                            pushLog(strings.get(R.string.vm_no_supplies_for_rest))
                            return@launch
                        }
                        val partner = _ui.value.partner
                        // HP gains max(20, hp/2), capped at 9999. Example: hp 30 becomes 50, and
                        // hp 100 becomes 150. MP gains max(10, mp/2), and energy gains 35, capped
                        // at 100.
                        AppContainer.partnerRepository.save(
                            partner.copy(
                                hp = (partner.hp + maxOf(20, partner.hp / 2)).coerceAtMost(9999),
                                mp = (partner.mp + maxOf(10, partner.mp / 2)).coerceAtMost(9999),
                                energy = (partner.energy + 35).coerceAtMost(100),
                            ),
                        )
                        next = next.copy(supplies = next.supplies - 1, threat = (next.threat - 15).coerceAtLeast(0))
                        nextMessage = strings.get(R.string.vm_party_recovery_complete)
                    } else {
                        // Training reuses the TRAIN_OFFENSE care action, adds 45 score and raises
                        // threat by 6.
                        AppContainer.partnerRepository.save(
                            vpetEngine.applyCareAction(_ui.value.partner, CareAction.TRAIN_OFFENSE),
                        )
                        next = next.copy(score = next.score + 45, threat = (next.threat + 6).coerceAtMost(100))
                        nextMessage = strings.get(R.string.vm_camp_training_complete)
                    }
                }

                "door" -> {
                    if (choiceId == "use_key") {
                        // Using a key needs at least one security key and adds 25 score.
                        if (current.securityKeys <= 0) {
                            pushLog(strings.get(R.string.vm_no_security_key))
                            return@launch
                        }
                        next = next.copy(securityKeys = next.securityKeys - 1, score = next.score + 25)
                        nextMessage = strings.get(R.string.vm_gate_opened)
                    } else if (choiceId == "hack_gate") {
                        // Hacking costs no key but adds 18 threat (capped at 100) for 40 score.
                        next = next.copy(threat = (next.threat + 18).coerceAtMost(100), score = next.score + 40)
                        nextMessage = strings.get(R.string.vm_gate_hacked)
                    } else {
                        // Any other choice leaves the gate encrypted. The pending node is cleared
                        // below but not resolved, so the tile stops the partner again next time.
                        resolvedNode = false
                        nextMessage = strings.get(R.string.vm_gate_remains_encrypted)
                    }
                }

                "treasure" -> {
                    // The base reward is 14 to 25 shards.
                    var reward = adventureRoll(rewardSeed, 14, 25)
                    var threat = current.threat
                    if (choiceId == "deep_scan") {
                        // A deep scan multiplies the reward by 1.65 and truncates it. Example: 20
                        // becomes 33. It also adds 12 threat, capped at 100.
                        reward = (reward * 1.65f).toInt()
                        threat = (threat + 12).coerceAtMost(100)
                        nextMessage = strings.get(R.string.vm_deep_scan_reward, reward)
                    } else {
                        nextMessage = strings.get(R.string.vm_safe_decode_reward, reward)
                    }
                    // A separate roll from 1 to 100 grants a key at 35 or less for a deep scan, or
                    // at 18 or less for a safe decode.
                    val keyRoll = adventureRoll("$rewardSeed|key", 1, 100)
                    val keyGain = if (keyRoll <= if (choiceId == "deep_scan") 35 else 18) 1 else 0
                    next = next.copy(
                        dataShards = next.dataShards + reward,
                        threat = threat,
                        securityKeys = next.securityKeys + keyGain,
                        score = next.score + reward * 2,
                    )
                }
            }

            // Common tail: the node is marked resolved under the floor it was on, then the pending
            // state is cleared and the revision bumped.
            val resolved = parseStringSet(next.resolvedNodesJson).toMutableSet()
            if (resolvedNode) resolved += adventureRunNodeKey(current.floor, nodeKey)
            next = next.copy(
                resolvedNodesJson = encodeStringSet(resolved),
                pendingNodeKey = "",
                pendingNodeType = "",
                pendingChoicesJson = "[]",
                revision = next.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
            // The row is stored before anything is journaled.
            AppContainer.database.adventureProgressDao().upsert(next)
            refreshAdventureUi(next)
            // The extract action is journaled before the progress entry, so the journal shows the
            // archived run before the fresh run's state.
            extractionPayload?.let { appendAction("adventure.extract", it) }
            appendAdventureProgress(next)
            pushLog(nextMessage)
        }
    }

    /**
     * Runs the pending local adventure encounter at most once at a time.
     */
    fun runPendingAdventureEncounter() {
        // State is read before the launch. The coroutine below re-reads progress and the partner
        // when it runs.
        val state = _ui.value
        val accountId = state.activeAccountId.trim()
        if (accountId.isBlank()) return
        viewModelScope.launch {
            if (adventureEncounterInFlight) {
                pushLog(strings.get(R.string.vm_adventure_battle_in_progress))
                return@launch
            }
            adventureEncounterInFlight = true
            try {
                val progress = ensureAdventureProgress(accountId)
                // No pending seed means there is nothing to fight, including when only a choice
                // node is pending.
                if (progress.pendingSeed.isBlank()) {
                    pushLog(strings.get(R.string.vm_keep_walking_encounter))
                    return@launch
                }
                runCatching {
                    // One snapshot supplies both the saved partner and the relic-boosted copy, so
                    // they cannot differ.
                    val before = _ui.value
                    runEncounter(
                        state = before.partner,
                        rawSeed = progress.pendingSeed,
                        source = "adventure",
                        battleState = adventureBattleState(before.partner, progress),
                        difficultyBonus = adventureDifficultyBonus(progress),
                    )
                }.onSuccess { result ->
                    completeAdventureEncounter(progress, result)
                }.onFailure { error ->
                    pushLog(
                        strings.get(
                            R.string.vm_adventure_battle_failed,
                            friendlyEncounterError(error),
                        ),
                    )
                }
            } finally {
                // Released even on early return or error.
                adventureEncounterInFlight = false
            }
        }
    }

    /**
     * Retrieves battle challenges addressed to the paired tamer and normalizes blank values.
     */
    fun refreshBattleChallenges() {
        // Without credentials, the loading flag is cleared and the status set at once. No
        // coroutine starts.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: run {
            _ui.value = _ui.value.copy(battleChallengesLoading = false, battleChallengeStatus = strings.get(R.string.vm_pair_before_fetch_challenges))
            return
        }
        viewModelScope.launch {
            // loading is set inside the coroutine, and both result branches clear it.
            _ui.value = _ui.value.copy(battleChallengesLoading = true, battleChallengeStatus = strings.get(R.string.vm_checking_server_challenges))
            runCatching {
                AppContainer.syncClient.fetchBattleChallenges(credentials.accountId, credentials.authToken)
            }.onSuccess { inbox ->
                val incoming = inbox.incoming
                    .filter { it.canRespond || it.status == "pending" }
                    .sortedWith(DecisionDueComparator)
                    .map { challenge ->
                        IncomingChallengeUi(
                            id = challenge.challengeId,
                            challengerName = challenge.challengerName.ifBlank { strings.get(R.string.vm_unknown_tamer) },
                            mode = challenge.mode.ifBlank { "natural" },
                            note = challenge.note,
                            decisionDueAtEpochMs = challenge.decisionDueAtEpochMs,
                        )
                    }
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    incomingChallenges = incoming,
                    battleChallengeStatus = if (incoming.isEmpty()) strings.get(R.string.vm_no_incoming_challenges) else strings.get(R.string.vm_incoming_challenges, incoming.size),
                )
                pushLog(strings.get(R.string.vm_challenge_inbox_refreshed))
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    battleChallengeStatus = strings.get(R.string.vm_challenge_fetch_failed, error.message ?: strings.get(R.string.common_unknown)),
                )
                pushLog(strings.get(R.string.vm_challenge_inbox_failed))
            }
        }
    }

    fun respondToBattleChallenge(challengeId: Long, decision: String) {
        // Without credentials, only the status text changes.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(battleChallengeStatus = strings.get(R.string.vm_pair_before_respond_challenge))
            return
        }
        // The decision is normalized with Locale.ROOT. Example: " Accept " becomes "accept". Any
        // other value returns silently with no status change.
        val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
        if (normalizedDecision != "accept" && normalizedDecision != "decline") {
            return
        }
        viewModelScope.launch {
            // battleChallengesLoading is set inside the coroutine, and both the success and failure
            // branches reset it to false.
            _ui.value = _ui.value.copy(
                battleChallengesLoading = true,
                battleChallengeStatus = strings.get(
                    if (normalizedDecision == "accept") {
                        R.string.vm_accepting_challenge
                    } else {
                        R.string.vm_declining_challenge
                    }
                )
            )
            runCatching {
                AppContainer.syncClient.respondBattleChallenge(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken,
                    challengeId = challengeId,
                    decision = normalizedDecision
                )
            }.onSuccess { challenge ->
                val resultText = if (challenge.status == "accepted") {
                    strings.get(R.string.vm_challenge_accepted)
                } else {
                    strings.get(R.string.vm_challenge_declined)
                }
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    battleChallengeStatus = resultText
                )
                pushLog(
                    strings.get(R.string.vm_challenge_result_log, resultText, challenge.challengeId)
                )
                // The inbox is re-fetched so the answered challenge drops out or shows its new
                // state.
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    battleChallengeStatus = strings.get(
                        R.string.vm_challenge_response_failed,
                        error.message ?: strings.get(R.string.common_unknown)
                    )
                )
                pushLog(strings.get(R.string.vm_challenge_response_failed_short))
            }
        }
    }

    fun createBattleChallenge(challengedTamerId: Long, mode: String = "natural", note: String = "") {
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(battleChallengeStatus = strings.get(R.string.vm_pair_before_send_challenge))
            return
        }
        // A tamer id of zero or below is refused with a status message before any network call.
        // mode and note are passed on unchecked.
        if (challengedTamerId <= 0L) {
            _ui.value = _ui.value.copy(battleChallengeStatus = strings.get(R.string.vm_target_tamer_required))
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                battleChallengesLoading = true,
                battleChallengeStatus = strings.get(R.string.vm_sending_challenge)
            )
            runCatching {
                AppContainer.syncClient.createBattleChallenge(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken,
                    challengedTamerId = challengedTamerId,
                    mode = mode,
                    note = note
                )
            }.onSuccess { challenge ->
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    battleChallengeStatus = strings.get(R.string.vm_challenge_sent, challenge.challengeId)
                )
                pushLog(strings.get(R.string.vm_challenge_sent_to_tamer, challengedTamerId))
                // A successful send re-fetches the inbox.
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    battleChallengesLoading = false,
                    battleChallengeStatus = strings.get(
                        R.string.vm_challenge_send_failed,
                        error.message ?: strings.get(R.string.common_unknown)
                    )
                )
                pushLog(strings.get(R.string.vm_challenge_send_failed_short))
            }
        }
    }

    // Packs the partner's battle stats into a "|"-joined payload with a short SHA-256 checksum,
    // then encodes it as URL-safe Base64 without padding.
    fun generateLocalLinkCode() {
        val partner = _ui.value.partner
        // The snapshot floors negative stats at 0 and normalizes the slug, so the code carries
        // only non-negative numbers.
        val snapshot = buildLocalBattleSnapshot(partner)
        // The slug is already trimmed and lowercased by buildLocalBattleSnapshot. A blank slug
        // becomes "partner".
        val slug = snapshot.speciesSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }
        val source = listOf(
            "v1",
            slug,
            snapshot.offense.toString(),
            snapshot.defense.toString(),
            snapshot.speed.toString(),
            snapshot.brains.toString(),
            snapshot.hp.toString(),
            snapshot.mp.toString()
        ).joinToString("|")
        // Example: source "v1|partner|12|10|8|6|200|40" gets the first 8 hex characters of its
        // SHA-256 appended as a ninth field. decodeLocalLinkCode checks exactly this.
        val checksum = Hashing.sha256Hex(source.encodeToByteArray()).take(8)
        val packed = "$source|$checksum"
        // decodeLocalLinkCode accepts this URL-safe form and also the undecoded text.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(packed.encodeToByteArray())
        _ui.value = _ui.value.copy(
            localLinkCode = payload,
            localLinkStatus = strings.get(R.string.vm_local_link_ready)
        )
        pushLog(strings.get(R.string.vm_local_link_generated))
    }

    fun startLanBattleHost() {
        val state = _ui.value
        // Three guards apply in order: the partner must be awake and alive, no LAN link may be
        // busy, and no host job may be active.
        if (state.partner.isAsleep || state.partner.isDead) {
            _ui.value = state.copy(lanLinkStatus = strings.get(R.string.vm_wake_before_battling))
            return
        }
        if (_ui.value.lanLinkBusy) {
            _ui.value = _ui.value.copy(lanLinkStatus = strings.get(R.string.vm_lan_busy))
            return
        }
        if (lanHostJob?.isActive == true) {
            _ui.value = _ui.value.copy(lanLinkStatus = strings.get(R.string.vm_lan_host_active))
            return
        }
        // The snapshot is taken before the launch, so stat changes during hosting do not alter
        // what the peer receives.
        val local = buildLocalBattleSnapshot(_ui.value.partner)
        // The job is stored so a second host call or a join can see it is active and onCleared can
        // cancel it.
        lanHostJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(
                lanLinkBusy = true,
                lanLinkCode = "",
                lanLinkStatus = strings.get(R.string.vm_lan_host_starting)
            )
            runCatching {
                // host suspends until a peer connects and the battle resolves.
                // StartLanBattleHostInviteHandler is handed this ViewModel for the invite
                // callback.
                lanBattleLink.host(local, onInviteReady = StartLanBattleHostInviteHandler(this@SysanorViewModel))
            }.onSuccess { result ->
                val outcome = result.resolution.hostOutcome()
                val note = applyPeerBattleOutcome(
                    result.remoteSnapshot.speciesSlug,
                    outcome.victory,
                    outcome.hpLoss,
                    outcome.mpLoss,
                    "lan_host"
                )
                // lanLinkCode is emptied before pushLog records the outcome note.
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    lanLinkCode = "",
                    lanLinkStatus = strings.get(R.string.vm_lan_host_complete, note)
                )
                pushLog(strings.get(R.string.vm_lan_host_battle_log, note))
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    lanLinkStatus = strings.get(R.string.vm_lan_host_failed, friendlyLanError(failure))
                )
                pushLog(strings.get(R.string.vm_lan_host_failed_short))
            }
        }
    }

    fun joinLanBattle(inviteCode: String) {
        val trimmed = inviteCode.trim()
        val state = _ui.value
        // Guards run in order: partner awake and alive, link not busy, invite not blank, no own
        // host running.
        if (state.partner.isAsleep || state.partner.isDead) {
            _ui.value = state.copy(lanLinkStatus = strings.get(R.string.vm_wake_before_battling))
            return
        }
        if (_ui.value.lanLinkBusy) {
            _ui.value = _ui.value.copy(lanLinkStatus = strings.get(R.string.vm_lan_busy))
            return
        }
        if (trimmed.isBlank()) {
            _ui.value = _ui.value.copy(lanLinkStatus = strings.get(R.string.vm_lan_paste_invite))
            return
        }
        if (lanHostJob?.isActive == true) {
            _ui.value = _ui.value.copy(lanLinkStatus = strings.get(R.string.vm_lan_stop_host_before_join))
            return
        }
        val local = buildLocalBattleSnapshot(_ui.value.partner)
        // The join is not stored in lanHostJob, so onCleared does not cancel it.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                lanLinkBusy = true,
                lanLinkStatus = strings.get(R.string.vm_lan_connecting)
            )
            runCatching {
                // The trimmed invite is passed on. Its validity is checked by the link, and
                // handleBattleScan checks it with isValidInvite beforehand.
                lanBattleLink.join(trimmed, local)
            }.onSuccess { result ->
                val outcome = result.resolution.clientOutcome()
                val note = applyPeerBattleOutcome(
                    result.remoteSnapshot.speciesSlug,
                    outcome.victory,
                    outcome.hpLoss,
                    outcome.mpLoss,
                    "lan_join"
                )
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    lanLinkStatus = strings.get(R.string.vm_lan_join_complete, note)
                )
                pushLog(strings.get(R.string.vm_lan_join_battle_log, note))
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.value = _ui.value.copy(
                    lanLinkBusy = false,
                    lanLinkStatus = strings.get(R.string.vm_lan_join_failed, friendlyLanError(failure))
                )
                pushLog(strings.get(R.string.vm_lan_join_failed_short))
            }
        }
    }

    fun startNearbyBattleHost() {
        // prepareNearbyBattle has already set the status when it returns null, so nothing more is
        // needed here.
        val local = prepareNearbyBattle(strings.get(R.string.vm_nearby_host_starting)) ?: return
        nearbyBattleLink.startHosting(local, localEndpointName = nearbyEndpointName())
    }

    fun discoverNearbyBattles() {
        // Discovery uses the same preparation and endpoint name as hosting.
        val local = prepareNearbyBattle(strings.get(R.string.vm_nearby_looking)) ?: return
        nearbyBattleLink.startDiscovery(local, localEndpointName = nearbyEndpointName())
    }

    fun connectNearbyBattle(endpointId: String) {
        // A blank endpoint id only updates the status.
        if (endpointId.isBlank()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_opponent_unavailable)
            )
            return
        }
        // busy is set before the connect request. Connected, Failed or Stopped events from the
        // link update it later.
        _ui.value = _ui.value.copy(
            nearbyBusy = true,
            nearbyStatus = strings.get(R.string.vm_nearby_requesting_connection)
        )
        nearbyBattleLink.connect(endpointId)
    }

    fun acceptNearbyBattleConnection() {
        // Without a pending authentication request, nothing happens. The request is not cleared
        // here, because the Connected event clears it.
        val authentication = _ui.value.nearbyAuthentication ?: return
        _ui.value = _ui.value.copy(
            nearbyStatus = strings.get(R.string.vm_nearby_accepting, authentication.endpointName)
        )
        nearbyBattleLink.acceptConnection(authentication.endpointId)
    }

    fun rejectNearbyBattleConnection() {
        // The rejection is sent first. The local request, busy flag and status are then cleared
        // without waiting for an event.
        val request = _ui.value.nearbyAuthentication ?: return
        nearbyBattleLink.rejectConnection(request.endpointId)
        _ui.value = _ui.value.copy(
            nearbyAuthentication = null,
            nearbyBusy = false,
            nearbyStatus = strings.get(R.string.vm_nearby_connection_rejected)
        )
    }

    fun submitNearbyBattleAction(actionName: String) {
        // Unknown action names only change the status. Nothing is sent to the peer.
        val action = NearbyBattleAction.fromWire(actionName)
        if (action == null) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_unknown_action)
            )
            return
        }
        nearbyBattleLink.submitAction(action)
    }

    fun stopNearbyBattle() {
        // The Stopped event resets the UI. The outcome flag is reset here so a later session can
        // apply its result.
        nearbyBattleLink.stop()
        nearbyOutcomeApplied = false
    }

    fun runLocalLinkBattle(opponentCode: String) {
        val raw = opponentCode.trim()
        // Checks the live partner before reading the code, so a sleeping partner gets the wake
        // message even with a bad code.
        if (_ui.value.partner.isAsleep || _ui.value.partner.isDead) {
            _ui.value = _ui.value.copy(
                localLinkStatus = strings.get(R.string.vm_wake_before_battling)
            )
            return
        }
        if (raw.isBlank()) {
            _ui.value = _ui.value.copy(
                localLinkStatus = strings.get(R.string.vm_local_enter_opponent_code)
            )
            return
        }

        viewModelScope.launch {
            // A code that fails to decode or checksum only sets the invalid-code status. No battle
            // runs.
            val opponent = decodeLocalLinkCode(raw)
            if (opponent == null) {
                _ui.value = _ui.value.copy(
                    localLinkStatus = strings.get(R.string.vm_local_invalid_code)
                )
                return@launch
            }

            val own = buildLocalBattleSnapshot(_ui.value.partner)
            // Power is offense×3 + defense×3 + speed×2 + brains×2 + hp/8 + mp/10, at least 1. Both
            // sides use the same formula.
            val ownPower = localLinkPower(
                offense = own.offense,
                defense = own.defense,
                speed = own.speed,
                brains = own.brains,
                hp = own.hp,
                mp = own.mp
            )
            val oppPower = localLinkPower(
                offense = opponent.offense,
                defense = opponent.defense,
                speed = opponent.speed,
                brains = opponent.brains,
                hp = opponent.hp,
                mp = opponent.mp
            )
            // Win chance is own power over total power. Example: 100 against 300 gives 0.25.
            val winChance = ownPower.toDouble() / max(1.0, ownPower.toDouble() + oppPower.toDouble())
            // The random seed mixes the current time with both powers, so replaying the same code
            // can end differently.
            val rng = Random((System.currentTimeMillis() xor ownPower.toLong() xor (oppPower.toLong() shl 1)).toInt())
            val won = rng.nextDouble() <= winChance
            // Losses depend only on the opponent's power. Example: opponent power 300 costs 8 + 12
            // = 20 HP on a win or 18 + 20 = 38 on a loss, and 12 MP either way.
            val hpDelta = if (won) (8 + (oppPower % 18)) else (18 + (oppPower % 28))
            val mpDelta = if (won) (6 + (oppPower % 14)) else (12 + (oppPower % 20))

            // Only this phone's partner changes, and the opponent is journaled as local-link plus
            // its slug.
            val message = applyPeerBattleOutcome(
                opponent.speciesSlug,
                won,
                hpDelta,
                mpDelta,
                "local_code"
            )
            _ui.value = _ui.value.copy(localLinkStatus = message)
            pushLog(strings.get(R.string.vm_local_battle_log, message))
        }
    }

    fun useInventoryItem(itemSlug: String) {
        // The slug is trimmed and lowercased before lookup. A blank slug returns silently.
        val slug = itemSlug.trim().lowercase()
        if (slug.isBlank()) return

        viewModelScope.launch {
            val accountId = _ui.value.activeAccountId.trim()
            if (accountId.isBlank()) {
                pushLog(
                    strings.get(R.string.vm_pair_before_inventory)
                )
                return@launch
            }

            // The account's stored row is looked up by slug. A missing row or zero quantity is
            // reported as unavailable.
            val item = AppContainer.assetSyncCoordinator.inventoryItem(accountId, slug)
            if (item == null || item.quantity <= 0) {
                pushLog(
                    strings.get(R.string.vm_inventory_unavailable)
                )
                return@launch
            }

            // Only one food consumption may be pending at a time.
            if (item.category.equals("food", true) && _ui.value.pendingConsumption != null) {
                return@launch
            }

            // The item is consumed before its effect is applied. If consumption fails, nothing
            // else changes.
            val consumed = AppContainer.assetSyncCoordinator.consumeInventoryItem(accountId, slug, 1)
            if (!consumed) {
                pushLog(
                    strings.get(R.string.vm_inventory_consume_failed)
                )
                return@launch
            }

            val current = _ui.value.partner
            // The effect depends on the item's category. See applyInventoryItemEffect.
            val next = applyInventoryItemEffect(current, item)
            AppContainer.partnerRepository.save(next)
            appendAction(
                actionType = "inventory.use",
                payload = mapOf(
                    "item_slug" to item.itemSlug,
                    "item_name" to item.name,
                    "item_category" to item.category,
                    "partner_id" to next.id,
                    "hunger" to next.hunger,
                    "energy" to next.energy,
                    "virus" to next.virus,
                    "hp" to next.hp,
                    "mp" to next.mp
                )
            )

            val itemName = item.name.ifBlank { item.itemSlug }
            pushLog(strings.get(R.string.vm_used_item, itemName))

            if (item.category.equals("food", true)) {
                // The sprite data for the eating animation comes from the item's raw JSON payload.
                // Bad JSON gives blank sprite fields instead of an error.
                val raw = runCatching { JSONObject(item.rawPayloadJson) }.getOrNull()
                val consumptionName = item.name
                    .ifBlank { item.itemSlug }
                val spritePath = raw?.optString("sprite_path", "").orEmpty()
                val spriteSha = raw?.optString("sprite_sha256", "").orEmpty()

                // Queue the consumed item so the UI can show it being eaten.
                queueConsumption(
                    itemSlug = item.itemSlug,
                    itemName = consumptionName,
                    category = item.category,
                    spriteRelativePath = spritePath,
                    spriteSha256 = spriteSha
                )

                // Play the partner's eating animation.
                playSpriteAnimation(animation = "eat", durationMs = 2_500L)
            }

            // Inventory counts shown in the UI come from refreshSyncMeta, so this shows the
            // lowered quantity.
            refreshSyncMeta(accountId)
        }
    }

    fun acknowledgeConsumption(nonce: Long) {
        // Nothing to do when no consumption is pending.
        val pending = _ui.value.pendingConsumption ?: return
        // A stale nonce is ignored, so only the acknowledgement for the item now shown clears it.
        if (pending.nonce == nonce) {
            _ui.value = _ui.value.copy(
                pendingConsumption = null
            )
        }
    }

    fun runSync(accountId: String, authToken: String) {
        // Explicit account and token arguments take precedence. See resolveSyncCredentials for
        // when stored credentials are used or the call is refused.
        val credentials = resolveSyncCredentials(accountId, authToken)
        if (credentials == null) {
            _ui.value = _ui.value.copy(syncStatus = strings.get(R.string.vm_account_token_required))
            return
        }

        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                activeAccountId = credentials.accountId,
                syncStatus = strings.get(R.string.sync_syncing),
                syncing = true
            )

            val result = runCatching {
                // The flushes run inside runCatching, so a journal error turns into a sync failure
                // instead of escaping.
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                AppContainer.assetSyncCoordinator.syncAll(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken
                )
            }

            result.onSuccess { summary ->
                if (summary.pendingActions == 0) {
                    hydratePrimaryPartnerFromProfile(credentials.accountId)
                }
                refreshPartnerSprites(_ui.value.partner.speciesSlug, force = true)
                // Success marks setup READY and clears pending assets, but unlike
                // downloadSysanorToPhone it neither saves credentials nor sets
                // initialDownloadComplete.
                _ui.value = _ui.value.copy(
                    leaseId = summary.leaseId,
                    webLocked = summary.webLocked,
                    pendingActions = summary.pendingActions,
                    ackedActions = summary.ackedActions,
                    leaseStatus = "ACTIVE",
                    syncStatus = strings.get(
                        R.string.vm_synced_assets,
                        summary.downloadedAssets,
                        summary.totalAssets,
                        summary.removedAssets,
                        summary.snapshotId
                    ),
                    syncing = false,
                    setupPhase = MobileSetupPhase.READY,
                    setupMessage = strings.get(R.string.vm_synced_everywhere),
                    setupPendingAssets = 0,
                    setupSnapshotId = summary.snapshotId
                )
                pushLog(strings.get(R.string.vm_sync_complete, summary.snapshotId))
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    syncStatus = strings.get(R.string.vm_sync_failed_detail, error.message ?: strings.get(R.string.common_unknown)),
                    syncing = false
                )
                pushLog(strings.get(R.string.vm_sync_failed))
            }

            // Runs after both outcomes.
            refreshSyncMeta(credentials.accountId)
        }
    }

    fun releaseToWeb(accountId: String, authToken: String) {
        val credentials = resolveSyncCredentials(accountId, authToken)
        if (credentials == null) {
            _ui.value = _ui.value.copy(syncStatus = strings.get(R.string.vm_account_token_required))
            return
        }

        viewModelScope.launch {
            _ui.value = _ui.value.copy(syncing = true, syncStatus = strings.get(R.string.vm_disconnecting_sync))

            // A full sync runs before the release, inside the same runCatching. If the sync fails,
            // no release is attempted.
            val result = runCatching {
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                AppContainer.assetSyncCoordinator.syncAll(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken
                )
                AppContainer.assetSyncCoordinator.releaseForWeb(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken
                )
            }

            result.onSuccess { release ->
                if (release.released) {
                    pairedCredentials = credentials
                    AppContainer.mobilePairingStore.save(credentials)
                    _ui.value = _ui.value.copy(
                        activeAccountId = credentials.accountId,
                        webLocked = false,
                        leaseStatus = "RELEASED",
                        syncStatus = release.reason,
                        syncing = false,
                        setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                        setupMessage = strings.get(R.string.vm_phone_sync_disconnected),
                        setupPendingAssets = 0,
                    )
                } else {
                    // A refused release keeps the current phase and shows the reason.
                    _ui.value = _ui.value.copy(syncing = false, syncStatus = release.reason)
                }
                pushLog(strings.get(R.string.vm_phone_sync_disconnect, release.reason))
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    syncing = false,
                    syncStatus = strings.get(R.string.vm_release_failed, error.message ?: strings.get(R.string.common_unknown))
                )
                pushLog(strings.get(R.string.vm_lease_release_failed))
            }

            // Uses the UI account, which the success branch may just have replaced with the
            // explicit credentials.
            refreshSyncMeta(_ui.value.activeAccountId)
        }
    }

    fun logoutThisPhone() {
        val cur =
            pairedCredentials
                ?: AppContainer.mobilePairingStore.current()
                ?: run {
                    // With no credentials at all, local pairing is cleared at once and setup
                    // returns to the QR scan. No network call is made.
                    AppContainer.clearPairing()
                    _ui.value = _ui.value.copy(
                        activeAccountId = "",
                        setupMessage = strings.get(R.string.vm_signed_out),
                        setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                        syncStatus = strings.get(R.string.vm_scan_secure_qr),
                    )
                    return
                }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                syncing = true,
                setupMessage = strings.get(R.string.vm_signing_out),
            )
            runCatching {
                // Releasing for web is best-effort; sign-out goes on even if it fails.
                runCatching {
                    AppContainer.assetSyncCoordinator.releaseForWeb(
                        cur.accountId,
                        cur.authToken,
                    )
                }
                // Only a failed passkey logout reaches onFailure. Pairing is then kept and the
                // error shown, or a retry hint when the error has no message.
                phonePasskeyClient.logout(cur)
            }
                .onSuccess {
                    // The pairing is cleared locally only after the server logout succeeded.
                    pairedCredentials = null
                    AppContainer.clearPairing()
                    _ui.value = _ui.value.copy(
                        activeAccountId = "",
                        syncing = false,
                        setupMessage = strings.get(R.string.vm_signed_out),
                        setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                        syncStatus = strings.get(R.string.vm_signed_out_offline),
                    )
                }.onFailure { err ->
                    _ui.value = _ui.value.copy(
                        syncing = false,
                        setupMessage = strings.get(
                            R.string.vm_signout_failed,
                            err.message ?: strings.get(R.string.vm_internet_retry),
                        ),
                    )
                }
        }
    }

    /**
     * Opens the QR rebind scan while keeping the stored pairing applied.
     */
    fun openQrRebindScanner() {
        // Without credentials, setup simply returns to the scan step.
        val cur = pairedCredentials
            ?: AppContainer.mobilePairingStore.current()
            ?: run {
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                    syncStatus = strings.get(R.string.vm_scan_connect_qr),
                )
                return
            }
        // The credentials stay applied while the QR step is shown, so continueOfflineWithoutRebind
        // can return to READY without a scan.
        pairedCredentials = cur
        AppContainer.applyPairing(cur)
        _ui.value = _ui.value.copy(
            activeAccountId = cur.accountId,
            setupMessage = strings.get(R.string.vm_waiting_qr_rebind),
            setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
            syncStatus = strings.get(R.string.vm_scan_fresh_qr),
        )
    }

    /** Restores the cached pairing without a QR rebind once the initial download is complete. */
    fun continueOfflineWithoutRebind() {
        val cur = pairedCredentials
            ?: AppContainer.mobilePairingStore.current()
            ?: return
        // Only a phone that finished its first download may continue offline. Otherwise the call
        // does nothing.
        if (!cur.initialDownloadComplete) return
        pairedCredentials = cur
        AppContainer.applyPairing(cur)
        _ui.value = _ui.value.copy(
            activeAccountId = cur.accountId,
            setupMessage = strings.get(R.string.vm_existing_pairing),
            setupPhase = MobileSetupPhase.READY,
            syncStatus = strings.get(R.string.vm_active_phone),
        )
        // Metadata is refreshed in the background. No update check runs on this path.
        viewModelScope.launch {
            refreshSyncMeta(cur.accountId)
        }
    }

    private suspend fun bootstrapPairingState() {
        val credentials = AppContainer.mobilePairingStore.current()
        // An unpaired phone resets tamer data through refreshSyncMeta("") and waits for a QR scan.
        if (credentials == null) {
            refreshSyncMeta("")
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_qr),
            )
            return
        }

        // The stored pairing is applied before any coordinator call that depends on it.
        AppContainer.applyPairing(credentials)
        pairedCredentials = credentials
        val leaseStatus = AppContainer.assetSyncCoordinator.leaseStatus(credentials.accountId)
        // A downloaded phone whose lease was released to web goes straight to READY_TO_DOWNLOAD
        // and skips the update check. A null status never equals "RELEASED".
        if (credentials.initialDownloadComplete && leaseStatus?.status.equals("RELEASED", ignoreCase = true)) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                setupMessage = strings.get(R.string.vm_phone_sync_disconnected),
                activeAccountId = credentials.accountId,
                leaseId = leaseStatus?.leaseId,
                webLocked = false,
                leaseStatus = "RELEASED",
                syncStatus = strings.get(R.string.vm_phone_sync_disconnected_short),
            )
            refreshSyncMeta(credentials.accountId)
            return
        }
        // A downloaded phone shows READY at once while the check runs. A phone that never
        // downloaded waits in CHECKING_UPDATES.
        if (credentials.initialDownloadComplete) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.READY,
                setupMessage = strings.get(R.string.vm_active_checking_updates),
                activeAccountId = credentials.accountId,
                syncStatus = strings.get(R.string.vm_paired_account, credentials.accountId),
            )
        } else {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.CHECKING_UPDATES,
                setupMessage = strings.get(R.string.vm_connected_checking_updates),
                activeAccountId = credentials.accountId,
                syncStatus = strings.get(R.string.vm_paired_account, credentials.accountId),
            )
        }
        refreshSyncMeta(credentials.accountId)
        // Suspends until the check ends, so bootstrapPairingState finishes only after it.
        checkForUpdates(credentials, allowOfflineReadyFallback = credentials.initialDownloadComplete)
    }

    internal suspend fun checkForUpdates(
        credentials: MobilePairingCredentials,
        allowOfflineReadyFallback: Boolean = false,
    ) {
        // With the fallback the phase is left as it is, so a READY phone stays usable during the
        // check. Without it the phase switches to CHECKING_UPDATES.
        if (allowOfflineReadyFallback) {
            _ui.value = _ui.value.copy(
                activeAccountId = credentials.accountId,
                syncStatus = strings.get(R.string.vm_checking_updates),
                setupMessage = strings.get(R.string.vm_active_checking_updates),
            )
        } else {
            _ui.value = _ui.value.copy(
                activeAccountId = credentials.accountId,
                setupPhase = MobileSetupPhase.CHECKING_UPDATES,
                setupMessage = strings.get(R.string.vm_connected_checking_updates),
            )
        }
        try {
            val summary = AppContainer.assetSyncCoordinator.checkForUpdates(credentials.accountId, credentials.authToken)
            // Example: a downloaded phone with 0 assets to fetch but 2 removed still has asset
            // work, so it moves to READY_TO_DOWNLOAD.
            val hasAssetWork = summary.assetsToDownload > 0 || summary.removedAssets > 0
            val shouldDownload = !credentials.initialDownloadComplete || hasAssetWork
            val phase = if (shouldDownload) MobileSetupPhase.READY_TO_DOWNLOAD else MobileSetupPhase.READY
            _ui.value = _ui.value.copy(
                leaseId = summary.leaseId,
                webLocked = summary.webLocked,
                leaseStatus = "ACTIVE",
                syncStatus = strings.get(R.string.vm_update_check_complete, summary.snapshotId),
                setupPhase = phase,
                setupMessage = when {
                    !credentials.initialDownloadComplete -> strings.get(R.string.vm_updates_download)
                    hasAssetWork -> strings.get(R.string.vm_new_updates)
                    else -> strings.get(R.string.vm_up_to_date)
                },
                setupPendingAssets = summary.assetsToDownload,
                setupSnapshotId = summary.snapshotId,
            )
            if (summary.pendingActions == 0) hydratePrimaryPartnerFromProfile(credentials.accountId)
            refreshPartnerSprites(_ui.value.partner.speciesSlug, true)
            pushLog(strings.get(R.string.vm_update_check_log, summary.snapshotId))
            // downloadSysanorToPhone launches its own coroutine, so READY_TO_DOWNLOAD shows only
            // until that coroutine sets DOWNLOADING_TO_PHONE.
            if (shouldDownload) {
                downloadSysanorToPhone()
            } else {
                refreshBattleChallenges()
            }
            refreshSyncMeta(credentials.accountId)
        } catch (error: Throwable) {
            // Cancellation must reach the calling coroutine instead of being shown as an update failure.
            if (error is CancellationException) throw error
            val message = diagnosticError(error)
            // The offline fallback needs both the caller's permission and a completed download.
            // Otherwise the failure is shown as ERROR.
            if (allowOfflineReadyFallback && credentials.initialDownloadComplete) {
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.READY,
                    setupMessage = strings.get(R.string.vm_offline_update_failed),
                    syncStatus = strings.get(R.string.vm_offline_mode_detail, message),
                )
                refreshSyncMeta(credentials.accountId)
            } else {
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.ERROR,
                    setupMessage = strings.get(R.string.vm_update_failed_detail, message),
                    syncStatus = strings.get(R.string.vm_update_failed),
                )
            }
            // The detailed message is logged in both cases.
            pushLog(strings.get(R.string.vm_update_failed_detail, message))
        }
    }

    private fun resolveSyncCredentials(
        accountId: String,
        authToken: String
    ): MobilePairingCredentials? {
        // Both values are trimmed, so whitespace-only arguments count as blank.
        val normalizedAccountId = accountId.trim()
        val normalizedAuthToken = authToken.trim()
        val stored = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        // With both values given, fresh credentials are built. They keep the stored URLs and
        // download flag, have no issue or expiry times, and are not saved here.
        if (normalizedAccountId.isNotBlank() && normalizedAuthToken.isNotBlank()) {
            return MobilePairingCredentials(
                accountId = normalizedAccountId,
                authToken = normalizedAuthToken,
                apiBaseUrl = stored?.apiBaseUrl.orEmpty(),
                assetBaseUrl = stored?.assetBaseUrl.orEmpty(),
                issuedAtIso = null,
                expiresAtIso = null,
                initialDownloadComplete = stored?.initialDownloadComplete == true
            )
        }
        // From here on the stored credentials are required, and they are cached into
        // pairedCredentials even when null is returned below.
        if (stored == null) return null
        pairedCredentials = stored
        // A token without an account id is refused rather than matched to the stored account.
        if (normalizedAuthToken.isNotBlank() && normalizedAccountId.isBlank()) {
            return null
        }
        // Example: stored account "a1" with arguments ("", "") returns stored, ("a1", "") returns
        // stored, and ("b2", "") returns null.
        return if (normalizedAccountId.isBlank() || normalizedAccountId == stored.accountId) {
            stored
        } else {
            null
        }
    }

    /**
     * The category is trimmed and lowercased. Food adds energy +6 and happiness +2 after FEED.
     * Recovery or medicine adds HP +18 and MP +10 (capped at 9999) and energy +4 after CLEAN.
     * Training applies TRAIN_OFFENSE. Any other category counts as PRAISE.
     */
    private fun applyInventoryItemEffect(state: PartnerState, item: InventoryItemEntity): PartnerState = when (item.category.trim().lowercase()) {
        "food" -> vpetEngine.applyCareAction(state, CareAction.FEED).let { fed ->
            fed.copy(
                energy = clamp100(fed.energy + 6),
                happiness = clamp100(fed.happiness + 2)
            )
        }
        "recovery", "medicine" -> vpetEngine.applyCareAction(state, CareAction.CLEAN).let { cleaned ->
            cleaned.copy(
                hp = min(9999, cleaned.hp + 18),
                mp = min(9999, cleaned.mp + 10),
                energy = clamp100(cleaned.energy + 4)
            )
        }
        "training" -> vpetEngine.applyCareAction(state, CareAction.TRAIN_OFFENSE)
        else -> vpetEngine.applyCareAction(state, CareAction.PRAISE)
    }

    private fun prepareNearbyBattle(statusMessage: String): LanBattleSnapshot? {
        val partner = _ui.value.partner
        // The checks run in order: partner awake and alive, nearby service available, permissions
        // granted. Each failure sets its own status and returns null.
        if (partner.isAsleep || partner.isDead) {
            _ui.value = _ui.value.copy(nearbyStatus = strings.get(R.string.vm_wake_before_battling))
            return null
        }
        if (!nearbyBattleLink.isAvailable()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_services_unavailable)
            )
            return null
        }
        if (!nearbyBattleLink.hasRequiredPermissions()) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_permission_required)
            )
            return null
        }
        // The session counters and nearby UI are reset before the link starts, so events from a
        // previous session do not mix in.
        nearbyOutcomeApplied = false
        nearbyLogLinesSeen = 0
        _ui.value = _ui.value.copy(
            nearbyStatus = statusMessage,
            nearbyBusy = true,
            nearbyPeers = emptyList(),
            nearbyAuthentication = null,
            nearbyBattle = null
        )
        // The snapshot is built from the partner read at the start of this method.
        return buildLocalBattleSnapshot(partner)
    }

    private fun nearbyEndpointName(): String {
        val displayName = _ui.value.tamerDisplayName.trim()
        // Falls back to "Tamer " plus the last 6 characters of the account id. Example: account
        // "acct-000123456" gives "Tamer 123456".
        val fallback = "Tamer ${_ui.value.activeAccountId.takeLast(6)}"
        return displayName.ifBlank { fallback }.ifBlank { "Tamer" }
    }

    internal fun handleNearbyBattleEvent(event: NearbyBattleEvent) {
        when (event) {
            is NearbyBattleEvent.Status -> {
                _ui.value = _ui.value.copy(
                    nearbyStatus = event.message
                )
            }

            is NearbyBattleEvent.PeerFound -> {
                // A peer found again replaces its old entry by endpoint id, and the list is sorted
                // by lowercase name.
                val peers = (_ui.value.nearbyPeers
                    .filterNot { it.endpointId == event.peer.endpointId } +
                    NearbyPeerUi(event.peer.endpointId, event.peer.endpointName))
                    .sortedBy { it.endpointName.lowercase() }
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_tamers_found, peers.size),
                    nearbyPeers = peers
                )
            }

            is NearbyBattleEvent.PeerLost -> {
                // The status changes only when the last peer is gone.
                val peers = _ui.value.nearbyPeers.filterNot { it.endpointId == event.endpointId }
                _ui.value = _ui.value.copy(
                    nearbyPeers = peers,
                    nearbyStatus = if (peers.isEmpty()) strings.get(R.string.vm_nearby_scanning) else _ui.value.nearbyStatus
                )
            }

            is NearbyBattleEvent.AuthenticationRequested -> {
                // The authentication digits are stored for the user to compare.
                // acceptNearbyBattleConnection and rejectNearbyBattleConnection act on this
                // request.
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_compare_code),
                    nearbyBusy = true,
                    nearbyAuthentication = NearbyAuthenticationUi(
                        endpointId = event.endpointId,
                        endpointName = event.endpointName,
                        digits = event.authenticationDigits
                    )
                )
            }

            is NearbyBattleEvent.Connected -> {
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_connected_exchange, event.endpointName),
                    nearbyBusy = true,
                    nearbyAuthentication = null
                )
                pushLog(strings.get(R.string.vm_nearby_peer_authenticated))
            }

            is NearbyBattleEvent.RoundUpdated -> {
                // The attack animation plays only when the combat log has new lines, not on
                // repeated updates of the same round.
                val newLines = event.battle.combatLog.size > nearbyLogLinesSeen
                if (newLines) {
                    nearbyLogLinesSeen = event.battle.combatLog.size
                    playSpriteAnimation("attack", 900L)
                }
                // busy follows the battle: it stays true until the update marks it finished.
                _ui.value = _ui.value.copy(
                    nearbyStatus = event.battle.status,
                    nearbyBusy = !event.battle.finished,
                    nearbyBattle = NearbyBattleUi(
                        round = event.battle.round,
                        localHp = event.battle.localHp,
                        localMp = event.battle.localMp,
                        remoteHp = event.battle.remoteHp,
                        remoteMp = event.battle.remoteMp,
                        remoteSpeciesSlug = event.battle.remoteSpeciesSlug,
                        remoteEndpointName = event.battle.remoteEndpointName,
                        awaitingAction = event.battle.awaitingAction,
                        finished = event.battle.finished,
                        combatLog = event.battle.combatLog,
                        status = event.battle.status
                    )
                )
            }

            is NearbyBattleEvent.Completed -> {
                // Completion is applied once per session.
                if (nearbyOutcomeApplied) return
                nearbyOutcomeApplied = true
                // The host applies the host side of the resolution and the joining phone the
                // client side, as with LAN battles.
                val outcome: LanBattleSideOutcome = if (event.role == NearbyBattleRole.HOST) {
                    event.resolution.hostOutcome()
                } else {
                    event.resolution.clientOutcome()
                }
                // Launched because applyPeerBattleOutcome suspends while this handler does not.
                viewModelScope.launch {
                    // The metadata added to the journaled encounter includes the session id,
                    // protocol tag and round count.
                    val summary = applyPeerBattleOutcome(
                        opponentSlug = event.remoteSnapshot.speciesSlug,
                        victory = outcome.victory,
                        hpLoss = outcome.hpLoss,
                        mpLoss = outcome.mpLoss,
                        source = if (event.role == NearbyBattleRole.HOST) "nearby_host" else "nearby_join",
                        metadata = mapOf(
                            "peer_session_id" to event.sessionId,
                            "peer_protocol" to "DV-NEARBY-BATTLE-V2",
                            "peer_verified" to true,
                            "rounds" to event.finalState.round
                        )
                    )
                    _ui.value = _ui.value.copy(
                        nearbyStatus = strings.get(R.string.vm_nearby_battle_complete, summary),
                        nearbyBusy = false
                    )
                    pushLog(strings.get(R.string.vm_nearby_pvp_log, summary))
                }
            }

            is NearbyBattleEvent.Failed -> {
                // An already-locked action keeps the current busy and authentication state.
                val recoverableActionError = event.code == "nearby_action_already_locked"
                // busy stays true only if it was already true and the error is the recoverable
                // locked-action case.
                _ui.value = _ui.value.copy(
                    nearbyStatus = friendlyNearbyError(event.code),
                    nearbyBusy = _ui.value.nearbyBusy && recoverableActionError,
                    nearbyAuthentication = if (recoverableActionError) {
                        _ui.value.nearbyAuthentication
                    } else {
                        null
                    }
                )
                // The same friendly text is shown in the status and written to the log.
                pushLog(strings.get(R.string.vm_nearby_link_log, friendlyNearbyError(event.code)))
            }

            NearbyBattleEvent.Stopped -> {
                // Stopped clears all nearby UI state and the log counter. nearbyOutcomeApplied is
                // reset by stopNearbyBattle and prepareNearbyBattle, not here.
                nearbyLogLinesSeen = 0
                _ui.value = _ui.value.copy(
                    nearbyStatus = strings.get(R.string.vm_nearby_stopped),
                    nearbyBusy = false,
                    nearbyPeers = emptyList(),
                    nearbyAuthentication = null,
                    nearbyBattle = null
                )
            }
        }
    }

    private fun buildLocalBattleSnapshot(state: PartnerState): LanBattleSnapshot {
        // Example: "  Partner-X " becomes "partner-x", and a blank slug becomes "partner".
        val slug = state.speciesSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }
        // Negative stats are floored at 0 before being sent to a peer.
        return LanBattleSnapshot(
            slug,
            maxOf(0, state.offense),
            maxOf(0, state.defense),
            maxOf(0, state.speed),
            maxOf(0, state.brains),
            maxOf(0, state.hp),
            maxOf(0, state.mp),
        )
    }

    private suspend fun applyPeerBattleOutcome(
        opponentSlug: String,
        victory: Boolean,
        hpLoss: Int,
        mpLoss: Int,
        source: String,
        metadata: Map<String, Any?> = emptyMap(),
    ): String {
        val current = _ui.value.partner
        // The BATTLE care action is applied first, and the losses are taken from its result.
        val battled = vpetEngine.applyCareAction(current, CareAction.BATTLE)
        playSpriteAnimation("attack", 1400L)
        // Peer-reported losses are clamped so a bad payload cannot wipe the partner.
        val safeHpLoss = hpLoss.coerceIn(0, 500)
        val safeMpLoss = mpLoss.coerceIn(0, 500)
        // HP never drops below 1 from a peer battle. Example: hp 120 and a reported loss of 700 is
        // clamped to 500 and leaves hp 1.
        val next = battled.copy(
            hp = maxOf(1, battled.hp - safeHpLoss),
            mp = maxOf(0, battled.mp - safeMpLoss),
            battlesWon = battled.battlesWon + if (victory) 1 else 0,
            battlesLost = battled.battlesLost + if (victory) 0 else 1,
        )
        AppContainer.partnerRepository.save(next)
        // Every peer battle, whether LAN, nearby or local code, is journaled under the enemy key
        // "local-link-" plus the opponent slug. No XP or bits are granted.
        appendAction(
            "encounter.resolve",
            mapOf(
                "enemy" to "local-link-${opponentSlug.trim().lowercase(Locale.ROOT).ifBlank { "partner" }}",
                "victory" to victory,
                "hp_delta" to -safeHpLoss,
                "mp_delta" to -safeMpLoss,
                "xp_delta" to 0,
                "bits_delta" to 0,
                "loot" to emptyList<Any>(),
                "source" to source,
            ) + metadata,
        )
        val result = strings.get(if (victory) R.string.common_victory else R.string.common_defeat)
        val opponentName = opponentSlug.trim().ifBlank { strings.get(R.string.vm_partner) }
        // The summary holds the localized result, the opponent slug or a generic partner label,
        // and the clamped losses.
        return strings.get(R.string.vm_peer_battle_summary, result, opponentName, safeHpLoss, safeMpLoss)
    }

    /**
     * Known LAN error codes map to localized text. Any other message is shown as it is, and a null
     * message shows the unknown text.
     */
    private fun friendlyLanError(error: Throwable): String = when (error.message) {
        "lan_invite_missing" -> strings.get(R.string.vm_lan_error_invite_missing)
        "lan_invite_invalid" -> strings.get(R.string.vm_lan_error_invite_invalid)
        "no_lan_ipv4" -> strings.get(R.string.vm_lan_error_wifi)
        "lan_host_timeout" -> strings.get(R.string.vm_lan_error_timeout)
        "lan_connect_failed" -> strings.get(R.string.vm_lan_error_connect)
        "lan_host_snapshot_missing" -> strings.get(R.string.vm_lan_error_host_data)
        "lan_remote_snapshot_missing" -> strings.get(R.string.vm_lan_error_opponent_data)
        "lan_snapshot_invalid" -> strings.get(R.string.vm_lan_error_integrity)
        "lan_result_missing" -> strings.get(R.string.vm_lan_error_result_missing)
        "lan_result_invalid" -> strings.get(R.string.vm_lan_error_result_invalid)
        else -> error.message ?: strings.get(R.string.common_unknown)
    }

    // Nearby error codes may carry a ":detail" suffix; only the prefix selects the message.
    private fun friendlyNearbyError(code: String): String = when (code.substringBefore(':')) {
        "nearby_play_services_unavailable" -> strings.get(R.string.vm_nearby_error_unavailable)
        "nearby_permissions_required" -> strings.get(R.string.vm_nearby_error_permissions)
        "nearby_advertise_failed" -> strings.get(R.string.vm_nearby_error_advertise)
        "nearby_discovery_failed" -> strings.get(R.string.vm_nearby_error_discovery)
        "nearby_connect_failed" -> strings.get(R.string.vm_nearby_error_connect)
        "nearby_accept_failed" -> strings.get(R.string.vm_nearby_error_accept)
        "nearby_connection_8004" -> strings.get(R.string.vm_nearby_error_rejected)
        "nearby_auth_code_missing" -> strings.get(R.string.vm_nearby_error_auth_code)
        "nearby_auth_request_expired" -> strings.get(R.string.vm_nearby_error_auth_expired)
        "nearby_protocol_mismatch" -> strings.get(R.string.vm_nearby_error_version)
        "nearby_engine_mismatch" -> strings.get(R.string.vm_nearby_error_version)
        "nearby_snapshot_invalid" -> strings.get(R.string.vm_nearby_error_snapshot)
        "nearby_battle_not_ready" -> strings.get(R.string.vm_nearby_error_not_ready)
        "nearby_action_already_locked" -> strings.get(R.string.vm_nearby_error_action_locked)
        "nearby_commit_invalid" -> strings.get(R.string.vm_nearby_error_action_verify)
        "nearby_reveal_invalid" -> strings.get(R.string.vm_nearby_error_action_verify)
        "nearby_state_desync" -> strings.get(R.string.vm_nearby_error_desync)
        "nearby_send_failed" -> strings.get(R.string.vm_nearby_error_send)
        "nearby_peer_aborted" -> strings.get(R.string.vm_nearby_error_aborted)
        "nearby_peer_disconnected" -> strings.get(R.string.vm_nearby_error_disconnected)
        else -> strings.get(R.string.vm_nearby_error_generic, code.substringBefore(':'))
    }

    // Joins the messages of up to three levels of the cause chain, falling back to the
    // error's own message and then its class name.
    private fun diagnosticError(error: Throwable): String {
        // Example: an error "timeout" caused by another with "reset" gives "timeout <- reset".
        // Repeated messages are shown once, and only the first three links of the chain are read.
        val chain = generateSequence(error) { it.cause }
            .take(3)
            .mapNotNull { it.message?.trim()?.takeIf { message -> message.isNotBlank() } }
            .toList()
            .distinct()
        if (chain.isNotEmpty()) {
            return chain.joinToString(" <- ")
        }
        val direct = error.message?.trim() ?: ""
        if (direct.isNotBlank()) {
            return direct
        }
        // Without any message, the simple class name is shown, for example
        // "IllegalStateException".
        return error.javaClass.simpleName.ifBlank { "unknown" }
    }

    internal suspend fun applyStepDelta(steps: Int, journalImmediately: Boolean, source: String) {
        if (steps <= 0) return
        // Steps count only on a READY phone whose active lease belongs to the shown account.
        // Otherwise they are dropped, not queued.
        val accountId = _ui.value.activeAccountId
        if (_ui.value.setupPhase != MobileSetupPhase.READY || accountId.isBlank()) return
        val lease = AppContainer.database.deviceLeaseDao().activeLease() ?: return
        if (lease.accountId != accountId) return
        val current = _ui.value.partner
        // The tick adds steps with zero elapsed minutes, so clock-driven needs do not advance
        // here.
        val next = vpetEngine.tick(current, elapsedMinutes = 0L, walkedSteps = steps)
        AppContainer.partnerRepository.save(next)
        // Adventure steps advance in the same call, so movement energy follows walking.
        val adventure = advanceAdventureSteps(accountId, steps)
        // Manual steps are journaled at once. Tracker steps are batched below.
        if (journalImmediately) {
            appendAction(
                "steps.add",
                mapOf(
                    "steps" to steps,
                    "partner_id" to next.id,
                    "total_steps" to next.totalSteps,
                    "source" to source,
                    "adventure" to adventureProgressPayload(adventure),
                ),
            )
        } else {
            // Tracked steps are journaled in batches once at least 50 have accumulated.
            pendingTrackedStepJournal += steps
            // Example: tracker deltas of 20, 20 and 15 journal nothing twice, then one entry of 55
            // steps carrying the latest total.
            if (pendingTrackedStepJournal >= TRACKER_STEP_JOURNAL_THRESHOLD) {
                val flushSteps = pendingTrackedStepJournal
                pendingTrackedStepJournal = 0
                appendAction(
                    "steps.add",
                    mapOf(
                        "steps" to flushSteps,
                        "partner_id" to next.id,
                        "total_steps" to next.totalSteps,
                        "source" to source,
                        "adventure" to adventureProgressPayload(adventure),
                    ),
                )
            } else {
                // Below the threshold nothing is journaled, but metadata is refreshed so the UI
                // shows the new partner and adventure values.
                refreshSyncMeta(_ui.value.activeAccountId)
            }
        }
        // Only manual steps log a line, so steady tracker updates do not flood the 30-line log.
        if (journalImmediately) {
            pushLog(strings.get(R.string.vm_walked_steps, steps))
        }
        // Walking can complete a digivolution clock, so readiness is checked after every applied
        // delta.
        maybeAutoDigivolve(next)
    }

    private suspend fun advanceForegroundVpetClock() {
        val state = _ui.value
        val accountId = state.activeAccountId.trim()
        // Same guard as for steps: READY, a bound account, and an active lease for that account.
        if (state.setupPhase != MobileSetupPhase.READY || accountId.isBlank()) return
        val lease = AppContainer.database.deviceLeaseDao().activeLease() ?: return
        if (lease.accountId != accountId) return

        val now = System.currentTimeMillis()
        // The clock store decides how many whole minutes are due for now. Zero or less means this
        // tick has nothing to apply.
        val elapsedMinutes = AppContainer.vpetClockStore.claimElapsedMinutes(accountId, now)
        if (elapsedMinutes <= 0L) return

        val current = _ui.value.partner
        // nowEpochMs is passed so time-of-day effects use the same instant as the claim.
        val next = vpetEngine.tick(current, elapsedMinutes = elapsedMinutes, walkedSteps = 0, nowEpochMs = now)
        AppContainer.partnerRepository.save(next)
        SysanorNotificationCenter.notifyPartnerNeeds(AppContainer.applicationContext(), next)

        // The store decides how many accrued minutes are due for journaling now. Anything not
        // returned stays accrued for flushPendingVpetJournal.
        var journalMinutes = AppContainer.vpetClockStore.accrueJournalMinutes(accountId, elapsedMinutes, false)
        if (journalMinutes > 0L) {
            // Journaled in entries of at most one day each, as flushPendingVpetJournal does.
            while (journalMinutes > 0L) {
                // Example: 3000 minutes are journaled as 1440, 1440 and 120.
                val batch = journalMinutes.coerceAtMost(MAX_SERVER_TICK_MINUTES)
                // The recorder is called directly, so a failure propagates to the loop's
                // runCatching in init and is logged as a clock recovery.
                AppContainer.actionJournalRecorder.record(
                    "tick.foreground",
                    mapOf(
                        "minutes" to batch,
                        "partner_id" to next.id,
                        "age_minutes" to next.ageMinutes,
                        "waste_count" to next.wasteCount,
                        "care_call_reason" to next.careCallReason,
                        "lights_on" to next.lightsOn,
                        "scheduled_sleep" to next.scheduledSleep,
                    ),
                )
                journalMinutes -= batch
            }
            refreshSyncMeta(accountId)
            scheduleAutomaticSync()
        }

        maybeAutoDigivolve(next)
    }

    private suspend fun flushTrackedStepJournal(scheduleSync: Boolean = true) {
        // Nothing to flush when no tracker steps are pending.
        if (pendingTrackedStepJournal <= 0) return
        val current = _ui.value.partner
        val accountId = _ui.value.activeAccountId
        // This runs before the counter is cleared. If it throws for a blank account, the pending
        // steps stay counted.
        val progress = ensureAdventureProgress(accountId)
        val steps = pendingTrackedStepJournal
        pendingTrackedStepJournal = 0
        // triggerSync is false when called from runSilentSync, so a flush during sync does not
        // schedule another one.
        appendAction(
            actionType = "steps.add",
            mapOf(
                "steps" to steps,
                "partner_id" to current.id,
                "total_steps" to current.totalSteps,
                "source" to "tracker",
                "adventure" to adventureProgressPayload(progress),
            ),
            triggerSync = scheduleSync,
        )
    }

    private suspend fun flushPendingVpetJournal() {
        val accountId = _ui.value.activeAccountId.trim()
        // Without an account there is nothing to journal against, and the accrued minutes are left
        // in the store.
        if (accountId.isBlank()) return

        // flush = true with zero elapsed minutes returns whatever has accrued, so the entries
        // below cover time that was not yet journaled.
        var minutesToJournal =
            AppContainer.vpetClockStore.accrueJournalMinutes(
                accountId = accountId,
                elapsedMinutes = 0L,
                flush = true,
            )
        if (minutesToJournal <= 0) return
        // All batches carry the partner state as it is at flush time.
        val current = _ui.value.partner
        // Journal the elapsed minutes in entries of at most one day each.
        while (minutesToJournal > 0) {
            val batch = minutesToJournal.coerceAtMost(MAX_SERVER_TICK_MINUTES)
            AppContainer.actionJournalRecorder.record(
                actionType = "tick.foreground",
                payload =
                    mapOf(
                        "minutes" to batch,
                        "partner_id" to current.id,
                        "age_minutes" to current.ageMinutes,
                        "waste_count" to current.wasteCount,
                        "care_call_reason" to current.careCallReason,
                        "lights_on" to current.lightsOn,
                        "scheduled_sleep" to current.scheduledSleep,
                    ),
            )
            minutesToJournal -= batch
        }
    }

    private suspend fun ensureAdventureProgress(accountId: String): AdventureProgressEntity {
        val normalizedAccountId = accountId.trim()
        // A blank account throws IllegalArgumentException with the message
        // "adventure_account_missing". Callers that reach this with a blank account rely on their
        // own runCatching.
        require(normalizedAccountId.isNotBlank()) { "adventure_account_missing" }
        val dao = AppContainer.database.adventureProgressDao()
        val existing = dao.byAccount(normalizedAccountId)
        // A missing row is created with the entity defaults and a new run seed, and stored before
        // it is returned.
        if (existing == null) {
            val created =
                AdventureProgressEntity(
                    accountId = normalizedAccountId,
                    runSeed = newAdventureRunSeed(normalizedAccountId),
                    updatedAtEpochMs = System.currentTimeMillis(),
                )
            dao.upsert(created)
            return created
        }
        // A row with a run seed is returned unchanged.
        if (existing.runSeed.isNotBlank()) return existing

        // A row without a run seed is repaired. Example: floor 0 and maxFloor 0 become 1 and 1,
        // coordinates are clamped to 0 to 14, and the status becomes active.
        val seeded =
            existing.copy(
                runSeed = newAdventureRunSeed(normalizedAccountId, existing.updatedAtEpochMs),
                runStatus = "active",
                floor = existing.floor.coerceAtLeast(1),
                maxFloor = existing.maxFloor.coerceAtLeast(existing.floor.coerceAtLeast(1)),
                nodeX = existing.nodeX.coerceIn(0, 14),
                nodeY = existing.nodeY.coerceIn(0, 14),
                revision = existing.revision + 1,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
        dao.upsert(seeded)
        return seeded
    }

    private suspend fun hydrateAdventureFromServer(accountId: String, rawJson: String) {
        val server = runCatching { JSONObject(rawJson) }.getOrNull()
        // Invalid or empty server JSON leaves the local run and only re-renders it.
        if (server == null || server.length() == 0) {
            refreshAdventureUi(ensureAdventureProgress(accountId))
            return
        }
        val current = ensureAdventureProgress(accountId)
        // Route resolution falls back to the server value, then the local code, then DRAGONS_ROAR.
        val route = EncounterFamily.fromCodeOrName(server.optString("route_code", current.routeCode))
            ?: EncounterFamily.fromCodeOrName(current.routeCode)
            ?: EncounterFamily.DRAGONS_ROAR
        val serverRevision = server.optInt("revision", 0).coerceAtLeast(0)
        // A local run with a newer revision wins over an older server snapshot.
        if (server.has("run_seed") && current.runSeed.isNotBlank() && serverRevision < current.revision) {
            refreshAdventureUi(current)
            return
        }
        // A server run seed must be 8 to 64 characters of letters, digits, colon, underscore or
        // dash. Otherwise the local seed is kept, or a new one is made if it is blank.
        val runSeed = server.optString("run_seed", current.runSeed).trim()
            .takeIf { Regex("^[A-Za-z0-9:_-]{8,64}$").matches(it) }
            ?: current.runSeed.ifBlank { newAdventureRunSeed(accountId) }
        // Only known run statuses are accepted, and anything else becomes "active".
        val runStatus = server.optString("run_status", current.runStatus).trim().lowercase(Locale.ROOT)
            .takeIf { it in ADVENTURE_RUN_STATUSES } ?: "active"
        // Floor is clamped to 1 to 99, and max floor to floor through 99.
        val floor = server.optInt("floor", current.floor).coerceIn(1, 99)
        val maxFloor = server.optInt("max_floor", current.maxFloor).coerceIn(floor, 99)
        // The map is rebuilt from the checked values, and coordinates are clamped into its size
        // before the tile lookup.
        val map = roguelikeAdventureEngine.generate(runSeed, route.code, floor, maxFloor)
        val requestedNode = RoguelikeAdventureEngine.key(
            server.optInt("node_x", current.nodeX).coerceIn(0, map.width - 1),
            server.optInt("node_y", current.nodeY).coerceIn(0, map.height - 1),
        )
        // Fall back to the start tile when the requested tile is missing or off the road.
        val currentNode = map.byKey[requestedNode]?.takeIf { it.road } ?: map.byKey.getValue(map.startKey)
        // A pending node key must have the form of two numbers joined by a colon and name a road
        // tile of this map. Otherwise no node is pending.
        val pendingNodeKey = server.optString("pending_node_key", current.pendingNodeKey).trim()
            .takeIf { Regex("^\\d{1,2}:\\d{1,2}$").matches(it) && map.byKey[it]?.road == true }
            .orEmpty()
        // Unknown pending node types are dropped.
        val pendingNodeType = server.optString("pending_node_type", current.pendingNodeType).trim()
            .lowercase(Locale.ROOT)
            .takeIf { it in ADVENTURE_NODE_TYPES }
            .orEmpty()
        // The server sends only a hash of the pending seed, matching what adventureProgressPayload
        // uploads.
        val pendingHash = server.optString("pending_seed_hash", "").trim().lowercase(Locale.ROOT)
        // next_encounter_at is never below one step interval.
        val serverNextEncounterAt = server.optLong("next_encounter_at", current.nextEncounterAt).coerceAtLeast(ADVENTURE_STEP_INTERVAL)
        // The three candidate seeds are hashed the same way. A describe failure gives an empty
        // hash, which cannot match because a blank server hash is handled first.
        val currentPendingHash = if (current.pendingSeed.isBlank()) {
            ""
        } else {
            runCatching { seededEncounterEngine.describe(current.pendingSeed, "adventure").seedHash }.getOrDefault("")
        }
        val reconstructedNodePending =
            if (pendingNodeKey.isNotBlank() && pendingNodeType in ADVENTURE_BATTLE_NODE_TYPES) {
                // A battle node's seed can be rebuilt from run seed, route, floor and node key, so
                // it survives a sync without its raw value.
                roguelikeAdventureEngine.battleSeed(runSeed, route.code, floor, pendingNodeKey)
            } else {
                ""
            }
        // Candidate for a milestone-based pending seed built with adventureSeed at the server's
        // next milestone.
        val reconstructedPending = adventureSeed(accountId, route.code, serverNextEncounterAt)
        val reconstructedHash =
            runCatching { seededEncounterEngine.describe(reconstructedPending, "adventure").seedHash }.getOrDefault("")
        val reconstructedNodeHash = if (reconstructedNodePending.isBlank()) {
            ""
        } else {
            runCatching { seededEncounterEngine.describe(reconstructedNodePending, "adventure").seedHash }
                .getOrDefault("")
        }
        // A missing array keeps the local discovered families. A present array is normalized to
        // known family codes without duplicates.
        val serverDiscovered = server.optJSONArray("discovered_families")
        val discoveredFamiliesJson = if (serverDiscovered == null) {
            current.discoveredFamiliesJson
        } else {
            val codes = mutableListOf<String>()
            for (index in 0 until serverDiscovered.length()) {
                val code = serverDiscovered.optString(index, "")
                EncounterFamily.fromCodeOrName(code)?.code?.let { normalized ->
                    if (normalized !in codes) codes += normalized
                }
            }
            encodeFamilyCodes(codes)
        }
        // The server only sends a hash; keep whichever known pending seed matches it.
        val pendingSeed = when {
            // Example: a server hash matching the rebuilt node seed restores that seed even though
            // this phone never stored it. An unmatched hash clears the pending seed.
            pendingHash.isBlank() -> ""
            pendingHash == currentPendingHash -> current.pendingSeed
            pendingHash == reconstructedNodeHash -> reconstructedNodePending
            pendingHash == reconstructedHash -> reconstructedPending
            else -> ""
        }
        // Resolved keys must have the floor:x:y form and relics the lowercase relic pattern.
        // Absent arrays keep the local values.
        val resolvedNodesJson = server.optJSONArray("resolved_nodes")?.let {
            encodeStringSet(parseStringSet(it.toString()).filter(::validAdventureRunNodeKey))
        } ?: current.resolvedNodesJson
        val relicsJson = server.optJSONArray("relics")?.let {
            encodeStringSet(parseStringSet(it.toString()).filter(::validAdventureRelic))
        } ?: current.relicsJson
        // Server choices are used when present. Otherwise a pending non-battle node gets the
        // engine's choices, and anything else gets an empty list.
        val pendingChoicesJson = server.optJSONArray("pending_choices")?.let {
            encodeAdventureChoices(parseAdventureChoices(it.toString()))
        } ?: if (pendingNodeType.isNotBlank() && pendingNodeType !in ADVENTURE_BATTLE_NODE_TYPES) {
            encodeAdventureChoices(roguelikeAdventureEngine.choicesFor(pendingNodeType, floor, maxFloor))
        } else {
            "[]"
        }
        // Numeric fields are clamped: supplies and keys 0 to 999, threat 0 to 100, shards up to
        // 9999999, score up to 99999999, energy up to 999.
        val hydrated = current.copy(
            enabled = server.optBoolean("enabled", current.enabled),
            routeCode = route.code,
            adventureSteps = server.optLong("steps", current.adventureSteps).coerceAtLeast(0L),
            nextEncounterAt = serverNextEncounterAt,
            encounterCount = server.optInt("encounter_count", current.encounterCount).coerceAtLeast(0),
            victoryCount = server.optInt("victory_count", current.victoryCount).coerceAtLeast(0),
            streak = server.optInt("streak", current.streak).coerceAtLeast(0),
            pendingSeed = pendingSeed,
            lastSeedHash = server.optString("last_seed_hash", current.lastSeedHash).trim().lowercase(Locale.ROOT),
            discoveredFamiliesJson = discoveredFamiliesJson,
            runSeed = runSeed,
            runStatus = runStatus,
            floor = floor,
            maxFloor = maxFloor,
            nodeX = currentNode.x,
            nodeY = currentNode.y,
            supplies = server.optInt("supplies", current.supplies).coerceIn(0, 999),
            threat = server.optInt("threat", current.threat).coerceIn(0, 100),
            dataShards = server.optInt("data_shards", current.dataShards).coerceIn(0, 9999999),
            securityKeys = server.optInt("security_keys", current.securityKeys).coerceIn(0, 999),
            score = server.optInt("score", current.score).coerceIn(0, 99999999),
            movementEnergy = server.optInt("movement_energy", current.movementEnergy).coerceIn(0, 999),
            resolvedNodesJson = resolvedNodesJson,
            relicsJson = relicsJson,
            pendingNodeKey = pendingNodeKey,
            pendingNodeType = pendingNodeType,
            pendingChoicesJson = pendingChoicesJson,
            revision = maxOf(current.revision, serverRevision),
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        AppContainer.database.adventureProgressDao().upsert(hydrated)
        refreshAdventureUi(hydrated)
    }

    private suspend fun advanceAdventureSteps(accountId: String, steps: Int): AdventureProgressEntity {
        val current = ensureAdventureProgress(accountId)
        // Steps add up even while adventure is disabled, but milestones are counted only while it
        // is enabled.
        val total = (current.adventureSteps + steps).coerceAtLeast(0L)
        var nextEncounter = current.nextEncounterAt.coerceAtLeast(ADVENTURE_STEP_INTERVAL)
        var energy = 0
        if (current.enabled && total >= nextEncounter) {
            // One energy per 500-step milestone crossed; the next milestone saturates instead of overflowing.
            val crossedCount = ((total - nextEncounter) / ADVENTURE_STEP_INTERVAL) + 1L
            // A long disabled spell followed by enabling can cross many milestones at once. The
            // energy gained is capped at 999 per call.
            energy = crossedCount.coerceAtMost(999L).toInt()
            // If adding the crossed milestones would overflow a Long, the next milestone is pinned
            // to Long.MAX_VALUE.
            nextEncounter = if (crossedCount <= (Long.MAX_VALUE - nextEncounter) / ADVENTURE_STEP_INTERVAL) crossedCount * ADVENTURE_STEP_INTERVAL + nextEncounter else Long.MAX_VALUE
        }
        // Revision is bumped on every call, even when no energy was gained.
        val updated = current.copy(
            adventureSteps = total,
            nextEncounterAt = nextEncounter,
            movementEnergy = (current.movementEnergy + energy).coerceAtMost(999),
            revision = current.revision + 1,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        // The updated row is stored before rendering, and advanceAdventureSteps returns it to
        // applyStepDelta for the steps.add payload.
        AppContainer.database.adventureProgressDao().upsert(updated)
        refreshAdventureUi(updated)
        if (energy > 0) {
            pushLog(strings.get(R.string.vm_compiled_route_energy, energy))
        }
        return updated
    }

    private suspend fun completeAdventureEncounter(entity: AdventureProgressEntity, result: EncounterResult) {
        val discovered = parseFamilyCodes(entity.discoveredFamiliesJson).toMutableSet()
        // A win or a loss both record the enemy's family as discovered when its code is known.
        EncounterFamily.fromCodeOrName(result.familyCode)?.let { discovered += it.code }
        val resolved = parseStringSet(entity.resolvedNodesJson).toMutableSet()
        var supplies = entity.supplies
        var threat = entity.threat
        var data = entity.dataShards
        var score = entity.score
        var relics = parseStringSet(entity.relicsJson).toMutableSet()
        if (result.victory) {
            // A win resolves the pending node on this floor, which also removes a defeated wild
            // whose origin was pending.
            if (entity.pendingNodeKey.isNotBlank()) {
                resolved += adventureRunNodeKey(entity.floor, entity.pendingNodeKey)
            }
            // Shards range from floor×2+12 to floor×4+24. Example: floor 3 gives 18 to 36, hashed
            // from the run, floor and node.
            val shards = adventureRoll(entity.runSeed + "|" + entity.floor + "|" + entity.pendingNodeKey + "|battle", entity.floor * 2 + 12, entity.floor * 4 + 24)
            data += shards
            val boss = entity.pendingNodeType == "boss" || entity.pendingNodeType == "raid"
            // Score rises by floor×25+60, plus 250 for a boss or raid. Example: a boss on floor 3
            // adds 385.
            score += entity.floor * 25 + 60 + if (boss) 250 else 0
            threat = (threat + if (boss) 8 else 5).coerceAtMost(100)
            // A raid grants the world raid core relic. A boss grants the floor's boss core, which
            // adventureBattleState counts toward every stat.
            if (boss) relics += (if (entity.pendingNodeType == "raid") "world_raid_signal_core" else "layer_${entity.floor}_boss_core")
        } else {
            // A loss costs one supply (not below 0) and adds 10 threat. The node is cleared but
            // not resolved, so it triggers again when reached.
            supplies = (supplies - 1).coerceAtLeast(0)
            threat = (threat + 10).coerceAtMost(100)
        }
        // The finished encounter clears the pending node and its encounter state.
        val updated = entity.copy(
            encounterCount = entity.encounterCount + 1,
            victoryCount = entity.victoryCount + if (result.victory) 1 else 0,
            streak = if (result.victory) entity.streak + 1 else 0,
            pendingSeed = "",
            lastSeedHash = result.seedHash,
            discoveredFamiliesJson = encodeFamilyCodes(discovered),
            supplies = supplies,
            threat = threat,
            dataShards = data,
            score = score,
            resolvedNodesJson = encodeStringSet(resolved),
            relicsJson = encodeStringSet(relics),
            pendingNodeKey = "",
            pendingNodeType = "",
            pendingChoicesJson = "[]",
            revision = entity.revision + 1,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        // Fields are taken from the entity passed in, not re-read from storage, so this row
        // replaces the stored one.
        AppContainer.database.adventureProgressDao().upsert(updated)
        refreshAdventureUi(updated)
        appendAdventureProgress(updated)
    }

    private suspend fun refreshAdventureUi(progress: AdventureProgressEntity) {
        val family = EncounterFamily.fromCodeOrName(progress.routeCode) ?: EncounterFamily.DRAGONS_ROAR
        val specs = AppContainer.database.digimonSpecDao().all()
        // The enemy preview uses the partner's current stage. A failed preview leaves the pending
        // enemy fields empty instead of failing the render.
        val preview = if (progress.pendingSeed.isBlank()) {
            null
        } else {
            runCatching {
                seededEncounterEngine.preview(progress.pendingSeed, _ui.value.partner.stage, specs, source = "adventure")
            }.getOrNull()
        }

        // A blank run seed gets a temporary seed just for this render. It is not stored, so
        // ensureAdventureProgress is what persists one.
        val runSeed = progress.runSeed.ifBlank { newAdventureRunSeed(progress.accountId, progress.updatedAtEpochMs) }
        val map = roguelikeAdventureEngine.generate(runSeed, family.code, progress.floor, progress.maxFloor)
        val currentKey = RoguelikeAdventureEngine.key(progress.nodeX, progress.nodeY)
        // The current tile falls back to the map start when the stored position is not road,
        // matching the movement methods.
        val currentNodeKey = if (map.byKey[currentKey]?.road == true) currentKey else map.startKey
        val resolved = parseStringSet(progress.resolvedNodesJson)

        val currentUi = _ui.value
        val loadedPartners = currentUi.tamerLoadedPartners
        // The leader profile is matched by partner id, then by species slug ignoring case, then
        // the first loaded partner.
        val leaderProfile = loadedPartners.firstOrNull { partner -> partner.id == currentUi.partner.id }
            ?: loadedPartners.firstOrNull { partner -> partner.speciesSlug.equals(currentUi.partner.speciesSlug, ignoreCase = true) }
            ?: loadedPartners.firstOrNull()
        // Name order is nickname, then profile species name, then the slug with dashes as spaces
        // and a capital first letter. Example: "blue-drake" becomes "Blue drake".
        val leaderName = currentUi.partner.nickname.ifBlank {
            leaderProfile?.speciesName?.ifBlank { currentUi.partner.speciesSlug.replace('-', ' ').replaceFirstChar { it.uppercase() } }
                ?: currentUi.partner.speciesSlug.replace('-', ' ').replaceFirstChar { it.uppercase() }
        }
        // Adventure frames fall back to the partner's main sprite frames when none are cached or
        // stored for the slug.
        val partySprites = adventureFramesForSpecies(currentUi.partner.speciesSlug).ifEmpty { currentUi.partnerSpriteFrames }
        val partyMembers = mutableListOf(
            AdventurePartyMemberUi(
                id = currentUi.partner.id,
                speciesSlug = currentUi.partner.speciesSlug,
                name = leaderName,
                role = "leader",
                spriteFrames = partySprites
            )
        )
        // At most one follower joins: the first loaded partner that is not the leader profile.
        // Without a leader profile, the first loaded partner becomes the follower.
        loadedPartners
            .filterNot { profile -> leaderProfile != null && profile.id == leaderProfile.id }
            .firstOrNull()
            ?.let { follower ->
                val followerSprites = adventureFramesForSpecies(follower.speciesSlug)
                partyMembers += AdventurePartyMemberUi(
                    id = follower.id,
                    speciesSlug = follower.speciesSlug,
                    name = follower.nickname.ifBlank { follower.speciesName.ifBlank { follower.speciesSlug.replace('-', ' ') } },
                    role = "follower",
                    spriteFrames = followerSprites
                )
            }
        // Wilds whose origin is resolved on this floor are left out. Each one gets its own preview
        // for species and name.
        val roamingWilds = roguelikeAdventureEngine
            .roamingWilds(map, runSeed, family.code, progress.threat)
            .filterNot { spawn -> resolved.contains(adventureRunNodeKey(progress.floor, spawn.originKey)) }
            .map { spawn: AdventureWildSpawn ->
                val spawnPreview = runCatching {
                    seededEncounterEngine.preview(spawn.encounterSeed, _ui.value.partner.stage, specs, source = "adventure")
                }.getOrNull()
                val slug = spawnPreview?.enemySlug.orEmpty()
                val temperament = spawn.temperament.name
                // AGGRESSIVE wilds show an aggro radius of at least 3.
                AdventureWildUi(
                    id = spawn.id,
                    originNodeKey = spawn.originKey,
                    speciesSlug = slug,
                    speciesName = spawnPreview?.enemyName?.ifBlank { slug.replace('-', ' ').replaceFirstChar { it.uppercase() } } ?: slug.replace('-', ' ').replaceFirstChar { it.uppercase() },
                    temperament = temperament,
                    aggroRadius = when (temperament) {
                        "AGGRESSIVE" -> max(3, spawn.aggroRadius)
                        else -> spawn.aggroRadius
                    },
                    roamRadius = spawn.roamRadius,
                    moveEveryTicks = spawn.moveEveryTicks,
                    isBoss = spawn.isBoss,
                    spriteFrames = adventureFramesForSpecies(slug)
                )
            }
        // Stored choices win. A pending non-battle node without stored choices gets the engine's
        // list.
        val pendingChoices = parseAdventureChoices(progress.pendingChoicesJson).ifEmpty {
            if (progress.pendingNodeType.isNotBlank() && progress.pendingSeed.isBlank()) {
                roguelikeAdventureEngine.choicesFor(progress.pendingNodeType, progress.floor, progress.maxFloor)
            } else {
                emptyList()
            }
        }
        // The whole adventure state is rebuilt from the progress row and the regenerated map, so
        // no adventure UI field carries over from before.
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
                pendingFamilyName = preview?.descriptor?.family?.let(::localizedFamilyName).orEmpty(),
                pendingDifficulty = preview?.descriptor?.difficulty?.plus(adventureDifficultyBonus(progress))?.coerceIn(1, 8) ?: 0,
                discoveredFamilies = parseFamilyCodes(progress.discoveredFamiliesJson)
                    .mapNotNull { code -> EncounterFamily.fromCodeOrName(code)?.let(::localizedFamilyName) },
                runSeedHash = map.seedHash,
                runStatus = progress.runStatus,
                biomeName = localizedBiomeName(family),
                floor = progress.floor,
                maxFloor = progress.maxFloor,
                supplies = progress.supplies,
                threat = progress.threat,
                dataShards = progress.dataShards,
                securityKeys = progress.securityKeys,
                score = progress.score,
                movementEnergy = progress.movementEnergy,
                currentNodeKey = currentNodeKey,
                pendingNodeKey = progress.pendingNodeKey,
                pendingNodeType = progress.pendingNodeType,
                pendingChoices = pendingChoices.map(::localizedAdventureChoice),
                relics = parseStringSet(progress.relicsJson).map(::localizedRelic),
                mapWidth = map.width,
                mapHeight = map.height,
                mapTiles = map.tiles.map { tile ->
                    val tileRunKey = adventureRunNodeKey(progress.floor, tile.key)
                    // A tile counts as visited when it is resolved or is the current tile.
                    // resolved alone marks settled tiles.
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
                        visited = resolved.contains(tileRunKey) || tile.key == currentNodeKey,
                        resolved = resolved.contains(tileRunKey)
                    )
                },
                wildDigimon = roamingWilds,
                partyMembers = partyMembers
            )
        )
    }

    private suspend fun appendAdventureProgress(progress: AdventureProgressEntity) {
        // The progress entry carries the partner id plus the full payload, so the server receives
        // the whole run and not a change set.
        appendAction(
            "adventure.progress",
            mapOf("partner_id" to _ui.value.partner.id) + adventureProgressPayload(progress)
        )
    }

    /**
     * Schema 2 sends the full run. Raw collection seeds are never included; the pending seed goes
     * out only as its hash.
     */
    private fun adventureProgressPayload(progress: AdventureProgressEntity): Map<String, Any?> = mapOf(
        "schema_version" to 2,
        "enabled" to progress.enabled,
        "route_code" to progress.routeCode,
        "steps" to progress.adventureSteps,
        "next_encounter_at" to progress.nextEncounterAt,
        "encounter_count" to progress.encounterCount,
        "victory_count" to progress.victoryCount,
        "streak" to progress.streak,
        // Never mirror raw collection seed material.
        "pending_seed_hash" to progress.pendingSeed.takeIf { it.isNotBlank() }?.let {
            runCatching { seededEncounterEngine.describe(it, "adventure").seedHash }.getOrDefault("")
        }.orEmpty(),
        "last_seed_hash" to progress.lastSeedHash,
        "discovered_families" to parseFamilyCodes(progress.discoveredFamiliesJson),
        "run_seed" to progress.runSeed,
        "run_status" to progress.runStatus,
        "floor" to progress.floor,
        "max_floor" to progress.maxFloor,
        "node_x" to progress.nodeX,
        "node_y" to progress.nodeY,
        "supplies" to progress.supplies,
        "threat" to progress.threat,
        "data_shards" to progress.dataShards,
        "security_keys" to progress.securityKeys,
        "score" to progress.score,
        "movement_energy" to progress.movementEnergy,
        "resolved_nodes" to parseStringSet(progress.resolvedNodesJson).toList(),
        "relics" to parseStringSet(progress.relicsJson).toList(),
        "pending_node_key" to progress.pendingNodeKey,
        "pending_node_type" to progress.pendingNodeType,
        "pending_choices" to parseAdventureChoices(progress.pendingChoicesJson).map { choice ->
            mapOf(
                "id" to choice.id,
                "label" to choice.label,
                "description" to choice.description
            )
        },
        "revision" to progress.revision
    )

    /**
     * Format: "DG1:" plus route code, the first 12 hex of the account id's SHA-256, and the
     * milestone. hydrateAdventureFromServer rebuilds a pending seed with it to match a server
     * hash.
     */
    private fun adventureSeed(accountId: String, routeCode: String, milestone: Long): String {
        val accountHash = Hashing.sha256Hex(accountId.trim().encodeToByteArray()).take(12)
        return "DG1:$routeCode:$accountHash:$milestone"
    }

    /**
     * Invalid JSON gives an empty list. Codes are trimmed, uppercased, checked against
     * EncounterFamily and deduplicated in order.
     */
    private fun parseFamilyCodes(raw: String): List<String> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val code = array.optString(index, "").trim().uppercase(Locale.ROOT)
            if (EncounterFamily.fromCodeOrName(code) != null && code !in result) result += code
        }
        return result
    }

    /**
     * Codes are written as given. Callers pass normalized codes.
     */
    private fun encodeFamilyCodes(values: Collection<String>): String = JSONArray().apply {
        values.forEach { put(it) }
    }.toString()

    /**
     * Invalid JSON gives an empty set. Entries are trimmed, and blank entries or entries longer
     * than 96 characters are dropped.
     */
    private fun parseStringSet(raw: String): Set<String> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                array.optString(index, "").trim().takeIf { it.isNotBlank() && it.length <= 96 }?.let(::add)
            }
        }
    }

    private fun encodeStringSet(values: Collection<String>): String = JSONArray().apply {
        // Sorting comes before the 500-entry cut, so the lexicographically smallest keys survive.
        // Note that "10:..." sorts before "2:...".
        values.filter { it.isNotBlank() }.distinct().sorted().take(500).forEach { put(it) }
    }.toString()

    /**
     * Invalid JSON gives an empty list. Only the first 8 entries are read, and non-object entries
     * are skipped.
     */
    private fun parseAdventureChoices(raw: String): List<AdventureNodeChoice> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until minOf(array.length(), 8)) {
                val objectValue = array.optJSONObject(index) ?: continue
                val id = objectValue.optString("id", "").trim().lowercase(Locale.ROOT)
                val label = objectValue.optString("label", "").trim()
                val description = objectValue.optString("description", "").trim()
                // The id must be 1 to 40 characters of lowercase letters, digits, underscore or
                // dash, and the label must be non-blank. The label is cut to 64 characters and the
                // description to 160.
                if (id.matches(Regex("^[a-z0-9_-]{1,40}$")) && label.isNotBlank()) {
                    add(AdventureNodeChoice(id, label.take(64), description.take(160)))
                }
            }
        }.distinctBy { it.id }
    }

    private fun encodeAdventureChoices(values: List<AdventureNodeChoice>): String = JSONArray().apply {
        // Duplicate ids keep their first occurrence, and at most 8 choices are stored.
        values.distinctBy { it.id }.take(8).forEach { choice ->
            put(JSONObject()
                .put("id", choice.id)
                .put("label", choice.label)
                .put("description", choice.description))
        }
    }.toString()

    /**
     * Example: floor 2 and node key "5:3" give "2:5:3".
     */
    private fun adventureRunNodeKey(floor: Int, nodeKey: String): String = "$floor:$nodeKey"

    /**
     * Three groups of 1 or 2 digits. Example: "3:12:4" passes and "100:1:1" fails.
     */
    private fun validAdventureRunNodeKey(value: String): Boolean =
        Regex("^\\d{1,2}:\\d{1,2}:\\d{1,2}$").matches(value)

    /**
     * 1 to 64 characters of lowercase letters, digits, underscore or dash.
     */
    private fun validAdventureRelic(value: String): Boolean =
        Regex("^[a-z0-9_-]{1,64}$").matches(value)

    private fun adventureRoll(seed: String, minimum: Int, maximum: Int): Int {
        // A maximum at or below the minimum returns the minimum.
        if (maximum <= minimum) return minimum
        // The first 8 hex characters of the SHA-256 are read as a Long from 0 to 4294967295.
        // Example: for 10 to 22 the result is bucket % 13 + 10.
        val bucket = Hashing.sha256Hex(seed.encodeToByteArray()).take(8).toLong(16)
        return (bucket % (maximum - minimum + 1L)).toInt() + minimum
    }

    private fun newAdventureRunSeed(accountId: String, previousTimestamp: Long = 0L): String {
        val now = System.currentTimeMillis()
        // The current time is part of the hash, so two calls in different milliseconds give
        // different seeds. The result is 32 hex characters.
        return Hashing.sha256Hex("$accountId|$previousTimestamp|$now|roguelike-v2".encodeToByteArray()).take(32)
    }

    /**
     * Difficulty bonus is (floor−1)/2 plus threat/34, clamped to 0 to 4. Example: floor 5 with
     * threat 70 gives 2 + 2 = 4.
     */
    private fun adventureDifficultyBonus(progress: AdventureProgressEntity): Int =
        (((progress.floor - 1).coerceAtLeast(0) / 2) + (progress.threat / 34)).coerceIn(0, 4)

    private fun adventureBattleState(state: PartnerState, progress: AdventureProgressEntity): PartnerState {
        val relics = parseStringSet(progress.relicsJson)
        // Each boss core adds 10% to every stat; a matching protocol relic adds 5% to its stat.
        fun boosted(value: Int, stat: String): Int {
            // Example: offense 50 with two boss cores and offense_protocol gives 50 × 125 / 100 =
            // 62. Integer division truncates, and every stat is at least 1.
            val all = relics.count { it.endsWith("_boss_core") } * 10
            val focused = if ("${stat}_protocol" in relics) 5 else 0
            return maxOf(1, value * (100 + all + focused) / 100)
        }
        // Only the four combat stats are boosted. HP and MP are left as they are.
        return state.copy(
            offense = boosted(state.offense, "offense"),
            defense = boosted(state.defense, "defense"),
            speed = boosted(state.speed, "speed"),
            brains = boosted(state.brains, "brains")
        )
    }

    private suspend fun runEncounter(
        state: PartnerState,
        rawSeed: String,
        source: String,
        battleState: PartnerState = state,
        difficultyBonus: Int = 0,
        enemySlugOverride: String? = null,
        portableEncounterId: String? = null,
        portableEncounterDeviceId: Long = 0L,
    ): EncounterResult {
        // The error messages match the codes friendlyEncounterError translates.
        if (state.isAsleep) error("partner_asleep")
        if (state.isDead) error("partner_down")
        val specs = AppContainer.database.digimonSpecDao().all()
        // The boosted battleState drives the fight. The unboosted state is what gets saved, so
        // relic boosts never persist.
        val encounter = seededEncounterEngine.resolve(battleState, rawSeed, specs, source, difficultyBonus, enemySlugOverride)
        val accountId = _ui.value.activeAccountId.trim()
        val resolvedState = vpetEngine.applyCareAction(state, CareAction.BATTLE)
        playSpriteAnimation("attack", 1400L)
        // HP never drops below 1 and MP never below 0 from an encounter.
        val updatedState = resolvedState.copy(
            hp = max(1, resolvedState.hp + encounter.hpDelta),
            mp = max(0, resolvedState.mp + encounter.mpDelta),
            battlesWon = resolvedState.battlesWon + if (encounter.victory) 1 else 0,
            battlesLost = resolvedState.battlesLost + if (encounter.victory) 0 else 1,
        )
        AppContainer.partnerRepository.save(updatedState)
        // Loot is granted only with a bound account, at least 1 of each drop.
        if (accountId.isNotBlank() && encounter.lootDrops.isNotEmpty()) {
            encounter.lootDrops.forEach { loot ->
                AppContainer.assetSyncCoordinator.grantInventoryItem(
                    accountId = accountId,
                    itemSlug = loot.itemSlug,
                    name = loot.name,
                    category = loot.category,
                    quantity = max(1, loot.quantity),
                )
            }
        }
        // Tamer progress is written only when XP or bits actually change.
        if (accountId.isNotBlank() && (encounter.xpDelta != 0 || encounter.bitsDelta != 0)) {
            AppContainer.assetSyncCoordinator.applyTamerProgressDelta(
                accountId = accountId,
                xpDelta = encounter.xpDelta,
                bitsDelta = encounter.bitsDelta,
            )
        }
        // The shown bits and XP are floored at 0, and the family name is localized when the code
        // is known.
        _ui.value = _ui.value.copy(
            bits = max(0, _ui.value.bits + encounter.bitsDelta),
            xp = max(0, _ui.value.xp + encounter.xpDelta),
            lastEncounter = encounter.copy(
                familyName = EncounterFamily.fromCodeOrName(encounter.familyCode)?.let { localizedFamilyName(it) }
                    ?: encounter.familyName,
            ),
        )
        // The journaled seed is only its hash and version. A portable device id of zero or below
        // is sent as null.
        appendAction(
            "encounter.resolve",
            mapOf(
                "enemy" to encounter.enemySlug,
                "victory" to encounter.victory,
                "hp_delta" to encounter.hpDelta,
                "mp_delta" to encounter.mpDelta,
                "xp_delta" to encounter.xpDelta,
                "bits_delta" to encounter.bitsDelta,
                "partner_id" to updatedState.id,
                "seed_hash" to encounter.seedHash,
                "seed_version" to encounter.seedVersion,
                "family_code" to encounter.familyCode,
                "source" to encounter.source,
                "difficulty" to encounter.difficulty,
                "rounds" to encounter.rounds,
                "portable_encounter_id" to portableEncounterId,
                "portable_encounter_device_id" to portableEncounterDeviceId.takeIf { it > 0L },
                "loot" to encounter.lootDrops.map { loot ->
                    mapOf(
                        "slug" to loot.itemSlug,
                        "name" to loot.name,
                        "category" to loot.category,
                        "qty" to loot.quantity,
                    )
                },
            ),
        )
        val outcome = strings.get(if (encounter.victory) R.string.common_victory else R.string.common_defeat)
        val familyLabel = EncounterFamily.fromCodeOrName(encounter.familyCode)?.let { localizedFamilyName(it) }
            ?: encounter.familyName.ifBlank { encounter.familyCode }
        val summary = strings.get(
            R.string.vm_encounter_summary,
            outcome,
            encounter.enemySlug,
            encounter.rounds,
            familyLabel,
        )
        // The log line adds a loot list only when there are drops.
        if (encounter.lootDrops.isEmpty()) {
            pushLog(strings.get(R.string.vm_encounter_bits, summary, encounter.bitsDelta))
        } else {
            val lootSummary = encounter.lootDrops.joinToString { loot ->
                "${loot.name} x${loot.quantity}"
            }
            pushLog(strings.get(R.string.vm_encounter_bits_loot, summary, encounter.bitsDelta, lootSummary))
        }
        if (accountId.isNotBlank()) {
            refreshSyncMeta(accountId)
        }
        // The result goes back to adventure callers, which update the run with it.
        return encounter
    }

    /**
     * Only the two partner-state codes are translated. Other messages are shown as they are.
     */
    private fun friendlyEncounterError(error: Throwable): String = when (error.message) {
        "partner_asleep" -> strings.get(R.string.vm_error_wake_partner)
        "partner_down" -> strings.get(R.string.vm_error_partner_down)
        else -> error.message ?: strings.get(R.string.common_unknown)
    }

    private suspend fun appendAction(
        actionType: String,
        payload: Map<String, Any?>,
        triggerSync: Boolean = true
    ) {
        // A failed record counts as nothing queued.
        val queued = runCatching {
            AppContainer.actionJournalRecorder.record(actionType, payload)
        }.getOrDefault(0L)
        refreshSyncMeta(_ui.value.activeAccountId)
        if (queued > 0 && triggerSync) {
            scheduleAutomaticSync()
        }
    }
    private fun scheduleAutomaticSync() {
        // Automatic syncs start only for a downloaded, READY phone.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: return
        if (!credentials.initialDownloadComplete || _ui.value.setupPhase != MobileSetupPhase.READY) return
        automaticSyncJob?.cancel()
        // Example: actions at 0 ms and 800 ms cancel the first job, and one sync runs at 2050 ms.
        automaticSyncJob = viewModelScope.launch {
            delay(ACTION_SYNC_DEBOUNCE_MS)
            runSilentSync()
        }
    }
    private suspend fun runSilentSync() {
        // Syncs are skipped before the first download, outside READY, and while another sync is
        // running.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: return
        if (
            !credentials.initialDownloadComplete ||
            _ui.value.setupPhase != MobileSetupPhase.READY ||
            _ui.value.syncing
        ) {
            return
        }
        val status = AppContainer.assetSyncCoordinator.leaseStatus(credentials.accountId)
        // Only an ACTIVE lease syncs silently. A released or missing lease waits for an explicit
        // action.
        if (status?.status != "ACTIVE") return

        // syncing is not set here, so the UI does not show a busy state for background syncs.
        runCatching {
            flushTrackedStepJournal(scheduleSync = false)
            flushPendingVpetJournal()
            val summary = AppContainer.assetSyncCoordinator.syncAll(
                accountId = credentials.accountId,
                authToken = credentials.authToken
            )
            // As with manual syncs, the server profile is merged only with an empty journal, and
            // sprites are reloaded after the merge.
            if (summary.pendingActions == 0) {
                hydratePrimaryPartnerFromProfile(credentials.accountId)
                refreshPartnerSprites(_ui.value.partner.speciesSlug, force = true)
            }
            _ui.value = _ui.value.copy(
                pendingActions = summary.pendingActions,
                ackedActions = summary.ackedActions,
                leaseStatus = "ACTIVE",
                leaseId = summary.leaseId,
                syncStatus = if (summary.pendingActions == 0) {
                    strings.get(R.string.vm_synced_everywhere_short)
                } else {
                    strings.get(R.string.vm_syncing_offline_actions, summary.pendingActions)
                }
            )
            refreshSyncMeta(credentials.accountId)
        }.onFailure {
            if (it is CancellationException) throw it
            refreshSyncMeta(credentials.accountId)
        }
    }

    private suspend fun refreshSyncMeta(accountId: String) {
        // The pending count is global to the journal and is read even for a blank account.
        val pendingCount = AppContainer.assetSyncCoordinator.pendingJournalCount()
        if (accountId.isBlank()) {
            // No account bound: reset tamer data and fall back to the most recent customization.
            val defaultTheme = toThemeUi(AppContainer.assetSyncCoordinator.latestCustomization())
            _ui.value =
                _ui.value.copy(
                    tamerDisplayName = "",
                    tamerTrustTier = "",
                    tamerLevel = 1,
                    tamerXp = 0,
                    tamerLoadedPartners = emptyList(),
                    jogress = JogressUiState(),
                    inventoryItems = emptyList(),
                    inventoryTotalCount = 0,
                    theme = defaultTheme,
                    adventure = AdventureUiState(),
                    pendingActions = pendingCount,
                )
            return
        }
        // Lease, theme, profile and inventory are read separately for the account.
        val lease = AppContainer.assetSyncCoordinator.leaseStatus(accountId)
        val theme = toThemeUi(AppContainer.assetSyncCoordinator.customizationForAccount(accountId))
        val profile = AppContainer.assetSyncCoordinator.tamerProfileForAccount(accountId)
        val inventoryRows = AppContainer.assetSyncCoordinator.inventoryForAccount(accountId)
        // Inventory rows become UI items. A blank name shows the slug, negative quantities show as
        // 0, and sprite fields come from the raw JSON.
        val inventoryItems =
            inventoryRows.map { row ->
                val payload = runCatching { JSONObject(row.rawPayloadJson) }.getOrNull()
                InventoryItemUi(
                    slug = row.itemSlug,
                    name = row.name.ifBlank { row.itemSlug },
                    category = row.category,
                    quantity = row.quantity.coerceAtLeast(0),
                    spriteRelativePath = payload?.optString("sprite_path", "").orEmpty(),
                    spriteSha256 = payload?.optString("sprite_sha256", "").orEmpty(),
                )
            }
        val loadedProfilePartners = toLoadedPartnersUi(profile)
        // While journal entries are still pending, keep the higher bits value already shown.
        val computedTamerBits =
            (profile?.bits ?: 0)
                .coerceAtLeast(0)
                .let { localBits ->
                    if (pendingCount != 0 && _ui.value.bits > 0) {
                        maxOf(localBits, _ui.value.bits)
                    } else {
                        localBits
                    }
                }
        // A missing lease shows as "UNBOUND" with sequence 0. Level is floored at 1.
        _ui.value =
            _ui.value.copy(
                leaseId = lease?.leaseId,
                tamerDisplayName = profile?.displayName.orEmpty(),
                tamerTrustTier = profile?.trustTier.orEmpty(),
                tamerLevel = (profile?.level ?: 1).coerceAtLeast(1),
                tamerXp = (profile?.xp ?: 0).coerceAtLeast(0),
                tamerLoadedPartners = loadedProfilePartners,
                jogress = profile.toJogressUi(),
                inventoryItems = inventoryItems,
                inventoryTotalCount = inventoryItems.sumOf { it.quantity.coerceAtLeast(0) },
                bits = computedTamerBits,
                ackedActions = lease?.lastAckedActionSeq ?: 0L,
                leaseStatus = lease?.status ?: "UNBOUND",
                theme = theme,
                pendingActions = pendingCount,
            )

        // Every metadata refresh also re-renders adventure and creates a progress row if none
        // exists.
        refreshAdventureUi(ensureAdventureProgress(accountId))
    }

    private suspend fun hydratePrimaryPartnerFromProfile(accountId: String) {
        val safeAccount = accountId.trim()
        if (safeAccount.isBlank()) return
        // The first loaded partner in the profile is taken as the primary partner.
        val profile = AppContainer.assetSyncCoordinator.tamerProfileForAccount(safeAccount) ?: return
        val server = toLoadedPartnersUi(profile).firstOrNull() ?: return

        val current = _ui.value.partner
        val dao = AppContainer.database.digimonSpecDao()
        // The species spec is looked up by lowercase slug. Its base stats and stage serve as
        // floors and fallbacks below.
        val spec = dao.bySlug(server.speciesSlug.lowercase())
        // The server wins for almost every field, with ranges clamped. Example: hunger 130 becomes
        // 100. The id and species are kept when the server value is empty.
        val merged = current.copy(
            id = if (server.id > 0L) server.id else current.id,
            speciesSlug = server.speciesSlug.ifBlank { current.speciesSlug },
            stage = parseGrowthStage(server.stage, spec?.stage ?: current.stage.name),
            nickname = server.nickname.ifBlank { current.nickname },
            ageMinutes = server.digivolutionClockMinutes.coerceAtLeast(0L),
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
            wasteCount = server.wasteCount.coerceIn(0, VpetRules.MAX_WASTE),
            lightsOn = server.lightsOn,
            scheduledSleep = server.scheduledSleep,
            careCallReason = server.careCallReason,
            // A new care-call reason restarts the call timer; the same reason keeps its start time
            careCallStartedAtEpochMs = if (server.careCallReason.isBlank()) {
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
        // The save and log line happen only when the merge changed something, because data class
        // equality compares all fields.
        if (merged != current) {
            AppContainer.partnerRepository.save(merged)
            pushLog(
                strings.get(
                    R.string.vm_loaded_synced_partner,
                    merged.speciesSlug
                )
            )
        }
        // Adventure state is merged every time, even when the partner did not change.
        hydrateAdventureFromServer(safeAccount, server.adventureJson)
    }


    internal suspend fun adventureFramesForSpecies(speciesSlug: String): List<PartnerSpriteFrameUi> {
        val normalizedSlug = speciesSlug.trim().lowercase()
        // A blank slug gives no frames and is not cached.
        if (normalizedSlug.isBlank()) return emptyList()
        // A cached list is returned without a database query.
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

    internal suspend fun refreshPartnerSprites(speciesSlug: String, force: Boolean = false) {
        val normalizedSlug = speciesSlug.trim().lowercase()
        // force clears frames for every species, not only this one.
        if (force) {
            adventureSpriteFrameCache.clear()
        }
        if (normalizedSlug.isBlank()) {
            // A blank slug empties the partner frames and forgets the loaded slug.
            loadedSpriteSpeciesSlug = ""
            _ui.value = _ui.value.copy(
                partnerSpriteFrames = emptyList()
            )
            return
        }
        // Reloads are skipped only when the slug is unchanged and frames are already shown.
        if (!force && normalizedSlug == loadedSpriteSpeciesSlug && _ui.value.partnerSpriteFrames.isNotEmpty()) {
            return
        }

        val frames = adventureFramesForSpecies(normalizedSlug)
        loadedSpriteSpeciesSlug = normalizedSlug
        _ui.value = _ui.value.copy(partnerSpriteFrames = frames)
    }

    private fun parseGrowthStage(
        preferred: String,
        fallback: String
    ): GrowthStage {
        // Parsing is delegated so stage names are read the same way the resolver reads them.
        return digivolutionResolver.parseGrowthStage(preferred, fallback)
    }

    private suspend fun maybeAutoDigivolve(state: PartnerState) {
        val readiness = DigivolutionClock.summarize(state)
        // Nothing happens until the clock reports ready.
        if (!readiness.isReady) return

        val spec = AppContainer.database.digimonSpecDao().bySlug(state.speciesSlug.lowercase())
        if (spec == null || spec.evolutionTargetsJson.isBlank()) {
            // Without spec targets, only a stage-based target is logged as pending. Nothing is
            // saved here.
            val stageOnlyTarget = vpetEngine.evaluateDigivolution(state) ?: return
            if (stageOnlyTarget != state.stage && state.stage != GrowthStage.MEGA) {
                pushLog(strings.get(R.string.vm_digivolution_pending, localizedGrowthStage(state.stage), localizedGrowthStage(stageOnlyTarget)))
            }
            return
        }

        // Owned items (quantity above 0) are passed by slug so item-gated routes can match.
        val target = digivolutionResolver.resolveTarget(
            state,
            spec.evolutionTargetsJson,
            _ui.value.inventoryItems.asSequence().filter { it.quantity > 0 }.map { it.slug }.toSet()
        ) ?: return

        val targetSpec = AppContainer.database.digimonSpecDao().bySlug(target.slug)
        val evolved = digivolutionResolver.evolve(
            state,
            target,
            targetSpec,
            System.currentTimeMillis()
        )
        // An evolution that changes neither stage nor species is treated as no evolution.
        if (evolved.stage == state.stage && evolved.speciesSlug == state.speciesSlug) return

        // Save, journal and log follow in that order, so the journal entry matches the stored
        // partner.
        AppContainer.partnerRepository.save(evolved)
        appendAction(
            "digivolution.resolve",
            mapOf(
                "partner_id" to evolved.id,
                "from_species_slug" to state.speciesSlug,
                "to_species_slug" to evolved.speciesSlug,
                "from_stage" to state.stage.name,
                "to_stage" to evolved.stage.name
            )
        )
        pushLog(strings.get(R.string.vm_digivolved, state.speciesSlug, evolved.speciesSlug))
    }

    private fun resolveSpecEvolutionTarget(
        state: PartnerState,
        evolutionTargetsJson: String
    ): Pair<String, String>? {
        // Invalid JSON gives null.
        val root = runCatching { JSONArray(evolutionTargetsJson) }.getOrNull() ?: return null
        // Age is in hours with a fraction. Example: 90 minutes give 1.5.
        val ageHours = state.ageMinutes.toDouble() / 60.0
        // The first matching entry in array order wins.
        for (i in 0 until root.length()) {
            val node = root.optJSONObject(i) ?: continue
            val toSlug = node.optString("to_slug", "").trim().lowercase()
            if (toSlug.isBlank()) continue
            val requiresXAntibody = node.optBoolean("requires_x_antibody", false)
            // Entries needing an X-antibody are skipped for partners without one.
            if (requiresXAntibody && !state.hasXAntibody) continue
            val criteria = node.opt("criteria")
            if (criteria != null && criteria != JSONObject.NULL) {
                // Non-object criteria skip the entry, and entries that need fusion are skipped
                // too.
                val criteriaObj = criteria as? JSONObject ?: continue
                if (criteriaRequiresMobileFusion(criteriaObj)) continue
                if (!criteriaMetForState(state, ageHours, criteriaObj, requiresXAntibody)) continue
            }
            // Returns the slug and to_stage, which may be blank.
            return toSlug to node.optString("to_stage", "")
        }
        return null
    }

    private fun criteriaMetForState(
        state: PartnerState,
        ageHours: Double,
        criteria: JSONObject,
        requiresXAntibody: Boolean = false
    ): Boolean {
        // Main and bonus conditions: by default 3 main and 1 bonus suffice, unless "logic" sets
        // other thresholds; in strict or manual mode all of them are required.
        val mainConditions = mutableListOf<Boolean>()
        val bonusConditions = mutableListOf<Boolean>()

        fun addMinAny(value: Double, vararg paths: String) {
            addCriteriaMinimum(criteria, mainConditions, value, *paths)
        }

        fun addRangeAny(value: Double, minPaths: Array<String>, maxPaths: Array<String>) {
            addCriteriaRange(criteria, mainConditions, value, minPaths, maxPaths)
        }

        // Each minimum adds a main condition only when the criteria give one. Missing criteria
        // neither help nor count against.
        addMinAny(state.hp.toDouble(), "stats.hp_min", "hp_min", "hp")
        addMinAny(state.mp.toDouble(), "stats.mp_min", "mp_min", "mp")
        addMinAny(state.offense.toDouble(), "stats.offense_min", "stats.offence_min", "offense_min", "offence_min", "offense", "offence")
        addMinAny(state.defense.toDouble(), "stats.defense_min", "stats.defence_min", "defense_min", "defence_min", "defense", "defence")
        addMinAny(state.speed.toDouble(), "stats.speed_min", "speed_min", "speed")
        addMinAny(state.brains.toDouble(), "stats.brains_min", "brains_min", "brains")

        addRangeAny(state.careMistakes.toDouble(), arrayOf("care_mistakes.min", "care_mistakes_min"), arrayOf("care_mistakes.max", "care_mistakes_max"))
        addRangeAny(state.weightGrams.toDouble(), arrayOf("weight.min", "weight_min"), arrayOf("weight.max", "weight_max"))
        addRangeAny(state.discipline.toDouble(), arrayOf("discipline.min", "discipline_min"), arrayOf("discipline.max", "discipline_max"))
        addRangeAny(state.happiness.toDouble(), arrayOf("happiness.min", "happiness_min"), arrayOf("happiness.max", "happiness_max"))

        val battles = state.battlesWon + state.battlesLost
        // With 0 battles the win rate is 0. Example: 7 wins out of 10 gives 70.0.
        val winRate = if (battles <= 0) 0.0 else state.battlesWon.toDouble() / battles.toDouble() * 100.0
        addRangeAny(battles.toDouble(), arrayOf("battles.min", "battles_min"), arrayOf("battles.max", "battles_max"))
        addRangeAny(state.battlesWon.toDouble(), arrayOf("wins.min", "wins_min"), arrayOf("wins.max", "wins_max"))
        addRangeAny(winRate, arrayOf("win_rate.min", "win_rate_min"), arrayOf("win_rate.max", "win_rate_max"))
        addRangeAny(state.techniqueCount.toDouble(), arrayOf("techniques.min", "techniques_min"), arrayOf("techniques.max", "techniques_max"))

        addRangeAny(ageHours, arrayOf("age_hours.min", "age_hours_min"), arrayOf("age_hours.max", "age_hours_max"))
        addRangeAny(state.effort.toDouble(), arrayOf("effort.min", "effort_min"), arrayOf("effort.max", "effort_max"))
        addRangeAny(state.trainingSessions.toDouble(), arrayOf("training.min", "training_min"), arrayOf("training.max", "training_max"))
        addRangeAny(state.overfeedCount.toDouble(), arrayOf("overfeed.min", "overfeed_min"), arrayOf("overfeed.max", "overfeed_max"))

        criteriaFirstNumber(criteria, "weight.target", "weight_target")?.let { target ->
            val tolerance = (criteriaFirstNumber(criteria, "weight.tolerance", "weight_tolerance") ?: 0.0).coerceAtLeast(0.0)
            mainConditions += kotlin.math.abs(state.weightGrams.toDouble() - target) <= tolerance
        }

        // Trophies and 100+ battles count as bonus conditions.
        addCriteriaRange(criteria, bonusConditions, state.trophies.toDouble(), arrayOf("trophies.min", "trophies_min"), arrayOf("trophies.max", "trophies_max"))
        addCriteriaRange(criteria, bonusConditions, state.battle100Plus.toDouble(), arrayOf("special.battle_100_plus_min", "battle_100_plus_min"), emptyArray())

        val requiredItem = criteriaFirstString(criteria, "special.required_item", "required_item")
        if (!requiredItem.isNullOrBlank()) {
            // The required item and each inventory item pass through criteriaSlug before
            // comparing. An item with a blank slug is compared by its name.
            val requiredSlug = criteriaSlug(requiredItem)
            val hasItem = _ui.value.inventoryItems.any { item ->
                item.quantity > 0 && criteriaSlug(item.slug.ifBlank { item.name }) == requiredSlug
            }
            bonusConditions += hasItem
        }

        val requiredTechnique = criteriaFirstString(criteria, "special.finishing_technique", "finishing_technique")
        if (!requiredTechnique.isNullOrBlank()) {
            // The finishing technique can't be checked here, so the condition counts as unmet.
            bonusConditions += false
        }

        val timeWindow = criteriaFirstString(criteria, "special.time_window", "time_window")
        if (!timeWindow.isNullOrBlank()) {
            // The current local time is used, so the same criteria can pass at one hour and fail
            // at another.
            bonusConditions += matchesCriteriaTimeWindow(timeWindow, LocalTime.now())
        }

        // The X-antibody counts as a bonus condition when required.
        if (requiresXAntibody) bonusConditions += state.hasXAntibody

        if (mainConditions.isEmpty() && bonusConditions.isEmpty()) {
            // With no condition at all, only a Digitama can evolve.
            return state.stage == GrowthStage.DIGITAMA
        }

        val logic = criteria.optJSONObject("logic")
        val mode = logic?.optString("mode", "")?.trim()?.lowercase().orEmpty()
        val mainMet = mainConditions.count { it }
        val bonusMet = bonusConditions.count { it }
        // Strict or manual mode requires every listed condition.
        if (mode == "strict" || mode == "manual") {
            return mainMet == mainConditions.size && bonusMet == bonusConditions.size
        }
        // Example: four main conditions with three met plus one met bonus pass by default. With
        // only two main conditions listed, both must be met.
        val mainNeeded = logic?.optInt("main_conditions_required", 3)?.coerceIn(0, mainConditions.size)
            ?: minOf(3, mainConditions.size)
        val bonusNeeded = logic?.optInt("bonus_conditions_required", 1)?.coerceIn(0, bonusConditions.size)
            ?: minOf(1, bonusConditions.size)
        return mainMet >= mainNeeded && bonusMet >= bonusNeeded
    }

    // Follows a dotted path (e.g. "stats.hp_min") in the criteria and reads a number or a numeric text.
    private fun criteriaNumberAt(criteria: JSONObject, path: String): Double? {
        var cursor: Any? = criteria
        path.split('.').forEach { key ->
            cursor = (cursor as? JSONObject)?.opt(key)
            // A missing link or JSON null anywhere on the path gives null.
            if (cursor == null || cursor == JSONObject.NULL) return null
        }
        // Example: 12 or "12" give 12.0. Other value types, or non-numeric text, give null.
        return when (val raw = cursor) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
    }

    private fun criteriaStringAt(criteria: JSONObject, path: String): String {
        var value: Any? = criteria
        path.split(*charArrayOf()).forEach { key ->
            value = (value as? JSONObject)?.opt(key)
            if (value == null || value == JSONObject.NULL) return ""
        }
        // A number or other non-string value gives an empty string, not its text form.
        return (value as? String)?.trim().orEmpty()
    }

    private fun criteriaFirstNumber(criteria: JSONObject, vararg paths: String): Double? {
        // The first path that holds a number wins, so alias order matters. "stats.hp_min" beats
        // "hp_min" when both are set.
        paths.forEach { path ->
            criteriaNumberAt(criteria, path)?.let { return it }
        }
        return null
    }

    private fun criteriaFirstString(criteria: JSONObject, vararg paths: String): String {
        // The first non-blank value wins. An all-blank result is empty.
        paths.forEach { path ->
            val value = criteriaStringAt(criteria, path)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun addCriteriaMinimum(
        criteria: JSONObject,
        bucket: MutableList<Boolean>,
        actual: Double,
        vararg paths: String,
    ) {
        // A missing minimum adds no condition.
        val required = criteriaFirstNumber(criteria, *paths) ?: return
        bucket += actual >= required
    }

    private fun addCriteriaRange(
        criteria: JSONObject,
        bucket: MutableList<Boolean>,
        actual: Double,
        minPaths: Array<String>,
        maxPaths: Array<String>,
    ) {
        val minimum = minPaths.firstNotNullOfOrNull { path -> criteriaNumberAt(criteria, path) }
        val maximum = maxPaths.firstNotNullOfOrNull { path -> criteriaNumberAt(criteria, path) }
        // A missing pair adds no condition.
        if (minimum == null && maximum == null) return
        // Bounds are inclusive and either side may be open. Example: only care_mistakes max 3
        // passes 0 to 3 and fails 4.
        bucket += (minimum == null || actual >= minimum) && (maximum == null || actual <= maximum)
    }

    private fun criteriaRequiresMobileFusion(criteria: JSONObject): Boolean {
        val nestedJogress = criteria.optJSONObject("jogress")
        // A fusion partner can be named in a nested jogress object or in a flat jogress_with key.
        // The nested one wins when non-blank.
        val jogressWith = (
            nestedJogress?.optString("with", "").orEmpty().ifBlank {
                criteria.optString("jogress_with", "")
            }
            ).trim()
        val nestedDna = criteria.opt("")
        val dnaRequired = when (nestedDna) {
            is JSONObject -> nestedDna.optBoolean("enabled", false) || (nestedDna.optJSONArray("components")?.length() ?: 0) > 0
            is Boolean -> nestedDna
            is String -> nestedDna.equals("true", true)
            else -> false
        }
        // A non-empty components array or non-blank components text means fusion.
        val componentsRequired = when (val components = criteria.opt("components")) {
            is JSONArray -> components.length() > 0
            is String -> components.isNotBlank()
            else -> false
        }
        // A non-empty jogress object or any flat jogress count, attribute or stage key also means
        // fusion.
        val jogressRequired = (nestedJogress?.length() ?: 0) > 0 ||
            criteria.has("jogress_count") ||
            criteria.has("jogress_attribute") ||
            criteria.has("jogress_stage")
        return jogressWith.isNotBlank() || jogressRequired || dnaRequired || componentsRequired
    }

    // Day runs from 06:00 until 18:00; a clock range whose end lies before its start wraps past midnight.
    private fun matchesCriteriaTimeWindow(raw: String, now: LocalTime): Boolean {
        // Example: 18:30 is minute 1110, which falls outside the day range of 360 to 1079 and so
        // counts as night.
        val minuteOfDay = now.hour * 60 + now.minute
        raw.lowercase().split(Regex(""))
            .map { it.trim() }
            .forEach { item ->
                val match = when (item) {
                    "day", "daytime" -> minuteOfDay in 6 * 60 until 18 * 60
                    "night", "nighttime" -> minuteOfDay !in 6 * 60 until 18 * 60
                    else -> Regex("").matchEntire(item)?.let {
                        val start = (it.groupValues[1].toInt().coerceIn(0, 23) * 60) + it.groupValues[2].toIntOrNull().orEmptyInt().coerceIn(0, 59)
                        val end = (it.groupValues[3].toInt().coerceIn(0, 23) * 60) + it.groupValues[4].toIntOrNull().orEmptyInt().coerceIn(0, 59)
                        if (start <= end) minuteOfDay in start..end else minuteOfDay >= start || minuteOfDay <= end
                    } ?: false
                }
                // Any one matching item makes the whole window match.
                if (match) return true
            }
        return false
    }

    /**
     * A null parse result becomes 0.
     */
    private fun Int?.orEmptyInt(): Int = this ?: 0

    private fun criteriaSlug(value: String): String = value
        .trim()
        .lowercase()
        .replace(Regex(""), "-")
        .trim(*charArrayOf())

    private fun playSpriteAnimation(animation: String, durationMs: Long = 1_100L) {
        spriteAnimationJob?.cancel()
        // The nonce increases with every animation. It is passed to SpriteAnimationReset with the
        // duration, so a reset can be tied to its own animation.
        val nonce = _ui.value.transientSpriteAnimationNonce + 1L
        _ui.value = _ui.value.copy(
            transientSpriteAnimation = animation,
            transientSpriteAnimationNonce = nonce,
        )
        spriteAnimationJob = viewModelScope.launch {
            SpriteAnimationReset(durationMs, this@SysanorViewModel, nonce).run()
        }
    }

    private fun queueConsumption(
        itemSlug: String,
        itemName: String,
        category: String,
        spriteRelativePath: String,
        spriteSha256: String = "",
    ) {
        // A new consumption replaces any pending one.
        consumptionNonce += 1
        _ui.value = _ui.value.copy(
            pendingConsumption = ItemConsumptionUi(
                nonce = consumptionNonce,
                itemSlug = itemSlug,
                itemName = itemName,
                category = category,
                spriteRelativePath = spriteRelativePath,
                spriteSha256 = spriteSha256,
            ),
        )
    }

    /**
     * Exhaustive over CareAction, so a new action needs a string here before the file compiles.
     */
    private fun localizedCareAction(action: CareAction): String = strings.get(
        when (action) {
            CareAction.FEED -> R.string.care_action_feed
            CareAction.CLEAN -> R.string.care_action_clean
            CareAction.TRAIN_OFFENSE -> R.string.care_action_train_offense
            CareAction.TRAIN_DEFENSE -> R.string.care_action_train_defense
            CareAction.TRAIN_SPEED -> R.string.care_action_train_speed
            CareAction.TRAIN_BRAINS -> R.string.care_action_train_brains
            CareAction.PRAISE -> R.string.care_action_praise
            CareAction.SCOLD -> R.string.care_action_scold
            CareAction.SLEEP -> R.string.care_action_sleep
            CareAction.WAKE -> R.string.care_action_wake
            CareAction.BATTLE -> R.string.care_action_battle
        },
    )

    /**
     * Exhaustive over GrowthStage.
     */
    private fun localizedGrowthStage(stage: GrowthStage): String = strings.get(
        when (stage) {
            GrowthStage.DIGITAMA -> R.string.stage_digitama
            GrowthStage.FRESH -> R.string.stage_fresh
            GrowthStage.IN_TRAINING -> R.string.stage_in_training
            GrowthStage.ROOKIE -> R.string.stage_rookie
            GrowthStage.CHAMPION -> R.string.stage_champion
            GrowthStage.ULTIMATE -> R.string.stage_ultimate
            GrowthStage.MEGA -> R.string.stage_mega
        },
    )

    /**
     * Exhaustive over EncounterFamily. The route name and the initial adventure state use these
     * strings.
     */
    private fun localizedFamilyName(family: EncounterFamily): String = strings.get(
        when (family) {
            EncounterFamily.DRAGONS_ROAR -> R.string.family_dragons_roar
            EncounterFamily.NATURE_SPIRITS -> R.string.family_nature_spirits
            EncounterFamily.DEEP_SAVERS -> R.string.family_deep_savers
            EncounterFamily.WIND_GUARDIANS -> R.string.family_wind_guardians
            EncounterFamily.METAL_EMPIRE -> R.string.family_metal_empire
            EncounterFamily.NIGHTMARE_SOLDIERS -> R.string.family_nightmare_soldiers
            EncounterFamily.JUNGLE_TROOPERS -> R.string.family_jungle_troopers
            EncounterFamily.VIRUS_BUSTERS -> R.string.family_virus_busters
        },
    )

    /**
     * Each family has its own biome string, kept next to the family names.
     */
    private fun localizedBiomeName(family: EncounterFamily): String = strings.get(
        when (family) {
            EncounterFamily.DRAGONS_ROAR -> R.string.biome_dragon_highlands
            EncounterFamily.NATURE_SPIRITS -> R.string.biome_city_network
            EncounterFamily.DEEP_SAVERS -> R.string.biome_tidal_data
            EncounterFamily.WIND_GUARDIANS -> R.string.biome_wind_network
            EncounterFamily.METAL_EMPIRE -> R.string.biome_machine_network
            EncounterFamily.NIGHTMARE_SOLDIERS -> R.string.biome_dark_area
            EncounterFamily.JUNGLE_TROOPERS -> R.string.biome_living_data_forest
            EncounterFamily.VIRUS_BUSTERS -> R.string.biome_ancient_ruins
        },
    )

    /**
     * Raids share the boss label, and unknown types show as road.
     */
    private fun localizedAdventureNodeType(type: String): String = strings.get(
        when (type.trim().lowercase()) {
            "camp" -> R.string.adventure_node_camp
            "encounter" -> R.string.adventure_node_encounter
            "shrine" -> R.string.adventure_node_shrine
            "treasure" -> R.string.adventure_node_treasure
            "market" -> R.string.adventure_node_market
            "hazard" -> R.string.adventure_node_hazard
            "portal" -> R.string.adventure_node_portal
            "boss" -> R.string.adventure_node_boss
            "raid" -> R.string.adventure_node_boss
            "door" -> R.string.adventure_node_door
            else -> R.string.adventure_node_road
        },
    )

    override fun onCleared() {
        // The LAN host is cancelled, the nearby link stopped and the sprite reset cancelled. All
        // other coroutines end with viewModelScope.
        lanHostJob?.cancel()
        lanHostJob = null
        nearbyBattleLink.stop()
        spriteAnimationJob?.cancel()
        spriteAnimationJob = null
        super.onCleared()
    }

    /**
     * Known choice ids get localized labels and help text. Unknown ids keep the label and
     * description from the engine or server.
     */
    private fun localizedAdventureChoice(choice: AdventureNodeChoice): AdventureChoiceUi =
        when (choice.id) {
            "deep_scan" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_deep_scan),
                strings.get(R.string.adventure_choice_deep_scan_help)
            )

            "attune_defense" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_defense),
                strings.get(R.string.adventure_choice_defense_help)
            )

            "extract" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_extract),
                strings.get(R.string.adventure_choice_extract_help)
            )

            "hack_gate" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_hack_gate),
                strings.get(R.string.adventure_choice_hack_gate_help)
            )

            "buy_supply" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_buy_supply),
                strings.get(R.string.adventure_choice_buy_supply_help)
            )

            "safe_decode" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_safe_decode),
                strings.get(R.string.adventure_choice_safe_decode_help)
            )

            "attune_offense" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_offense),
                strings.get(R.string.adventure_choice_offense_help)
            )

            "use_key" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_use_key),
                strings.get(R.string.adventure_choice_use_key_help)
            )

            "force_route" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_force_route),
                strings.get(R.string.adventure_choice_force_route_help)
            )

            "attune_brains" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_brains),
                strings.get(R.string.adventure_choice_brains_help)
            )

            "rest" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_rest),
                strings.get(R.string.adventure_choice_rest_help)
            )

            "attune_speed" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_speed),
                strings.get(R.string.adventure_choice_speed_help)
            )

            "leave" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_leave),
                strings.get(R.string.adventure_choice_leave_help)
            )

            "train" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_train),
                strings.get(R.string.adventure_choice_train_help)
            )

            "buy_key" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_buy_key),
                strings.get(R.string.adventure_choice_buy_key_help)
            )

            "route_around" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_stabilize),
                strings.get(R.string.adventure_choice_stabilize_help)
            )

            "retreat" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_retreat),
                strings.get(R.string.adventure_choice_retreat_help)
            )

            "descend" -> AdventureChoiceUi(
                choice.id,
                strings.get(R.string.adventure_choice_descend),
                strings.get(R.string.adventure_choice_descend_help)
            )

            else -> AdventureChoiceUi(choice.id, choice.label, choice.description)
        }

    private fun localizedRelic(relic: String): String =
        when (relic.trim().lowercase(Locale.ROOT)) {
            "offense_protocol" -> strings.get(R.string.relic_offense_protocol)
            "defense_protocol" -> strings.get(R.string.relic_defense_protocol)
            "brains_protocol" -> strings.get(R.string.relic_brains_protocol)
            "speed_protocol" -> strings.get(R.string.relic_speed_protocol)
            else -> {
                // Example: "layer_3_boss_core" gives the boss-core string with 3.
                // "world_raid_signal_core" falls through and shows as "world raid signal core".
                val bossMatch = Regex("^layer_(\\d+)_boss_core$").matchEntire(relic.trim().lowercase(Locale.ROOT))
                bossMatch
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                    ?.let { floor -> strings.get(R.string.relic_layer_boss_core, floor) }
                    ?: relic.replace('_', ' ')
            }
        }

    internal fun pushLog(message: String) {
        // Only the last 30 lines are kept. Example: the 31st line drops the oldest one.
        val nextLog = (_ui.value.eventLog + message).takeLast(30)
        _ui.value = _ui.value.copy(eventLog = nextLog)
    }

    private fun toThemeUi(customization: SysanorCustomizationEntity?): SysanorThemeUi {
        // Without a saved customization, the theme defaults come from SysanorThemeUi itself, not
        // from the fallbacks below.
        if (customization == null) return SysanorThemeUi()
        // These fallbacks apply only when a customization exists but a field is missing or
        // invalid.
        val defaultAccent = "#545458"
        return SysanorThemeUi(
            bodyBgHex = normalizeHex(customization.bodyBgHex, "#D4483A"),
            accentBgHex = normalizeHex(customization.accentBgHex, defaultAccent),
            buttonTopBgHex = normalizeHex(customization.buttonTopBgHex, defaultAccent),
            buttonMiddleBgHex = normalizeHex(customization.buttonMiddleBgHex, defaultAccent),
            buttonBottomBgHex = normalizeHex(customization.buttonBottomBgHex, defaultAccent)
        )
    }

    private fun toLoadedPartnersUi(profile: TamerProfileEntity?): List<TamerPartnerUi> {
        // A missing profile, blank JSON or invalid JSON all give an empty list.
        if (profile == null) return emptyList()
        val raw = profile.loadedPartnersJson.trim()
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                val row = array.optJSONObject(index) ?: continue
                val speciesSlug = row.optString("species_slug", "").trim()
                // Rows without a species slug are skipped.
                if (speciesSlug.isBlank()) continue
                val personality = row.optJSONObject("personality")
                val favoriteActivities = personality?.optJSONArray("favorite_activities")
                val lifecyclePlan = row.optJSONObject("lifecycle_plan")
                val lifecycleTarget = lifecyclePlan?.optJSONObject("target")
                add(
                    TamerPartnerUi(
                        id = row.optLong("id", 0L),
                        speciesSlug = speciesSlug,
                        speciesName = row.optString("species_name", "").trim(),
                        nickname = row.optString("nickname", "").trim(),
                        stage = row.optString("stage", "").trim(),
                        hp = row.optInt("hp", 0),
                        mp = row.optInt("mp", 0),
                        hunger = row.optInt("hunger", 0),
                        energy = row.optInt("energy", 0),
                        virus = row.optInt("virus", 0),
                        happiness = row.optInt("happiness", 0),
                        discipline = row.optInt("discipline", 0),
                        careMistakes = row.optInt("care_mistakes", 0),
                        isAsleep = row.optBoolean("is_asleep", false),
                        weightGrams = row.optInt("weight_grams", 0),
                        bond = row.optInt("bond", 0),
                        sick = row.optInt("sick", 0),
                        level = row.optInt("level", 1),
                        xp = row.optInt("xp", 0),
                        offense = row.optInt("offense", 0),
                        defense = row.optInt("defense", 0),
                        speed = row.optInt("speed", 0),
                        brains = row.optInt("brains", 0),
                        battlesWon = row.optInt("battles_won", 0),
                        battlesLost = row.optInt("battles_lost", 0),
                        digivolutionClockMinutes = row.optLong("digivolution_clock", 0L),
                        digivolutionRequiredMinutes = row.optLong("digivolution_required_minutes", -1L).takeIf { it >= 0L },
                        minutesToDigivolution = row.optLong("minutes_to_digivolution", -1L).takeIf { it >= 0L },
                        lifecyclePlanKey = lifecyclePlan?.optString("key", "")?.trim().orEmpty(),
                        lifecyclePlanStatus = lifecyclePlan?.optString("status", "")?.trim().orEmpty(),
                        lifecycleType = lifecyclePlan?.optString("type", "")?.trim().orEmpty(),
                        lifecycleDueAtEpochMs = lifecyclePlan?.optLong("due_at_epoch_ms", 0L)?.coerceAtLeast(0L) ?: 0L,
                        lifecycleTargetSpeciesSlug = lifecycleTarget?.optString("slug", "")?.trim().orEmpty(),
                        lifecycleTargetName = lifecycleTarget?.optString("name", "")?.trim().orEmpty(),
                        totalSteps = row.optLong("total_steps", 0L),
                        stepProgress = row.optInt("step_progress", 0),
                        adventureJson = row.optJSONObject("adventure")?.toString().orEmpty().ifBlank { "{}" },
                        trainingSessions = row.optInt("training_sessions", 0),
                        overfeedCount = row.optInt("overfeed_count", 0),
                        techniqueCount = row.optInt("technique_count", 0),
                        effort = row.optInt("effort", 0),
                        trophies = row.optInt("trophies", 0),
                        battle100Plus = row.optInt("battle_100_plus", 0),
                        hasXAntibody = row.optBoolean("has_x_antibody", false),
                        wasteCount = row.optInt("waste_count", 0),
                        lightsOn = row.optBoolean("lights_on", true),
                        scheduledSleep = row.optBoolean("scheduled_sleep", false),
                        careCallReason = row.optString("care_call_reason", "").trim(),
                        personalityKey = personality?.optString("key", "")?.trim().orEmpty(),
                        personalityLabel = personality?.optString("label", "")?.trim().orEmpty(),
                        personalityExpressionLabel = personality?.optString("expression_label", "")?.trim().orEmpty(),
                        personalityCharacteristic = personality?.optString("characteristic", "")?.trim().orEmpty(),
                        personalityVoiceLabel = personality?.optString("voice_label", "")?.trim().orEmpty(),
                        personalityCatchphrase = personality?.optString("catchphrase", "")?.trim().orEmpty(),
                        personalityCurrentPhrase = personality?.optString("current_phrase", "")?.trim().orEmpty(),
                        personalityFavoriteActivity = favoriteActivities?.optString(0, "")?.trim().orEmpty(),
                        personalityFavoriteFood = personality?.optString("favorite_food", "")?.trim().orEmpty(),
                        personalityDislikedFood = personality?.optString("disliked_food", "")?.trim().orEmpty(),
                        personalityPassiveLabel = personality?.optJSONObject("passive")?.optString("label", "")?.trim().orEmpty(),
                        personalityPassiveDescription = personality?.optJSONObject("passive")?.optString("description", "")?.trim().orEmpty(),
                        personalityFavoredStat = personality?.optJSONObject("growth")?.optString("favored_stat", "")?.trim().orEmpty(),
                        personalityQuirksJson = personality?.optJSONArray("quirks")?.toString().orEmpty().ifBlank { "[]" }
                    )
                )
            }
        }
    }

    private fun TamerProfileEntity?.toJogressUi(): JogressUiState {
        // A missing profile, payload or jogress object all give the default state.
        if (this == null || rawPayloadJson.isBlank()) return JogressUiState()
        val root = runCatching { JSONObject(rawPayloadJson) }.getOrNull() ?: return JogressUiState()
        val jogress = root.optJSONObject("jogress") ?: return JogressUiState()
        val backups = mutableListOf<JogressBackupUi>()
        val backupsJson = jogress.optJSONArray("backup_slots") ?: JSONArray()
        for (index in 0 until backupsJson.length()) {
            val value = backupsJson.optJSONObject(index) ?: continue
            val snapshotId = value.optLong("snapshot_id", 0L)
            // Backups without a positive snapshot id are skipped.
            if (snapshotId <= 0L) continue
            backups += JogressBackupUi(
                snapshotId = snapshotId,
                sourcePartnerId = value.optLong("source_tamer_digimon_id", 0L),
                speciesSlug = value.optString("species_slug", "").trim(),
                speciesName = value.optString("species_name", "Digimon").trim(),
                nickname = value.optString("nickname", "").trim(),
                stage = value.optString("stage", "").trim(),
                attribute = value.optString("attribute", "").trim(),
                level = value.optInt("level", 1).coerceAtLeast(1),
            )
        }
        val routes = mutableListOf<JogressRouteUi>()
        val routesJson = jogress.optJSONArray("routes") ?: JSONArray()
        for (index in 0 until routesJson.length()) {
            val value = routesJson.optJSONObject(index) ?: continue
            val digivolutionId = value.optLong("digivolution_id", 0L)
            val primaryId = value.optLong("primary_tamer_digimon_id", 0L)
            // Routes need both a positive digivolution id and a positive primary partner id.
            if (digivolutionId <= 0L || primaryId <= 0L) continue
            val options = mutableListOf<JogressRouteOptionUi>()
            val backupOptions = value.optJSONArray("backup_options") ?: JSONArray()
            for (optionIndex in 0 until backupOptions.length()) {
                val option = backupOptions.optJSONObject(optionIndex) ?: continue
                val snapshotId = option.optLong("snapshot_id", 0L)
                if (snapshotId <= 0L) continue
                // For backup options sourceId holds the snapshot id; backup options always
                // come before link options in the list.
                options += JogressRouteOptionUi(
                    mode = "backup",
                    sourceId = snapshotId,
                    label = strings.get(
                        R.string.vm_jogress_backup_option,
                        option.optString("nickname", "").trim().ifBlank { option.optString("species_name", strings.get(R.string.vm_digimon)).trim() },
                    ),
                    eligible = option.optBoolean("eligible", false),
                    reason = option.optString("reason", "criteria_not_met").trim(),
                )
            }
            val linkOptions = value.optJSONArray("link_options") ?: JSONArray()
            for (optionIndex in 0 until linkOptions.length()) {
                val option = linkOptions.optJSONObject(optionIndex) ?: continue
                val partnerId = option.optLong("tamer_digimon_id", 0L)
                // Link options need a positive partner id, and sourceId then holds that partner
                // id.
                if (partnerId <= 0L) continue
                options += JogressRouteOptionUi(
                    mode = "link",
                    sourceId = partnerId,
                    label = strings.get(
                        R.string.vm_jogress_link_option,
                        option.optString("nickname", "").trim().ifBlank { option.optString("species_name", strings.get(R.string.vm_digimon)).trim() },
                    ),
                    eligible = option.optBoolean("eligible", false),
                    reason = option.optString("reason", "criteria_not_met").trim(),
                )
            }
            routes += JogressRouteUi(
                digivolutionId = digivolutionId,
                primaryPartnerId = primaryId,
                fromName = value.optString("from_name", strings.get(R.string.vm_digimon)).trim(),
                toName = value.optString("to_name", strings.get(R.string.vm_jogress)).trim(),
                toStage = value.optString("to_stage", "").trim(),
                criteriaSummary = value.optString("criteria_summary", strings.get(R.string.vm_compatible_partner_required)).trim(),
                ready = value.optBoolean("ready", false),
                options = options,
            )
        }
        val activeFusions = mutableListOf<JogressFusionUi>()
        val fusionsJson = jogress.optJSONArray("active_fusions") ?: JSONArray()
        for (index in 0 until fusionsJson.length()) {
            val value = fusionsJson.optJSONObject(index) ?: continue
            val fusionId = value.optLong("fusion_id", 0L)
            // Fusions need a positive fusion id. Turn-back defaults to available.
            if (fusionId <= 0L) continue
            activeFusions += JogressFusionUi(
                fusionId = fusionId,
                mode = value.optString("mode", "link").trim(),
                fromName = value.optString("from_name", strings.get(R.string.vm_digimon)).trim(),
                partnerName = value.optString("partner_name", strings.get(R.string.vm_partner)).trim(),
                toName = value.optString("to_name", strings.get(R.string.vm_jogress)).trim(),
                turnBackAvailable = value.optBoolean("turn_back_available", true),
            )
        }
        return JogressUiState(
            backupCapacity = jogress.optInt("backup_capacity", 1).coerceAtLeast(1),
            backups = backups,
            loadedPartners = partnerRows(jogress, "loaded_partners"),
            storedPartners = partnerRows(jogress, "stored_partners"),
            routes = routes,
            activeFusions = activeFusions,
        )
    }

    private fun partnerRows(jogress: JSONObject, key: String): List<JogressPartnerUi> {
        // A missing array gives an empty list.
        val array = jogress.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                val tamerDigimonId = value.optLong("tamer_digimon_id", 0L)
                // Rows without a positive id are skipped.
                if (tamerDigimonId <= 0L) continue
                add(
                    JogressPartnerUi(
                        id = tamerDigimonId,
                        speciesSlug = value.optString("species_slug", "").trim(),
                        speciesName = value.optString("species_name", "Digimon").trim(),
                        nickname = value.optString("nickname", "").trim(),
                        stage = value.optString("stage", "").trim(),
                        attribute = value.optString("attribute", "").trim(),
                        level = value.optInt("level", 1).coerceAtLeast(1),
                        isLoaded = value.optBoolean("is_loaded", key == "loaded_partners"),
                        isAsleep = value.optBoolean("is_asleep", false),
                        isDead = value.optBoolean("is_dead", false),
                    ),
                )
            }
        }
    }

    // Expands "#RGB" to "#RRGGBB"; anything that is not a valid colour falls back.
    private fun normalizeHex(value: String, fallback: String): String {
        // A blank value uses the fallback. Example: "abc" becomes "#AABBCC" and "#12ab34" becomes
        // "#12AB34".
        val candidate = value.trim().ifBlank { fallback.trim() }
        val prefixed = if (candidate.startsWith("#")) candidate else "#$candidate"
        val short = Regex("^#([0-9a-fA-F]{3})$").find(prefixed)
        if (short != null) {
            val expanded = short.groupValues[1].uppercase()
            return "#${expanded[0]}${expanded[0]}${expanded[1]}${expanded[1]}${expanded[2]}${expanded[2]}"
        }
        // Invalid colours return the fallback uppercased, without expanding it.
        return if (Regex("^#[0-9a-fA-F]{6}$").matches(prefixed)) prefixed.uppercase() else fallback.uppercase()
    }

    // Code layout: "v1|slug|offense|defense|speed|brains|hp|mp|checksum", optionally URL-safe Base64;
    // the checksum is the first 8 hex chars of the SHA-256 of the first eight fields.
    private fun decodeLocalLinkCode(encoded: String): LocalLinkSnapshot? {
        // If the text is not URL-safe Base64, the raw text is parsed, so plain codes work too.
        val decoded = runCatching {
            String(Base64.getUrlDecoder().decode(encoded.trim()), Charsets.UTF_8)
        }.getOrDefault(encoded.trim())
        val parts = decoded.split('|')
        // Exactly nine parts are required, and the first must be "v1".
        if (parts.size != 9 || parts.firstOrNull() != "v1") return null
        val payload = parts.take(8).joinToString("|")
        val checksum = parts.lastOrNull()?.trim().orEmpty().lowercase()
        // The checksum is compared in lowercase against the first eight parts, so any change to a
        // stat is rejected.
        if (checksum != Hashing.sha256Hex(payload.encodeToByteArray()).take(8)) return null
        val speciesSlug = parts.getOrNull(1)?.trim()?.lowercase().orEmpty()
        if (speciesSlug.isBlank()) return null
        // Any non-integer stat gives null. Negative numbers pass here, and localLinkPower floors
        // only HP and MP.
        return LocalLinkSnapshot(
            speciesSlug = speciesSlug,
            offense = parts.getOrNull(2)?.toIntOrNull() ?: return null,
            defense = parts.getOrNull(3)?.toIntOrNull() ?: return null,
            speed = parts.getOrNull(4)?.toIntOrNull() ?: return null,
            brains = parts.getOrNull(5)?.toIntOrNull() ?: return null,
            hp = parts.getOrNull(6)?.toIntOrNull() ?: return null,
            mp = parts.getOrNull(7)?.toIntOrNull() ?: return null,
        )
    }

    private fun localLinkPower(offense: Int, defense: Int, speed: Int, brains: Int, hp: Int, mp: Int): Int {
        // Example: offense 10, defense 10, speed 5, brains 5, HP 200 and MP 50 give 30 + 30 + 10 +
        // 10 + 25 + 5 = 110.
        return max(1, offense * 3 + defense * 3 + speed * 2 + brains * 2 + max(0, hp) / 8 + max(0, mp) / 10)
    }

    /**
     * Keeps a value within 0 to 100.
     */
    private fun clamp100(value: Int): Int = value.coerceIn(0, 100)

    /**
     * A null paused reason becomes an empty string.
     */
    fun DigivolutionClockSummary.toUi(): DigivolutionClockUi = DigivolutionClockUi(
        elapsedMinutes = elapsedMinutes,
        requiredMinutes = requiredMinutes,
        remainingMinutes = remainingMinutes,
        progress = progress,
        paused = isPaused,
        pausedReason = pausedReason.orEmpty(),
        ready = isReady,
    )

    // Species slug and stat values of a local link.
    private data class LocalLinkSnapshot(
        val speciesSlug: String,
        val offense: Int,
        val defense: Int,
        val speed: Int,
        val brains: Int,
        val hp: Int,
        val mp: Int
    )

    companion object {
        // Steps per adventure milestone. Each milestone crossed while enabled grants one movement
        // energy.
        private const val ADVENTURE_STEP_INTERVAL = 500L
        // Tracker steps are journaled once at least this many have accumulated.
        private const val TRACKER_STEP_JOURNAL_THRESHOLD = 50
        // Interval of the foreground VPET clock loop.
        private const val FOREGROUND_VPET_CHECK_MS = 15_000L
        // Debounce delay before an automatic sync after an action.
        private const val ACTION_SYNC_DEBOUNCE_MS = 1_250L
        // Interval of the periodic silent sync loop.
        private const val FOREGROUND_SYNC_INTERVAL_MS = 60_000L
        // Largest minute count in one tick.foreground entry, 1440 minutes or one day.
        private const val MAX_SERVER_TICK_MINUTES = 1_440L
        // Run statuses accepted from the server. Anything else becomes "active".
        private val ADVENTURE_RUN_STATUSES = setOf("active", "completed", "extracted")
        // Node types fought as battles instead of answered with choices.
        private val ADVENTURE_BATTLE_NODE_TYPES = setOf("encounter", "boss", "raid")
        // All node types accepted as a pending type from the server.
        private val ADVENTURE_NODE_TYPES = setOf("encounter", "boss", "raid", "treasure", "hazard", "camp", "shrine", "market", "door", "portal")
        // Ignores modelClass and always returns a SysanorViewModel built from the constructor
        // defaults; the unchecked cast holds only when that class is the one requested.
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create is generic, while this factory always builds
            // SysanorViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SysanorViewModel() as T
        }
    }

}
