/*
 * Draws the full-screen device: a drawer, a top bar, the LCD partner view, a grid of menu icons
 * and three hardware buttons. The selected icon index and the open menu are state owned by
 * FullscreenSysanor and shared with the drawer and the small action objects, so the icons, the
 * buttons and the drawer all move the same selection. Layers stack inside one Box in drawing
 * order: the menu dialog over the device, the feeding animation over that, and the lifecycle
 * ceremony on top. FeedingLayer and CeremonyLayer each step a phase counter from a timed coroutine
 * and derive their animations from it. openNativeMenu and openWebPage are the drawer's two ways
 * out: open a menu in place or open a page under the web base URL.
 */
package com.sysanor.offline.ui.components

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysanor.offline.R
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.security.MobileBaseUrlPolicy
import com.sysanor.offline.ui.ItemConsumptionUi
import com.sysanor.offline.ui.LifecycleCeremonyUi
import com.sysanor.offline.ui.PartnerSpriteSelector
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The eight icon menus the hardware buttons cycle through; the rest open from the drawer. */
val primaryMenuSlots: List<MenuSlot> = MenuSlot.entries.filter { it.vpetIcon != null }

/** Steps the selected icon forward or back, wrapping at both ends. */
fun cycleSysanorMenuIndex(current: Int, size: Int, step: Int): Int = if (size <= 0) 0 else Math.floorMod(current + step, size)

/**
 * Opens a menu from the drawer: plays the accept cue, moves the icon selection to that menu if it
 * has one, shows the menu and closes the drawer.
 */
internal fun openNativeMenu(
    interactionSounds: PsxInteractionSoundPlayer,
    scope: CoroutineScope,
    selectedMenuIndex: MutableIntState,
    drawerState: DrawerState,
    openMenu: MutableState<MenuSlot?>,
    menu: MenuSlot,
) {
    interactionSounds.play(PsxInteractionCue.ACCEPT)
    // indexOf gives -1 for drawer-only menus, which have no icon; the selection is then left where
    // it was instead of being set to -1.
    primaryMenuSlots.indexOf(menu).takeIf { it >= 0 }?.let { selectedMenuIndex.intValue = it }
    openMenu.value = menu
    // close is a suspending animation, so it runs in the screen's coroutine scope.
    scope.launch { drawerState.close() }
}

/**
 * Opens a page under webBaseUrl after the accept cue, closing the drawer at the same time.
 */
internal fun openWebPage(
    interactionSounds: PsxInteractionSoundPlayer,
    scope: CoroutineScope,
    drawerState: DrawerState,
    uriHandler: UriHandler,
    webBaseUrl: String,
    url: String,
) {
    interactionSounds.play(PsxInteractionCue.ACCEPT)
    scope.launch { drawerState.close() }
    // Trimming both sides leaves exactly one slash at the join: a base ending in "/" plus "/help"
    // gives base + "/help", not a double slash. Any exception from openUri is discarded, so a page
    // that cannot be opened does nothing.
    runCatching { uriHandler.openUri(webBaseUrl.trimEnd('/') + "/" + url.trimStart('/')) }
}

/** The menu dialog's close button label. */
internal fun SysanorMenuDialogButtonContent(palette: SysanorPalette): @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_close), color = palette.onBody, fontWeight = FontWeight.Bold)
}

/**
 * The device screen: drawer, LCD partner view, menu icons, three hardware buttons, and the menu,
 * feeding and ceremony layers over them.
 */
@Composable
fun FullscreenSysanor(
    state: SysanorUiState,
    palette: SysanorPalette,
    onAction: (CareAction) -> Unit,
    onEncounter: () -> Unit,
    onDigivolve: () -> Unit,
    onJogressRegister: (Long) -> Unit,
    onJogressClear: (Long) -> Unit,
    onJogressExecute: (Long, Long, String, Long) -> Unit,
    onJogressRevert: (Long) -> Unit,
    onPartnerStorageMove: (Long, Boolean) -> Unit,
    onInventoryUse: (String) -> Unit,
    onAcknowledgeConsumption: (Long) -> Unit,
    onSync: (String, String) -> Unit,
    onReleaseToWeb: (String, String) -> Unit,
    onLogoutPhone: () -> Unit,
    onQrRebindRequest: () -> Unit,
    onBattleChallengeRefresh: () -> Unit,
    onBattleChallengeRespond: (Long, String) -> Unit,
    onBattleChallengeCreate: (Long, String, String) -> Unit,
    onLocalLinkCodeGenerate: () -> Unit,
    onLocalLinkBattleRun: (String) -> Unit,
    onLanBattleHost: () -> Unit,
    onLanBattleJoin: (String) -> Unit,
    onNearbyBattleHost: () -> Unit,
    onNearbyBattleDiscover: () -> Unit,
    onNearbyBattleConnect: (String) -> Unit,
    onNearbyBattleAccept: () -> Unit,
    onNearbyBattleReject: () -> Unit,
    onNearbyBattleSendAction: (String) -> Unit,
    onNearbyBattleStop: () -> Unit,
    onBattleScan: (String) -> Unit,
    onAdventureToggle: () -> Unit,
    onAdventureRouteCycle: () -> Unit,
    onAdventureEncounterRun: () -> Unit,
    onAdventureTravel: (String) -> Unit,
    onAdventureEngage: (String, String) -> Unit,
    onAdventureChoice: (String) -> Unit,
    onAcknowledgeLifecycle: () -> Unit,
) {
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Index into primaryMenuSlots, shared by the icon grid, the hardware buttons and
    // openNativeMenu; openMenu holds the menu that is shown, and null means none.
    val selectedMenuIndex = remember { mutableIntStateOf(0) }
    val openMenu = remember { mutableStateOf<MenuSlot?>(null) }
    val uriHandler = LocalUriHandler.current
    // Recomputed when the active account changes; it reads the current pairing's API base URL,
    // falls back to a fixed default when nothing is paired, and passes the result through
    // MobileBaseUrlPolicy.
    val webBaseUrl = remember(state.activeAccountId) {
        MobileBaseUrlPolicy.canonicalPublicBaseUrl(AppContainer.mobilePairingStore.current()?.apiBaseUrl ?: "https://app.example")
    }
    // Reset to the state's account id whenever that id changes; between changes, edits made in the
    // menu dialog are kept.
    var accountId by remember(state.activeAccountId) { mutableStateOf(state.activeAccountId) }
    // Not keyed and not saveable: it survives account changes but is lost when the screen is
    // recreated.
    var authToken by remember { mutableStateOf("") }
    // One player per composition, built on the app's files directory; the DisposableEffect below
    // hands the player to its disposer when the screen leaves composition.
    val interactionSounds = remember { PsxInteractionSoundPlayer(context.filesDir) }
    DisposableEffect(interactionSounds) { PsxInteractionSoundDisposer(interactionSounds) }

    // The drawer builder returns a composable lambda, which is invoked at once with the trailing
    // ().
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { FullscreenSysanorDrawerContent(state, palette, interactionSounds, scope, drawerState, selectedMenuIndex, openMenu, uriHandler, webBaseUrl)() },
    ) {
        Box(Modifier.fillMaxSize().background(palette.body)) {
            Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.accent).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val openLabel = stringResource(R.string.open_app_menu)
                    // The Canvas draws the top-bar lines and also serves as the drawer button, so
                    // it carries its own accessibility label.
                    Canvas(
                        Modifier.size(24.dp).semantics { contentDescription = openLabel }
                            .clickable(onClickLabel = openLabel, onClick = OpenDrawerAction(interactionSounds, scope, drawerState)),
                        onDraw = SysanorTopBarLines(palette),
                    )
                    Text(stringResource(R.string.app_name), color = palette.onAccent, fontWeight = FontWeight.Black)
                }
                val partner = state.partner
                Column(
                    Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(14.dp)).background(vpetLcdBackground)
                        .border(3.dp, palette.onAccent.copy(alpha = .5f), RoundedCornerShape(14.dp)).padding(10.dp),
                ) {
                    // The viewport takes the remaining height, and a tap on it sends the care
                    // action built by PraiseCareAction.
                    AnimatedPartnerViewport(
                        ui = state,
                        palette = palette,
                        modifier = Modifier.fillMaxWidth().weight(1f)
                            .clickable(onClickLabel = stringResource(R.string.pet_partner_action), onClick = PraiseCareAction(onAction)),
                    )
                    Text(
                        stringResource(R.string.runtime_partner_stage_level, partner.nickname.ifBlank { humanizeSpeciesSlug(partner.speciesSlug) }, stageShortName(partner.stage), partner.level),
                        color = vpetLcdInk, fontWeight = FontWeight.Bold,
                    )
                    Text(stringResource(R.string.runtime_hp_mp, partner.hp, partner.mp), color = vpetLcdInk, fontSize = 12.sp)
                }
                // chunked(4) lays the icons out four per row; the flat index is row * 4 + column,
                // so with eight slots, row 1 column 2 is index 6, the same position as in
                // primaryMenuSlots.
                primaryMenuSlots.chunked(4).forEachIndexed { row, slots ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        slots.forEachIndexed { column, slot ->
                            val selected = selectedMenuIndex.intValue == row * 4 + column
                            // The !! holds because primaryMenuSlots keeps only slots whose
                            // vpetIcon is set.
                            VpetMenuIcon(
                                icon = slot.vpetIcon!!,
                                snapshotId = state.setupSnapshotId,
                                contentDescription = stringResource(R.string.menu_content_description, stringResource(slot.labelRes)),
                                tint = if (selected) palette.onAccent else palette.onBody,
                                modifier = Modifier.size(44.dp).background(if (selected) palette.accent else palette.body, RoundedCornerShape(6.dp))
                                    .clickable { MenuSlotSelectedAction(interactionSounds, selectedMenuIndex, openMenu)(slot) },
                            )
                        }
                    }
                }
                // The three hardware buttons map in order to moving the selection forward, opening
                // the selected menu, and moving it back.
                val buttons = listOf(
                    hardwareButton(R.string.hardware_browse, palette.buttonTop, palette.onButtonTop, MenuIndexForwardAction(interactionSounds, selectedMenuIndex)),
                    hardwareButton(R.string.hardware_select, palette.buttonMiddle, palette.onButtonMiddle, OpenSelectedMenuAction(interactionSounds, selectedMenuIndex, openMenu)),
                    hardwareButton(R.string.hardware_back, palette.buttonBottom, palette.onButtonBottom, MenuIndexBackwardAction(interactionSounds, selectedMenuIndex)),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight(1f) gives the three buttons equal widths; the hint string becomes
                    // each button's accessibility description.
                    buttons.forEach { button ->
                        Button(
                            onClick = button.onClick,
                            modifier = Modifier.weight(1f).semantics { contentDescription = button.hint },
                            colors = ButtonDefaults.buttonColors(containerColor = button.containerColor, contentColor = button.contentColor),
                        ) { Text(button.label) }
                    }
                }
            }
            // Drawn after the device column inside the same Box, so the dialog covers it
            // completely.
            openMenu.value?.let { menu ->
                val dismiss = { interactionSounds.play(PsxInteractionCue.CANCEL); openMenu.value = null }
                // The back handler exists only while a menu is open, so system back closes the
                // menu with the cancel cue and otherwise behaves normally.
                BackHandler(onBack = dismiss)
                Surface(Modifier.fillMaxSize(), color = palette.body, contentColor = palette.onBody) {
                    // The battle menu sends a blank note as null, but onBattleChallengeCreate
                    // takes a non-null String, so the adapter here turns null back into an empty
                    // string.
                    SysanorMenuDialogContent(
                        palette = palette,
                        onDismiss = dismiss,
                        menu = menu,
                        ui = state,
                        menuLabel = stringResource(menu.labelRes),
                        onCareAction = onAction,
                        onUseInventoryItem = onInventoryUse,
                        onRunEncounter = onEncounter,
                        onRefreshBattleChallenges = onBattleChallengeRefresh,
                        onRespondBattleChallenge = onBattleChallengeRespond,
                        onCreateBattleChallenge = { tamerId, mode, note -> onBattleChallengeCreate(tamerId, mode, note.orEmpty()) },
                        onGenerateLocalLinkCode = onLocalLinkCodeGenerate,
                        onRunLocalLinkBattle = onLocalLinkBattleRun,
                        onStartLanBattleHost = onLanBattleHost,
                        onJoinLanBattle = onLanBattleJoin,
                        onStartNearbyBattleHost = onNearbyBattleHost,
                        onDiscoverNearbyBattles = onNearbyBattleDiscover,
                        onConnectNearbyBattle = onNearbyBattleConnect,
                        onAcceptNearbyBattleConnection = onNearbyBattleAccept,
                        onRejectNearbyBattleConnection = onNearbyBattleReject,
                        onSubmitNearbyBattleAction = onNearbyBattleSendAction,
                        onStopNearbyBattle = onNearbyBattleStop,
                        onScanBattleCode = onBattleScan,
                        onDigivolveCheck = onDigivolve,
                        onToggleAdventureMode = onAdventureToggle,
                        onCycleAdventureRoute = onAdventureRouteCycle,
                        onRunAdventureEncounter = onAdventureEncounterRun,
                        onTravelAdventureNode = onAdventureTravel,
                        onEngageAdventureWild = onAdventureEngage,
                        onResolveAdventureChoice = onAdventureChoice,
                        onRegisterJogressBackup = onJogressRegister,
                        onClearJogressBackup = onJogressClear,
                        onExecuteJogress = onJogressExecute,
                        onRevertJogress = onJogressRevert,
                        onMovePartnerStorage = onPartnerStorageMove,
                        accountId = accountId,
                        authToken = authToken,
                        onAccountIdChange = { accountId = it },
                        onAuthTokenChange = { authToken = it },
                        onSync = onSync,
                        onRelease = onReleaseToWeb,
                        onLogout = onLogoutPhone,
                        onRebindPairing = onQrRebindRequest,
                    )
                }
            }
            // key restarts FeedingLayer, including its phase counter, for each new consumption
            // nonce, so back-to-back feedings each play from phase 0.
            state.pendingConsumption?.let { pending ->
                key(pending.nonce) { FeedingLayer(state, palette, pending, onAcknowledgeConsumption) }
            }
            // Placed after the feeding layer, so a ceremony draws over a feeding that is still
            // running; keying on the event time restarts the phases for each new ceremony.
            state.pendingLifecycleCeremony?.let { ceremony ->
                key(ceremony.occurredAtEpochMs) { CeremonyLayer(state, palette, ceremony, onAcknowledgeLifecycle) }
            }
        }
    }
}

/**
 * The label is read once and reused inside the description string, so the visible text and the
 * spoken hint always agree.
 */
@Composable
private fun hardwareButton(@StringRes label: Int, containerColor: Color, contentColor: Color, onClick: () -> Unit): HardwareButton =
    stringResource(label).let { HardwareButton(it, stringResource(R.string.hardware_button_description, it), containerColor, contentColor, onClick) }

/** Plays the feeding phases 0..3, then acknowledges the consumption. */
@Composable
private fun FeedingLayer(state: SysanorUiState, palette: SysanorPalette, pending: ItemConsumptionUi, onAcknowledge: (Long) -> Unit) {
    // Phase 0 is preparing, 1 offering, 2 eating and 3 finished; each animation below is derived
    // from it.
    val phase = remember { mutableIntStateOf(0) }
    // Pauses run in order: phase 1 at 500ms, phase 2 at 1300ms, phase 3 at 2100ms, and the
    // acknowledgement at 3000ms.
    LaunchedEffect(pending.nonce) {
        listOf(500L, 800L, 800L, 900L).forEachIndexed { index, pause ->
            delay(pause)
            // The fourth pause only holds the finished frame, so the phase stops at 3 and never
            // passes the finished label's range.
            if (index < 3) phase.intValue = index + 1
        }
        onAcknowledge(pending.nonce)
    }
    // Each animation flips once when its phase is reached: the item travels over 700ms from 500ms,
    // shrinks to 45% from 1300ms, and fades out from 2100ms.
    val itemTravel = animateFloatAsState(if (phase.intValue >= 1) 1f else 0f, tween(700), label = "travel")
    val itemScale = animateFloatAsState(if (phase.intValue >= 2) .45f else 1f, tween(600), label = "scale")
    val itemAlpha = animateFloatAsState(if (phase.intValue >= 3) 0f else 1f, tween(400), label = "alpha")
    val partner = state.partner
    // Takes the first "eat" frame for the partner's current condition; when none matches, the
    // frame is null and a null path is passed to rememberSyncedBitmap.
    val partnerFrame = PartnerSpriteSelector.select(state.partnerSpriteFrames, partner.isAsleep, partner.isDead, partner.sick, partner.hp, partner.happiness, "eat").firstOrNull()
    // Any phase of 3 or above falls to the else branch, so the finished label stays until the
    // layer is removed.
    val status = stringResource(
        when (phase.intValue) {
            0 -> R.string.feeding_preparing
            1 -> R.string.feeding_offering
            2 -> R.string.feeding_eating
            else -> R.string.feeding_finished
        },
    )
    // The 92%-opaque backdrop keeps the device faintly visible behind the feeding card.
    Box(Modifier.fillMaxSize().background(palette.body.copy(alpha = .92f)).padding(18.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), color = palette.accent, contentColor = palette.onAccent) {
            ItemConsumptionContent(
                status, palette, phase, pending.itemName, itemTravel, itemScale, itemAlpha,
                rememberSyncedBitmap(partnerFrame?.relativePath), partner.nickname.ifBlank { humanizeSpeciesSlug(partner.speciesSlug) },
                rememberSyncedBitmap(pending.spriteRelativePath),
            )()
        }
    }
}

/** Runs the ceremony phases 0..3; Continue appears from phase 2. */
@Composable
private fun CeremonyLayer(state: SysanorUiState, palette: SysanorPalette, ceremony: LifecycleCeremonyUi, onAcknowledge: () -> Unit) {
    // Counts from 0 to 3 and then stops; this layer never acknowledges on its own, since that is
    // left to onAcknowledge in the dialog content.
    val ceremonyPhase = remember { mutableIntStateOf(0) }
    // Phases advance at 600ms, 2000ms and 2700ms. The effect restarts only if a ceremony unequal
    // to the current one arrives under the same key.
    LaunchedEffect(ceremony) {
        listOf(600L, 1400L, 700L).forEach { pause -> delay(pause); ceremonyPhase.intValue += 1 }
    }
    // The source swells while the two blend in phase 1.
    val blendPulse by animateFloatAsState(if (ceremonyPhase.intValue == 1) 1.1f else 1f, tween(700), label = "pulse")
    // Together with toAlpha this forms a cross-fade: the new form fades in at phase 1 (600ms)
    // while the old form stays until phase 2 (2000ms), so both are visible during the blend.
    val fromAlpha = animateFloatAsState(if (ceremonyPhase.intValue >= 2) 0f else 1f, tween(500), label = "from")
    val toAlpha = animateFloatAsState(if (ceremonyPhase.intValue >= 1) 1f else 0f, tween(500), label = "to")
    Surface(Modifier.fillMaxSize(), color = palette.body, contentColor = palette.onBody) {
        // A hatch is recognised only by the exact event string "hatch"; any other event gets the
        // non-hatch presentation.
        LifecycleCeremonyDialogContent(
            isHatch = ceremony.event == "hatch",
            palette = palette,
            ceremony = ceremony,
            onAcknowledge = onAcknowledge,
            uiState = state,
            ceremonyPhase = ceremonyPhase,
            blendPulse = blendPulse,
            fromAlpha = fromAlpha,
            toAlpha = toAlpha,
        )
    }
}
