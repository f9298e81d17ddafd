/*
 * Picks which top-level screen to show from the view model's UI state. The state flow is collected
 * with lifecycle awareness, and a color palette is derived from its theme. The setup phase decides
 * between the main screen and the pairing screen. Once the phase reaches READY, a side effect asks
 * the hosting activity for runtime permissions. The main screen gets every user action as a view
 * model method reference, so this function holds no game logic itself.
 */
package com.sysanor.offline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysanor.offline.MainActivity
import com.sysanor.offline.ui.components.FullscreenSysanor
import com.sysanor.offline.ui.components.PairingSetupScreen

/**
 * The default view model comes from the shared factory, so callers and previews can pass their own
 * instance instead.
 */
@Composable
fun SysanorRoot(
    viewModel: SysanorViewModel = viewModel(factory = SysanorViewModel.Factory)
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission triggers
    // recomposition.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // The palette is recomputed on every recomposition, so theme changes apply immediately.
    val palette = ui.theme.toPalette()
    val context = LocalContext.current

    // Keyed on the phase, so the effect reruns only when the phase changes, not on every state
    // emission.
    LaunchedEffect(ui.setupPhase) {
        // If the context is not a MainActivity, the safe cast yields null and no permission
        // request is made.
        if (ui.setupPhase == MobileSetupPhase.READY) {
            (context as? MainActivity)?.requestRuntimePermissionsIfNeeded()
        }
    }

    // Any phase other than READY keeps the user on the pairing screen.
    if (ui.setupPhase == MobileSetupPhase.READY) {
        FullscreenSysanor(
            state = ui,
            palette = palette,
            onAction = viewModel::applyCare,
            onEncounter = viewModel::runEncounterNow,
            onDigivolve = viewModel::checkDigivolution,
            onJogressRegister = viewModel::registerJogressBackup,
            onJogressClear = viewModel::clearJogressBackup,
            onJogressExecute = viewModel::executeJogress,
            onJogressRevert = viewModel::revertJogress,
            onPartnerStorageMove = viewModel::movePartnerStorage,
            onInventoryUse = viewModel::useInventoryItem,
            onAcknowledgeConsumption = viewModel::acknowledgeConsumption,
            onSync = viewModel::runSync,
            onReleaseToWeb = viewModel::releaseToWeb,
            onLogoutPhone = viewModel::logoutThisPhone,
            onQrRebindRequest = viewModel::openQrRebindScanner,
            onBattleChallengeRefresh = viewModel::refreshBattleChallenges,
            onBattleChallengeRespond = viewModel::respondToBattleChallenge,
            onBattleChallengeCreate = viewModel::createBattleChallenge,
            onLocalLinkCodeGenerate = viewModel::generateLocalLinkCode,
            onLocalLinkBattleRun = viewModel::runLocalLinkBattle,
            onLanBattleHost = viewModel::startLanBattleHost,
            onLanBattleJoin = viewModel::joinLanBattle,
            onNearbyBattleHost = viewModel::startNearbyBattleHost,
            onNearbyBattleDiscover = viewModel::discoverNearbyBattles,
            onNearbyBattleConnect = viewModel::connectNearbyBattle,
            onNearbyBattleAccept = viewModel::acceptNearbyBattleConnection,
            onNearbyBattleReject = viewModel::rejectNearbyBattleConnection,
            onNearbyBattleSendAction = viewModel::submitNearbyBattleAction,
            onNearbyBattleStop = viewModel::stopNearbyBattle,
            onBattleScan = viewModel::handleBattleScan,
            onAdventureToggle = viewModel::toggleAdventureMode,
            onAdventureRouteCycle = viewModel::cycleAdventureRoute,
            onAdventureEncounterRun = viewModel::runPendingAdventureEncounter,
            onAdventureTravel = viewModel::travelAdventureNode,
            onAdventureEngage = viewModel::engageAdventureWild,
            onAdventureChoice = viewModel::resolveAdventureChoice,
            onAcknowledgeLifecycle = viewModel::acknowledgeLifecycleCeremony,
        )
    } else {
        PairingSetupScreen(
            ui = ui,
            palette = palette,
            onQrScanned = { raw ->
                val mainActivity = context as? MainActivity
                val handledByActivity = mainActivity?.handleAuthenticationQr(raw) ?: false
                if (!handledByActivity) viewModel.handlePairingQrPayload(raw)
            },
            onRetryCheck = viewModel::retryUpdateCheck,
            onDownloadSysanor = viewModel::downloadSysanorToPhone,
            onContinueOffline = viewModel::continueOfflineWithoutRebind,
        )
    }
}
