/*
 * Renders the home screen as a Compose function that draws a read-only status card from
 * SysanorUiState, four buttons that pass fixed amounts to caller-supplied callbacks, and a card
 * with recent event log entries. Nothing here changes state: the caller must handle onTick and
 * onAddSteps and recompose with a new ui for the screen to change.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

@Composable
fun HomeTab(
    ui: SysanorUiState,
    palette: SysanorPalette,
    paddingValues: PaddingValues,
    onTick: (Long) -> Unit,
    onAddSteps: (Int) -> Unit
) {
    // Modifier order matters: the outer paddingValues is applied first, then a 16dp margin, then
    // verticalScroll, so the content scrolls inside the padded area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = palette.accent,
                contentColor = palette.onAccent
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A nickname that is empty or only whitespace falls back to speciesSlug, so a
                // partner with nickname "" shows its slug followed by the stage in parentheses.
                Text("${ui.partner.nickname.ifBlank { ui.partner.speciesSlug }} (${ui.partner.stage})")
                Text("Age: ${ui.partner.ageMinutes}m")
                Text("HP ${ui.partner.hp} / MP ${ui.partner.mp}")
                Text("Hunger ${ui.partner.hunger}  Energy ${ui.partner.energy}")
                Text("Mood ${ui.partner.happiness}  Discipline ${ui.partner.discipline}")
                Text("Virus ${ui.partner.virus}  Mistakes ${ui.partner.careMistakes}")
                Text("Steps ${ui.partner.totalSteps}  Bits ${ui.bits}")
                // Sync reads ON only when leaseStatus equals exactly "ACTIVE". Any other value,
                // including "active" in lower case, shows OFF.
                Text("Everywhere sync ${if (ui.leaseStatus == "ACTIVE") "ON" else "OFF"}  Pending ${ui.pendingActions}")
            }
        }

        // The labels call these amounts minutes. The literals 10 and 60 are passed as the Long
        // that onTick expects.
        Button(
            onClick = { onTick(10) },
            colors = ButtonDefaults.buttonColors(containerColor = palette.buttonTop, contentColor = palette.onButtonTop)
        ) { Text("Advance 10 min") }

        Button(
            onClick = { onTick(60) },
            colors = ButtonDefaults.buttonColors(containerColor = palette.buttonTop, contentColor = palette.onButtonTop)
        ) { Text("Advance 60 min") }

        // The step buttons pass fixed Int counts of 250 and 1000 to onAddSteps.
        Button(
            onClick = { onAddSteps(250) },
            colors = ButtonDefaults.buttonColors(containerColor = palette.buttonMiddle, contentColor = palette.onButtonMiddle)
        ) { Text("+250 steps") }

        Button(
            onClick = { onAddSteps(1000) },
            colors = ButtonDefaults.buttonColors(containerColor = palette.buttonMiddle, contentColor = palette.onButtonMiddle)
        ) { Text("+1000 steps") }

        Card(
            colors = CardDefaults.cardColors(
                containerColor = palette.accent.copy(alpha = 0.9f),
                contentColor = palette.onAccent
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Event Log")
                // At most 12 entries are shown, with the last entry of the list first. For
                // example, with 20 entries it shows entry 20 down to entry 9, and with fewer than
                // 12 it shows them all.
                ui.eventLog.takeLast(12).reversed().forEach { Text("- $it") }
            }
        }
    }
}
