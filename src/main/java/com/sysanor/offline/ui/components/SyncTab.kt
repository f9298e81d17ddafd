/*
 * Shows a sync status card built from the UI state, plus fields for an account id and an auth
 * token that are handed, trimmed, to caller-supplied callbacks. The account id field starts from
 * the state's active account, while edits to both fields live only in this composition. The screen
 * does no sync work itself: the results of onSync or onRelease come back only as a new ui value
 * that redraws the card and button states. Sync is blocked while a sync runs, and release also
 * needs the lease status to read exactly "ACTIVE".
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

@Composable
fun SyncTab(
    ui: SysanorUiState,
    palette: SysanorPalette,
    paddingValues: PaddingValues,
    onSync: (String, String) -> Unit,
    onRelease: (String, String) -> Unit
) {
    // Reset the edited account id whenever the active account changes
    var accountId by remember(ui.activeAccountId) { mutableStateOf(ui.activeAccountId) }
    // Remembered without a key, so the token survives a change of active account. It is not
    // saveable state, so it is lost when this tab leaves composition.
    var authToken by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = palette.accent,
                contentColor = palette.onAccent
            )
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Secure Everywhere Sync")
                Text("Status: ${ui.syncStatus}")
                // A null lease id is shown as "none" instead of the text "null".
                Text("Phone session: ${ui.leaseStatus} (${ui.leaseId ?: "none"})")
                Text("Web app remains available while this session is active")
                Text("Journal pending: ${ui.pendingActions}  Acked: ${ui.ackedActions}")
                Text("Theme body ${ui.theme.bodyBgHex} / accent ${ui.theme.accentBgHex}")
                Text("Goal: progressive signed manifest + hash-verified storage")
            }
        }

        OutlinedTextField(
            value = accountId,
            onValueChange = { accountId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Account ID") },
            singleLine = true
        )

        OutlinedTextField(
            value = authToken,
            onValueChange = { authToken = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Auth Token (optional for test)") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        Button(
            onClick = { onSync(accountId.trim(), authToken.trim()) },
            enabled = !ui.syncing,
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.buttonTop,
                contentColor = palette.onButtonTop
            )
        ) {
            // The disabled button shows this label, so a running sync is visible even though
            // clicks are ignored.
            Text(if (ui.syncing) "Syncing..." else "Sync Phone + Web Now")
        }

        Button(
            onClick = { onRelease(accountId.trim(), authToken.trim()) },
            enabled = !ui.syncing && ui.leaseStatus == "ACTIVE",
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.buttonBottom,
                contentColor = palette.onButtonBottom
            )
        ) {
            Text("Release Phone Session")
        }
    }
}
