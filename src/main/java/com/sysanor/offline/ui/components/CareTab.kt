/*
 * Draws the care screen as one scrollable column: a status card that shows the partner's sleep
 * state and weight, then ten care buttons and a digivolve check button. It keeps no state of its
 * own apart from the scroll position. Each button only passes a fixed CareAction, or the check
 * callback, back to the caller. Any result shows up only when the caller supplies a new ui value,
 * and every color comes from the given palette.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

@Composable
fun CareTab(
    ui: SysanorUiState,
    palette: SysanorPalette,
    paddingValues: PaddingValues,
    onCareAction: (CareAction) -> Unit,
    onQuickDigivolveCheck: () -> Unit,
) {
    // The scaffold insets are applied before the extra 16dp margin, and both come before
    // verticalScroll, so the margins stay fixed outside the scrolling content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = palette.accent,
                contentColor = palette.onAccent,
            ),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("Care Console")
                // The card shows only the isAsleep flag as text; nothing here disables Sleep or
                // Wake to match it.
                Text("Sleep: ${if (ui.partner.isAsleep) "Asleep" else "Awake"}")
                // Prints the raw grams with a suffix, so 1500 shows as "Weight: 1500g".
                Text("Weight: ${ui.partner.weightGrams}g")
            }
        }
        // All ten action buttons share these colors; the check button uses the buttonTop pair
        // instead.
        val actionColors = ButtonDefaults.buttonColors(
            containerColor = palette.buttonMiddle,
            contentColor = palette.onButtonMiddle,
        )
        // Each lambda sends one fixed enum constant, and the order of the buttons sets only their
        // order on screen.
        Button(onClick = { onCareAction(CareAction.FEED) }, colors = actionColors) { Text("Feed") }
        Button(onClick = { onCareAction(CareAction.CLEAN) }, colors = actionColors) { Text("Clean") }
        Button(onClick = { onCareAction(CareAction.PRAISE) }, colors = actionColors) { Text("Praise") }
        Button(onClick = { onCareAction(CareAction.SCOLD) }, colors = actionColors) { Text("Scold") }
        Button(onClick = { onCareAction(CareAction.TRAIN_OFFENSE) }, colors = actionColors) { Text("Train Offense") }
        Button(onClick = { onCareAction(CareAction.TRAIN_DEFENSE) }, colors = actionColors) { Text("Train Defense") }
        Button(onClick = { onCareAction(CareAction.TRAIN_SPEED) }, colors = actionColors) { Text("Train Speed") }
        Button(onClick = { onCareAction(CareAction.TRAIN_BRAINS) }, colors = actionColors) { Text("Train Brains") }
        Button(onClick = { onCareAction(CareAction.SLEEP) }, colors = actionColors) { Text("Sleep") }
        Button(onClick = { onCareAction(CareAction.WAKE) }, colors = actionColors) { Text("Wake") }
        Button(
            onClick = onQuickDigivolveCheck,
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.buttonTop,
                contentColor = palette.onButtonTop,
            ),
        ) { Text("Check Digivolve") }
    }
}
