/*
 * Closes the wrapped sound player when its Compose disposable effect is disposed.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class PsxInteractionSoundDisposer(
  private val player: PsxInteractionSoundPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    player.close()
  }
}
