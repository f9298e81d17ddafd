/*
 * Composable bodies for each device menu: profile, food, training, single care actions, light,
 * medicine, stages, inventory, clock, log, sync and jogress. Each body is laid out in `MenuBody`'s
 * scrolling column and coloured from the palette. The bodies only read `SysanorUiState` and
 * forward taps to caller callbacks as care actions, item slugs, trimmed credentials or jogress
 * ids. The one piece of local state is the jogress route awaiting confirmation. Food, medicine and
 * inventory share `ItemList`, and the stages and clock bodies share `stageShortName`.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.sysanor.offline.R
import com.sysanor.offline.domain.model.CareAction
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.ui.InventoryItemUi
import com.sysanor.offline.ui.JogressRouteOptionUi
import com.sysanor.offline.ui.JogressRouteUi
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

/** A scrolling column for one menu body. */
@Composable
internal fun MenuBody(content: @Composable ColumnScope.() -> Unit) {
    // Children are spaced 8 dp apart, and the column takes the full width before it becomes
    // scrollable.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
internal fun MenuButton(label: String, palette: SysanorPalette, enabled: Boolean = true, onClick: () -> Unit) {
    // Every menu button is full width and uses the palette's body colours. With `enabled = false`
    // it ignores taps.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = palette.body, contentColor = palette.onBody),
    ) { Text(label) }
}

/** Item rows with a Use button each, or the empty text. */
@Composable
private fun ItemList(items: List<InventoryItemUi>, emptyText: String, palette: SysanorPalette, onUse: (String) -> Unit) {
    // Rows with zero or negative quantity are dropped before the empty check. A list holding only
    // `meat` at quantity 0 therefore shows `emptyText` and no rows.
    val held = items.filter { it.quantity > 0 }
    if (held.isEmpty()) Text(emptyText, color = palette.onAccent)
    held.forEach { item ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the slug, giving for example "meat ×3".
            Text("${item.name.ifBlank { item.slug }} ×${item.quantity}", Modifier.weight(1f), color = palette.onAccent)
            // The callback receives the slug, not the display name.
            TextButton(onClick = { onUse(item.slug) }) { Text(stringResource(R.string.common_use), color = palette.onAccent) }
        }
    }
}

@Composable
internal fun stageShortName(stage: GrowthStage): String = stringResource(
    when (stage) {
        GrowthStage.DIGITAMA -> R.string.stage_short_digitama
        GrowthStage.FRESH -> R.string.stage_short_fresh
        GrowthStage.IN_TRAINING -> R.string.stage_short_in_training
        GrowthStage.ROOKIE -> R.string.stage_short_rookie
        GrowthStage.CHAMPION -> R.string.stage_short_champion
        GrowthStage.ULTIMATE -> R.string.stage_short_ultimate
        GrowthStage.MEGA -> R.string.stage_short_mega
    },
)

@Composable
fun ProfileMenuContent(ui: SysanorUiState, palette: SysanorPalette) = MenuBody {
    // The three format arguments are the name (blank falls back to the tamer string), the level
    // and the XP.
    Text(stringResource(R.string.profile_tamer, ui.tamerDisplayName.ifBlank { stringResource(R.string.common_tamer) }, ui.tamerLevel, ui.tamerXp), color = palette.onAccent, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.profile_tier, ui.tamerTrustTier.ifBlank { stringResource(R.string.common_unranked) }), color = palette.onAccent)
    Text(stringResource(R.string.profile_bits_inventory, ui.bits, ui.inventoryTotalCount), color = palette.onAccent)
    // With no loaded partners, only the placeholder line is shown, because the loop below then
    // draws nothing.
    if (ui.tamerLoadedPartners.isEmpty()) Text(stringResource(R.string.profile_no_partners), color = palette.onAccent)
    ui.tamerLoadedPartners.forEach { partner ->
        Text("${partner.nickname.ifBlank { partner.speciesName }} · ${partner.stage} · Lv ${partner.level}", color = palette.onAccent, fontWeight = FontWeight.Bold)
        if (partner.personalityLabel.isNotBlank()) Text(stringResource(R.string.profile_personality, partner.personalityLabel), color = palette.onAccent)
    }
}

@Composable
fun FoodMenuContent(ui: SysanorUiState, palette: SysanorPalette, onCareAction: (CareAction) -> Unit, onUseInventoryItem: (String) -> Unit) = MenuBody {
    // Shows hunger and weight in grams before any action, so the player sees what a meal would
    // change.
    Text(stringResource(R.string.food_status, ui.partner.hunger, ui.partner.weightGrams), color = palette.onAccent)
    // The standard meal is a care action and does not consume any inventory item.
    MenuButton(stringResource(R.string.feed_standard_meal), palette) { onCareAction(CareAction.FEED) }
    Text(stringResource(R.string.food_inventory), color = palette.onAccent, fontWeight = FontWeight.Bold)
    // The category match ignores case, so "Food" and "FOOD" both count as food.
    ItemList(ui.inventoryItems.filter { it.category.equals("food", true) }, stringResource(R.string.food_empty), palette, onUseInventoryItem)
}

@Composable
fun TrainMenuContent(palette: SysanorPalette, onCareAction: (CareAction) -> Unit) = MenuBody {
    MenuButton(stringResource(R.string.train_offense), palette) { onCareAction(CareAction.TRAIN_OFFENSE) }
    MenuButton(stringResource(R.string.train_defense), palette) { onCareAction(CareAction.TRAIN_DEFENSE) }
    MenuButton(stringResource(R.string.train_speed), palette) { onCareAction(CareAction.TRAIN_SPEED) }
    MenuButton(stringResource(R.string.train_brains), palette) { onCareAction(CareAction.TRAIN_BRAINS) }
}

@Composable
fun SingleCareMenuContent(body: String, actionLabel: String, action: CareAction, palette: SysanorPalette, onCareAction: (CareAction) -> Unit) = MenuBody {
    Text(body, color = palette.onAccent)
    MenuButton(actionLabel, palette) { onCareAction(action) }
}

@Composable
fun LightMenuContent(isAsleep: Boolean, lightsOn: Boolean, palette: SysanorPalette, onCareAction: (CareAction) -> Unit) = MenuBody {
    // The message follows `isAsleep` while the button follows `lightsOn`, and the two are chosen
    // independently of each other.
    Text(stringResource(if (isAsleep) R.string.light_asleep_message else R.string.light_awake_message), color = palette.onAccent)
    if (lightsOn) {
        MenuButton(stringResource(R.string.lights_off_sleep), palette) { onCareAction(CareAction.SLEEP) }
    } else {
        MenuButton(stringResource(R.string.lights_on_wake), palette) { onCareAction(CareAction.WAKE) }
    }
}

@Composable
fun MedicineMenuContent(ui: SysanorUiState, palette: SysanorPalette, onUseInventoryItem: (String) -> Unit) = MenuBody {
    // The status string takes the sick and virus values as its two format arguments.
    Text(stringResource(R.string.medicine_status, ui.partner.sick, ui.partner.virus), color = palette.onAccent)
    // The category is lowercased before the set test, so "Recovery" and "MEDICINE" both qualify.
    ItemList(ui.inventoryItems.filter { it.category.lowercase() in setOf("medicine", "recovery") }, stringResource(R.string.medicine_empty), palette, onUseInventoryItem)
}

@Composable
fun StagesMenuContent(ui: SysanorUiState, palette: SysanorPalette, onDigivolveCheck: () -> Unit) = MenuBody {
    val partner = ui.partner
    // The care-call reason is shown only while a call is active; a missed call adds its own line
    // independently.
    if (partner.hasActiveCareCall) Text(stringResource(R.string.call_status_active, partner.careCallReason), color = palette.onAccent)
    if (partner.careCallMissed) Text(stringResource(R.string.call_status_missed), color = palette.onAccent)
    // The lights flag is turned into the shared on/off strings before being formatted next to the
    // waste count.
    Text(stringResource(R.string.call_waste_lights, partner.wasteCount, stringResource(if (partner.lightsOn) R.string.common_on else R.string.common_off)), color = palette.onAccent)
    // Reuses the clock's "current" string, so stage and species read the same here as in the clock
    // menu.
    Text(stringResource(R.string.clock_current, stageShortName(partner.stage), humanizeSpeciesSlug(partner.speciesSlug)), color = palette.onAccent, fontWeight = FontWeight.Bold)
    // The arrow line appears only when a lifecycle target name is set.
    if (partner.lifecycleTargetName.isNotBlank()) Text("→ ${partner.lifecycleTargetName}", color = palette.onAccent)
    MenuButton(stringResource(R.string.clock_check), palette, onClick = onDigivolveCheck)
}

@Composable
fun InventoryMenuContent(ui: SysanorUiState, palette: SysanorPalette, onUseInventoryItem: (String) -> Unit) = MenuBody {
    // Shows the synced total count, which can differ from the rows below, because `ItemList` hides
    // items at zero quantity.
    Text(stringResource(R.string.inventory_synced, ui.inventoryTotalCount), color = palette.onAccent)
    // No category filter here: every held item of any category is listed.
    ItemList(ui.inventoryItems, stringResource(R.string.inventory_empty), palette, onUseInventoryItem)
}

@Composable
fun ClockMenuContent(ui: SysanorUiState, palette: SysanorPalette) = MenuBody {
    val clock = ui.digivolutionClock
    Text(stringResource(R.string.clock_header), color = palette.onAccent, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.clock_current, stageShortName(ui.partner.stage), humanizeSpeciesSlug(ui.partner.speciesSlug)), color = palette.onAccent)
    Text(stringResource(R.string.clock_elapsed, clock.elapsedMinutes), color = palette.onAccent)
    // The order of the branches matters. A ready clock shows "ready" even if `remainingMinutes` is
    // still set, and a clock that is not ready and has no remaining minutes is treated as the
    // final stage.
    when {
        clock.ready -> Text(stringResource(R.string.clock_ready), color = palette.onAccent)
        clock.remainingMinutes != null -> Text(stringResource(R.string.clock_remaining, clock.remainingMinutes), color = palette.onAccent)
        else -> Text(stringResource(R.string.clock_final_stage), color = palette.onAccent)
    }
    // The pause reason is shown only while the clock is paused.
    if (clock.paused) Text(stringResource(R.string.clock_paused_reason, clock.pausedReason), color = palette.onAccent)
    // The progress is clamped, so 1.4 draws as full and −0.2 as empty. The lambda form reads the
    // value when the bar is drawn.
    LinearProgressIndicator(progress = { clock.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = palette.buttonTop)
    Text(stringResource(R.string.clock_age_mistakes, ui.partner.ageMinutes, ui.partner.careMistakes), color = palette.onAccent)
}

@Composable
fun LogMenuContent(ui: SysanorUiState, palette: SysanorPalette) = MenuBody {
    // An empty log shows the placeholder; otherwise the loop below prints the entries.
    if (ui.eventLog.isEmpty()) Text(stringResource(R.string.log_empty), color = palette.onAccent)
    // `asReversed` walks the list newest first without copying it: a log `[a, b, c]` prints c,
    // then b, then a.
    ui.eventLog.asReversed().forEach { Text("- $it", color = palette.onAccent) }
}

@Composable
fun SyncMenuContent(
    ui: SysanorUiState,
    palette: SysanorPalette,
    accountId: String,
    authToken: String,
    onAccountIdChange: (String) -> Unit,
    onAuthTokenChange: (String) -> Unit,
    onSync: (String, String) -> Unit,
    onRelease: (String, String) -> Unit,
    onLogout: () -> Unit,
    onRebindPairing: () -> Unit,
) = MenuBody {
    // Session status lines come straight from the UI state, with `common_none` standing in for a
    // missing lease id.
    Text(stringResource(R.string.sync_status, ui.syncStatus), color = palette.onAccent)
    Text(stringResource(R.string.sync_phone_session, ui.leaseStatus, ui.leaseId ?: stringResource(R.string.common_none)), color = palette.onAccent)
    Text(stringResource(R.string.sync_lease, ui.pendingActions, ui.ackedActions), color = palette.onAccent)
    // Both fields are controlled by the caller: the values come in as parameters and every edit
    // goes back out through the change callbacks.
    OutlinedTextField(accountId, onAccountIdChange, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.sync_account_id)) }, singleLine = true)
    // The token is masked on screen, but the callbacks still receive the plain text.
    OutlinedTextField(authToken, onAuthTokenChange, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.sync_auth_token)) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    // Both fields are trimmed before the call, so " acct " is sent as "acct". The button is
    // disabled, and its label changes, while a sync is running.
    MenuButton(stringResource(if (ui.syncing) R.string.sync_syncing else R.string.sync_everywhere_now), palette, enabled = !ui.syncing) { onSync(accountId.trim(), authToken.trim()) }
    // Moving to the web requires no sync in progress and a lease status exactly equal to "ACTIVE".
    // Any other casing or value leaves the button disabled.
    MenuButton(stringResource(R.string.sync_move_web), palette, enabled = !ui.syncing && ui.leaseStatus == "ACTIVE") { onRelease(accountId.trim(), authToken.trim()) }
    // Rebinding and logout stay enabled at all times, even during a sync.
    MenuButton(stringResource(R.string.sync_scan_new_qr), palette, onClick = onRebindPairing)
    MenuButton(stringResource(R.string.sync_logout_phone), palette, onClick = onLogout)
}

@Composable
fun JogressMenuContent(
    ui: SysanorUiState,
    palette: SysanorPalette,
    onRegisterJogressBackup: (Long) -> Unit,
    onClearJogressBackup: (Long) -> Unit,
    onExecuteJogress: (Long, Long, String, Long) -> Unit,
    onRevertJogress: (Long) -> Unit,
    onMovePartnerStorage: (Long, Boolean) -> Unit,
) {
    val jogress = ui.jogress
    // Holds the route and option the player picked. It is remembered across recompositions, and
    // while it is non-null the confirmation dialog is shown.
    var confirm by remember { mutableStateOf<Pair<JogressRouteUi, JogressRouteOptionUi>?>(null) }
    MenuBody {
        Text(stringResource(R.string.jogress_console_title), color = palette.onAccent, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.jogress_console_help), color = palette.onAccent)
        if (jogress.backups.isEmpty()) Text(stringResource(R.string.jogress_backup_empty), color = palette.onAccent)
        // Each backup row offers only a clear action, keyed by the snapshot id rather than by a
        // partner id.
        jogress.backups.forEach { backup ->
            Text(stringResource(R.string.jogress_backup_slot, backup.nickname.ifBlank { backup.speciesName }, backup.level), color = palette.onAccent)
            MenuButton(stringResource(R.string.jogress_clear_backup), palette) { onClearJogressBackup(backup.snapshotId) }
        }
        jogress.loadedPartners.forEach { partner ->
            Text(stringResource(R.string.jogress_loaded_status, partner.nickname.ifBlank { partner.speciesName }, partner.level), color = palette.onAccent)
            // Backing up is disabled once the backups fill the capacity; for example, with
            // capacity 2 and two backups, every back-up button is off.
            MenuButton(stringResource(R.string.jogress_back_up), palette, enabled = jogress.backups.size < jogress.backupCapacity) { onRegisterJogressBackup(partner.id) }
            MenuButton(stringResource(R.string.jogress_to_file_city), palette) { onMovePartnerStorage(partner.id, false) }
        }
        if (jogress.storedPartners.isNotEmpty()) Text(stringResource(R.string.jogress_storage_title), color = palette.onAccent, fontWeight = FontWeight.Bold)
        jogress.storedPartners.forEach { partner ->
            Text(stringResource(R.string.jogress_stored_status, partner.nickname.ifBlank { partner.speciesName }, partner.level), color = palette.onAccent)
            MenuButton(stringResource(R.string.jogress_load), palette) { onMovePartnerStorage(partner.id, true) }
        }
        Text(stringResource(R.string.jogress_routes_title), color = palette.onAccent, fontWeight = FontWeight.Bold)
        if (jogress.routes.isEmpty()) Text(stringResource(R.string.jogress_no_routes), color = palette.onAccent)
        jogress.routes.forEach { route ->
            Text("${route.fromName} → ${route.toName} (${route.toStage})", color = palette.onAccent)
            route.options.forEach { option ->
                MenuButton(option.label, palette, enabled = option.eligible) { confirm = route to option }
                // A reason is shown only for an ineligible option, and only if it is non-blank.
                if (!option.eligible && option.reason.isNotBlank()) Text(option.reason, color = palette.onAccent)
            }
        }
        if (jogress.activeFusions.isNotEmpty()) Text(stringResource(R.string.jogress_active_title), color = palette.onAccent, fontWeight = FontWeight.Bold)
        jogress.activeFusions.forEach { fusion ->
            Text(stringResource(R.string.jogress_fusion_detail, fusion.fromName, fusion.partnerName, fusion.toName), color = palette.onAccent)
            // The turn-back button appears only for fusions that report it as available.
            if (fusion.turnBackAvailable) MenuButton(stringResource(R.string.jogress_turn_back), palette) { onRevertJogress(fusion.fusionId) }
        }
    }
    // The dialog is placed outside `MenuBody`, so it is not part of the scrolling column.
    // Confirming clears the choice before executing, and dismissing or closing clears it without
    // executing.
    confirm?.let { (route, option) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(stringResource(R.string.jogress_confirm_title)) },
            text = { Text(stringResource(R.string.jogress_confirm_message, route.fromName, route.toName)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    onExecuteJogress(route.primaryPartnerId, route.digivolutionId, option.mode, option.sourceId)
                }) { Text(stringResource(R.string.jogress_confirm_action)) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.common_close)) } },
        )
    }
}
