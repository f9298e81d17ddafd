/*
 * Draws the waste marker in the LCD ink colour as a fixed pixel-art shape of 23 filled cells on a
 * 6-by-6 grid.
 */
package com.sysanor.offline.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object VpetWasteMarkerDraw : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) = with(scope) {
    // Canvas is split into a 6x6 grid; each pair is a (column, row) cell to fill
    val pixel = size.width / 6f
    // The cell size comes from the width alone. On a 60-pixel-wide canvas each cell is 10 pixels,
    // so the shape spans 60 pixels high whatever the canvas height. The rows widen from one cell
    // at the top to all six in the bottom two rows.
    listOf(
      2 to 0,
      1 to 1,
      2 to 1,
      3 to 1,
      2 to 2,
      3 to 2,
      4 to 2,
      1 to 3,
      2 to 3,
      3 to 3,
      4 to 3,
      0 to 4,
      1 to 4,
      2 to 4,
      3 to 4,
      4 to 4,
      5 to 4,
      0 to 5,
      1 to 5,
      2 to 5,
      3 to 5,
      4 to 5,
      5 to 5,
    ).forEach { (x, y) ->
      drawRect(
        color = vpetLcdInk,
        topLeft = Offset(x * pixel, y * pixel),
        size = Size(pixel, pixel),
      )
    }
  }
}
