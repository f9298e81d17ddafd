package com.sysanor.offline.link

import java.net.InetAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LanBattleLinkTest {
    private val hostSnapshot = LanBattleSnapshot("agumon", 10, 10, 5, 5, 80, 50)
    private val joinSnapshot = LanBattleSnapshot("gabumon", 12, 8, 7, 4, 90, 40)

    @Test(timeout = 30_000)
    fun hostAndJoinOnLoopbackFinishWithOneWinner() = runBlocking {
        val invite = CompletableDeferred<String>()
        val host = LanBattleLink(InetAddress.getLoopbackAddress().hostAddress)
        val hosting = async(Dispatchers.IO) { host.host(hostSnapshot, 10_000) { invite.complete(it) } }
        val joined = LanBattleLink().join(invite.await(), joinSnapshot)
        val hosted = hosting.await()

        assertEquals(joinSnapshot, hosted.remoteSnapshot)
        assertEquals(hostSnapshot, joined.remoteSnapshot)
        assertEquals(hosted.resolution, joined.resolution)
        assertNotEquals(hosted.resolution.hostOutcome().victory, joined.resolution.clientOutcome().victory)
    }
}
