/*
 * Builds the lambdas that the feeding scene hands to Compose: a progress provider that reads a
 * shared phase counter, polite live-region semantics for the status text, a backdrop draw block,
 * and graphics-layer blocks for the sliding item and the chomp text. The item block reads its
 * three `State` values inside the returned lambda rather than when the lambda is built, so the
 * layer picks up each animation frame without the block being rebuilt.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion

/** The feeding progress bar: phases 0..3 fill it in quarters. */
internal class ItemConsumptionProgress(private val phase: MutableIntState) : () -> Float {
    /**
     * The phase is clamped before dividing, so the bar never leaves 0..1: phase 2 gives 2/3 ≈
     * 0.667, phase 5 is clamped to 3 and gives 1.0, and a negative phase gives 0.
     */
    override fun invoke(): Float = phase.intValue.coerceIn(0, 3) / 3f
}

/** Announces the feeding status politely as it changes. */
internal fun ItemConsumptionStatusSemantics(status: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = status
    liveRegion = LiveRegionMode.Polite
}

/** The faint LCD backdrop under both sprites. */
internal val lcdBackdropDraw: DrawScope.() -> Unit = { drawRect(vpetLcdInk) }

/** The item slides from the right toward the partner, shrinking and fading as it is eaten. */
internal fun itemLayerBlock(
    sceneWidthPx: Float,
    itemTravel: State<Float>,
    itemScale: State<Float>,
    itemAlpha: State<Float>,
): GraphicsLayerScope.() -> Unit = {
    translationX = -itemTravel.value * sceneWidthPx
    scaleX = itemScale.value
    scaleY = itemScale.value
    alpha = itemAlpha.value
}

/** The chomp text leans and grows a little. */
internal val chompLayerBlock: GraphicsLayerScope.() -> Unit = {
    rotationZ = -8f
    scaleX = 1.15f
    scaleY = 1.15f
}
