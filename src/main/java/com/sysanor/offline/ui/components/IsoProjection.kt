/*
 * Maps a tile's x, y and z to a screen point on an isometric grid scaled to the given width; x and
 * y step diagonally, z lifts the point.
 */
package com.sysanor.offline.ui.components

import androidx.compose.ui.geometry.Offset
import com.sysanor.offline.ui.AdventureTileUi

internal data class IsoProjection(val width: Float, val mapWidth: Int, val mapHeight: Int) {
    /**
     * E.g. width 400 on a 10x10 map: 400/21*0.92 ≈ 17.5, inside the 12–52 clamp.
     */
    val halfWidth = (width / (mapWidth + mapHeight + 1).coerceAtLeast(2) * .92f).coerceIn(12f, 52f)
    val halfHeight = halfWidth * .52f
    private val elevation = halfHeight * .82f
    private val originX = width / 2f - ((mapWidth - mapHeight) / 2f * halfWidth)
    private val originY = elevation * 4f + 28f + halfHeight
    fun center(tile: AdventureTileUi): Offset = Offset(originX + ((tile.x - tile.y) * halfWidth), originY + ((tile.x + tile.y) * halfHeight) - (tile.z * elevation))
}
