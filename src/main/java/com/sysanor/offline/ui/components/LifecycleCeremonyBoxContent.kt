/*
 * Draws a hatch or digivolution ceremony as partner sprite viewports stacked in a padded, centered
 * Box. On a digivolution with a non-blank source slug, the source sprite is drawn first and the
 * target is layered over it; a hatch draws only the target. Opacity comes from the two
 * caller-owned alpha states. Scale comes from the shared ceremonyPhase counter, which this class
 * only reads, so blendPulse changes sprite size only while the phase is 1.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import com.sysanor.offline.ui.LifecycleCeremonyUi

internal class LifecycleCeremonyBoxContent(
    private val isHatch: Boolean,
    private val ceremony: LifecycleCeremonyUi,
    private val ui: SysanorUiState,
    private val palette: SysanorPalette,
    private val ceremonyPhase: MutableIntState,
    private val blendPulse: Float,
    private val fromAlpha: State<Float>,
    private val toAlpha: State<Float>,
) {
    /** The ceremony's content: the source sprite (on a digivolution) beneath the target, with a pulsing scale. */
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            if (!isHatch && ceremony.fromSpeciesSlug.isNotBlank()) {
                // Keeps the rest of the current state but swaps in the ceremony's source species
                // and frames, so the viewport shows the form being left behind.
                val fromUi =
                    ui.copy(
                        partner =
                            ui.partner.copy(
                                speciesSlug = ceremony.fromSpeciesSlug,
                            ),
                        partnerSpriteFrames = ceremony.fromSpriteFrames,
                        transientSpriteAnimation = "digivolve",
                    )
                // Box stacks children in call order, so this source viewport sits beneath the
                // target.
                AnimatedPartnerViewport(
                    ui = fromUi,
                    palette = palette,
                    modifier =
                        Modifier.fillMaxSize()
                            .alpha(fromAlpha.value)
                            .graphicsLayer(
                                remember<GraphicsLayerScope.() -> Unit>(ceremonyPhase, blendPulse) {
                                    {
                                        // The phase is read inside the layer block, and the
                                        // remembered block is rebuilt when blendPulse changes.
                                        // With blendPulse 1.1, the source scales to 1.1 while the
                                        // target uses 2 - 1.1 = 0.9.
                                        val scale = if (ceremonyPhase.intValue == 1) blendPulse else 1f
                                        scaleX = scale
                                        scaleY = scale
                                    }
                                },
                            ),
                )
            }
            // Only the animation tag changes, so the target uses the partner and frames already in
            // ui.
            val toUi =
                ui.copy(
                    transientSpriteAnimation = if (isHatch) "hatch" else "digivolve",
                )
            // A hatch in phase 0 shows the target fully opaque and ignores toAlpha; every other
            // case follows toAlpha.
            AnimatedPartnerViewport(
                ui = toUi,
                palette = palette,
                modifier =
                    Modifier.fillMaxSize()
                        .alpha(
                            if (isHatch && ceremonyPhase.intValue == 0) 1f else toAlpha.value,
                        )
                        // In phase 1 the target sprite pulses opposite to the source.
                        .graphicsLayer(
                            remember<GraphicsLayerScope.() -> Unit>(ceremonyPhase, blendPulse) {
                                {
                                    val scale = if (ceremonyPhase.intValue == 1) 2f - blendPulse else 1f
                                    scaleX = scale
                                    scaleY = scale
                                }
                            },
                        ),
            )
        }
    }
}
