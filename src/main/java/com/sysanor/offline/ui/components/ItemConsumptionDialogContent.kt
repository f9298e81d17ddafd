/*
 * Renders one frame of a feeding animation inside a constrained box: a faint backdrop, the partner
 * sprite at the left edge, the item at the right edge, and overlay text picked by the phase
 * counter. The item's travel, scale and fade arrive as State values and are applied through a
 * graphics layer block. That block's travel length comes from the width left over beside the
 * partner. The caller drives the States and the phase, and this function only reads them.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysanor.offline.R
import kotlin.comparisons.maxOf

@Composable
internal fun BoxWithConstraintsScope.ItemConsumptionDialogContent(
    itemTravel: State<Float>, itemScale: State<Float>,
    itemAlpha: State<Float>, partnerBitmap: ImageBitmap?,
    partnerName: String, itemBitmap: ImageBitmap?,
    itemName: String, phase: MutableIntState
) {
    val density = LocalDensity.current
    // Travel distance of the item in pixels, never less than 80dp.
    val sceneWidth = maxWidth - 142.dp
    // 142dp is the partner box's 10dp start padding plus its 132dp size. A 300dp-wide box gives
    // 158dp of travel, while a 200dp box gives 58dp, which is raised to 80dp.
    val sceneWidthPx = with(density) { maxOf(sceneWidth, 80.dp).toPx() }
    // The backdrop is drawn across the whole box at 11% opacity, beneath the sprites.
    Canvas(modifier = Modifier.fillMaxSize().alpha(0.11f), onDraw = lcdBackdropDraw)
    Box(modifier = Modifier.align(Alignment.CenterStart).padding(start = 10.dp).size(132.dp), contentAlignment = Alignment.Center) {
        // With no partner bitmap, a 94dp bordered box shows the name's first four characters in
        // upper case. FilterQuality.None keeps scaled sprites pixel-sharp.
        if (partnerBitmap != null) Image(bitmap = partnerBitmap, contentDescription = stringResource(R.string.feeding_partner_sprite, partnerName), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
        else Box(modifier = Modifier.size(94.dp).border(3.dp, vpetLcdInk, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) { Text(text = partnerName.take(4).uppercase(), color = vpetLcdInk, fontSize = 12.sp, fontWeight = FontWeight.Black) }
    }
    // The keys are the State holders, not their current values, so the block is rebuilt only when
    // the width or a holder changes, not on each animation tick.
    val feedLayer = remember(sceneWidthPx, itemTravel, itemScale, itemAlpha) { itemLayerBlock(sceneWidthPx, itemTravel, itemScale, itemAlpha) }
    Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp).size(68.dp).graphicsLayer(feedLayer), contentAlignment = Alignment.Center) {
        if (itemBitmap != null) Image(bitmap = itemBitmap, contentDescription = itemName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
        else FoodFallbackSprite(modifier = Modifier.fillMaxSize(), color = vpetLcdInk)
    }
    // Only phase 2 shows the chomp text. Phases 3 and above show the sparkle line instead, and
    // lower phases show neither.
    if (phase.intValue == 2) Text(text = stringResource(R.string.feeding_chomp), modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp).graphicsLayer(chompLayerBlock), color = vpetLcdInk, fontSize = 21.sp, fontWeight = FontWeight.Black)
    if (phase.intValue >= 3) Text(text = "✦  ♥  ✦", modifier = Modifier.align(Alignment.TopStart).padding(start = 54.dp, top = 30.dp), color = vpetLcdInk, fontSize = 18.sp, fontWeight = FontWeight.Black)
}
