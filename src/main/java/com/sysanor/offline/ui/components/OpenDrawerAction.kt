/*
 * Plays the menu cue and opens the drawer. DrawerState.open suspends, so it is launched on the
 * given scope and invoke returns at once.
 */
package com.sysanor.offline.ui.components

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDrawerAction(
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        interactionSounds.play(PsxInteractionCue.MENU)
        scope.launch { drawerState.open() }
    }
}
