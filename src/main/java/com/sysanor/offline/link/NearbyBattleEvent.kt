/*
 * Lists every event a nearby battle session can report: discovery, authentication, connection,
 * round updates, then completion, failure or stop. Because the interface is sealed, a when over
 * these cases can be exhaustive.
 */
package com.sysanor.offline.link

sealed interface NearbyBattleEvent {
    data class Status(val message: String) : NearbyBattleEvent
    data class PeerFound(val peer: NearbyBattlePeer) : NearbyBattleEvent
    data class PeerLost(val endpointId: String) : NearbyBattleEvent
    /**
     * Pairs the authentication digits with the endpoint id and name they belong to.
     */
    data class AuthenticationRequested(
        val endpointId: String,
        val endpointName: String,
        val authenticationDigits: String
    ) : NearbyBattleEvent
    data class Connected(val endpointName: String) : NearbyBattleEvent
    data class RoundUpdated(val battle: NearbyBattleRoundUpdate) : NearbyBattleEvent
    data class Completed(
        val role: NearbyBattleRole,
        val sessionId: String,
        val remoteSnapshot: LanBattleSnapshot,
        val resolution: LanBattleResolution,
        val finalState: NearbyBattleState
    ) : NearbyBattleEvent
    /**
     * Failure is reported as a string code, not as an exception.
     */
    data class Failed(val code: String) : NearbyBattleEvent
    /**
     * As a data object, Stopped has a single instance, so it can be matched with is or ==.
     */
    data object Stopped : NearbyBattleEvent
}
