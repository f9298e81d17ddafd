/*
 * Pairs each of the three interface sounds with an audio path and a ToneGenerator tone, which the
 * sound player uses when no audio can be prepared.
 */
package com.sysanor.offline.ui.components

import android.media.ToneGenerator

enum class PsxInteractionCue(val relativePath: String, val fallbackTone: Int) {
    MENU("audio/psx/PlayStation - Digimon World - Player and UI Sounds/Player and UI Sounds/open menu.wav", ToneGenerator.TONE_PROP_BEEP),
    ACCEPT("audio/psx/PlayStation - Digimon World - Player and UI Sounds/Player and UI Sounds/select.wav", ToneGenerator.TONE_PROP_ACK),
    CANCEL("audio/psx/PlayStation - Digimon World - Player and UI Sounds/Player and UI Sounds/cancel.wav", ToneGenerator.TONE_PROP_NACK),
}
