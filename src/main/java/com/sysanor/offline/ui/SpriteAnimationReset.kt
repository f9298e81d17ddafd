/*
 * Clears the transient sprite animation after a delay, unless a newer animation has replaced it in
 * the meantime.
 */
package com.sysanor.offline.ui

import kotlinx.coroutines.delay

internal class SpriteAnimationReset(
    private val durationMs: Long,
    private val model: SysanorViewModel,
    private val nonce: Long
) {
    suspend fun run() {
        // Clamped to 350–5000 ms, so 100 waits 350 and 9000 waits 5000.
        delay(durationMs.coerceIn(350L, 5_000L))
        // A changed nonce means a newer animation started during the wait, and it is left in
        // place.
        if (model._ui.value.transientSpriteAnimationNonce == nonce) {
            model._ui.value = model._ui.value.copy(
                transientSpriteAnimation = null
            )
        }
    }
}
