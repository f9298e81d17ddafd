/*
 * Builds the feeding dialog card as a column: a header with the uppercased title, the item name
 * and indicator lights, then a fixed-height LCD-style panel, then the status text and a progress
 * bar. The animation states and the mutable phase come from the caller. This class passes them to
 * ItemConsumptionDialogContent and ItemConsumptionProgress, and reads the phase only to pick which
 * indicator light is lit.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysanor.offline.R
import com.sysanor.offline.ui.SysanorPalette

/**
 * Holds the inputs for one dialog; the composable body runs when the instance is called as a
 * function.
 */
internal class ItemConsumptionContent(
    private val status: String,
    private val palette: SysanorPalette,
    private val phase: MutableIntState,
    private val itemName: String,
    private val itemTravel: State<Float>,
    private val itemScale: State<Float>,
    private val itemAlpha: State<Float>,
    private val partnerBitmap: ImageBitmap?,
    private val partnerName: String,
    private val itemBitmap: ImageBitmap?,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(stringResource(R.string.feeding_title).uppercase(), fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(itemName, color = palette.onBody.copy(alpha = .72f), fontSize = 10.sp)
                }
                // The phase is clamped to 0..2, so a phase of 5 lights the same as 2 and a
                // negative phase the same as 0.
                ModalIndicatorLights(palette, phase.intValue.coerceIn(0, 2))
            }
            // The clip is applied before the background so the fill keeps the rounded corners; the
            // border redraws the same 11dp shape on top.
            BoxWithConstraints(
                Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(11.dp))
                    .background(vpetLcdBackground)
                    .border(2.dp, vpetLcdInk.copy(alpha = .62f), RoundedCornerShape(11.dp))
                    .semantics(properties = remember(status) { ItemConsumptionStatusSemantics(status) }),
            ) {
                // The scene receives the animation states themselves rather than their current
                // values.
                ItemConsumptionDialogContent(
                    itemTravel,
                    itemScale,
                    itemAlpha,
                    partnerBitmap,
                    partnerName,
                    itemBitmap,
                    itemName,
                    phase,
                )
            }
            Text(status, Modifier.fillMaxWidth(), color = palette.onBody, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The remember is keyed on the state holder, not on its value. The same progress
            // object is therefore reused as the phase changes.
            LinearProgressIndicator(
                remember(phase) { ItemConsumptionProgress(phase) },
                Modifier.fillMaxWidth().height(5.dp),
                color = palette.buttonTop,
                trackColor = palette.onBody.copy(alpha = .15f),
            )
        }
    }
}
