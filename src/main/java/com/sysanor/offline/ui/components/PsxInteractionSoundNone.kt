/*
 * A private provider whose invoke always returns no sound player.
 */
package com.sysanor.offline.ui.components

private object PsxInteractionSoundNone : () -> PsxInteractionSoundPlayer? {
  override fun invoke(): PsxInteractionSoundPlayer? = null
}
