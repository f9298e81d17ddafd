package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel : ViewModel() {
    private val strings: AndroidStringResolver = TODO()
    var pairedCredentials: MobilePairingCredentials? = null
    private val _ui = MutableStateFlow(
        SysanorUiState()
    )
    private var automaticSyncJob: Job? = null
    private suspend fun appendAction(
        actionType: String,
        payload: Map<String, Any?>,
        triggerSync: Boolean = true
    ) {
        // A failed record counts as nothing queued.
        val queued = runCatching {
            AppContainer.actionJournalRecorder.record(actionType, payload)
        }.getOrDefault(0L)
        val accountId = _ui.value.activeAccountId
        refreshSyncMeta(accountId)
        if (queued > 0 && triggerSync) {
            scheduleAutomaticSync()
        }
    }
    private fun scheduleAutomaticSync() {
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: return
        if (!credentials.initialDownloadComplete || _ui.value.setupPhase != MobileSetupPhase.READY) return
        // Cancelling before relaunching debounces: actions recorded less than 1.25 s apart restart
        // the wait, so a burst leads to one sync.
        automaticSyncJob?.cancel()
        automaticSyncJob = viewModelScope.launch {
            delay(1_250)
            runSilentSync()
        }
    }
    private suspend fun runSilentSync() {
        val credentials = pairedCredentials ?: AppContainer.mobilePairingStore.current() ?: return
        // Checked again because the phase or credentials may have changed during the delay; also
        // skips when a sync is already running.
        if (
            !credentials.initialDownloadComplete ||
            _ui.value.setupPhase != MobileSetupPhase.READY ||
            _ui.value.syncing
        ) {
            return
        }
        val status = AppContainer.assetSyncCoordinator.leaseStatus(credentials.accountId)
        // A missing lease status also ends the sync here.
        if (status?.status != "ACTIVE") return

        runCatching {
            // scheduleSync = false keeps this flush from queueing another automatic sync while one
            // is running.
            flushTrackedStepJournal(scheduleSync = false)
            flushPendingVpetJournal()
            val summary = AppContainer.assetSyncCoordinator.syncAll(
                accountId = credentials.accountId,
                authToken = credentials.authToken
            )
            // Partner data is refreshed only when every queued action was acknowledged.
            if (summary.pendingActions == 0) {
                hydratePrimaryPartnerFromProfile(credentials.accountId)
                refreshPartnerSprites(_ui.value.partner.speciesSlug, force = true)
            }
            _ui.value = _ui.value.copy(
                pendingSyncCount = summary.pendingActions,
                ackedActions = summary.ackedActions,
                leaseStatus = "ACTIVE",
                leaseSessionId = summary.leaseId,
                leasePending = false,
                syncMessage = if (summary.pendingActions == 0) {
                    strings.get(R.string.vm_synced_everywhere_short)
                } else {
                    strings.get(R.string.vm_syncing_offline_actions, summary.pendingActions)
                }
            )
            refreshSyncMeta(credentials.accountId)
        }.onFailure {
            // Rethrown so that cancelling the pending job in scheduleAutomaticSync really stops
            // it; runCatching would otherwise swallow the cancellation.
            if (it is CancellationException) throw it
            // Refreshed on failure too, so the sync display matches the journal.
            refreshSyncMeta(credentials.accountId)
        }
    }

    companion object {
        val Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SysanorViewModel() as T
            }
        }
    }
}
