package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class SysanorViewModel : ViewModel() {
    private val strings: AndroidStringResolver = AppContainer.strings
    private var pairedCredentials: MobilePairingCredentials? = null

    private val _ui = MutableStateFlow(SysanorUiState())

    /**
     * Picks the setup phase from the stored pairing: no credentials asks for a QR scan, and a
     * released lease after a finished download stops before any update check.
     */
    private suspend fun bootstrapPairingState() {
        val credentials = AppContainer.mobilePairingStore.current()
        if (credentials == null) {
            refreshSyncMeta("")
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                setupMessage = strings.get(R.string.vm_scan_connect_qr),
            )
            return
        }

        AppContainer.applyPairing(credentials)
        pairedCredentials = credentials
        val leaseStatus = AppContainer.assetSyncCoordinator.leaseStatus(credentials.accountId)
        // A null lease status or a null status field compares as not equal, so this branch needs
        // an explicit "RELEASED" in any letter case.
        if (credentials.initialDownloadComplete && leaseStatus?.status.equals("RELEASED", ignoreCase = true)) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                setupMessage = strings.get(R.string.vm_phone_sync_disconnected),
                pairedAccountId = credentials.accountId,
                activeLeaseId = leaseStatus?.leaseId,
                isWebLocked = false,
                webSyncStatus = "RELEASED",
                webSyncLastSeenLabel = strings.get(R.string.vm_phone_sync_disconnected_short),
            )
            refreshSyncMeta(credentials.accountId)
            return
        }
        if (credentials.initialDownloadComplete) {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.READY,
                setupMessage = strings.get(R.string.vm_active_checking_updates),
                pairedAccountId = credentials.accountId,
                webSyncLastSeenLabel = strings.get(R.string.vm_paired_account, credentials.accountId),
            )
        } else {
            _ui.value = _ui.value.copy(
                setupPhase = MobileSetupPhase.CHECKING_UPDATES,
                setupMessage = strings.get(R.string.vm_connected_checking_updates),
                pairedAccountId = credentials.accountId,
                webSyncLastSeenLabel = strings.get(R.string.vm_paired_account, credentials.accountId),
            )
        }
        refreshSyncMeta(credentials.accountId)
        // The offline fallback is allowed only once the first download has finished, so a failed
        // check cannot report READY with nothing on the phone.
        checkForUpdates(credentials, allowOfflineReadyFallback = credentials.initialDownloadComplete)
    }

    /**
     * Runs one update check and then either downloads or refreshes battle challenges; failures
     * other than cancellation end in READY offline or ERROR.
     */
    private suspend fun checkForUpdates(
        credentials: MobilePairingCredentials,
        allowOfflineReadyFallback: Boolean = false,
    ) {
        // This branch leaves setupPhase as it is, so a READY phone stays READY while the check
        // runs.
        if (allowOfflineReadyFallback) {
            _ui.value = _ui.value.copy(
                pairedAccountId = credentials.accountId,
                webSyncLastSeenLabel = strings.get(R.string.vm_checking_updates),
                setupMessage = strings.get(R.string.vm_active_checking_updates),
            )
        } else {
            _ui.value = _ui.value.copy(
                pairedAccountId = credentials.accountId,
                setupPhase = MobileSetupPhase.CHECKING_UPDATES,
                setupMessage = strings.get(R.string.vm_connected_checking_updates),
            )
        }
        try {
            val summary = AppContainer.assetSyncCoordinator.checkForUpdates(credentials.accountId, credentials.authToken)
            // Removals count as work too: 0 assets to download with 2 removed still triggers a
            // download.
            val hasAssetWork = summary.assetsToDownload > 0 || summary.removedAssets > 0
            // An unfinished first download always forces a download, even with no asset changes.
            val shouldDownload = !credentials.initialDownloadComplete || hasAssetWork
            val phase = if (shouldDownload) MobileSetupPhase.READY_TO_DOWNLOAD else MobileSetupPhase.READY
            _ui.value = _ui.value.copy(
                activeLeaseId = summary.leaseId,
                isWebLocked = summary.webLocked,
                webSyncStatus = "ACTIVE",
                webSyncLastSeenLabel = strings.get(R.string.vm_update_check_complete, summary.snapshotId),
                setupPhase = phase,
                setupMessage = when {
                    // The first-download message comes before the new-updates one when both apply.
                    !credentials.initialDownloadComplete -> strings.get(R.string.vm_updates_download)
                    hasAssetWork -> strings.get(R.string.vm_new_updates)
                    else -> strings.get(R.string.vm_up_to_date)
                },
                assetsToDownload = summary.assetsToDownload,
                currentAssetSnapshotId = summary.snapshotId,
            )
            // The primary partner is taken from the profile only when no actions are pending.
            if (summary.pendingActions == 0) hydratePrimaryPartnerFromProfile(credentials.accountId)
            // This reads the partner species after the state update above.
            refreshPartnerSprites(_ui.value.partner.speciesSlug, true)
            pushLog(strings.get(R.string.vm_update_check_log, summary.snapshotId))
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
            // Both flags are checked, so a caller passing true before the first download still
            // gets ERROR.
            if (allowOfflineReadyFallback && credentials.initialDownloadComplete) {
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.READY,
                    setupMessage = strings.get(R.string.vm_offline_update_failed),
                    webSyncLastSeenLabel = strings.get(R.string.vm_offline_mode_detail, message),
                )
                refreshSyncMeta(credentials.accountId)
            } else {
                _ui.value = _ui.value.copy(
                    setupPhase = MobileSetupPhase.ERROR,
                    setupMessage = strings.get(R.string.vm_update_failed_detail, message),
                    webSyncLastSeenLabel = strings.get(R.string.vm_update_failed),
                )
            }
            pushLog(strings.get(R.string.vm_update_failed_detail, message))
        }
    }

}
