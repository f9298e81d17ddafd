/*
 * Lays out the lifecycle ceremony dialog for a hatch or a digivolution: a title, a bordered 210 dp
 * LCD panel filled by LifecycleCeremonyBoxContent, a line naming the species, then an optional
 * tamer XP line and a Continue button. ceremonyPhase is read here through intValue, so each change
 * recomposes the dialog and can reveal the later rows. Pressing Continue calls onAcknowledge.
 */
package com.sysanor.offline.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysanor.offline.R
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import com.sysanor.offline.ui.LifecycleCeremonyUi

@Composable
internal fun LifecycleCeremonyDialogContent(
  isHatch: Boolean,
  palette: SysanorPalette,
  ceremony: LifecycleCeremonyUi,
  onAcknowledge: () -> Unit,
  uiState: SysanorUiState,
  ceremonyPhase: MutableIntState,
  blendPulse: Float,
  fromAlpha: State<Float>,
  toAlpha: State<Float>,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      text = stringResource(
        if (isHatch) R.string.ceremony_hatch_title else R.string.ceremony_digivolution_title,
      ),
      color = palette.onBody,
      fontSize = 24.sp,
      fontWeight = FontWeight.Black,
    )
    Spacer(modifier = Modifier.height(18.dp))
    // The border and the surface use the same 20 dp rounded shape, so the outline follows the
    // surface's corners.
    Surface(
      modifier = Modifier
        .size(210.dp)
        .border(3.dp, palette.onAccent, RoundedCornerShape(20.dp)),
      shape = RoundedCornerShape(20.dp),
      color = vpetLcdBackground,
    ) {
      // The trailing parentheses invoke the call's result at once, emitting the panel inside the
      // Surface. The alpha values are passed as State objects, so they are read inside the panel
      // rather than here.
      LifecycleCeremonyBoxContent(
        isHatch = isHatch,
        ceremony = ceremony,
        ui = uiState,
        palette = palette,
        ceremonyPhase = ceremonyPhase,
        blendPulse = blendPulse,
        fromAlpha = fromAlpha,
        toAlpha = toAlpha,
      )()
    }
    Spacer(modifier = Modifier.height(18.dp))
    // The transition line needs a previous species. A hatch, or a digivolution with a blank
    // fromSpeciesSlug, falls back to the arrival line, which names only toSpeciesSlug.
    if (!isHatch && ceremony.fromSpeciesSlug.isNotBlank()) {
      Text(
        text = stringResource(
          R.string.ceremony_transition,
          humanizeSpeciesSlug(ceremony.fromSpeciesSlug),
          humanizeSpeciesSlug(ceremony.toSpeciesSlug),
        ),
        color = palette.onBody,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
    } else {
      Text(
        text = stringResource(
          R.string.ceremony_partner_arrived,
          humanizeSpeciesSlug(ceremony.toSpeciesSlug),
        ),
        color = palette.onBody,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
    }
    Spacer(modifier = Modifier.height(20.dp))
    // The XP row needs phase 3 or later and a positive award. At phase 2 only the button shows. At
    // phase 3 with tamerXpAwarded 40, the XP line appears above the button. With an award of 0 it
    // never appears.
    if (ceremonyPhase.intValue >= 3 && ceremony.tamerXpAwarded > 0) {
      Text(
        text = stringResource(R.string.ceremony_tamer_xp, ceremony.tamerXpAwarded),
        color = Color(0xFFFFE36E),
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
      )
      Spacer(modifier = Modifier.height(12.dp))
    }
    // Continue stays hidden while the phase is below 2, so the dialog cannot be acknowledged until
    // then.
    if (ceremonyPhase.intValue >= 2) {
      Button(
        onClick = onAcknowledge,
        colors = ButtonDefaults.buttonColors(
          containerColor = palette.buttonMiddle,
          contentColor = palette.onButtonMiddle,
        ),
      ) {
        Text(text = stringResource(R.string.ceremony_continue))
      }
    }
  }
}
