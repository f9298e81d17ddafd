/*
 * Draws three full-width horizontal bars in the palette's onAccent colour on whatever canvas it is
 * given.
 */
package com.sysanor.offline.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.sysanor.offline.ui.SysanorPalette

internal class SysanorTopBarLines(private val palette: SysanorPalette) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val strokeWidth = 2.4f.dp.toPx()
            val inset = 1.dp.toPx()
            // The bars sit at 4, 11 and 18 dp, 7 dp apart. Each is 2.4 dp thick and inset 1 dp
            // from both edges, so on a 24 dp wide canvas a bar runs from x = 1 to 23 dp.
            listOf(4f, 11f, 18f).forEach { y ->
                drawLine(
                    color = palette.onAccent,
                    start = Offset(inset, y.dp.toPx()),
                    end = Offset(size.width - inset, y.dp.toPx()),
                    strokeWidth = strokeWidth,
                )
            }
        }
    }
}
