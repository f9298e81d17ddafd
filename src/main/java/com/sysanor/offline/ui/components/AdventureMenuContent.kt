/*
 * Renders the adventure menu: run status text, the mode and biome buttons, the pending encounter
 * and its choices, and a tappable isometric map of the route. The composable keeps no state of its
 * own. It reads everything from ui.adventure and reports every action through its callbacks. A tap
 * on the map picks the nearest road tile and asks AdventureFieldNavigator for a path bounded by
 * movement energy. It then either engages a wild Digimon at the node where that path stops or
 * travels to that node.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysanor.offline.R
import com.sysanor.offline.ui.AdventureFieldNavigator
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState

/**
 * User actions only reach the callbacks; nothing here changes state directly.
 */
@Composable
fun AdventureMenuContent(
    ui: SysanorUiState,
    palette: SysanorPalette,
    onToggleAdventureMode: () -> Unit,
    onCycleAdventureRoute: () -> Unit,
    onRunAdventureEncounter: () -> Unit,
    onTravelAdventureNode: (String) -> Unit,
    onEngageAdventureWild: (String, String) -> Unit,
    onResolveAdventureChoice: (String) -> Unit,
) = MenuBody {
    val adventure = ui.adventure
    val text = palette.onAccent
    Text(stringResource(R.string.adventure_header, adventure.routeName, adventure.biomeName), color = text, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.adventure_run_status, adventure.floor, adventure.maxFloor, adventure.score), color = text)
    Text(stringResource(R.string.adventure_resources, adventure.supplies, adventure.dataShards, adventure.securityKeys), color = text)
    Text(stringResource(R.string.adventure_threat, adventure.threat), color = text)
    // Steps left until the next encounter are clamped at zero, so nextEncounterAt 20 with steps 23
    // shows 0 rather than -3.
    Text(stringResource(R.string.adventure_steps_remaining, (adventure.nextEncounterAt - adventure.steps).coerceAtLeast(0), adventure.movementEnergy), color = text)
    MenuButton(stringResource(if (adventure.enabled) R.string.adventure_pause else R.string.adventure_enable), palette, onClick = onToggleAdventureMode)
    if (!adventure.enabled) Text(stringResource(R.string.adventure_paused_help), color = text)
    MenuButton(stringResource(R.string.adventure_cycle_biome), palette, onClick = onCycleAdventureRoute)
    // A non-blank pendingSeed marks an encounter waiting to run; without an enemy name the
    // humanized slug is shown.
    if (adventure.pendingSeed.isNotBlank()) {
        Text(adventure.pendingEnemyName.ifBlank { humanizeSpeciesSlug(adventure.pendingEnemySlug) }, color = text, fontWeight = FontWeight.Bold)
        MenuButton(stringResource(R.string.adventure_jack_in), palette, onClick = onRunAdventureEncounter)
    }
    // Each choice button sends back only the choice id.
    adventure.pendingChoices.forEach { choice ->
        MenuButton(choice.label, palette) { onResolveAdventureChoice(choice.id) }
    }
    if (adventure.mapTiles.isNotEmpty()) {
        Text(stringResource(R.string.adventure_road_help), color = text)
        BoxWithConstraints(Modifier.fillMaxWidth().height(300.dp).background(vpetLcdBackground)) {
            // The projection is built from the box width in pixels and the map size, and both
            // drawing and tap handling use it, so they agree on tile positions.
            val projection = IsoProjection(with(LocalDensity.current) { maxWidth.toPx() }, adventure.mapWidth, adventure.mapHeight)
            // Wild Digimon are keyed by origin node; if two share a node, associateBy keeps the
            // last one.
            val wildByKey = adventure.wildDigimon.associateBy { it.originNodeKey }
            Canvas(
                Modifier.fillMaxWidth().height(300.dp).pointerInput(adventure) {
                    // Taps farther than 1.2 times halfWidth from every road tile centre are
                    // ignored; with halfWidth 40 px the cutoff is 48 px.
                    detectTapGestures { tap ->
                        // The road tile nearest the tap, within one tile's half width.
                        val target = adventure.mapTiles.filter { it.road }
                            .minByOrNull { (projection.center(it) - tap).getDistance() }
                            ?.takeIf { (projection.center(it) - tap).getDistance() <= projection.halfWidth * 1.2f }
                            ?: return@detectTapGestures
                        // The predicate is true for tiles holding a wild Digimon; only the last
                        // node of the returned path is used.
                        val path = AdventureFieldNavigator.boundedPath(
                            adventure.mapTiles, adventure.currentNodeKey, target.key, adventure.movementEnergy,
                        ) { it.key in wildByKey }
                        // An empty path means nothing can be reached, so the tap does nothing.
                        val stop = path.lastOrNull() ?: return@detectTapGestures
                        val wild = wildByKey[stop]
                        // A wild Digimon at the stop takes priority over travel; a stop on the
                        // current node sends nothing.
                        if (wild != null) onEngageAdventureWild(wild.id, stop) else if (stop != adventure.currentNodeKey) onTravelAdventureNode(stop)
                    }
                },
            ) {
                // Sorting by x + y paints back rows first, so nearer diamonds overlap farther
                // ones.
                adventure.mapTiles.sortedBy { it.x + it.y }.forEach { tile ->
                    val tileCenter = projection.center(tile)
                    // The diamond is traced top, right, bottom, left around the tile centre, using
                    // the projection's half sizes.
                    val diamond = Path().apply {
                        moveTo(tileCenter.x, tileCenter.y - projection.halfHeight)
                        lineTo(tileCenter.x + projection.halfWidth, tileCenter.y)
                        lineTo(tileCenter.x, tileCenter.y + projection.halfHeight)
                        lineTo(tileCenter.x - projection.halfWidth, tileCenter.y)
                        close()
                    }
                    // The first match wins: the current tile, then resolved road drawn fainter,
                    // then open road, then off-road ground.
                    val color = when {
                        tile.current -> palette.buttonTop
                        tile.road && tile.resolved -> vpetLcdInk.copy(alpha = .35f)
                        tile.road -> vpetLcdInk.copy(alpha = .6f)
                        else -> vpetLcdInk.copy(alpha = .12f)
                    }
                    drawPath(diamond, color)
                    // The player marker sits on the diamond's top vertex.
                    if (tile.current) drawCircle(vpetLcdInk, projection.halfHeight * .7f, Offset(tileCenter.x, tileCenter.y - projection.halfHeight))
                    // Wild markers use that same spot and are drawn after it, so they cover the
                    // player marker on a shared tile; bosses get their own colour.
                    wildByKey[tile.key]?.let { wild ->
                        drawCircle(if (wild.isBoss) Color(0xFF8B1A1A) else Color(0xFFB8452F), projection.halfHeight * .6f, Offset(tileCenter.x, tileCenter.y - projection.halfHeight))
                    }
                }
            }
        }
    }
    // Relics are listed as bullet lines below the map.
    adventure.relics.forEach { Text("• $it", color = text) }
}
