/*
 * Drives two NearbyBattleLink instances inside one Robolectric process, with the
 * PlayServicesStandIn shadow registered. One link hosts and the other discovers, and the tests
 * check the events each one emits. Every link's events flow is collected into its own list, and
 * the main looper is idled after each step so the work each side queued for the other runs before
 * the next assertions. requested builds the handshake up to the authentication digits, and
 * connected builds on it up to an accepted connection. The tests then play rounds, reject a
 * connection or disconnect, and stopAll shuts every link down afterwards.
 */
package com.sysanor.offline.link

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.host.PlayServicesStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PlayServicesStandIn::class])
class NearbyBattleLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * With the Unconfined dispatcher, a collector runs as soon as it is launched and resumes in
     * the thread that emits, so events reach the lists without extra dispatching.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val agumon = LanBattleSnapshot("agumon", 40, 30, 20, 10, 90, 40)
    private val gabumon = LanBattleSnapshot("gabumon", 35, 35, 25, 15, 80, 50)

    @Before
    fun installPlayServices() {
        // Registers a package named PlayServicesStandIn.PACKAGE with the shadow package manager
        // and grants every runtime permission that NearbyBattlePermissions lists, before any link
        // is created.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PlayServicesStandIn.PACKAGE })
        shadowOf(app).grantPermissions(*NearbyBattlePermissions.requiredRuntimePermissions())
    }

    /**
     * Every link that side makes is added here so stopAll can stop it, whichever test made it.
     */
    private val links = mutableListOf<NearbyBattleLink>()

    /** The stand-in's radio outlives a test: nothing may stay advertising into the next one. */
    @After
    fun stopAll() {
        links.forEach { it.stop() }
        // Idles after stopping so the resulting callbacks run before the collecting scope is
        // cancelled.
        idle()
        scope.cancel()
    }

    /**
     * Pairs a link with the events it has emitted, in order; all filters those events by type.
     */
    private class Side(val link: NearbyBattleLink, val events: MutableList<NearbyBattleEvent>) {
        inline fun <reified T : NearbyBattleEvent> all(): List<T> = events.filterIsInstance<T>()
    }

    private fun side(): Side {
        val link = NearbyBattleLink(app).also { links += it }
        val events = mutableListOf<NearbyBattleEvent>()
        // Collection starts before the link is used, so events from the first calls are captured.
        scope.launch { link.events.collect { events += it } }
        return Side(link, events)
    }

    /**
     * Called after each step so main-looper work, including traffic between the two links, has run
     * before the test checks events.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Host and joiner up to the shown digits; both see the same ones. */
    private fun requested(): Pair<Side, Side> {
        val host = side()
        val joiner = side()
        host.link.startHosting(agumon, localEndpointName = "Tai")
        joiner.link.startDiscovery(gabumon, localEndpointName = "Matt")
        idle()
        // single fails the test unless exactly one peer was found.
        val peer = joiner.all<NearbyBattleEvent.PeerFound>().single().peer
        assertEquals("Tai", peer.endpointName)
        joiner.link.connect(peer.endpointId)
        idle()
        val hostAuth = host.all<NearbyBattleEvent.AuthenticationRequested>().single()
        val joinerAuth = joiner.all<NearbyBattleEvent.AuthenticationRequested>().single()
        // Each side is told the other's endpoint name: the host's request carries the name the
        // joiner gave.
        assertEquals("Matt", hostAuth.endpointName)
        // Both sides must be shown the same digits to compare.
        assertEquals(hostAuth.authenticationDigits, joinerAuth.authenticationDigits)
        return host to joiner
    }

    private fun connected(): Pair<Side, Side> {
        val (host, joiner) = requested()
        // Both sides accept before the looper is idled; the Connected checks below are made only
        // after that.
        host.link.acceptConnection(host.all<NearbyBattleEvent.AuthenticationRequested>().single().endpointId)
        joiner.link.acceptConnection(joiner.all<NearbyBattleEvent.AuthenticationRequested>().single().endpointId)
        idle()
        assertEquals(listOf(NearbyBattleEvent.Connected("Matt")), host.all<NearbyBattleEvent.Connected>())
        assertEquals(listOf(NearbyBattleEvent.Connected("Tai")), joiner.all<NearbyBattleEvent.Connected>())
        // Once connected, the host has emitted exactly one RoundUpdated, and it is waiting for an
        // action.
        assertTrue(host.all<NearbyBattleEvent.RoundUpdated>().single().battle.awaitingAction)
        return host to joiner
    }

    @Test
    fun hostAndJoinerPlayRoundsToTheSameCompletedBattle() {
        val (host, joiner) = connected()
        var rounds = 0
        // The post-increment caps the loop at MAX_ROUNDS passes even if Completed never arrives,
        // and makes rounds equal 1 inside the first pass.
        while (host.all<NearbyBattleEvent.Completed>().isEmpty() && rounds++ < NearbyBattleEngine.MAX_ROUNDS) {
            host.link.submitAction(NearbyBattleAction.ATTACK)
            // Because rounds is 1 on the first pass, the joiner charges first and uses its
            // technique on the second, then keeps alternating.
            joiner.link.submitAction(if (rounds % 2 == 0) NearbyBattleAction.TECHNIQUE else NearbyBattleAction.CHARGE)
            idle()
        }
        val hostDone = host.all<NearbyBattleEvent.Completed>().single()
        val joinerDone = joiner.all<NearbyBattleEvent.Completed>().single()
        assertEquals(NearbyBattleRole.HOST, hostDone.role)
        assertEquals(NearbyBattleRole.JOINER, joinerDone.role)
        // Session, final state and resolution must be equal on both sides, so both resolved the
        // same rounds from the same actions.
        assertEquals(hostDone.sessionId, joinerDone.sessionId)
        assertEquals(hostDone.finalState, joinerDone.finalState)
        assertEquals(hostDone.resolution, joinerDone.resolution)
        // Each side ends up holding the other side's snapshot.
        assertEquals(gabumon, hostDone.remoteSnapshot)
        assertEquals(agumon, joinerDone.remoteSnapshot)
        val last = joiner.all<NearbyBattleEvent.RoundUpdated>().last().battle
        // From the joiner's view the host is the remote side, so remoteHp must equal the host HP
        // in the final state.
        assertEquals(hostDone.finalState.hostHp, last.remoteHp)
        assertTrue(last.finished)
        assertTrue(host.all<NearbyBattleEvent.Failed>().isEmpty() && joiner.all<NearbyBattleEvent.Failed>().isEmpty())
    }

    @Test
    fun rejectionFailsOnlyTheOtherPhoneWithTheRejectionStatus() {
        val (host, joiner) = requested()
        // Only the joiner rejects; the host's request is left undecided.
        joiner.link.rejectConnection(joiner.all<NearbyBattleEvent.AuthenticationRequested>().single().endpointId)
        idle()
        // The host gets exactly one Failed event with this code and never connects, while the
        // joiner that rejected gets no failure.
        assertEquals(listOf(NearbyBattleEvent.Failed("nearby_connection_8004")), host.all<NearbyBattleEvent.Failed>())
        assertTrue(host.all<NearbyBattleEvent.Connected>().isEmpty())
        assertTrue(joiner.all<NearbyBattleEvent.Failed>().isEmpty())
    }

    @Test
    fun secondActionInARoundIsLockedAndPeerDisconnectEndsTheBattle() {
        val (host, joiner) = connected()
        host.link.submitAction(NearbyBattleAction.ATTACK)
        // A second submission in the same round, made before idling, is refused with its own
        // failure.
        host.link.submitAction(NearbyBattleAction.GUARD)
        idle()
        assertEquals(listOf(NearbyBattleEvent.Failed("nearby_action_already_locked")), host.all<NearbyBattleEvent.Failed>())
        joiner.link.stop()
        idle()
        // Stopping one side reaches the other as a disconnect failure, while the side that stopped
        // ends with Stopped, and neither side completes.
        assertEquals(NearbyBattleEvent.Failed("nearby_peer_disconnected"), host.all<NearbyBattleEvent.Failed>().last())
        assertEquals(NearbyBattleEvent.Stopped, joiner.events.last())
        assertTrue(host.all<NearbyBattleEvent.Completed>().isEmpty())
    }
}
