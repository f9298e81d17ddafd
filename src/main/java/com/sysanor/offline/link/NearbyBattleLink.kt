/*
 * Runs a two-phone battle over Google Nearby Connections and turns connection callbacks and JSON
 * payloads into NearbyBattleEvent emissions. The public calls start advertising or discovery, pass
 * on the user's accept or reject choice for a pending endpoint, and lock one action per round; the
 * three callback objects drive everything else. Connection fields track a single endpoint at a
 * time and are cleared by endSession. The per-round commit, reveal and hash state lives in a
 * Battle object, which exists only from the hello exchange until the session ends. Any protocol
 * violation sends an abort to the peer and tears the session down.
 */
package com.sysanor.offline.link

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.sysanor.offline.sync.Hashing
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * One Nearby battle at a time over Nearby Connections. The host advertises, the joiner discovers and
 * connects; after both accept the digits, the host sends its snapshot and nonce, the joiner answers
 * with its own, and both derive the session seed. Each round both sides commit, then reveal, then
 * resolve with NearbyBattleEngine and exchange state hashes. Calls and callbacks run on the main
 * thread; results arrive only through [events].
 */
class NearbyBattleLink(context: Context) {
    /**
     * The application context is used so the link holds no reference to a short-lived screen.
     */
    private val appContext = context.applicationContext
    /**
     * Created on first use, so constructing the link does not touch Play services.
     */
    private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(appContext) }
    private val engine = NearbyBattleEngine()
    /**
     * This LanBattleLink is used only to encode and decode snapshots against the session nonce.
     */
    private val snapshotCodec = LanBattleLink()
    private val random = SecureRandom()
    /**
     * tryEmit never suspends. With no subscribers an event is simply dropped, and with subscribers
     * the call returns false and drops the event once 64 unread events are already buffered.
     */
    private val _events = MutableSharedFlow<NearbyBattleEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<NearbyBattleEvent> = _events.asSharedFlow()

    /**
     * Decides which side sends the first hello and which side's choices and HP count as host in
     * the engine.
     */
    private var role = NearbyBattleRole.HOST
    private var local: LanBattleSnapshot? = null
    private var localName = ""
    /**
     * The endpoint whose authentication digits are on screen and awaiting the user's choice;
     * acceptConnection refuses any other id.
     */
    private var pendingEndpointId: String? = null
    /**
     * Remembered so that the rejection reported back through onConnectionResult ends quietly
     * instead of raising a failure.
     */
    private var rejectedEndpointId: String? = null
    private var pendingName = ""
    /**
     * Set only once a connection succeeds. Payloads, sends and disconnects involving any other
     * endpoint are ignored.
     */
    private var peerId: String? = null
    private var peerName = ""
    /**
     * The host keeps its own nonce so it can decode the joiner's snapshot and derive the seed when
     * the reply arrives.
     */
    private var hostNonce = ""
    private var battle: Battle? = null

    /**
     * Per-session battle data: the seed, both snapshots in host and client order, the remote
     * snapshot kept for the Completed event, and the engine state that each resolved round
     * replaces.
     */
    private class Battle(val seed: String, val host: LanBattleSnapshot, val client: LanBattleSnapshot, val remote: LanBattleSnapshot, var state: NearbyBattleState) {
        /**
         * resolveIfReady clears these round fields once both actions are in. Hashes are kept per
         * round number, so a late hash can still be compared.
         */
        var ownAction: NearbyBattleAction? = null
        var ownSalt = ""
        var peerCommit: String? = null
        var revealed = false
        var peerAction: NearbyBattleAction? = null
        val ownHashes = mutableMapOf<Int, String>()
        val peerHashes = mutableMapOf<Int, String>()
        /**
         * Stops Completed from being emitted twice, and tells onDisconnected that a drop after the
         * final round is not a failure.
         */
        var completed = false
    }

    fun isAvailable(): Boolean =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS

    fun hasRequiredPermissions(): Boolean = NearbyBattlePermissions.hasAll(appContext)

    fun startHosting(local: LanBattleSnapshot, localEndpointName: String) {
        // begin emits a failure and returns false when Play services or permissions are missing;
        // nothing is advertised in that case.
        if (!begin(NearbyBattleRole.HOST, local, localEndpointName)) return
        val options = AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        // Success is silent; incoming connection requests arrive through lifecycle.
        client.startAdvertising(localEndpointName, SERVICE_ID, lifecycle, options)
            .addOnFailureListener { fail("nearby_advertise_failed:${statusCode(it)}") }
    }

    fun startDiscovery(local: LanBattleSnapshot, localEndpointName: String) {
        if (!begin(NearbyBattleRole.JOINER, local, localEndpointName)) return
        val options = DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        // Found and lost endpoints are emitted as events, so the user can pick one and pass its id
        // to connect.
        client.startDiscovery(SERVICE_ID, discovery, options)
            .addOnFailureListener { fail("nearby_discovery_failed:${statusCode(it)}") }
    }

    fun connect(endpointId: String) {
        // Sends the name stored by begin as this phone's endpoint name.
        client.requestConnection(localName, endpointId, lifecycle)
            .addOnFailureListener { fail("nearby_connect_failed:${statusCode(it)}") }
    }

    fun acceptConnection(endpointId: String) {
        // Only the endpoint whose digits are currently shown may be accepted. A newer request
        // replaces pendingEndpointId, and a finished result clears it.
        if (endpointId != pendingEndpointId) return fail("nearby_auth_request_expired")
        client.acceptConnection(endpointId, payloads)
            .addOnFailureListener { fail("nearby_accept_failed:${statusCode(it)}") }
    }

    fun rejectConnection(endpointId: String) {
        if (endpointId == pendingEndpointId) pendingEndpointId = null
        rejectedEndpointId = endpointId
        client.rejectConnection(endpointId)
    }

    fun submitAction(action: NearbyBattleAction) {
        val current = battle
        // Actions are accepted only between the hello exchange and the end of the battle, and at
        // most one per round.
        if (current == null || current.state.finished) return fail("nearby_battle_not_ready")
        if (current.ownAction != null) return fail("nearby_action_already_locked")
        current.ownAction = action
        // A fresh random salt each round keeps the commitment from revealing which of the few
        // possible actions was picked.
        current.ownSalt = randomHex()
        send(JSONObject().put("type", "commit").put("round", current.state.round)
            .put("commit", NearbyBattleTurnCommitment.create(current.seed, current.state.round, action, current.ownSalt)))
        emitRound(current, "Waiting for $peerName…")
        // If the peer's commit has already arrived, this reveals at once; otherwise onCommit
        // triggers the reveal later.
        revealIfReady(current)
    }

    fun stop() {
        endSession()
        // Stopped is emitted even when no session was running.
        _events.tryEmit(NearbyBattleEvent.Stopped)
    }

    private fun begin(role: NearbyBattleRole, local: LanBattleSnapshot, name: String): Boolean {
        // also emits the failure before false is returned, so callers only need to check the
        // result.
        if (!isAvailable()) return false.also { fail("nearby_play_services_unavailable") }
        if (!hasRequiredPermissions()) return false.also { fail("nearby_permissions_required") }
        // Any earlier session and its endpoints are dropped before the new role and snapshot take
        // effect.
        endSession()
        this.role = role
        this.local = local
        localName = name
        return true
    }

    private fun endSession() {
        // peerId is cleared right after this call, so any later disconnect callback for the old
        // peer is ignored. role, local and hostNonce are not reset here; begin overwrites the
        // first two.
        client.stopAllEndpoints()
        pendingEndpointId = null
        peerId = null
        battle = null
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            // Both phones show the same digits, and the users compare them before accepting; a
            // request without digits cannot be checked, so it is refused.
            val digits = connectionInfo.authenticationDigits.orEmpty()
            if (digits.isBlank()) {
                client.rejectConnection(endpointId)
                return fail("nearby_auth_code_missing")
            }
            // A newer request replaces the pending one, which makes acceptConnection refuse the
            // older id.
            pendingEndpointId = endpointId
            pendingName = connectionInfo.endpointName
            _events.tryEmit(NearbyBattleEvent.AuthenticationRequested(endpointId, connectionInfo.endpointName, digits))
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            // Whatever the outcome, this request no longer awaits a decision.
            if (endpointId == pendingEndpointId) pendingEndpointId = null
            val status = resolution.status.statusCode
            // This phone's own rejection comes back here too: it ends quietly; the other phone fails.
            if (endpointId == rejectedEndpointId && status == ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED) return run { rejectedEndpointId = null }
            // Any other status that is not OK, including a rejection by the other phone, becomes a
            // failure carrying the numeric code.
            if (status != ConnectionsStatusCodes.STATUS_OK) return fail("nearby_connection_$status")
            // One opponent at a time: nobody else needs to find this phone now.
            client.stopAdvertising()
            client.stopDiscovery()
            // From here on, peerId gates every incoming payload and every send.
            peerId = endpointId
            peerName = pendingName
            _events.tryEmit(NearbyBattleEvent.Connected(peerName))
            // Only the host opens with a hello, and the joiner replies from onHello. Without a
            // stored local snapshot, the hello is skipped.
            if (role == NearbyBattleRole.HOST) {
                hostNonce = randomHex()
                send(hello(hostNonce, local ?: return))
            }
        }

        override fun onDisconnected(endpointId: String) {
            // Disconnects from endpoints other than the current peer are ignored, as are
            // disconnects from a peer that endSession has already cleared.
            if (endpointId != peerId) return
            peerId = null
            // A drop after Completed ends quietly. A drop before it, including one before the
            // battle has started, is a failure.
            val unfinished = battle?.completed != true
            battle = null
            if (unfinished) fail("nearby_peer_disconnected")
        }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            _events.tryEmit(NearbyBattleEvent.PeerFound(NearbyBattlePeer(endpointId, info.endpointName)))
        }

        override fun onEndpointLost(endpointId: String) {
            _events.tryEmit(NearbyBattleEvent.PeerLost(endpointId))
        }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Payloads from any endpoint other than the connected peer are ignored. A payload that
            // is not bytes, or that is not valid JSON, is dropped without an event.
            if (endpointId != peerId) return
            val message = runCatching { JSONObject(String(payload.asBytes() ?: return, Charsets.UTF_8)) }.getOrNull() ?: return
            // Unknown types are ignored. A hash message is stored even before this side has
            // resolved that round, and compareHashes waits until both hashes for the round exist.
            when (message.optString("type")) {
                "hello" -> onHello(message)
                "commit" -> onCommit(message)
                "reveal" -> onReveal(message)
                "hash" -> battle?.let { it.peerHashes[message.optInt("round")] = message.optString("hash"); compareHashes(it, message.optInt("round")) }
                "abort" -> {
                    // The peer is already leaving, so nothing is sent back; the session is only
                    // torn down locally.
                    endSession()
                    fail("nearby_peer_aborted:${message.optString("reason")}")
                }
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    /**
     * The snapshot is encoded with the nonce, so the receiver must decode it with the same nonce.
     */
    private fun hello(nonce: String, snapshot: LanBattleSnapshot): JSONObject = JSONObject()
        .put("type", "hello")
        .put("protocol", NearbyBattleEngine.PROTOCOL_VERSION)
        .put("engine", engineFingerprint)
        .put("nonce", nonce)
        .put("snapshot", snapshotCodec.encodeSnapshot(snapshot, nonce))

    /** The joiner answers the host's hello with its own; the seed joins both sides' nonces. */
    private fun onHello(message: JSONObject) {
        // The protocol version and the engine fingerprint must match exactly, or the two phones
        // could resolve the same round differently.
        if (message.optString("protocol") != NearbyBattleEngine.PROTOCOL_VERSION) return abort("nearby_protocol_mismatch")
        if (message.optString("engine") != engineFingerprint) return abort("nearby_engine_mismatch")
        val own = local ?: return
        // Both sides work with the host's nonce. The host uses its stored one, and the joiner
        // takes it from the message and encodes its own reply with it.
        val nonce = if (role == NearbyBattleRole.HOST) hostNonce else message.optString("nonce")
        val remote = runCatching { snapshotCodec.decodeSnapshot(message.optString("snapshot"), nonce) }.getOrNull()
            ?: return abort("nearby_snapshot_invalid")
        // The host reads client_nonce from the joiner's reply; the joiner draws a fresh one here
        // and sends it in that reply.
        val clientNonce = if (role == NearbyBattleRole.HOST) message.optString("client_nonce") else randomHex()
        if (role == NearbyBattleRole.JOINER) send(hello(nonce, own).put("client_nonce", clientNonce))
        // The seed itself is never sent; each side hashes the same two nonces joined by '|' and
        // gets the same value.
        val seed = Hashing.sha256Hex("$nonce|$clientNonce".encodeToByteArray())
        // The engine always sees the host first and the joiner second, whichever side this phone
        // is.
        val (host, joiner) = if (role == NearbyBattleRole.HOST) own to remote else remote to own
        // The battle starts from the engine's initial state, and the remote snapshot is stored
        // separately for the Completed event.
        val started = Battle(seed, host, joiner, remote, engine.initialState(host, joiner))
        battle = started
        emitRound(started, "Round 1: choose an action.")
    }

    private fun onCommit(message: JSONObject) {
        val current = battle ?: return
        // Normalised to lowercase before checking that it is exactly 64 hex characters.
        val commit = message.optString("commit").trim().lowercase()
        // A commit for another round, a second commit in the same round, or a malformed commit
        // aborts the battle.
        if (message.optInt("round") != current.state.round || current.peerCommit != null || !COMMIT.matches(commit)) {
            return abort("nearby_commit_invalid")
        }
        current.peerCommit = commit
        revealIfReady(current)
    }

    /** A side reveals only once it holds the peer's commit, so neither can choose after seeing the other. */
    private fun revealIfReady(current: Battle) {
        // Nothing is revealed until this side has locked an action, and only once per round.
        val action = current.ownAction ?: return
        if (current.peerCommit == null || current.revealed) return
        current.revealed = true
        send(JSONObject().put("type", "reveal").put("round", current.state.round).put("action", action.wireName).put("salt", current.ownSalt))
        resolveIfReady(current)
    }

    private fun onReveal(message: JSONObject) {
        val current = battle ?: return
        // The reveal is checked against the stored commit for the current round using the revealed
        // salt. An unknown action, a reveal before any commit, a wrong round or a mismatch aborts
        // the battle.
        val action = NearbyBattleAction.fromWire(message.optString("action"))
        val commit = current.peerCommit
        if (action == null || commit == null || message.optInt("round") != current.state.round ||
            !NearbyBattleTurnCommitment.matches(commit, current.seed, current.state.round, action, message.optString("salt"))
        ) return abort("nearby_reveal_invalid")
        current.peerAction = action
        resolveIfReady(current)
    }

    private fun resolveIfReady(current: Battle) {
        val own = current.ownAction ?: return
        val peer = current.peerAction ?: return
        // Requires this side's own reveal to have gone out, so a round is never resolved here
        // before the peer can resolve it too.
        if (!current.revealed) return
        val round = current.state.round
        // Choices are put into host and client order, so both phones feed the engine identical
        // arguments.
        val (hostChoice, clientChoice) = if (role == NearbyBattleRole.HOST) own to peer else peer to own
        current.state = engine.resolveRound(current.state, current.host, current.client, hostChoice, clientChoice, current.seed)
        // Clearing the round fields lets submitAction accept an action for the next round.
        current.ownAction = null
        current.peerCommit = null
        current.peerAction = null
        current.revealed = false
        // The hash is stored under the round number captured before resolving, which is the number
        // the peer also uses in its hash message.
        val hash = engine.stateHash(current.state, current.seed)
        current.ownHashes[round] = hash
        send(JSONObject().put("type", "hash").put("round", round).put("hash", hash))
        // Once the battle is finished, the status shown is the last line of the combat log.
        emitRound(current, if (current.state.finished) current.state.combatLog.last() else "Round ${current.state.round}: choose an action.")
        // The peer's hash may already be waiting, in which case this comparison settles the round.
        compareHashes(current, round)
    }

    /** Completed goes out once, after the peer's hash of the final round matched this side's. */
    private fun compareHashes(current: Battle, round: Int) {
        val own = current.ownHashes[round] ?: return
        val peer = current.peerHashes[round] ?: return
        // A mismatch means the two phones disagree on the state, so the battle aborts.
        if (own != peer) return abort("nearby_state_desync")
        // A matching hash for any round other than the current, finished one ends the check here,
        // as does any call after Completed has already gone out.
        if (!current.state.finished || current.state.round != round || current.completed) return
        current.completed = true
        _events.tryEmit(
            NearbyBattleEvent.Completed(
                role,
                NearbyBattleTurnCommitment.sessionId(current.seed),
                current.remote,
                engine.resolution(current.state, current.host, current.client),
                current.state
            )
        )
    }

    private fun emitRound(current: Battle, status: String) {
        val state = current.state
        // Host and client values are swapped into local and remote, so the UI always sees its own
        // side as local.
        val host = role == NearbyBattleRole.HOST
        _events.tryEmit(
            NearbyBattleEvent.RoundUpdated(
                NearbyBattleRoundUpdate(
                    round = state.round,
                    localHp = if (host) state.hostHp else state.clientHp,
                    localMp = if (host) state.hostMp else state.clientMp,
                    remoteHp = if (host) state.clientHp else state.hostHp,
                    remoteMp = if (host) state.clientMp else state.hostMp,
                    remoteSpeciesSlug = current.remote.speciesSlug,
                    remoteEndpointName = peerName,
                    awaitingAction = !state.finished && current.ownAction == null,
                    finished = state.finished,
                    combatLog = state.combatLog,
                    status = status
                )
            )
        )
    }

    private fun send(message: JSONObject) {
        // Without a connected peer nothing is sent, so messages before the connection or after
        // endSession are dropped.
        val endpointId = peerId ?: return
        client.sendPayload(endpointId, Payload.fromBytes(message.toString().encodeToByteArray()))
            .addOnFailureListener { fail("nearby_send_failed:${statusCode(it)}") }
    }

    /** Tells the peer why the battle ends here, then leaves it. */
    private fun abort(code: String) {
        // The abort is sent before endSession clears peerId, because send needs it.
        send(JSONObject().put("type", "abort").put("reason", code))
        endSession()
        fail(code)
    }

    private fun fail(code: String) {
        _events.tryEmit(NearbyBattleEvent.Failed(code))
    }

    /**
     * Errors that are not ApiException report the generic STATUS_ERROR code.
     */
    private fun statusCode(error: Exception): Int = (error as? ApiException)?.statusCode ?: ConnectionsStatusCodes.STATUS_ERROR

    /**
     * Turns 16 random bytes into 32 lowercase hex characters, with each byte padded to two digits.
     */
    private fun randomHex(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Both phones must resolve rounds alike: the hash of one fixed probe round stands for the engine's rules. */
    private val engineFingerprint: String by lazy {
        // Computed once per link and sent in every hello; only the first 16 hex characters of the
        // state hash are compared.
        val probe = LanBattleSnapshot("probe", 10, 10, 10, 10, 40, 40)
        val state = engine.resolveRound(engine.initialState(probe, probe), probe, probe, NearbyBattleAction.TECHNIQUE, NearbyBattleAction.GUARD, "probe")
        engine.stateHash(state, "probe").take(16)
    }

    companion object {
        /**
         * Both phones must use the same service id to find each other.
         */
        private const val SERVICE_ID = "com.sysanor.offline.nearby.battle"
        /**
         * Point-to-point allows one connection per device, which matches the single peer this link
         * tracks.
         */
        private val STRATEGY = Strategy.P2P_POINT_TO_POINT
        /**
         * A valid commitment is exactly 64 lowercase hex characters, the length of a SHA-256 hex
         * string.
         */
        private val COMMIT = Regex("[0-9a-f]{64}")
    }
}
