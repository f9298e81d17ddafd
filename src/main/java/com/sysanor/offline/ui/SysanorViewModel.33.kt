package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel

/**
 * Extends ViewModel, so its state survives configuration changes such as screen rotation.
 */
class SysanorViewModel : ViewModel() {

    // Species slug and stat values of a local link.
    private data class LocalLinkSnapshot(
        val speciesSlug: String,
        val offense: Int,
        val defense: Int,
        val speed: Int,
        val brains: Int,
        val hp: Int,
        val mp: Int
    )
}
