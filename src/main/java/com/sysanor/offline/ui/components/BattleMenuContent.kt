/*
 * Shows the battle menu and turns taps into callbacks, reading everything it displays from
 * SysanorUiState. It keeps only local input state: the typed code, target tamer, challenge note,
 * scan hint and missing nearby permissions. Scanning runs in a fixed order: launchScan checks for
 * a camera, then the CAMERA permission, then starts the ZXing scanner; a non-blank result is
 * passed to onScanBattleCode. The sections run top to bottom: wild encounter, code entry, local
 * and LAN link, online challenges, then nearby battles with their authentication and live-battle
 * panels.
 */
package com.sysanor.offline.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.sysanor.offline.R
import com.sysanor.offline.link.NearbyBattleAction
import com.sysanor.offline.link.NearbyBattlePermissions
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import com.sysanor.offline.ui.qr.SysanorCaptureActivity

@Composable
fun BattleMenuContent(
    ui: SysanorUiState,
    palette: SysanorPalette,
    onRunEncounter: () -> Unit,
    onRefreshBattleChallenges: () -> Unit,
    onRespondBattleChallenge: (Long, String) -> Unit,
    onCreateBattleChallenge: (Long, String, String?) -> Unit,
    onGenerateLocalLinkCode: () -> Unit,
    onRunLocalLinkBattle: (String) -> Unit,
    onStartLanBattleHost: () -> Unit,
    onJoinLanBattle: (String) -> Unit,
    onStartNearbyBattleHost: () -> Unit,
    onDiscoverNearbyBattles: () -> Unit,
    onConnectNearbyBattle: (String) -> Unit,
    onAcceptNearbyBattleConnection: () -> Unit,
    onRejectNearbyBattleConnection: () -> Unit,
    onSubmitNearbyBattleAction: (String) -> Unit,
    onStopNearbyBattle: () -> Unit,
    onScanBattleCode: (String) -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps these text fields across configuration changes such as rotation, so
    // half-typed input is not lost.
    var code by rememberSaveable { mutableStateOf("") }
    var targetTamer by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    // Feedback line for the scan flow; an empty string hides it, and a successful or pending scan
    // resets it to empty.
    var hint by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the list is re-read from NearbyBattlePermissions when the screen is
    // recreated, and again whenever the permission dialog returns.
    var missingNearby by remember { mutableStateOf(NearbyBattlePermissions.missing(context).toList()) }
    // Same scan flow as the pairing screen: camera feature, CAMERA permission, then ZXing.
    val scanPrompt = stringResource(R.string.battle_scan_prompt)
    // These strings are read here because stringResource is composable and cannot be called inside
    // the launcher callbacks below.
    val scanCanceled = stringResource(R.string.battle_scan_canceled)
    val cameraUnavailable = stringResource(R.string.battle_camera_unavailable)
    val cameraDenied = stringResource(R.string.battle_camera_denied)
    val noCamera = stringResource(R.string.battle_no_camera)
    // Keyed on the prompt text, so the options are rebuilt only when that text changes, for
    // example after a locale switch.
    val scanOptions = remember(scanPrompt) {
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(scanPrompt)
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(SysanorCaptureActivity::class.java)
    }
    // contents is null when the user backs out; it is trimmed first, so a payload of spaces and a
    // newline counts as a cancel, while "  AB12 " is forwarded as "AB12".
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents?.trim().orEmpty()
        hint = if (payload.isNotBlank()) "" else scanCanceled
        if (payload.isNotBlank()) onScanBattleCode(payload)
    }
    // On grant the scanner starts at once; any exception from launch becomes the
    // camera-unavailable hint, and a denial shows the denied hint instead.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hint = if (granted) runCatching { scanner.launch(scanOptions) }.fold({ "" }, { cameraUnavailable }) else cameraDenied
    }
    // The grant map is ignored and the list is re-queried, so the grant button disappears only
    // once every permission is actually held.
    val nearbyPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        missingNearby = NearbyBattlePermissions.missing(context).toList()
    }
    // The feature check comes first, so a device with no camera never sees a permission prompt;
    // the hint is cleared while the permission dialog is showing.
    fun launchScan() {
        hint = when {
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> noCamera
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ->
                runCatching { scanner.launch(scanOptions) }.fold({ "" }, { cameraUnavailable })
            else -> { cameraPermission.launch(Manifest.permission.CAMERA); "" }
        }
    }
    val text = palette.onAccent
    // One colour set shared by all three text fields so labels and text use the accent foreground
    // whether focused or not.
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = text, unfocusedTextColor = text, focusedLabelColor = text, unfocusedLabelColor = text)

    MenuBody {
        MenuButton(stringResource(R.string.battle_run_wild), palette, onClick = onRunEncounter)
        ui.lastEncounter?.let { last ->
            Text(stringResource(R.string.battle_last_result, stringResource(if (last.victory) R.string.common_victory else R.string.common_defeat), humanizeSpeciesSlug(last.enemySlug)), color = text)
            // The default ", " separator gives a line such as "Berry x2, Meat x1"; the loot line
            // is omitted when nothing dropped.
            if (last.lootDrops.isNotEmpty()) Text(stringResource(R.string.battle_loot, last.lootDrops.joinToString { "${it.name} x${it.quantity}" }), color = text)
        }
        HorizontalDivider()
        MenuButton(stringResource(R.string.battle_scan_code), palette) { launchScan() }
        if (hint.isNotBlank()) Text(hint, color = text)
        // Trimming on every keystroke means spaces can never be typed; a blank code disables the
        // three buttons below.
        OutlinedTextField(code, { code = it.trim() }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.battle_code_label)) }, singleLine = true, colors = fieldColors)
        MenuButton(stringResource(R.string.battle_resolve_code), palette, enabled = code.isNotBlank()) { onScanBattleCode(code) }
        MenuButton(stringResource(R.string.battle_fight_local_code), palette, enabled = code.isNotBlank()) { onRunLocalLinkBattle(code) }
        // Joining is also blocked while a LAN link is busy, matching the disabled host button
        // further down.
        MenuButton(stringResource(R.string.battle_join_lan), palette, enabled = code.isNotBlank() && !ui.lanLinkBusy) { onJoinLanBattle(code) }
        HorizontalDivider()
        MenuButton(stringResource(R.string.battle_generate_local_code), palette, onClick = onGenerateLocalLinkCode)
        if (ui.localLinkCode.isNotBlank()) {
            // Encoded once per code at 320×320 pixels; if encoding throws, qr is null and only the
            // text form of the code is shown.
            val qr = remember(ui.localLinkCode) {
                runCatching { BarcodeEncoder().encodeBitmap(ui.localLinkCode, BarcodeFormat.QR_CODE, 320, 320).asImageBitmap() }.getOrNull()
            }
            // FilterQuality.None keeps the QR modules hard-edged when the bitmap is scaled to
            // 180dp, which keeps it scannable.
            qr?.let { Image(it, stringResource(R.string.qr_battle_code_description), Modifier.size(180.dp), filterQuality = FilterQuality.None) }
            Text(ui.localLinkCode, color = text)
        }
        if (ui.localLinkStatus.isNotBlank()) Text(stringResource(R.string.battle_local_status, ui.localLinkStatus), color = text)
        // While busy the same button switches to the busy label and is disabled, so a second host
        // cannot be started.
        MenuButton(stringResource(if (ui.lanLinkBusy) R.string.battle_lan_busy else R.string.battle_host_lan), palette, enabled = !ui.lanLinkBusy, onClick = onStartLanBattleHost)
        if (ui.lanLinkCode.isNotBlank()) Text(stringResource(R.string.battle_lan_invite, ui.lanLinkCode), color = text)
        if (ui.lanLinkStatus.isNotBlank()) Text(stringResource(R.string.battle_lan_status, ui.lanLinkStatus), color = text)
        HorizontalDivider()
        Text(stringResource(R.string.battle_online_status, ui.battleChallengeStatus), color = text)
        MenuButton(stringResource(R.string.battle_refresh_challenges), palette, enabled = !ui.battleChallengesLoading, onClick = onRefreshBattleChallenges)
        // The loading message wins; the no-challenges message appears only after loading ends with
        // an empty list.
        if (ui.battleChallengesLoading) Text(stringResource(R.string.battle_checking_challenges), color = text)
        else if (ui.incomingChallenges.isEmpty()) Text(stringResource(R.string.battle_no_challenges), color = text)
        ui.incomingChallenges.forEach { challenge ->
            Text("${challenge.challengerName} · ${challenge.mode} ${challenge.note}", color = text, fontWeight = FontWeight.Bold)
            Row {
                // The challenge id is sent together with the literal response "accept" or
                // "decline".
                TextButton(onClick = { onRespondBattleChallenge(challenge.id, "accept") }) { Text(stringResource(R.string.common_accept), color = text) }
                TextButton(onClick = { onRespondBattleChallenge(challenge.id, "decline") }) { Text(stringResource(R.string.common_decline), color = text) }
            }
        }
        // Only digits survive the filter, but an empty string or a value past Long's range (such
        // as 20 nines) still fails toLongOrNull.
        OutlinedTextField(targetTamer, { targetTamer = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.battle_target_tamer)) }, singleLine = true, colors = fieldColors)
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.battle_challenge_note)) }, singleLine = true, colors = fieldColors)
        // Enabled only when the field parses, so the toLong call below cannot throw; the mode is
        // always "natural", and a blank note is sent as null.
        MenuButton(stringResource(R.string.battle_send_challenge), palette, enabled = targetTamer.toLongOrNull() != null) {
            onCreateBattleChallenge(targetTamer.toLong(), "natural", note.trim().ifBlank { null })
        }
        HorizontalDivider()
        Text(stringResource(R.string.battle_nearby_explanation), color = text)
        // The grant button shows only while at least one nearby permission is missing, and it
        // requests just the missing ones.
        if (missingNearby.isNotEmpty()) {
            MenuButton(stringResource(R.string.battle_grant_nearby), palette) { nearbyPermissions.launch(missingNearby.toTypedArray()) }
        }
        MenuButton(stringResource(R.string.battle_host_nearby), palette, enabled = !ui.nearbyBusy, onClick = onStartNearbyBattleHost)
        MenuButton(stringResource(R.string.battle_find_nearby), palette, enabled = !ui.nearbyBusy, onClick = onDiscoverNearbyBattles)
        if (ui.nearbyStatus.isNotBlank()) Text(stringResource(R.string.battle_nearby_status, ui.nearbyStatus), color = text)
        if (ui.nearbyPeers.isNotEmpty()) Text(stringResource(R.string.battle_nearby_hosts), color = text, fontWeight = FontWeight.Bold)
        // Peers are sorted by lower-cased name so the list order does not depend on case, but the
        // endpointId, not the name, is what gets connected.
        ui.nearbyPeers.sortedBy { it.endpointName.lowercase() }.forEach { peer ->
            MenuButton(stringResource(R.string.battle_connect_peer, peer.endpointName), palette) { onConnectNearbyBattle(peer.endpointId) }
        }
        // Shown while a connection waits for authentication; the user compares the digits on both
        // devices before accepting or rejecting.
        ui.nearbyAuthentication?.let { auth ->
            Text(stringResource(R.string.battle_authenticate, auth.endpointName, auth.digits), color = text, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.battle_authenticate_help), color = text)
            MenuButton(stringResource(R.string.battle_codes_match), palette, onClick = onAcceptNearbyBattleConnection)
            MenuButton(stringResource(R.string.common_reject), palette, onClick = onRejectNearbyBattleConnection)
        }
        ui.nearbyBattle?.let { battle ->
            Text(stringResource(R.string.battle_nearby_active, battle.remoteEndpointName), color = text, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.battle_round, battle.round), color = text)
            Text(stringResource(R.string.battle_you_them, battle.localHp, battle.localMp, battle.remoteHp, battle.remoteMp), color = text)
            // Action buttons appear only when the battle is waiting for this side's move and has
            // not finished.
            if (battle.awaitingAction && !battle.finished) {
                Row {
                    // One button per enum entry, sending its wireName; because the when below must
                    // be exhaustive, a new action will not compile until it is given a label.
                    NearbyBattleAction.entries.forEach { action ->
                        TextButton(onClick = { onSubmitNearbyBattleAction(action.wireName) }) {
                            Text(
                                stringResource(
                                    when (action) {
                                        NearbyBattleAction.ATTACK -> R.string.battle_attack
                                        NearbyBattleAction.GUARD -> R.string.battle_guard
                                        NearbyBattleAction.TECHNIQUE -> R.string.battle_technique
                                        NearbyBattleAction.CHARGE -> R.string.battle_charge
                                    },
                                ),
                                color = text,
                            )
                        }
                    }
                }
            }
            // Only the last six log lines are shown, oldest first.
            battle.combatLog.takeLast(6).forEach { Text("- $it", color = text) }
            MenuButton(stringResource(R.string.battle_end_nearby), palette, onClick = onStopNearbyBattle)
        }
    }
}
