/*
 * Tests LanBattleLink. The host listens on an address and hands an invite string to a callback,
 * and a joiner using that invite exchanges snapshots with it so both ends reach the same
 * resolution. Invites and snapshots carry checksums and are refused with fixed error messages when
 * altered.
 */
package com.sysanor.offline.link

import com.sysanor.offline.sync.Hashing
import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanBattleLinkTest {
    private val hostSnapshot = LanBattleSnapshot("agumon", 10, 10, 5, 5, 80, 50)
    private val joinSnapshot = LanBattleSnapshot("gabumon", 12, 8, 7, 4, 90, 40)

    @Test(timeout = 30_000)
    fun hostAndJoinOnLoopbackFinishWithOneWinner() = runBlocking {
        // The deferred carries the host's invite to join, so joining waits until the host has
        // produced it.
        val invite = CompletableDeferred<String>()
        val host = LanBattleLink(InetAddress.getLoopbackAddress().hostAddress)
        // Hosting runs on the IO dispatcher so it can block while join runs on the test thread.
        val hosting = async(Dispatchers.IO) { host.host(hostSnapshot, 10_000) { invite.complete(it) } }
        val joined = LanBattleLink().join(invite.await(), joinSnapshot)
        val hosted = hosting.await()

        assertEquals(joinSnapshot, hosted.remoteSnapshot)
        assertEquals(hostSnapshot, joined.remoteSnapshot)
        assertEquals(hosted.resolution, joined.resolution)
        // Exactly one side wins: the host and client outcomes disagree on victory.
        assertNotEquals(hosted.resolution.hostOutcome().victory, joined.resolution.clientOutcome().victory)
        val (winner, loser) = hosted.resolution.let { if (it.hostWon) it.hostOutcome() to it.clientOutcome() else it.clientOutcome() to it.hostOutcome() }
        // The winner's hp and mp losses fall in lower ranges than the loser's.
        assertTrue(winner.hpLoss in 8..25 && winner.mpLoss in 6..19 && loser.hpLoss in 18..45 && loser.mpLoss in 12..31)
    }

    @Test
    fun invitesAndSnapshotsWithABadChecksumAreRefused() = runBlocking {
        val link = LanBattleLink()
        val payload = "v1|lan-host.invalid|4000|abc123"
        // A valid invite is four pipe-separated fields followed by the first 8 hex digits of the
        // SHA-256 of those fields.
        val plain = "$payload|" + Hashing.sha256Hex(payload.encodeToByteArray()).take(8)
        assertTrue(link.isValidInvite(plain))
        // The same invite is also accepted in URL-safe Base64 without padding.
        assertTrue(link.isValidInvite(Base64.getUrlEncoder().withoutPadding().encodeToString(plain.encodeToByteArray())))
        // Changing a field, or appending an extra one, breaks the check.
        assertFalse(link.isValidInvite(plain.replace("4000", "4001")))
        assertFalse(link.isValidInvite("$plain|extra"))
        assertEquals("lan_invite_invalid", runCatching { link.join(plain.replace("abc123", "abc124"), joinSnapshot) }.exceptionOrNull()?.message)

        // The encoded snapshot is tied to the token "abc123". Editing a value or decoding it with
        // a different token throws lan_snapshot_invalid.
        val sent = link.encodeSnapshot(hostSnapshot, "abc123")
        assertEquals(hostSnapshot, link.decodeSnapshot(sent, "abc123"))
        assertEquals("lan_snapshot_invalid", runCatching { link.decodeSnapshot(sent.replace("\"hp\":80", "\"hp\":800"), "abc123") }.exceptionOrNull()?.message)
        assertEquals("lan_snapshot_invalid", runCatching { link.decodeSnapshot(sent, "other") }.exceptionOrNull()?.message)
    }
}
