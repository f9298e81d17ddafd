/*
 * Plays the accept cue, points the selected index at the tapped slot, then opens that slot.
 */
package com.sysanor.offline.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MenuSlotSelectedAction(
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val selectedMenuIndex: MutableIntState,
    private val openMenu: MutableState<MenuSlot?>,
) : (MenuSlot) -> Unit {
    override fun invoke(menu: MenuSlot) {
        interactionSounds.play(PsxInteractionCue.ACCEPT)
        // indexOf gives -1 for a slot that is not in primaryMenuSlots, and coerceAtLeast turns
        // that into 0. The slot is still opened.
        selectedMenuIndex.intValue = primaryMenuSlots.indexOf(menu).coerceAtLeast(0)
        openMenu.value = menu
    }
}
