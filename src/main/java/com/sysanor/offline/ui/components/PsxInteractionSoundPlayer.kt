/*
 * Plays an interface cue through a prepared MediaPlayer, or through a shared ToneGenerator when
 * none is returned. Each started player stays in activePlayers until completion, error, a failed
 * start or close releases it; close also frees the tone, so call it when done.
 */
package com.sysanor.offline.ui.components

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import java.io.File

internal class PsxInteractionSoundPlayer(
    private val filesDir: File,
) {
    private val activePlayers = mutableSetOf<MediaPlayer>()
    private var fallbackTone: ToneGenerator? = null

    fun play(cue: PsxInteractionCue) {
        val player = prepareSyncedAudio(filesDir, cue.relativePath)
        if (player == null) {
            // No synced audio file available: fall back to a generated tone
            val tone = fallbackTone ?: runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 58) }.getOrNull()
            // Caches the tone so later cues reuse one generator.
            if (tone != null) fallbackTone = tone
            runCatching { tone?.startTone(cue.fallbackTone, 120) }
            return
        }
        activePlayers += player
        player.setOnCompletionListener { releasePlayer(it) }
        player.setOnErrorListener { failedPlayer, _, _ ->
            releasePlayer(failedPlayer)
            true
        }
        runCatching { player.start() }.onFailure { releasePlayer(player) }
    }

    fun close() {
        activePlayers.toList().forEach(::releasePlayer)
        fallbackTone?.release()
        fallbackTone = null
    }

    private fun releasePlayer(player: MediaPlayer) {
        // Removing first turns repeat releases, such as error followed by completion, into a
        // no-op.
        if (!activePlayers.remove(player)) return
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}
