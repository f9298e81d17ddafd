/*
 * Re-applies pairing credentials to the shared container and stores them on the view model, then
 * reruns the update check with those credentials and their initial-download flag.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.security.MobilePairingCredentials

internal suspend fun retryUpdateCheck(
    credentials: MobilePairingCredentials,
    model: SysanorViewModel
) {
    AppContainer.applyPairing(credentials)
    model.pairedCredentials = credentials
    model.checkForUpdates(credentials, credentials.initialDownloadComplete)
}
