/*
 * Moves the shared selected menu index back one slot (step -1) over primaryMenuSlots.size slots.
 * The cancel cue plays before the index changes.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.MutableIntState

internal class MenuIndexBackwardAction(
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val selectedMenuIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionSounds.play(PsxInteractionCue.CANCEL)
        selectedMenuIndex.intValue = cycleSysanorMenuIndex(selectedMenuIndex.intValue, primaryMenuSlots.size, -1)
    }
}
