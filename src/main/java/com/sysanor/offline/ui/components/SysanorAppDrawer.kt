/*
 * Builds the modal drawer sheet. It has a header with the tamer name, bits and lease status, then
 * one entry per on-device menu and one entry per web page, both taken in list order from the two
 * file-level lists. Every entry is drawn by `DrawerEntry`. A device entry hands its `MenuSlot` to
 * `onOpenMenu`, a web entry hands its path string to `onOpenWeb`, and only the bottom button calls
 * `onClose`.
 */
package com.sysanor.offline.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysanor.offline.R
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

/** Native menus reachable from the drawer, with their descriptions. */
private val drawerMenus = listOf(
    MenuSlot.INVENTORY to R.string.drawer_inventory_description,
    MenuSlot.ADVENTURE to R.string.drawer_adventure_description,
    MenuSlot.CLOCK to R.string.drawer_clock_description,
    MenuSlot.JOGRESS to R.string.drawer_jogress_description,
    MenuSlot.BATTLE to R.string.drawer_battles_description,
    MenuSlot.SYNC to R.string.drawer_sysanor_description,
    MenuSlot.LOG to R.string.drawer_log_description,
)

/** Pages of the paired web app, as (title, description, path). */
private val drawerWebPages = listOf(
    Triple(R.string.drawer_web_world, null, "world"),
    Triple(R.string.drawer_web_adventure, R.string.drawer_web_adventure_description, "adventure"),
    Triple(R.string.drawer_file_city, R.string.drawer_file_city_description, "file-city"),
    Triple(R.string.drawer_shop, R.string.drawer_shop_description, "shop"),
    Triple(R.string.drawer_auction, R.string.drawer_auction_description, "auction"),
    Triple(R.string.drawer_trade, R.string.drawer_trade_description, "trade"),
    Triple(R.string.drawer_battles_link, null, "battles"),
)

/**
 * Tapping an entry only forwards its menu or path. Nothing here closes the drawer, so the caller's
 * handler must close it if that is wanted.
 */
@Composable
fun SysanorAppDrawer(
    ui: SysanorUiState,
    palette: SysanorPalette,
    onClose: () -> Unit,
    onOpenMenu: (MenuSlot) -> Unit,
    onOpenWeb: (String) -> Unit,
) {
    ModalDrawerSheet(drawerContainerColor = palette.accent, drawerContentColor = palette.onAccent) {
        // `padding` comes after `verticalScroll`, so the 12 dp is applied inside the scrolling
        // content. The column scrolls because the header plus fourteen entries can be taller than
        // the sheet.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
            Text(stringResource(R.string.drawer_os_title), fontSize = 20.sp, fontWeight = FontWeight.Black)
            // A blank display name falls back to the generic tamer string. `ui.bits` fills the
            // second format argument.
            Text(stringResource(R.string.drawer_tamer_bits, ui.tamerDisplayName.ifBlank { stringResource(R.string.common_tamer) }, ui.bits))
            Text(stringResource(R.string.drawer_lease_status, ui.leaseStatus), fontSize = 12.sp)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.drawer_this_device), fontWeight = FontWeight.Bold)
            // Each pair gives the slot's own label and a description, which is always present for
            // device menus. The click lambda captures that pair's `menu`.
            drawerMenus.forEach { (menu, description) -> DrawerEntry(menu.labelRes, description) { onOpenMenu(menu) } }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The web pages whose description is null ("world" and "battles") show a title line
            // only. The path string is passed to `onOpenWeb` unchanged.
            drawerWebPages.forEach { (title, description, path) -> DrawerEntry(title, description) { onOpenWeb(path) } }
            TextButton(onClick = onClose) { Text(stringResource(R.string.common_close)) }
        }
    }
}

@Composable
private fun DrawerEntry(@StringRes title: Int, @StringRes description: Int?, onClick: () -> Unit) {
    // `selected` is always false, so no entry is ever highlighted as the current one.
    NavigationDrawerItem(
        label = {
            Column {
                Text(stringResource(title), fontWeight = FontWeight.Bold)
                // A null description omits the second, smaller text line entirely.
                description?.let { Text(stringResource(it), fontSize = 11.sp) }
            }
        },
        selected = false,
        onClick = onClick,
    )
}
