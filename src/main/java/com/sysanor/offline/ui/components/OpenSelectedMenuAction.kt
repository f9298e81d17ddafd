/*
 * Opens the slot at the shared selected index, after playing the accept cue.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenSelectedMenuAction(
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val selectedMenuIndex: MutableIntState,
    private val openMenu: MutableState<MenuSlot?>,
) : () -> Unit {
    override fun invoke() {
        interactionSounds.play(PsxInteractionCue.ACCEPT)
        // The index must lie in 0 until primaryMenuSlots.size, or the list lookup throws.
        openMenu.value = primaryMenuSlots[selectedMenuIndex.intValue]
    }
}
