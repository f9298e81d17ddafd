/*
 * Moves the shared selected menu index forward one slot, playing the menu cue first. Anything that
 * reads the same MutableIntState, such as OpenSelectedMenuAction given that instance, then sees
 * the new index.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.MutableIntState

internal class MenuIndexForwardAction(
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val selectedMenuIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionSounds.play(PsxInteractionCue.MENU)
        // A step of +1 over primaryMenuSlots.size slots; cycleSysanorMenuIndex handles the
        // bounds.
        selectedMenuIndex.intValue = cycleSysanorMenuIndex(selectedMenuIndex.intValue, primaryMenuSlots.size, 1)
    }
}
