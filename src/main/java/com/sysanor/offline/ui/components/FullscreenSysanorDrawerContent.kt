/*
 * Renders the app drawer, wiring its callbacks to state the caller supplies: the sound player,
 * coroutine scope, drawer state, selected index and open-menu holder. Menu and web requests are
 * passed, together with that shared state, to openNativeMenu and openWebPage.
 */
package com.sysanor.offline.ui.components

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FullscreenSysanorDrawerContent(
    private val ui: SysanorUiState,
    private val palette: SysanorPalette,
    private val interactionSounds: PsxInteractionSoundPlayer,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val selectedMenuIndex: MutableIntState,
    private val openMenu: MutableState<MenuSlot?>,
    private val uriHandler: UriHandler,
    private val webBaseUrl: String,
) {
    @Composable
    operator fun invoke() {
        SysanorAppDrawer(
            ui = ui,
            palette = palette,
            onClose = {
                interactionSounds.play(PsxInteractionCue.CANCEL)
                scope.launch { drawerState.close() }
            },
            onOpenMenu = { menu -> openNativeMenu(interactionSounds, scope, selectedMenuIndex, drawerState, openMenu, menu) },
            onOpenWeb = { url -> openWebPage(interactionSounds, scope, drawerState, uriHandler, webBaseUrl, url) },
        )
    }
}
