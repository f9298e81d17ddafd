package com.sysanor.offline.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.security.PhonePasskeyClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SysanorViewModel(
    private val phonePasskeyClient: PhonePasskeyClient,
    private val strings: AndroidStringResolver,
) : ViewModel() {

    private val _ui = MutableStateFlow(SysanorUiState())

    private var pairedCredentials: MobilePairingCredentials? = null

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The Application comes from the creation extras, so this factory needs the
                // default provider that supplies them.
                val app = this[APPLICATION_KEY] as Application
                SysanorViewModel(
                    AppContainer.phonePasskeyClient,
                    AppContainer.from(app).strings,
                )
            }
        }
    }

    fun logoutThisPhone() {
        // In-memory credentials win over the stored pairing. With neither present, sign-out is
        // purely local: no network call, and the phone goes straight back to QR scanning.
        val cur =
            pairedCredentials
                ?: AppContainer.mobilePairingStore.current()
                ?: run {
                    AppContainer.clearPairing()
                    _ui.value = _ui.value.copy(
                        accountId = "",
                        message = strings.get(R.string.vm_signed_out),
                        mobileSetupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                        syncMessage = strings.get(R.string.vm_scan_secure_qr),
                    )
                    return
                }
        // syncing stays true until one of the two outcomes below resets it.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                syncing = true,
                message = strings.get(R.string.vm_signing_out),
            )
            // Only a failure of logout reaches onFailure, since the inner releaseForWeb failure is
            // swallowed. On failure the credentials and pairing stay in place, so sign-out can be
            // retried.
            runCatching {
                // Releasing for web is best-effort; sign-out goes on even if it fails.
                runCatching {
                    AppContainer.assetSyncCoordinator.releaseForWeb(
                        cur.accountId,
                        cur.authToken,
                    )
                }
                phonePasskeyClient.logout(cur)
            }
                .onSuccess {
                    // The in-memory copy is dropped too, so a later call cannot fall back to the
                    // signed-out credentials.
                    pairedCredentials = null
                    AppContainer.clearPairing()
                    _ui.value = _ui.value.copy(
                        foodRecords = emptyList(),
                        accountId = "",
                        accountEmail = null,
                        fingerprintEnrolled = false,
                        syncing = false,
                        message = strings.get(R.string.vm_signed_out),
                        activationMode = "NONE",
                        mobileSetupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                        syncMessage = strings.get(R.string.vm_signed_out_offline),
                    )
                }.onFailure { err ->
                    _ui.value = _ui.value.copy(
                        syncing = false,
                        message = strings.get(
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
        val cur = pairedCredentials
            ?: AppContainer.mobilePairingStore.current()
            ?: run {
                _ui.value = _ui.value.copy(
                    mobileSetupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
                    syncMessage = strings.get(R.string.vm_scan_connect_qr),
                )
                return
            }
        // Caching and applying the found pairing keeps the current account usable while the fresh
        // QR is awaited.
        pairedCredentials = cur
        AppContainer.applyPairing(cur)
        _ui.value = _ui.value.copy(
            accountId = cur.accountId,
            message = strings.get(R.string.vm_waiting_qr_rebind),
            mobileSetupPhase = MobileSetupPhase.NEEDS_QR_SCAN,
            syncMessage = strings.get(R.string.vm_scan_fresh_qr),
        )
    }

    /** Restores the cached pairing without a QR rebind once the initial download is complete. */
    fun continueOfflineWithoutRebind() {
        val cur = pairedCredentials
            ?: AppContainer.mobilePairingStore.current()
            ?: return
        // A cached pairing whose initial download never finished is not restored, and the call
        // returns without touching the UI state.
        if (!cur.initialDownloadComplete) return
        pairedCredentials = cur
        AppContainer.applyPairing(cur)
        _ui.value = _ui.value.copy(
            accountId = cur.accountId,
            message = strings.get(R.string.vm_existing_pairing),
            mobileSetupPhase = MobileSetupPhase.READY,
            syncMessage = strings.get(R.string.vm_active_phone),
        )
        viewModelScope.launch {
            // The meta refresh runs only after the state shows READY, and it is cancelled if the
            // ViewModel is cleared.
            refreshSyncMeta(cur.accountId)
        }
    }

}
