package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// The sync and release-to-web actions: they check the credentials and run the journal
// flushes and asset sync in a coroutine.
// Members used here but declared elsewhere in this class:
//   companion object { val Factory: ViewModelProvider.Factory }
//   fun refreshBattleChallenges()
//   private fun resolveSyncCredentials(accountId: String, authToken: String): MobilePairingCredentials?
//   private suspend fun flushTrackedStepJournal(z: Boolean = ...)
//   private suspend fun flushPendingVpetJournal()
//   private suspend fun refreshSyncMeta(s: String)
//   private suspend fun hydratePrimaryPartnerFromProfile(s: String)
//   private suspend fun refreshPartnerSprites(s: String, force: Boolean)
//   fun pushLog(message: String)
class SysanorViewModel : ViewModel() {
    internal lateinit var strings: AndroidStringResolver

    private var pairedCredentials: MobilePairingCredentials? = null
    private val _ui = MutableStateFlow(SysanorUiState())

    fun runSync(accountId: String, authToken: String) {
        // Without credentials, no coroutine starts and loading is left unchanged.
        val credentials = resolveSyncCredentials(accountId, authToken)
        if (credentials == null) {
            _ui.value = _ui.value.copy(syncMessage = strings.get(R.string.vm_account_token_required))
            return
        }

        viewModelScope.launch {
            // The state is updated inside the coroutine, so loading turns on only once the launch
            // begins.
            _ui.value = _ui.value.copy(
                activeAccountId = credentials.accountId,
                syncMessage = strings.get(R.string.sync_syncing),
                loading = true
            )

            // Each step runs only if the one before it succeeds. The journals are flushed before
            // syncAll, so a flush failure skips the asset sync and goes straight to onFailure.
            val result = runCatching {
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                AppContainer.assetSyncCoordinator.syncAll(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken
                )
            }

            result.onSuccess { summary ->
                if (summary.pendingActions == 0) {
                    // The profile's primary partner is loaded only when the summary reports no
                    // pending actions.
                    hydratePrimaryPartnerFromProfile(credentials.accountId)
                }
                // This reads speciesSlug after the hydration above, so a newly loaded partner gets
                // its sprites refreshed.
                refreshPartnerSprites(_ui.value.partner.speciesSlug, force = true)
                _ui.value = _ui.value.copy(
                    syncLeaseId = summary.leaseId,
                    syncWebLocked = summary.webLocked,
                    syncPendingActions = summary.pendingActions,
                    syncAckedActions = summary.ackedActions,
                    syncStatus = "ACTIVE",
                    syncMessage = strings.get(
                        R.string.vm_synced_assets,
                        summary.downloadedAssets,
                        summary.totalAssets,
                        summary.removedAssets,
                        summary.snapshotId
                    ),
                    loading = false,
                    setupPhase = MobileSetupPhase.READY,
                    setupStatusMessage = strings.get(R.string.vm_synced_everywhere),
                    setupAssetProgress = 0,
                    partnerDigiId = summary.snapshotId
                )
                pushLog(strings.get(R.string.vm_sync_complete, summary.snapshotId))
                refreshBattleChallenges()
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    syncMessage = strings.get(R.string.vm_sync_failed_detail, error.message ?: strings.get(R.string.common_unknown)),
                    loading = false
                )
                pushLog(strings.get(R.string.vm_sync_failed))
            }

            // This runs after both success and failure, because it sits outside the result
            // handlers.
            refreshSyncMeta(credentials.accountId)
        }
    }

    fun releaseToWeb(accountId: String, authToken: String) {
        val credentials = resolveSyncCredentials(accountId, authToken)
        if (credentials == null) {
            _ui.value = _ui.value.copy(syncMessage = strings.get(R.string.vm_account_token_required))
            return
        }

        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, syncMessage = strings.get(R.string.vm_disconnecting_sync))

            val result = runCatching {
                flushTrackedStepJournal()
                flushPendingVpetJournal()
                // Release is attempted only after a full sync succeeds. Any exception in the chain
                // reaches onFailure, and releaseForWeb is not called.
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
                    // Credentials are kept in memory and persisted only when the release reports
                    // released.
                    pairedCredentials = credentials
                    AppContainer.mobilePairingStore.save(credentials)
                    _ui.value = _ui.value.copy(
                        activeAccountId = credentials.accountId,
                        syncWebLocked = false,
                        syncStatus = "RELEASED",
                        syncMessage = release.reason,
                        loading = false,
                        setupPhase = MobileSetupPhase.READY_TO_DOWNLOAD,
                        setupStatusMessage = strings.get(R.string.vm_phone_sync_disconnected),
                        setupAssetProgress = 0,
                        recentAlerts = emptyList(),
                        alertsStatus = strings.get(R.string.vm_alerts_connected)
                    )
                } else {
                    // On a refused release, only loading and the message change. Lease and lock
                    // fields keep their earlier values.
                    _ui.value = _ui.value.copy(loading = false, syncMessage = release.reason)
                }
                pushLog(strings.get(R.string.vm_phone_sync_disconnect, release.reason))
            }.onFailure { error ->
                _ui.value = _ui.value.copy(
                    loading = false,
                    syncMessage = strings.get(R.string.vm_release_failed, error.message ?: strings.get(R.string.common_unknown))
                )
                pushLog(strings.get(R.string.vm_lease_release_failed))
            }

            // This uses activeAccountId from state, not credentials. It matches these credentials
            // only after a successful release; otherwise it is whatever account was active before.
            refreshSyncMeta(_ui.value.activeAccountId)
        }
    }

}
