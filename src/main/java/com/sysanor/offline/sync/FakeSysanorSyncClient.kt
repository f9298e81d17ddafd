/*
 * Serves every sync call from state held in this instance's fields: one lease, the head of an
 * action hash chain, a notification map and an incoming-challenge map, plus fixed sample catalog
 * and profile data. acquireLease must succeed before heartbeatLease or fetchManifest, because both
 * throw unless the stored lease matches the request's lease and account ids. uploadActions moves
 * the chain head forward, and each later lease grant, heartbeat and upload ack reports that head
 * back. Notifications and incoming challenges change only through acknowledgeNotifications and
 * respondBattleChallenge.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.sync.model.ActionUploadAck
import com.sysanor.offline.sync.model.ActionUploadRequest
import com.sysanor.offline.sync.model.AssetDescriptor
import com.sysanor.offline.sync.model.AttackSpecPayload
import com.sysanor.offline.sync.model.BattleChallengeInbox
import com.sysanor.offline.sync.model.BattleChallengeSummary
import com.sysanor.offline.sync.model.DigimonSpecPayload
import com.sysanor.offline.sync.model.SysanorCustomization
import com.sysanor.offline.sync.model.EvolutionEdgePayload
import com.sysanor.offline.sync.model.InventoryItemPayload
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.LeaseGrant
import com.sysanor.offline.sync.model.LeaseHeartbeatRequest
import com.sysanor.offline.sync.model.LeaseReleaseRequest
import com.sysanor.offline.sync.model.ManifestContentPack
import com.sysanor.offline.sync.model.ManifestCustomizations
import com.sysanor.offline.sync.model.ManifestRequest
import com.sysanor.offline.sync.model.MobileNotificationAck
import com.sysanor.offline.sync.model.MobileNotificationEvent
import com.sysanor.offline.sync.model.MobileNotificationInbox
import com.sysanor.offline.sync.model.SpriteAssetPayload
import com.sysanor.offline.sync.model.SyncManifest
import com.sysanor.offline.sync.model.TamerPartnerPayload
import com.sysanor.offline.sync.model.TamerProfilePayload
import java.util.UUID

class FakeSysanorSyncClient : SysanorSyncClient {

    /**
     * Holds at most one lease. A released lease stays here with status RELEASED and an expiry of
     * the release time, so acquireLease's expiry check lets a new lease replace it.
     */
    private var activeLease: LeaseGrant? = null
    /**
     * Together with lastActionHash this is the head of the action chain. Starting at 0 and
     * "GENESIS", the first accepted action needs a seq above 0 and a prevHash of "GENESIS".
     */
    private var lastAckedSeq: Long = 0L
    private var lastActionHash: String = "GENESIS"
    /**
     * This is incremented before each use, so the first created challenge gets id 201, room id 301
     * and room code ROOM201.
     */
    private var challengeCounter: Long = 200L
    /**
     * The linked map keeps insertion order, so fetchNotifications returns rows in the order they
     * were added. Rows leave only through acknowledgeNotifications, and occurredAtEpochMs is fixed
     * when the instance is built.
     */
    private val fakeNotifications = linkedMapOf(
        1001L to MobileNotificationEvent(
            id = 1001L,
            eventType = "care.hungry",
            category = "care",
            severity = "warning",
            title = "Buddy is hungry",
            body = "Hunger is high. It is time to feed your Digimon.",
            action = "care",
            occurredAtEpochMs = System.currentTimeMillis()
        )
    )
    /**
     * Keyed by challenge id and read by fetchBattleChallenges and respondBattleChallenge.
     * Challenges made by createBattleChallenge are never added here. The decision deadline is five
     * minutes after construction.
     */
    private val fakeIncomingChallenges = mutableMapOf(
        1L to BattleChallengeSummary(
            challengeId = 1L,
            status = "pending",
            mode = "natural",
            note = "Offline test challenge",
            decisionDueAtEpochMs = System.currentTimeMillis() + 300_000L,
            resultJson = "{}",
            challengerId = 99L,
            challengerName = "Local Rival",
            challengedId = 1L,
            challengedName = "Offline Tamer",
            roomId = 10L,
            roomCode = "TEST123",
            roomStatus = "open",
            canRespond = true,
            isIncoming = true
        )
    )

    /**
     * Rejects the request only when a different, unexpired lease is stored. Re-acquiring with the
     * same preferredLeaseId refreshes that lease. A null preferredLeaseId while an unexpired lease
     * exists always throws, because the stored id is never null.
     */
    override suspend fun acquireLease(request: LeaseAcquireRequest): LeaseGrant {
        val now = System.currentTimeMillis()
        val existing = activeLease
        if (
            existing != null &&
            existing.expiresAtEpochMs > now &&
            existing.leaseId != request.preferredLeaseId
        ) {
            throw IllegalStateException("A different active lease already exists for this account")
        }

        // Keeps the preferred id or makes a random "lease-" id. The expiry is 30 * 60 * 1000 =
        // 1,800,000 ms after now, and the chain head is copied in so the client learns what is
        // already acked.
        val lease = LeaseGrant(
            accountId = request.accountId,
            leaseId = request.preferredLeaseId ?: "lease-${UUID.randomUUID()}",
            status = "ACTIVE",
            keyId = request.keyId,
            issuedAtEpochMs = now,
            expiresAtEpochMs = now + 30 * 60 * 1000L,
            serverTimeEpochMs = now,
            webLocked = false,
            serverAckedActionSeq = lastAckedSeq,
            serverActionHash = lastActionHash
        )
        activeLease = lease
        return lease
    }

    override suspend fun heartbeatLease(request: LeaseHeartbeatRequest): LeaseGrant {
        val now = System.currentTimeMillis()
        val current = activeLease
            ?: throw IllegalStateException("No active lease")

        // Both the lease id and the account id must match; a mismatch throws before any state
        // changes.
        if (current.leaseId != request.leaseId || current.accountId != request.accountId) {
            throw IllegalStateException("Lease mismatch")
        }

        // The grant is copied with status forced to ACTIVE, the expiry pushed 30 minutes past now
        // and the current chain head, so uploads acked since the last grant show up here.
        val updated = current.copy(
            status = "ACTIVE",
            expiresAtEpochMs = now + 30 * 60 * 1000L,
            serverTimeEpochMs = now,
            serverAckedActionSeq = lastAckedSeq,
            serverActionHash = lastActionHash
        )
        activeLease = updated
        return updated
    }

    /**
     * Does nothing when no lease is stored or the ids differ. No error is raised, so a repeat
     * release is harmless.
     */
    override suspend fun releaseLease(request: LeaseReleaseRequest) {
        val current = activeLease ?: return
        if (current.leaseId == request.leaseId && current.accountId == request.accountId) {
            // The grant is kept rather than cleared; setting the expiry to now is what lets a
            // later acquireLease with another id pass.
            activeLease = current.copy(
                status = "RELEASED",
                expiresAtEpochMs = System.currentTimeMillis(),
                serverTimeEpochMs = System.currentTimeMillis(),
                webLocked = false
            )
        }
    }

    override suspend fun fetchManifest(request: ManifestRequest): SyncManifest {
        val current = activeLease
            ?: throw IllegalStateException("No active lease")

        // The manifest is issued only for the stored lease's ids; the lease's status and expiry
        // are not checked here.
        if (current.leaseId != request.leaseId || current.accountId != request.accountId) {
            throw IllegalStateException("Lease mismatch")
        }

        // The single asset and the sprite both describe these two bytes, so their byteSize is 2
        // and they share one SHA-256.
        val canonicalBytes = "{}".encodeToByteArray()
        val asset = AssetDescriptor(
            id = "digimon-catalog-v1",
            relativePath = "digimon/catalog.json",
            sha256 = Hashing.sha256Hex(canonicalBytes),
            byteSize = canonicalBytes.size.toLong()
        )

        val snapshotId = "snapshot-local-dev-v1"
        // When the client already has this snapshot, the manifest is a delta: the asset and
        // content lists are empty and hasPayload is false.
        val snapshotMatches = request.sinceSnapshotId == snapshotId

        // The string signed is pipe-joined, for example
        // "fake-manifest-v1|acct|lease|snapshot-local-dev-v1|1". The last field is 0 for a delta
        // and 1 for a full manifest, so the two forms get different signatures.
        val toSign = listOf(
            "fake-manifest-v1",
            request.accountId,
            request.leaseId,
            snapshotId,
            if (snapshotMatches) "0" else "1"
        ).joinToString("|")

        // The key is the caller's auth token; a blank or whitespace-only token falls back to a
        // fixed key.
        val signature = Hashing.hmacSha256Hex(
            message = toSign.encodeToByteArray(),
            secret = request.authToken.ifBlank { "local-dev-token" }
        )

        // signatureMaterial carries the exact signed string so a verifier can recompute the HMAC.
        // The manifest expires one hour after signing. Profile, inventory and customizations are
        // sent even for a delta, and the content-pack counts stay at 2, 2, 1 and 1 while the delta
        // lists are empty. Each field reads the clock on its own, so timestamps may differ by a
        // few milliseconds.
        return SyncManifest(
            accountId = request.accountId,
            leaseId = request.leaseId,
            snapshotId = snapshotId,
            previousSnapshotId = request.sinceSnapshotId,
            signedAtEpochMs = System.currentTimeMillis(),
            expiresAtEpochMs = System.currentTimeMillis() + 60 * 60 * 1000L,
            signatureAlgo = "hmac-sha256-bearer-v1",
            signatureMaterial = toSign,
            signature = signature,
            assets = if (snapshotMatches) emptyList() else listOf(asset),
            removedPaths = emptyList(),
            customizations = ManifestCustomizations(
                sysanor = SysanorCustomization(
                    version = 1,
                    updatedAtEpochMs = System.currentTimeMillis(),
                    bodyBgHex = "#D4483A",
                    accentBgHex = "#545458",
                    buttonTopBgHex = "#545458",
                    buttonMiddleBgHex = "#545458",
                    buttonBottomBgHex = "#545458",
                    rawPayloadJson = "{}"
                ),
                tamer = TamerProfilePayload(
                    id = request.accountId,
                    displayName = "Offline Tamer",
                    trustTier = "Rookie",
                    level = 1,
                    xp = 0,
                    bits = 150,
                    updatedAtEpochMs = System.currentTimeMillis(),
                    loadedPartners = listOf(
                        TamerPartnerPayload(
                            id = 1,
                            speciesSlug = "koromon",
                            speciesName = "Koromon",
                            nickname = "Buddy",
                            stage = "IN_TRAINING",
                            hp = 100,
                            mp = 100,
                            energy = 100,
                            virus = 0,
                            discipline = 20,
                            happiness = 90,
                            hunger = 0
                        )
                    ),
                    rawPayloadJson = "{}"
                ),
                inventory = listOf(
                    InventoryItemPayload(
                        itemId = 1,
                        itemSlug = "meat",
                        name = "Meat",
                        category = "food",
                        itemType = "consumable",
                        quantity = 3,
                        stackMax = 99,
                        price = 50,
                        rawPayloadJson = "{}"
                    ),
                    InventoryItemPayload(
                        itemId = 2,
                        itemSlug = "bandage",
                        name = "Bandage",
                        category = "recovery",
                        itemType = "consumable",
                        quantity = 1,
                        stackMax = 99,
                        price = 120,
                        rawPayloadJson = "{}"
                    )
                )
            ),
            contentPack = ManifestContentPack(
                version = "fake-content-pack-v1",
                generatedAtEpochMs = System.currentTimeMillis(),
                hasPayload = !snapshotMatches,
                digimonCount = 2,
                attackSpecCount = 2,
                evolutionEdgeCount = 1,
                spriteAssetCount = 1,
                digimon = if (snapshotMatches) emptyList() else listOf(
                    DigimonSpecPayload("koromon", "Koromon", "In Training", "", "Data", 100, 100, 10, 10, 10, 10, "bubble-blow", "[{\"to_slug\":\"agumon\",\"to_stage\":\"Rookie\",\"criteria\":{\"age_hours\":{\"min\":4}}}]"),
                    DigimonSpecPayload("agumon", "Agumon", "Rookie", "", "Vaccine", 140, 120, 24, 18, 17, 16, "pepper-breath", "[]")
                ),
                attackSpecs = if (snapshotMatches) emptyList() else listOf(
                    AttackSpecPayload("koromon::bubble-blow", "bubble-blow", "koromon", "Bubble Blow", "Neutral", 12, 4, 95, "Any", true),
                    AttackSpecPayload("agumon::pepper-breath", "pepper-breath", "agumon", "Pepper Breath", "Fire", 34, 9, 92, "Rookie", true)
                ),
                evolutionEdges = if (snapshotMatches) emptyList() else listOf(
                    EvolutionEdgePayload(1L, "koromon", "agumon", "In Training", "Rookie", false, "{\"age_hours\":{\"min\":4}}", "AGEh>=4")
                ),
                spriteAssets = if (snapshotMatches) emptyList() else listOf(
                    SpriteAssetPayload(
                        id = "sprite_1",
                        digimonSlug = "koromon",
                        animationType = "idle",
                        relativePath = "digimon/catalog.json",
                        sha256 = Hashing.sha256Hex(canonicalBytes),
                        byteSize = canonicalBytes.size.toLong()
                    )
                )
            )
        )
    }

    /**
     * Actions are applied in seq order. Seqs at or below the acked head are skipped as replays.
     * Only hash linkage is checked, not seq gaps. Example: with head 5/H5, a batch of 5, 6 (prev
     * H5, hash H6) and 7 (prev H6) acks 7.
     */
    override suspend fun uploadActions(request: ActionUploadRequest): ActionUploadAck {
        request.actions.sortedBy { it.seq }.forEach { action ->
            if (action.seq <= lastAckedSeq) {
                // This leaves only the current lambda call, so it works as a continue for the
                // loop.
                return@forEach
            }

            // Throwing here stops the batch, but actions accepted earlier in the same batch stay
            // committed in the head fields.
            if (action.prevHash != lastActionHash) {
                throw IllegalStateException("Action chain mismatch at seq=${action.seq}")
            }

            lastAckedSeq = action.seq
            lastActionHash = action.actionHash
        }

        // Reports the head after the batch, so an empty or fully replayed batch simply echoes the
        // current head.
        return ActionUploadAck(
            leaseId = request.leaseId,
            ackedActionSeq = lastAckedSeq,
            serverActionHash = lastActionHash,
            serverTimeEpochMs = System.currentTimeMillis()
        )
    }

    override suspend fun fetchNotifications(
        accountId: String,
        authToken: String,
        limit: Int
    ): MobileNotificationInbox {
        // The limit is clamped to 1..100, so 0 or a negative limit still returns one row if any
        // exist. pendingCount counts only the returned rows.
        val rows = fakeNotifications.values.take(limit.coerceIn(1, 100))
        // Rows stay in the map after fetching; only acknowledgement removes them, so polling every
        // 900 seconds keeps returning them.
        return MobileNotificationInbox(
            notifications = rows,
            pendingCount = rows.size,
            pollAfterSeconds = 900L,
            serverTimeEpochMs = System.currentTimeMillis()
        )
    }

    override suspend fun acknowledgeNotifications(
        accountId: String,
        authToken: String,
        notificationIds: List<Long>
    ): MobileNotificationAck {
        // The removal happens inside mapNotNull, so a repeated id removes nothing the second time
        // and is dropped, and unknown ids are left out. distinct and the lazy sequence run to
        // completion through toList.
        val acknowledged = notificationIds
            .asSequence()
            .mapNotNull { id ->
                if (fakeNotifications.remove(id) != null) id else null
            }
            .distinct()
            .toList()
        return MobileNotificationAck(
            acknowledgedIds = acknowledged,
            serverTimeEpochMs = System.currentTimeMillis()
        )
    }

    override suspend fun fetchBattleChallenges(
        accountId: String,
        authToken: String
    ): BattleChallengeInbox {
        // Incoming challenges are sorted by id. The outgoing and recent lists are always empty.
        val incoming = fakeIncomingChallenges.values.sortedBy { it.challengeId }
        return BattleChallengeInbox(
            incoming = incoming,
            outgoing = emptyList(),
            recent = emptyList(),
            serverTimeEpochMs = System.currentTimeMillis()
        )
    }

    override suspend fun createBattleChallenge(
        accountId: String,
        authToken: String,
        challengedTamerId: Long,
        mode: String,
        note: String
    ): BattleChallengeSummary {
        // The challenge is built but not stored, so it never appears in fetchBattleChallenges and
        // cannot be responded to.
        challengeCounter += 1L
        return BattleChallengeSummary(
            challengeId = challengeCounter,
            status = "pending",
            mode = mode.trim().lowercase().ifBlank { "natural" },
            note = note.trim(),
            decisionDueAtEpochMs = System.currentTimeMillis() + 300_000L,
            resultJson = "{}",
            challengerId = 1L,
            challengerName = "Offline Tamer",
            challengedId = challengedTamerId.takeIf { it > 0L },
            challengedName = "Target Tamer",
            roomId = challengeCounter + 100L,
            roomCode = "ROOM$challengeCounter",
            roomStatus = "open",
            canRespond = false,
            isOutgoing = true
        )
    }

    override suspend fun respondBattleChallenge(
        accountId: String,
        authToken: String,
        challengeId: Long,
        decision: String
    ): BattleChallengeSummary {
        // Only ids from the incoming map are found; any other id, including a created challenge,
        // throws challenge_missing.
        val existing = fakeIncomingChallenges[challengeId]
            ?: throw IllegalStateException("challenge_missing")
        // Once answered, canRespond is false, so a second response throws challenge_not_pending.
        if (!existing.canRespond || existing.status != "pending") {
            throw IllegalStateException("challenge_not_pending")
        }
        // Only "accept", after trimming and lowercasing, accepts; every other decision, even an
        // empty one, declines.
        val nextStatus = if (decision.trim().lowercase() == "accept") "accepted" else "declined"
        // Accepting stamps acceptedAtEpochMs and declining stamps resolvedAtEpochMs; the other
        // timestamp keeps its earlier value.
        val updated = existing.copy(
            status = nextStatus,
            acceptedAtEpochMs = if (nextStatus == "accepted") System.currentTimeMillis() else existing.acceptedAtEpochMs,
            resolvedAtEpochMs = if (nextStatus == "declined") System.currentTimeMillis() else existing.resolvedAtEpochMs,
            canRespond = false
        )
        // Writing the result back makes later fetches show the new status and blocks another
        // response.
        fakeIncomingChallenges[challengeId] = updated
        return updated
    }
}
