/*
 * Builds the body of a full-screen menu dialog from top to bottom: a header with the slot's
 * optional icon, its label, a subtitle and a close button, then a rounded accent panel whose
 * content depends on the MenuSlot, then a footer hint. The composable keeps no state of its own.
 * Every value and every callback comes from the caller and is passed on unchanged to the content
 * composable for the chosen slot, so any action taken inside a panel travels back up through these
 * lambdas. accountId and authToken are hoisted the same way: they go to the sync panel together
 * with their change callbacks, so the caller owns and updates their values.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysanor.offline.R
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

/**
 * Renders one menu's dialog body. Most callbacks reach only one branch of the when below and are
 * ignored for every other slot. onCareAction is the exception that reaches CARE, TRAIN, CLEAN and
 * LIGHT, and onUseInventoryItem reaches CARE, MEDICINE and INVENTORY. palette and ui are shared by
 * nearly all branches, and menuLabel is used only in the header.
 */
@Composable
internal fun SysanorMenuDialogContent(
    palette: SysanorPalette,
    onDismiss: () -> Unit,
    menu: MenuSlot,
    ui: SysanorUiState,
    menuLabel: String,
    onCareAction: (CareAction) -> Unit,
    onUseInventoryItem: (String) -> Unit,
    onRunEncounter: () -> Unit,
    onRefreshBattleChallenges: () -> Unit,
    onRespondBattleChallenge: (challengeId: Long, decision: String) -> Unit,
    onCreateBattleChallenge: (challengedTamerId: Long, mode: String, note: String?) -> Unit,
    onGenerateLocalLinkCode: () -> Unit,
    onRunLocalLinkBattle: (opponentCode: String) -> Unit,
    onStartLanBattleHost: () -> Unit,
    onJoinLanBattle: (inviteCode: String) -> Unit,
    onStartNearbyBattleHost: () -> Unit,
    onDiscoverNearbyBattles: () -> Unit,
    onConnectNearbyBattle: (endpointId: String) -> Unit,
    onAcceptNearbyBattleConnection: () -> Unit,
    onRejectNearbyBattleConnection: () -> Unit,
    onSubmitNearbyBattleAction: (actionId: String) -> Unit,
    onStopNearbyBattle: () -> Unit,
    onScanBattleCode: (String) -> Unit,
    onDigivolveCheck: () -> Unit,
    onToggleAdventureMode: () -> Unit,
    onCycleAdventureRoute: () -> Unit,
    onRunAdventureEncounter: () -> Unit,
    onTravelAdventureNode: (nodeId: String) -> Unit,
    onEngageAdventureWild: (wildId: String, nodeKey: String) -> Unit,
    onResolveAdventureChoice: (choiceId: String) -> Unit,
    onRegisterJogressBackup: (partnerId: Long) -> Unit,
    onClearJogressBackup: (snapshotId: Long) -> Unit,
    onExecuteJogress: (Long, Long, String, Long) -> Unit,
    onRevertJogress: (fusionId: Long) -> Unit,
    onMovePartnerStorage: (localPartnerId: Long, toActive: Boolean) -> Unit,
    accountId: String,
    authToken: String,
    onAccountIdChange: (String) -> Unit,
    onAuthTokenChange: (String) -> Unit,
    onSync: (String, String) -> Unit,
    onRelease: (String, String) -> Unit,
    onLogout: () -> Unit,
    onRebindPairing: () -> Unit,
) {
    // Fills the whole dialog. The 7dp padding is the outer margin around the header, the panel and
    // the footer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(7.dp),
    ) {
        // SpaceBetween pushes the icon-and-title group to the start and the close button to the
        // end of the header.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 18.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 10dp spacing separates the icon, the title column and the indicator lights.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon appears only when the slot defines a vpetIcon. When it is null, nothing
                // is drawn and the title column starts at the left edge. The accessibility
                // description is R.string.menu_content_description formatted with menuLabel.
                menu.vpetIcon?.let { icon ->
                    VpetMenuIcon(
                        icon = icon,
                        snapshotId = ui.setupSnapshotId,
                        contentDescription = stringResource(R.string.menu_content_description, menuLabel),
                        tint = palette.onBody,
                        modifier = Modifier.size(30.dp),
                    )
                }
                Column {
                    // uppercase() in Kotlin is locale-invariant, so a label such as "care" becomes
                    // "CARE" whatever the device locale.
                    Text(
                        text = menuLabel.uppercase(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // The subtitle is the same for every slot and is dimmed to 70% alpha so it
                    // sits below the label visually.
                    Text(
                        text = stringResource(R.string.sysanor_menu),
                        color = palette.onBody.copy(alpha = 0.7f),
                        fontSize = 9.sp,
                    )
                }
                // The count passed here is fixed and does not depend on the slot or on the state.
                ModalIndicatorLights(palette = palette, selectedCount = 1)
            }
            // Closing goes straight to onDismiss. SysanorMenuDialogButtonContent is called as a
            // plain function and returns the button's content lambda.
            TextButton(
                onClick = onDismiss,
                content = SysanorMenuDialogButtonContent(palette),
            )
        }
        // The divider under the header is slightly stronger (0.28 alpha) than the footer divider
        // (0.22).
        HorizontalDivider(color = palette.onBody.copy(alpha = 0.28f))
        // weight(1f) gives the panel all the height left over after the header, the dividers and
        // the footer, so the footer stays pinned at the bottom. Modifier order matters here. The
        // first padding makes a margin outside the shape. clip and background then fill the
        // rounded shape, the border is drawn on the same shape, and the last padding(13dp) insets
        // the content inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 7.dp, bottom = 5.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(palette.accent)
                .border(2.dp, palette.onAccent.copy(alpha = 0.26f), RoundedCornerShape(11.dp))
                .padding(13.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each MenuSlot value is mapped to its own content composable. Adding a slot means
            // adding a branch here and threading any new callbacks through this function's
            // parameters.
            when (menu) {
                MenuSlot.PROFILE -> ProfileMenuContent(ui, palette)
                MenuSlot.CARE -> FoodMenuContent(ui, palette, onCareAction, onUseInventoryItem)
                MenuSlot.TRAIN -> TrainMenuContent(palette, onCareAction)
                // CLEAN has no dedicated screen. It reuses the generic single-action layout with
                // its own strings and hands that layout CareAction.CLEAN together with
                // onCareAction.
                MenuSlot.CLEAN -> SingleCareMenuContent(
                    body = stringResource(R.string.clean_description),
                    actionLabel = stringResource(R.string.clean_toilet),
                    action = CareAction.CLEAN,
                    palette = palette,
                    onCareAction = onCareAction,
                )
                // The sleep flag picks the light screen's message, the lights flag its button.
                MenuSlot.LIGHT -> LightMenuContent(ui.partner.isAsleep, ui.partner.lightsOn, palette, onCareAction)
                MenuSlot.MEDICINE -> MedicineMenuContent(ui, palette, onUseInventoryItem)
                // The battle panel receives every battle-related callback by name, covering local
                // link, LAN and nearby play as well as code scanning.
                MenuSlot.BATTLE -> BattleMenuContent(
                    ui = ui,
                    palette = palette,
                    onRunEncounter = onRunEncounter,
                    onRefreshBattleChallenges = onRefreshBattleChallenges,
                    onRespondBattleChallenge = onRespondBattleChallenge,
                    onCreateBattleChallenge = onCreateBattleChallenge,
                    onGenerateLocalLinkCode = onGenerateLocalLinkCode,
                    onRunLocalLinkBattle = onRunLocalLinkBattle,
                    onStartLanBattleHost = onStartLanBattleHost,
                    onJoinLanBattle = onJoinLanBattle,
                    onStartNearbyBattleHost = onStartNearbyBattleHost,
                    onDiscoverNearbyBattles = onDiscoverNearbyBattles,
                    onConnectNearbyBattle = onConnectNearbyBattle,
                    onAcceptNearbyBattleConnection = onAcceptNearbyBattleConnection,
                    onRejectNearbyBattleConnection = onRejectNearbyBattleConnection,
                    onSubmitNearbyBattleAction = onSubmitNearbyBattleAction,
                    onStopNearbyBattle = onStopNearbyBattle,
                    onScanBattleCode = onScanBattleCode,
                )
                // The stages panel gets only the digivolve check callback, besides ui and palette.
                MenuSlot.STAGES -> StagesMenuContent(ui, palette, onDigivolveCheck)
                MenuSlot.INVENTORY -> InventoryMenuContent(ui, palette, onUseInventoryItem)
                // The adventure panel receives the callbacks for mode, route, encounters, travel,
                // wild engagements and choices.
                MenuSlot.ADVENTURE -> AdventureMenuContent(
                    ui = ui,
                    palette = palette,
                    onToggleAdventureMode = onToggleAdventureMode,
                    onCycleAdventureRoute = onCycleAdventureRoute,
                    onRunAdventureEncounter = onRunAdventureEncounter,
                    onTravelAdventureNode = onTravelAdventureNode,
                    onEngageAdventureWild = onEngageAdventureWild,
                    onResolveAdventureChoice = onResolveAdventureChoice,
                )
                // PROFILE, CLOCK and LOG are display-only and receive no callbacks at all.
                MenuSlot.CLOCK -> ClockMenuContent(ui, palette)
                // The jogress panel receives the backup, execute, revert and storage-move
                // callbacks. The four arguments of onExecuteJogress are forwarded without being
                // interpreted here.
                MenuSlot.JOGRESS -> JogressMenuContent(
                    ui = ui,
                    palette = palette,
                    onRegisterJogressBackup = onRegisterJogressBackup,
                    onClearJogressBackup = onClearJogressBackup,
                    onExecuteJogress = onExecuteJogress,
                    onRevertJogress = onRevertJogress,
                    onMovePartnerStorage = onMovePartnerStorage,
                )
                // Only this branch receives accountId, authToken and the account callbacks, so
                // these parameters have no effect for any other slot.
                MenuSlot.SYNC -> SyncMenuContent(
                    ui = ui,
                    palette = palette,
                    accountId = accountId,
                    authToken = authToken,
                    onAccountIdChange = onAccountIdChange,
                    onAuthTokenChange = onAuthTokenChange,
                    onSync = onSync,
                    onRelease = onRelease,
                    onLogout = onLogout,
                    onRebindPairing = onRebindPairing,
                )
                MenuSlot.LOG -> LogMenuContent(ui, palette)
            }
        }
        // This lighter divider separates the panel from the footer.
        HorizontalDivider(color = palette.onBody.copy(alpha = 0.22f))
        // The footer is plain text. This composable attaches no back handler and no click handling
        // to it.
        Text(
            text = stringResource(R.string.android_back_hint),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
            color = palette.onBody.copy(alpha = 0.68f),
            fontSize = 9.sp,
        )
    }
}
