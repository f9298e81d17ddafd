package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.OfflineDigivolutionResolver
import com.sysanor.offline.domain.RoguelikeAdventureEngine
import com.sysanor.offline.domain.SeededEncounterEngine
import com.sysanor.offline.domain.VpetEngine
import com.sysanor.offline.link.LanBattleLink
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.security.PhonePasskeyClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the phone-side device state as one StateFlow. Default dependencies come from AppContainer,
 * so tests can pass their own.
 */
class SysanorViewModel(
    private val vpetEngine: VpetEngine = VpetEngine(),
    private val seededEncounterEngine: SeededEncounterEngine = SeededEncounterEngine(),
    private val roguelikeAdventureEngine: RoguelikeAdventureEngine = RoguelikeAdventureEngine(),
    private val digivolutionResolver: OfflineDigivolutionResolver = OfflineDigivolutionResolver(),
    private val secureBattleLink: LanBattleLink = LanBattleLink(),
    private val nearbyBattleLink: NearbyBattleLink = AppContainer.nearbyBattleLink,
    private val passkeyClient: PhonePasskeyClient = PhonePasskeyClient(),
    private val stringResolver: AndroidStringResolver = AppContainer.stringResolver,
) : ViewModel() {
    /**
     * Null until a pairing is accepted or a download succeeds. Callers fall back to
     * mobilePairingStore.
     */
    private var pairedCredentials: MobilePairingCredentials? = null
    private val strings = stringResolver

    private val _ui = MutableStateFlow(
        SysanorUiState(
            setupMessage = strings.get(R.string.vm_preparing_secure_mobile_state),
            setupPhase = MobileSetupPhase.BOOTSTRAPPING,
        ),
    )
    val ui: StateFlow<SysanorUiState> = _ui

    /**
     * Every payload ends in ERROR here. Blank input gets the empty-QR message and anything else
     * gets the stale-QR message.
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

    fun showSecurePhoneAuthProgress(message: String) {
        _ui.value = _ui.value.copy(
            syncStatus = strings.get(R.string.vm_verifying_phone_passkey),
            setupMessage = message,
            setupPhase = MobileSetupPhase.CHECKING_UPDATES,
        )
    }

    fun showSecurePhoneAuthError(message: String) {
        _ui.value = _ui.value.copy(
            syncStatus = strings.get(R.string.vm_phone_passkey_failed),
            setupMessage = message,
            setupPhase = MobileSetupPhase.ERROR,
        )
    }

    /**
     * Marks the phone as paired. When the same account pairs again, its earlier download flag is
     * kept.
     */
    fun acceptSecurePhonePairing(credentials: MobilePairingCredentials) {
        // Keep the download state of an already paired account when it pairs again.
        val resolvedCredentials = (pairedCredentials ?: AppContainer.mobilePairingStore.current())
            ?.takeIf { it.accountId == credentials.accountId }?.let { existing ->
                credentials.copy(initialDownloadComplete = existing.initialDownloadComplete)
            } ?: credentials
        AppContainer.applyPairing(resolvedCredentials)
        pairedCredentials = resolvedCredentials
        _ui.value = _ui.value.copy(
            accountId = resolvedCredentials.accountId,
            syncStatus = strings.get(R.string.vm_phone_credential_connected),
            setupMessage = strings.get(R.string.vm_passkey_verified),
            setupPhase = MobileSetupPhase.CHECKING_UPDATES,
        )
        viewModelScope.launch {
            refreshSyncMeta(resolvedCredentials.accountId)
            // Falling back to offline-ready is only allowed after a full download has finished
            // once. A first pairing must still download.
            checkForUpdates(resolvedCredentials, allowOfflineReadyFallback = resolvedCredentials.initialDownloadComplete)
        }
    }

    fun retryUpdateCheck() {
        // The in-memory credentials win over the store. Null from both means this phone was never
        // paired, so a QR scan is requested.
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_qr),
            )
            return
        }
        viewModelScope.launch {
            checkForUpdates(credentials, allowOfflineReadyFallback = credentials.initialDownloadComplete)
        }
    }

    fun downloadSysanorToPhone() {
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_first),
            )
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                accountId = credentials.accountId,
                syncStatus = strings.get(R.string.vm_downloading),
                syncInProgress = true,
                setupPhase = MobileSetupPhase.DOWNLOADING_TO_PHONE,
                setupMessage = strings.get(R.string.vm_downloading_sysanor),
            )
            // Both journals are flushed before syncAll, so locally recorded steps and pet actions
            // are sent before assets are pulled. If either flush throws, the sync is skipped and
            // onFailure runs.
            runCatching {
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                AppContainer.assetSyncCoordinator.syncAll(credentials.accountId, credentials.authToken)
            }.onSuccess { summary ->
                val downloaded = credentials.copy(initialDownloadComplete = true)
                pairedCredentials = downloaded
                AppContainer.mobilePairingStore.save(downloaded)
                // The partner is loaded from the profile only when the summary reports zero
                // pending actions.
                if (summary.pendingActions == 0) {
                    hydratePrimaryPartnerFromProfile(credentials.accountId)
                }
                // Forced, because the sync may have replaced sprite assets for the current
                // species.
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
                    syncInProgress = false,
                    setupPhase = MobileSetupPhase.READY,
                    setupMessage = strings.get(R.string.vm_ready_everywhere),
                    syncErrorCount = 0,
                    snapshotId = summary.snapshotId,
                )
                pushLog(strings.get(R.string.vm_downloaded_snapshot, summary.snapshotId))
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    syncStatus = strings.get(R.string.vm_download_failed, error.message ?: strings.get(R.string.common_unknown)),
                    syncInProgress = false,
                    setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                    setupMessage = strings.get(R.string.vm_update_ok_download_failed),
                )
                pushLog(strings.get(R.string.vm_sysanor_download_failed))
            }
            // Runs after either outcome, so the sync metadata reflects the attempt.
            refreshSyncMeta(credentials.accountId)
        }
    }

    companion object {
        /**
         * Builds the model with all default dependencies and ignores modelClass.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SysanorViewModel() as T
            }
        }
    }
}
