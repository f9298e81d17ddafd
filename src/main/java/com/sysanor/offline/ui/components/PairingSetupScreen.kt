/*
 * Renders the phone pairing card, which shows the setup phase held in SysanorUiState and lets the
 * user supply a pairing payload by scanning a QR code or by pasting text. Both input paths end in
 * onQrScanned with trimmed, non-blank text. The connect flow goes busy check, then camera hardware
 * check, then permission check or request, then scanner launch. Any camera problem sets a hint and
 * opens manual entry. Which action buttons appear depends on ui.setupPhase, and each one only
 * calls back to the caller. The pasted text, the manual-entry toggle and the hint live only in
 * this composable and are kept with rememberSaveable.
 */
package com.sysanor.offline.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sysanor.offline.R
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import com.sysanor.offline.ui.MobileSetupPhase
import com.sysanor.offline.ui.qr.SysanorCaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Setup progress is not held here: the phase, message, snapshot id, pending count and account id
 * all come from ui. Download, retry and continue-offline are passed straight to their callbacks.
 */
@Composable
fun PairingSetupScreen(
    ui: SysanorUiState,
    palette: SysanorPalette,
    onQrScanned: (String) -> Unit,
    onRetryCheck: () -> Unit,
    onDownloadSysanor: () -> Unit,
    onContinueOffline: () -> Unit
) {
    // Holds the text for manual entry. It starts empty and is filled by typing or by the paste
    // button.
    var pastedPayload by rememberSaveable { mutableStateOf("") }
    // The toggle button flips this, and every camera failure path forces it to true so the user
    // always has a fallback.
    var showManualEntry by rememberSaveable { mutableStateOf(false) }
    // An empty value hides the hint (see the isNotBlank check further down). Only a successful
    // scan clears it again.
    var connectHint by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the launcher callbacks or the click-driven local function.
    val scanPrompt = stringResource(R.string.pair_scan_prompt)
    val scanCanceled = stringResource(R.string.pair_scan_canceled)
    val cameraUnavailable = stringResource(R.string.pair_camera_unavailable)
    val cameraDenied = stringResource(R.string.pair_camera_denied)
    val noCamera = stringResource(R.string.pair_no_camera)
    // True while checking or downloading. It disables the connect, toggle and submit buttons, and
    // it makes launchConnectFlow return at once.
    val pairingBusy = ui.setupPhase == MobileSetupPhase.CHECKING_UPDATES ||
        ui.setupPhase == MobileSetupPhase.DOWNLOADING_TO_PHONE

    // Keyed on scanPrompt so the options are rebuilt if the prompt text changes. It scans QR codes
    // only, with no beep, a locked orientation and the app's own capture activity.
    val scanOptions = remember(scanPrompt) {
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(scanPrompt)
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(SysanorCaptureActivity::class.java)
    }
    // A cancelled scan gives null contents, which becomes "". For example, "  abc \n" is trimmed
    // to "abc" and forwarded, while "" or whitespace shows the cancelled hint instead.
    val scanner = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result: ScanIntentResult ->
        val payload = result.contents?.trim().orEmpty()
        if (payload.isNotBlank()) {
            connectHint = ""
            onQrScanned(payload)
        } else {
            connectHint = scanCanceled
        }
    }
    // Receives the outcome of the request made in launchConnectFlow. A grant launches the scanner
    // with the same failure handling as the direct path, and a denial falls back to manual entry.
    val cameraPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            safeLaunchScanner(
                scannerLaunch = { scanner.launch(scanOptions) },
                onFailure = {
                    connectHint = cameraUnavailable
                    showManualEntry = true
                }
            )
        } else {
            connectHint = cameraDenied
            showManualEntry = true
        }
    }
    // It is a local function so it can read and write this composable's state. The order matters:
    // it checks busy first, then hardware, and asks for permission only when a camera exists.
    fun launchConnectFlow() {
        if (pairingBusy) return
        // FEATURE_CAMERA_ANY is true for a camera facing either way or an external one.
        val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (!hasCamera) {
            connectHint = noCamera
            showManualEntry = true
            return
        }
        val cameraPermissionGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // If permission is already granted, it skips the permission dialog and opens the scanner
        // straight away.
        if (cameraPermissionGranted) {
            safeLaunchScanner(
                scannerLaunch = { scanner.launch(scanOptions) },
                onFailure = {
                    connectHint = cameraUnavailable
                    showManualEntry = true
                }
            )
        } else {
            // The answer comes back asynchronously in the cameraPermission callback, not here.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.body)
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = palette.accent,
                contentColor = palette.onAccent
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, palette.onAccent.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = stringResource(R.string.pair_title),
                            color = palette.onAccent,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = stringResource(R.string.pair_subtitle),
                            color = palette.onAccent.copy(alpha = 0.88f),
                            fontSize = 13.sp
                        )
                    }
                }

                // The when has no else branch, so as an expression it must cover every
                // MobileSetupPhase value; a new phase needs a label here before this compiles.
                val setupPhaseLabel = when (ui.setupPhase) {
                    MobileSetupPhase.NEEDS_QR_SCAN -> stringResource(R.string.setup_phase_needs_qr)
                    MobileSetupPhase.CHECKING_UPDATES -> stringResource(R.string.setup_phase_checking_updates)
                    MobileSetupPhase.READY_TO_DOWNLOAD -> stringResource(R.string.setup_phase_ready_download)
                    MobileSetupPhase.DOWNLOADING_TO_PHONE -> stringResource(R.string.setup_phase_downloading)
                    MobileSetupPhase.READY -> stringResource(R.string.setup_phase_ready)
                    MobileSetupPhase.ERROR -> stringResource(R.string.setup_phase_error)
                }
                SetupBadge(
                    text = setupPhaseLabel,
                    background = palette.buttonMiddle,
                    foreground = palette.onButtonMiddle
                )
                Text(
                    text = ui.setupMessage,
                    color = palette.onAccent,
                    fontSize = 13.sp
                )
                Text(
                    text = stringResource(R.string.pair_tip),
                    color = palette.onAccent.copy(alpha = 0.78f),
                    fontSize = 11.sp
                )
                // The ?: "" keeps the format argument non-null without relying on a smart cast of
                // the ui property.
                if (ui.setupSnapshotId != null) {
                    Text(
                        text = stringResource(R.string.pair_snapshot, ui.setupSnapshotId ?: ""),
                        color = palette.onAccent.copy(alpha = 0.80f),
                        fontSize = 11.sp
                    )
                }
                // The count is shown only when it is positive, so zero hides the line.
                if (ui.setupPendingAssets > 0) {
                    Text(
                        text = stringResource(R.string.pair_pending_assets, ui.setupPendingAssets),
                        color = palette.onAccent.copy(alpha = 0.86f),
                        fontSize = 12.sp
                    )
                }
                // Shows the last scan or camera problem, such as cancel, denial, no camera or
                // launch failure.
                if (connectHint.isNotBlank()) {
                    Text(
                        text = connectHint,
                        color = palette.onAccent.copy(alpha = 0.92f),
                        fontSize = 12.sp
                    )
                }

                // Starts the scan flow. It is disabled while busy, and the function checks
                // pairingBusy again.
                Button(
                    onClick = { launchConnectFlow() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !pairingBusy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.buttonTop,
                        contentColor = palette.onButtonTop
                    )
                ) {
                    Text(stringResource(R.string.pair_connect))
                }

                // Flips manual entry by hand, and its label below follows the current state.
                Button(
                    onClick = { showManualEntry = !showManualEntry },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !pairingBusy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.buttonMiddle,
                        contentColor = palette.onButtonMiddle
                    )
                ) {
                    Text(
                        if (showManualEntry) {
                            stringResource(R.string.pair_hide_manual)
                        } else {
                            stringResource(R.string.pair_show_manual)
                        }
                    )
                }

                // The paste button, the text field and the submit button appear only while manual
                // entry is open.
                if (showManualEntry) {
                    // Replaces the field's text with the trimmed clipboard text rather than adding
                    // to it. An empty clipboard or one without text gives "".
                    Button(
                        onClick = {
                            pastedPayload = clipboard.getText()?.text.orEmpty().trim()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.buttonMiddle,
                            contentColor = palette.onButtonMiddle
                        )
                    ) {
                        Text(stringResource(R.string.pair_paste_clipboard))
                    }

                    // For example, "a\r\nb\rc\td" becomes "a\nb\ncd". CRLF is replaced before a
                    // lone CR so it turns into one newline, not two. NUL becomes a space instead
                    // of being dropped. U+2028 and U+2029 are not ISO control characters, so they
                    // need their own replacement, while tab is dropped by the filter.
                    OutlinedTextField(
                        value = pastedPayload,
                        onValueChange = { input ->
                            // Normalise line breaks and strip control characters from the typed or pasted text
                            pastedPayload = input
                                .replace("\r\n", "\n")
                                .replace('\r', '\n')
                                .replace('\u0000', ' ')
                                .replace('\u2028', ' ')
                                .replace('\u2029', ' ')
                                .filter { ch -> ch == '\n' || !Character.isISOControl(ch) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.pair_payload_label)) },
                        singleLine = false,
                        maxLines = 8
                    )

                    // Whitespace-only text leaves the button disabled. The submitted value is
                    // trimmed, which matches the scan path.
                    val canSubmit = pastedPayload.trim().isNotBlank() && !pairingBusy
                    Button(
                        onClick = { onQrScanned(pastedPayload.trim()) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSubmit,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.buttonTop,
                            contentColor = palette.onButtonTop
                        )
                    ) {
                        Text(stringResource(R.string.pair_pasted_value))
                    }
                }

                // Offered only once a check has found something to download.
                if (ui.setupPhase == MobileSetupPhase.READY_TO_DOWNLOAD) {
                    Button(
                        onClick = onDownloadSysanor,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.buttonMiddle,
                            contentColor = palette.onButtonMiddle
                        )
                    ) {
                        Text(stringResource(R.string.pair_download))
                    }
                }

                // Retry appears only in the ERROR phase.
                if (ui.setupPhase == MobileSetupPhase.ERROR) {
                    Button(
                        onClick = onRetryCheck,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.buttonBottom,
                            contentColor = palette.onButtonBottom
                        )
                    ) {
                        Text(stringResource(R.string.pair_retry))
                    }
                }

                // Offered only while waiting for a QR code and when an account id is set, so a
                // first-time setup with no account must pair.
                if (ui.setupPhase == MobileSetupPhase.NEEDS_QR_SCAN && ui.activeAccountId.isNotBlank()) {
                    Button(
                        onClick = onContinueOffline,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.buttonBottom,
                            contentColor = palette.onButtonBottom
                        )
                    ) {
                        Text(stringResource(R.string.pair_continue_offline))
                    }
                }
            }
        }
    }
}

/**
 * runCatching catches any Throwable from the launch, including ActivityNotFoundException. The
 * result is dropped, and only the failure branch does anything.
 */
private fun safeLaunchScanner(
    scannerLaunch: () -> Unit,
    onFailure: () -> Unit
) {
    runCatching { scannerLaunch() }
        .onFailure { onFailure() }
}

/**
 * The 999.dp corner radius is larger than the badge height, which clamps the corners into a pill
 * shape whatever the text length.
 */
@Composable
private fun SetupBadge(
    text: String,
    background: Color,
    foreground: Color
) {
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            text = text,
            color = foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
