/*
 * Runs a one-to-one battle over a LAN TCP connection. The host opens a server socket on a
 * system-chosen port and hands the caller an invite code carrying its IPv4 address, port and a
 * nonce, then waits for a single joiner. The two sides exchange newline-terminated JSON in a fixed
 * order: the host sends its snapshot, the joiner reads it and replies with its own, and the host
 * computes the outcome and sends it as a result line. The joiner adopts that result without
 * recomputing it. Snapshot checksums and the battle seed both depend on the invite nonce, and
 * failures the code detects are raised through error() with short codes.
 */
package com.sysanor.offline.link

import com.sysanor.offline.sync.Hashing
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Collections
import java.util.Locale
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * localIpv4 names the address put into invites when given (e.g. the loopback address for a host and
 * a joiner on one machine); otherwise the first LAN IPv4 address is used.
 */
class LanBattleLink(private val localIpv4: String? = null) {
    /**
     * Returns true only when decodeInvite accepts the trimmed code; any exception it throws, such
     * as a blank code or a checksum mismatch, yields false.
     */
    fun isValidInvite(inviteCode: String): Boolean = runCatching { decodeInvite(inviteCode.trim()) }.isSuccess

    suspend fun host(
        localSnapshot: LanBattleSnapshot,
        timeoutMs: Int = DEFAULT_HOST_TIMEOUT_MS,
        onInviteReady: (String) -> Unit
    ): LanBattleHostResult = withContext(Dispatchers.IO) {
        // The address given to the constructor wins; otherwise the first LAN IPv4 address is used,
        // and hosting fails with no_lan_ipv4 if neither exists.
        val localIp = localIpv4 ?: resolveLocalIpv4Address() ?: error("no_lan_ipv4")
        // The first 12 characters of a hash over the current time and the species slug give a
        // per-session nonce that is shared by the invite, both snapshot checksums and the battle
        // seed.
        val nonce = Hashing.sha256Hex("${System.currentTimeMillis()}|${localSnapshot.speciesSlug}".encodeToByteArray())
            .take(12)
        // Port 0 lets the system pick a free port, which is then read back into the invite.
        ServerSocket(0).use { server ->
            server.soTimeout = timeoutMs
            server.reuseAddress = true
            val invite = LanInvite(
                host = localIp,
                port = server.localPort,
                nonce = nonce
            )
            // The code is delivered before accept() blocks, so the caller can show it while the
            // host waits; the callback runs on the IO dispatcher.
            onInviteReady(encodeInvite(invite))
            val client = try {
                server.accept()
            } catch (timeout: SocketTimeoutException) {
                error("lan_host_timeout")
            }
            client.use { socket ->
                socket.soTimeout = IO_TIMEOUT_MS
                val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                // The host must write first, because the joiner's first step is reading this line;
                // if both sides read first, they would stall until the IO timeout.
                writer.write(encodeSnapshot(localSnapshot, nonce))
                writer.newLine()
                writer.flush()
                // readLine gives null when the joiner closes the connection without sending
                // anything.
                val remoteRaw = reader.readLine() ?: error("lan_remote_snapshot_missing")
                // Verification uses this session's nonce, so a snapshot checksummed for another
                // invite is rejected.
                val remoteSnapshot = decodeSnapshot(remoteRaw, nonce)
                // Only the host resolves the battle; the joiner trusts the result line it
                // receives.
                val resolution = resolveBattle(
                    hostSnapshot = localSnapshot,
                    clientSnapshot = remoteSnapshot,
                    nonce = nonce
                )
                writer.write(encodeResolution(resolution))
                writer.newLine()
                writer.flush()
                LanBattleHostResult(
                    remoteSnapshot = remoteSnapshot,
                    resolution = resolution
                )
            }
        }
    }

    suspend fun join(
        inviteCode: String,
        localSnapshot: LanBattleSnapshot,
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS
    ): LanBattleJoinResult = withContext(Dispatchers.IO) {
        // Invalid codes throw here, before any connection attempt.
        val invite = decodeInvite(inviteCode.trim())
        Socket().use { socket ->
            try {
                // Any failure here, including a timeout after connectTimeoutMs (8 s by default),
                // is reported as lan_connect_failed.
                socket.connect(
                    InetSocketAddress(invite.host, invite.port),
                    connectTimeoutMs
                )
            } catch (e: Exception) {
                error("lan_connect_failed")
            }
            socket.soTimeout = IO_TIMEOUT_MS
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // Reading first mirrors the host's send-first order.
            val hostRaw = reader.readLine() ?: error("lan_host_snapshot_missing")
            val hostSnapshot = decodeSnapshot(hostRaw, invite.nonce)
            writer.write(encodeSnapshot(localSnapshot, invite.nonce))
            writer.newLine()
            writer.flush()
            // The result is the last line and carries no checksum; decodeResolution only checks
            // that its loss values are non-negative.
            val resultRaw = reader.readLine() ?: error("lan_result_missing")
            val resolution = decodeResolution(resultRaw)
            LanBattleJoinResult(
                remoteSnapshot = hostSnapshot,
                resolution = resolution
            )
        }
    }

    /**
     * Returns null instead of throwing if interface enumeration fails at any point.
     */
    private fun resolveLocalIpv4Address(): String? {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { network ->
                // Interfaces that are down, loopback, virtual or unreadable are skipped
                if (!runCatching { network.isUp && !network.isLoopback && !network.isVirtual }.getOrDefault(false)) {
                    return@flatMap emptyList()
                }
                // An interface whose address list cannot be read counts as having no addresses.
                runCatching { Collections.list(network.inetAddresses) }.getOrDefault(emptyList())
            }.firstOrNull { address ->
                address is Inet4Address &&
                    !address.isLoopbackAddress &&
                    !address.isAnyLocalAddress &&
                    !address.isLinkLocalAddress
            }?.hostAddress
        }.getOrNull()
    }

    private fun encodeInvite(invite: LanInvite): String {
        val payload = "v1|${invite.host}|${invite.port}|${invite.nonce}"
        val checksum = Hashing.sha256Hex(payload.encodeToByteArray()).take(8)
        // URL-safe Base64 without padding keeps the code free of '+', '/' and '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
            "$payload|$checksum".encodeToByteArray()
        )
    }

    private fun decodeInvite(raw: String): LanInvite {
        if (raw.isBlank()) error("lan_invite_missing")
        // Codes that are not valid Base64 are parsed as plain text
        val decoded = runCatching {
            val bytes = Base64.getUrlDecoder().decode(raw)
            String(bytes, Charsets.UTF_8)
        }.getOrElse { raw }
        // Exactly five fields are required, so a value containing '|' shifts the count and is
        // rejected.
        val parts = decoded.split('|')
        if (parts.size != 5 || parts.firstOrNull() != "v1") {
            error("lan_invite_invalid")
        }
        val payload = parts.take(4).joinToString("|")
        // Joining the first four split fields with '|' rebuilds the exact payload that
        // encodeInvite hashed.
        val expected = Hashing.sha256Hex(payload.encodeToByteArray()).take(8)
        // Only the received side is trimmed and lowercased before the comparison.
        val checksum = parts[4].trim().lowercase(Locale.ROOT)
        if (checksum != expected) error("lan_invite_invalid")
        val host = parts[1].trim()
        // A non-numeric port is rejected here; 0 and values above 65535 fail the range check
        // below.
        val port = parts[2].toIntOrNull() ?: error("lan_invite_invalid")
        val nonce = parts[3].trim()
        if (host.isBlank() || nonce.isBlank() || port !in 1..65535) {
            error("lan_invite_invalid")
        }
        return LanInvite(host = host, port = port, nonce = nonce)
    }

    internal fun encodeSnapshot(snapshot: LanBattleSnapshot, nonce: String): String {
        // The checksum uses the normalized slug while the JSON carries the slug as given;
        // decodeSnapshot normalizes before verifying, so both sides still match.
        val checksum = snapshotChecksum(snapshot, nonce)
        val json = JSONObject()
            .put("type", "snapshot")
            .put("species_slug", snapshot.speciesSlug)
            .put("offense", snapshot.offense)
            .put("defense", snapshot.defense)
            .put("speed", snapshot.speed)
            .put("brains", snapshot.brains)
            .put("hp", snapshot.hp)
            .put("mp", snapshot.mp)
            .put("checksum", checksum)
        // Compact org.json output contains no raw newlines, so a snapshot fits the
        // one-line-per-message framing.
        return json.toString()
    }

    internal fun decodeSnapshot(raw: String, nonce: String): LanBattleSnapshot {
        val json = runCatching { JSONObject(raw) }.getOrElse { error("lan_snapshot_invalid") }
        if (json.optString("type", "") != "snapshot") error("lan_snapshot_invalid")
        // Missing numeric fields default to -1 so that they fail the non-negative checks below.
        val snapshot = LanBattleSnapshot(
            speciesSlug = json.optString("species_slug", "").trim().lowercase(Locale.ROOT),
            offense = json.optInt("offense", -1),
            defense = json.optInt("defense", -1),
            speed = json.optInt("speed", -1),
            brains = json.optInt("brains", -1),
            hp = json.optInt("hp", -1),
            mp = json.optInt("mp", -1)
        )
        val providedChecksum = json.optString("checksum", "").trim().lowercase(Locale.ROOT)
        // The checksum is recomputed from the parsed values, so any changed stat or a different
        // nonce causes a mismatch.
        val expectedChecksum = snapshotChecksum(snapshot, nonce)
        if (snapshot.speciesSlug.isBlank()) error("lan_snapshot_invalid")
        if (providedChecksum != expectedChecksum) error("lan_snapshot_invalid")
        if (snapshot.offense < 0 || snapshot.defense < 0 || snapshot.speed < 0 || snapshot.brains < 0) {
            error("lan_snapshot_invalid")
        }
        if (snapshot.hp < 0 || snapshot.mp < 0) error("lan_snapshot_invalid")
        return snapshot
    }

    /**
     * Returns the first 16 characters of a hash over the version tag, the nonce, the normalized
     * slug and the six stats, joined with '|'.
     */
    private fun snapshotChecksum(snapshot: LanBattleSnapshot, nonce: String): String {
        val payload = listOf(
            "v1",
            nonce,
            snapshot.speciesSlug.trim().lowercase(Locale.ROOT),
            snapshot.offense.toString(),
            snapshot.defense.toString(),
            snapshot.speed.toString(),
            snapshot.brains.toString(),
            snapshot.hp.toString(),
            snapshot.mp.toString()
        ).joinToString("|")
        return Hashing.sha256Hex(payload.encodeToByteArray()).take(16)
    }

    private fun encodeResolution(resolution: LanBattleResolution): String {
        val json = JSONObject()
            .put("type", "result")
            .put("host_won", resolution.hostWon)
            .put("host_hp_loss", resolution.hostHpLoss)
            .put("host_mp_loss", resolution.hostMpLoss)
            .put("client_hp_loss", resolution.clientHpLoss)
            .put("client_mp_loss", resolution.clientMpLoss)
        return json.toString()
    }

    /**
     * All four loss fields must be present and non-negative; a missing host_won is read as false.
     */
    private fun decodeResolution(raw: String): LanBattleResolution {
        val json = runCatching { JSONObject(raw) }.getOrElse { error("lan_result_invalid") }
        if (json.optString("type", "") != "result") error("lan_result_invalid")
        val hostHpLoss = json.optInt("host_hp_loss", -1)
        val hostMpLoss = json.optInt("host_mp_loss", -1)
        val clientHpLoss = json.optInt("client_hp_loss", -1)
        val clientMpLoss = json.optInt("client_mp_loss", -1)
        if (hostHpLoss < 0 || hostMpLoss < 0 || clientHpLoss < 0 || clientMpLoss < 0) {
            error("lan_result_invalid")
        }
        return LanBattleResolution(
            hostWon = json.optBoolean("host_won", false),
            hostHpLoss = hostHpLoss,
            hostMpLoss = hostMpLoss,
            clientHpLoss = clientHpLoss,
            clientMpLoss = clientMpLoss
        )
    }

    private fun resolveBattle(
        hostSnapshot: LanBattleSnapshot,
        clientSnapshot: LanBattleSnapshot,
        nonce: String
    ): LanBattleResolution {
        val hostPower = battlePower(hostSnapshot)
        val clientPower = battlePower(clientSnapshot)
        // For example, host power 60 against client power 40 gives a win chance of 0.6. Because
        // battlePower is at least 1, the sum is at least 2 and the max guard never applies.
        val hostWinChance = hostPower.toDouble() / max(1.0, hostPower + clientPower.toDouble())
        // The outcome is seeded from shared data so it is reproducible for both sides
        val seedMaterial = listOf(
            "v1",
            nonce,
            hostSnapshot.speciesSlug,
            clientSnapshot.speciesSlug,
            hostPower.toString(),
            clientPower.toString()
        ).joinToString("|")
        // Twelve hex characters are 48 bits, which fit in a Long without reaching the sign bit.
        val seedHex = Hashing.sha256Hex(seedMaterial.encodeToByteArray()).take(12)
        val seed = seedHex.toLong(radix = 16)
        val random = Random(seed)
        // The host wins when the seeded draw is at most its win chance.
        val hostWon = random.nextDouble() <= hostWinChance
        // Each side's losses depend only on the opponent's power, and the loser takes the larger
        // range: the winner loses 8–25 HP and 6–19 MP, the loser 18–45 HP and 12–31 MP. With
        // powers 60 and 40 and a host win, the host loses 12 HP and 18 MP and the client loses 22
        // HP and 12 MP.
        val hostHpLoss = if (hostWon) (clientPower % 18) + 8 else (clientPower % 28) + 18
        val hostMpLoss = if (hostWon) (clientPower % 14) + 6 else (clientPower % 20) + 12
        val clientHpLoss = if (hostWon) (hostPower % 28) + 18 else (hostPower % 18) + 8
        val clientMpLoss = if (hostWon) (hostPower % 20) + 12 else (hostPower % 14) + 6
        return LanBattleResolution(
            hostWon = hostWon,
            hostHpLoss = hostHpLoss,
            hostMpLoss = hostMpLoss,
            clientHpLoss = clientHpLoss,
            clientMpLoss = clientMpLoss
        )
    }

    /**
     * Weights the stats and floors the result at 1. For example, offense 5, defense 4, speed 3,
     * brains 2, hp 80 and mp 30 give 15+12+6+4+10+3 = 50, with hp and mp reduced by integer
     * division.
     */
    private fun battlePower(snapshot: LanBattleSnapshot): Int {
        return max(
            1,
            snapshot.offense * 3 +
                snapshot.defense * 3 +
                snapshot.speed * 2 +
                snapshot.brains * 2 +
                (max(0, snapshot.hp) / 8) +
                (max(0, snapshot.mp) / 10)
        )
    }

    /**
     * Holds the decoded invite fields; decodeInvite only builds one once the host and nonce are
     * non-blank and the port is within 1..65535.
     */
    private data class LanInvite(
        val host: String,
        val port: Int,
        val nonce: String
    )

    /**
     * The host timeout bounds the wait for a joiner, the connect timeout bounds the joiner's
     * connection attempt, and IO_TIMEOUT_MS bounds each read after connecting.
     */
    companion object {
        private const val DEFAULT_HOST_TIMEOUT_MS = 90_000
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 8_000
        private const val IO_TIMEOUT_MS = 10_000
    }
}
