/*
 * Implements the sync client over JSON HTTP endpoints: each public suspend method builds a
 * JSONObject body or a query string, sends it through requestJson on the IO dispatcher, and maps
 * the reply into model objects. Parsing is lenient throughout. Missing fields take defaults,
 * several fields accept alternate key names, and array rows that lack their required identifiers
 * are dropped rather than failing the whole response. The three lease calls share parseLeaseGrant,
 * and the manifest reply branches into separate parsers for customizations and the content pack.
 * Uploaded actions are re-signed with an HMAC keyed by the caller's bearer token before they are
 * sent.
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
import com.sysanor.offline.sync.model.SignedAction
import com.sysanor.offline.sync.model.SpriteAssetPayload
import com.sysanor.offline.sync.model.SyncManifest
import com.sysanor.offline.sync.model.TamerPartnerPayload
import com.sysanor.offline.sync.model.TamerProfilePayload
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so one instance can serve concurrent calls. Every request carries the
 * auth token passed in with that call, and the lease and device ids where the endpoint needs them.
 */
class HttpSysanorSyncClient(
    baseUrl: String,
) : SysanorSyncClient {
    internal val baseUrl: String = baseUrl.trimEnd(*charArrayOf())

    /**
     * Sends the device and key identifiers in a POST and turns the reply into a LeaseGrant through
     * the same parser that heartbeatLease uses.
     */
    override suspend fun acquireLease(request: LeaseAcquireRequest): LeaseGrant {
        val body = JSONObject()
            .put("device_id", request.deviceId)
            .put("device_name", request.deviceId)
            .put("key_id", request.keyId)

        val response = requestJson(
            path = "/mobile-api/sysanor/lease/acquire",
            method = "POST",
            authToken = request.authToken,
            body = body,
        )

        // The request's account and key ids fill in for any the server omits or leaves blank, so
        // the returned grant always carries usable identifiers.
        return parseLeaseGrant(
            payload = response,
            fallbackAccountId = request.accountId,
            fallbackKeyId = request.keyId,
        )
    }

    /**
     * Renews an existing lease by id for this device and parses the reply exactly as acquireLease
     * does, keeping the caller's account id as the fallback.
     */
    override suspend fun heartbeatLease(request: LeaseHeartbeatRequest): LeaseGrant {
        val body = JSONObject()
            .put("lease_id", request.leaseId)
            .put("device_id", request.deviceId)

        val response = requestJson(
            path = "/mobile-api/sysanor/lease/heartbeat",
            method = "POST",
            authToken = request.authToken,
            body = body,
        )

        return parseLeaseGrant(
            payload = response,
            fallbackAccountId = request.accountId,
            fallbackKeyId = "",
        )
    }

    /**
     * The reply body is discarded; the call only waits for requestJson to return.
     */
    override suspend fun releaseLease(request: LeaseReleaseRequest) {
        val body = JSONObject()
            .put("lease_id", request.leaseId)
            .put("device_id", request.deviceId)

        requestJson(
            path = "/mobile-api/sysanor/lease/release",
            method = "POST",
            authToken = request.authToken,
            body = body,
        )
    }

    /**
     * Builds a URL-encoded query, performs a GET, and assembles a SyncManifest from the top-level
     * fields plus the nested assets, removed paths, customizations and content pack.
     */
    override suspend fun fetchManifest(request: ManifestRequest): SyncManifest {
        // Each key and value passes through encode, so ids containing reserved characters cannot
        // break the query. since_snapshot_id is always present, empty when the request has no
        // previous snapshot.
        val query = listOf(
            "lease_id" to request.leaseId,
            "device_id" to request.deviceId,
            "since_snapshot_id" to (request.sinceSnapshotId ?: ""),
        ).joinToString("&") { (key, value) ->
            "${key.encode()}=${value.encode()}"
        }

        val payload = requestJson(
            path = "/mobile-api/sysanor/sync/manifest?$query",
            method = "GET",
            authToken = request.authToken,
            body = null,
        )

        // A missing array or object yields an empty list or a default model, so a sparse manifest
        // still parses without throwing.
        val assets = payload.optJSONArray("assets")?.toAssetDescriptors().orEmpty()
        val removedPaths = payload.optJSONArray("removedPaths")?.toStringList().orEmpty()
        val customizations = parseCustomizations(payload.optJSONObject("customizations"))
        val contentPack = parseContentPack(payload.optJSONObject("content_pack"))

        // Manifest fields use camelCase keys except the signature algorithm and material. Without
        // server values, signedAt defaults to the current time and expiresAt to 30 minutes later
        // (30 × 60 × 1000 = 1,800,000 ms).
        return SyncManifest(
            accountId = payload.optString("accountId", request.accountId),
            leaseId = payload.optString("leaseId", request.leaseId),
            snapshotId = payload.optString("snapshotId"),
            previousSnapshotId = payload.optNonBlankString("previousSnapshotId"),
            signedAtEpochMs = payload.optLong("signedAtEpochMs", System.currentTimeMillis()),
            expiresAtEpochMs = payload.optLong(
                "expiresAtEpochMs",
                System.currentTimeMillis() + (30 * 60 * 1000L),
            ),
            signatureAlgo = payload.optNonBlankString("signature_algo"),
            signatureMaterial = payload.optNonBlankString("signature_material"),
            signature = payload.optString("signature"),
            assets = assets,
            removedPaths = removedPaths,
            customizations = customizations,
            contentPack = contentPack,
        )
    }

    /**
     * Serialises every queued action with the lease, device and token bound into its signature,
     * then posts the batch in one request.
     */
    override suspend fun uploadActions(request: ActionUploadRequest): ActionUploadAck {
        val actions = JSONArray()
        // Preserves the order of request.actions, so the server receives the sequence numbers in
        // the order the caller supplied them.
        request.actions.forEach { action ->
            actions.put(toJson(action, request.authToken, request.leaseId, request.deviceId))
        }

        val body = JSONObject()
            .put("lease_id", request.leaseId)
            .put("device_id", request.deviceId)
            .put("actions", actions)

        val response = requestJson(
            path = "/mobile-api/sysanor/sync/actions",
            method = "POST",
            authToken = request.authToken,
            body = body,
        )

        // If the server omits fields, the ack reports sequence 0, the hash "GENESIS" and the local
        // clock, and the request's lease id stands in for a missing one.
        return ActionUploadAck(
            leaseId = response.optString("lease_id", request.leaseId),
            ackedActionSeq = response.optLong("acked_action_seq", 0L),
            serverActionHash = response.optString("server_action_hash", "GENESIS"),
            serverTimeEpochMs = response.optLong("server_time_epoch_ms", System.currentTimeMillis()),
        )
    }

    /**
     * Fetches pending mobile notifications with a bounded page size and returns them with
     * server-supplied polling hints. accountId is accepted but not sent.
     */
    override suspend fun fetchNotifications(
        accountId: String,
        authToken: String,
        limit: Int,
    ): MobileNotificationInbox {
        // Keeps the page size in 1..100: a limit of 0 becomes 1 and 250 becomes 100.
        val safeLimit = limit.coerceIn(1, 100)
        val response = requestJson(
            path = "/mobile-api/sysanor/notifications?limit=$safeLimit",
            method = "GET",
            authToken = authToken,
            body = null,
        )

        // Negative pending counts are raised to 0, and the poll interval never drops below 900
        // seconds, so a server value of 60 still yields 900.
        return MobileNotificationInbox(
            notifications = response.optJSONArray("notifications")?.toMobileNotificationList().orEmpty(),
            pendingCount = response.optInt("pending_count", 0).coerceAtLeast(0),
            pollAfterSeconds = response.optLong("poll_after_seconds", 900L).coerceAtLeast(900L),
            serverTimeEpochMs = response.optLong("server_time_epoch_ms", System.currentTimeMillis()),
        )
    }

    /**
     * Acknowledges delivered notifications by id and returns the ids the server confirmed.
     */
    override suspend fun acknowledgeNotifications(
        accountId: String,
        authToken: String,
        notificationIds: List<Long>,
    ): MobileNotificationAck {
        // Drops non-positive ids, removes duplicates while keeping first-seen order, and caps the
        // batch at 100. For example, [5, 0, 5, -2, 7] becomes [5, 7].
        val cleanIds = notificationIds
            .asSequence()
            .filter { it > 0L }
            .distinct()
            .take(100)
            .toList()

        // When nothing valid remains, no request is made and a local ack stamped with the device
        // clock is returned.
        if (cleanIds.isEmpty()) {
            return MobileNotificationAck(
                serverTimeEpochMs = System.currentTimeMillis(),
            )
        }

        val body = JSONObject().put(
            "notification_ids",
            JSONArray().apply { cleanIds.forEach { put(it) } },
        )

        val response = requestJson(
            path = "/mobile-api/sysanor/notifications/ack",
            method = "POST",
            authToken = authToken,
            body = body,
        )

        // The confirmed ids go through toLongList, so they are also positive and deduplicated.
        return MobileNotificationAck(
            acknowledgedIds = response.optJSONArray("acknowledged_ids")?.toLongList().orEmpty(),
            serverTimeEpochMs = response.optLong("server_time_epoch_ms", System.currentTimeMillis()),
        )
    }

    /**
     * Fetches the incoming, outgoing and recent challenge lists in one GET. Each list is parsed
     * independently and is empty when its key is missing.
     */
    override suspend fun fetchBattleChallenges(
        accountId: String,
        authToken: String,
    ): BattleChallengeInbox {
        val response = requestJson(
            path = "/mobile-api/sysanor/battle/challenges",
            method = "GET",
            authToken = authToken,
            body = null,
        )

        return BattleChallengeInbox(
            incoming = response.optJSONArray("incoming")?.toBattleChallengeList().orEmpty(),
            outgoing = response.optJSONArray("outgoing")?.toBattleChallengeList().orEmpty(),
            recent = response.optJSONArray("recent")?.toBattleChallengeList().orEmpty(),
            serverTimeEpochMs = response.optLong("server_time_epoch_ms", System.currentTimeMillis()),
        )
    }

    /**
     * Creates a friend challenge against a tamer id and returns the server's summary of the new
     * challenge.
     */
    override suspend fun createBattleChallenge(
        accountId: String,
        authToken: String,
        challengedTamerId: Long,
        mode: String,
        note: String,
    ): BattleChallengeSummary {
        // Normalises the mode so that " PvP " is sent as "pvp" and a blank mode as "natural". The
        // note is trimmed but otherwise sent unchanged.
        val normalizedMode = mode.trim().lowercase().ifBlank { "natural" }

        val body = JSONObject()
            .put("challenged_tamer_id", challengedTamerId)
            .put("mode", normalizedMode)
            .put("note", note.trim())

        val response = requestJson(
            path = "/mobile-api/sysanor/battle/challenges/friend",
            method = "POST",
            authToken = authToken,
            body = body,
        )

        // Throws IllegalStateException("challenge_missing") when the reply has no challenge
        // object, or when that object lacks a positive challenge id and the summary parser returns
        // null.
        val challenge = response.optJSONObject("challenge")?.toBattleChallengeSummary()
        return challenge ?: throw IllegalStateException("challenge_missing")
    }

    override suspend fun respondBattleChallenge(
        accountId: String,
        authToken: String,
        challengeId: Long,
        decision: String,
    ): BattleChallengeSummary {
        // Normalises the decision the same way as the mode, and a blank decision is sent as
        // "decline". challengeId is placed in the path as a plain decimal number.
        val normalizedDecision = decision.trim().lowercase().ifBlank { "decline" }

        val response = requestJson(
            path = "/mobile-api/sysanor/battle/challenges/$challengeId/respond",
            method = "POST",
            authToken = authToken,
            body = JSONObject().put("decision", normalizedDecision),
        )

        val challenge = response.optJSONObject("challenge")?.toBattleChallengeSummary()
        return challenge ?: throw IllegalStateException("challenge_missing")
    }

    /**
     * Moves the blocking network work onto Dispatchers.IO so that callers on the main thread are
     * not blocked. It passes this client to executeRequest along with the path, method, token and
     * optional body; a null body is used for every GET.
     */
    private suspend fun requestJson(
        path: String,
        method: String,
        authToken: String,
        body: JSONObject?,
    ): JSONObject = withContext(Dispatchers.IO) {
        executeRequest(path, this@HttpSysanorSyncClient, method, authToken, body)
    }

    /**
     * Builds a LeaseGrant from a reply whose lease fields may be nested under "lease" or sit at
     * the top level, with the sync cursor taken from an optional "sync" object.
     */
    private fun parseLeaseGrant(
        payload: JSONObject,
        fallbackAccountId: String,
        fallbackKeyId: String,
    ): LeaseGrant {
        // When there is no "lease" object, the whole payload is treated as the lease, so both
        // reply shapes parse the same way.
        val leasePayload = payload.optJSONObject("lease") ?: payload
        val syncPayload = payload.optJSONObject("sync")
        val now = System.currentTimeMillis()
        // An ISO-8601 "acquired_at" string wins. If it is missing or unparsable, the numeric
        // epoch-millisecond field is used, and after that the current time.
        val issuedAtEpochMs =
            leasePayload.optString("acquired_at").toEpochMsOrNull()
                ?: leasePayload.optLong("issued_at_epoch_ms", now)
        // The expiry uses the same order: the "expires_at" ISO string, then the epoch field, then
        // 30 minutes after now.
        val expiresAtEpochMs =
            leasePayload.optString("expires_at").toEpochMsOrNull()
                ?: leasePayload.optLong("expires_at_epoch_ms", now + (30 * 60 * 1000L))

        // The ifBlank guard also covers a key that is present but empty or whitespace, which the
        // optString default alone would not replace. web_locked is read from the top level first,
        // then from the lease object, then defaults to false.
        return LeaseGrant(
            accountId = payload.optString("account_id", fallbackAccountId).ifBlank { fallbackAccountId },
            leaseId = leasePayload.optString("lease_id"),
            status = leasePayload.optString("status", "ACTIVE"),
            keyId = leasePayload.optString("key_id", fallbackKeyId).ifBlank { fallbackKeyId },
            issuedAtEpochMs = issuedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            serverTimeEpochMs = payload.optLong("server_time_epoch_ms", now),
            webLocked = payload.optBoolean(
                "web_locked",
                leasePayload.optBoolean("web_locked", false),
            ),
            serverAckedActionSeq = if (syncPayload != null && syncPayload.has("last_action_seq_acked")) {
                // The has() check keeps a missing cursor as null instead of collapsing it to 0, so
                // callers can tell "server never acked" apart from "acked up to 0".
                syncPayload.optLong("last_action_seq_acked")
            } else {
                null
            },
            serverActionHash = syncPayload?.optNonBlankString("last_action_hash"),
            serverSnapshotId = syncPayload?.optNonBlankString("last_snapshot_id"),
        )
    }

    /**
     * Converts manifest asset rows. Entries that are not JSON objects are skipped, and byteSize
     * defaults to 0.
     */
    private fun JSONArray.toAssetDescriptors(): List<AssetDescriptor> {
        val rows = mutableListOf<AssetDescriptor>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            rows += AssetDescriptor(
                id = row.optString(""),
                relativePath = row.optString("relativePath"),
                sha256 = row.optString("sha256"),
                byteSize = row.optLong("byteSize", 0L),
            )
        }
        return rows
    }

    /**
     * Keeps every entry in order; optString turns non-string elements into their text form.
     */
    private fun JSONArray.toStringList(): List<String> {
        val rows = mutableListOf<String>()
        for (index in 0 until length()) {
            rows += optString(index)
        }
        return rows
    }

    /**
     * Skips entries that are not objects and entries the summary parser rejects, so the list holds
     * only challenges with positive ids.
     */
    private fun JSONArray.toBattleChallengeList(): List<BattleChallengeSummary> {
        val rows = mutableListOf<BattleChallengeSummary>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            row.toBattleChallengeSummary()?.let { rows += it }
        }
        return rows
    }

    /**
     * Parses notification rows and trims and lower-cases the type, category and severity so they
     * compare consistently.
     */
    private fun JSONArray.toMobileNotificationList(): List<MobileNotificationEvent> {
        val rows = mutableListOf<MobileNotificationEvent>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val id = row.optLong("", 0L)
            val title = row.optString("title", "").trim()
            val body = row.optString("body", "").trim()
            // A row is dropped unless its id is positive and its title and body are non-blank
            // after trimming.
            if (id <= 0L || title.isBlank() || body.isBlank()) {
                continue
            }

            // The payload is stored as JSON text: an object or array is serialised, any other
            // value is taken as a string, and a blank or missing payload becomes "{}". Missing or
            // zero available and expiry times become null.
            rows += MobileNotificationEvent(
                id = id,
                eventType = row.optString("event_type", "app.event").trim().lowercase(),
                category = row.optString("category", "app").trim().lowercase(),
                severity = row.optString("severity", "info").trim().lowercase(),
                title = title,
                body = body,
                action = row.optNonBlankString("action"),
                payloadJson = row.optJSONObject("payload")?.toString()
                    ?: row.optJSONArray("payload")?.toString()
                    ?: row.optString("payload", "{}").ifBlank { "{}" },
                occurredAtEpochMs = row.optLong("occurred_at_epoch_ms", System.currentTimeMillis()),
                availableAtEpochMs = row.optLong("available_at_epoch_ms", 0L).takeIf { it > 0L },
                expiresAtEpochMs = row.optLong("expires_at_epoch_ms", 0L).takeIf { it > 0L },
            )
        }
        return rows
    }

    /**
     * Keeps only positive values and removes duplicates, so a server echo of [3, 3, 0] yields [3].
     */
    private fun JSONArray.toLongList(): List<Long> {
        val rows = mutableListOf<Long>()
        for (index in 0 until length()) {
            val value = optLong(index, 0L)
            if (value > 0L) {
                rows += value
            }
        }
        return rows.distinct()
    }

    /**
     * Returns null unless a positive challenge id is found under "challenge_id" or the fallback
     * field read when that key is missing. Status and mode are trimmed and lower-cased, and mode
     * defaults to "natural".
     */
    private fun JSONObject.toBattleChallengeSummary(): BattleChallengeSummary? {
        val challengeId = optLong("challenge_id", optLong("", 0L))
        if (challengeId <= 0L) {
            return null
        }

        val challenger = optJSONObject("challenger")
        val challenged = optJSONObject("challenged")
        val room = optJSONObject("room")
        val result = optJSONObject("result")
        // The result is kept as serialised JSON whether it is an object or an array, and "{}" is
        // used when it is missing.
        val resultPayload = result?.toString() ?: optJSONArray("result")?.toString() ?: "{}"

        // Names, the room code and the room status come from the nested challenger, challenged or
        // room object first, then from flat keys. Absent or zero timestamps and ids become null.
        return BattleChallengeSummary(
            challengeId = challengeId,
            status = optString("status", "").trim().lowercase(),
            mode = optString("mode", "natural").trim().lowercase(),
            note = optString("note", ""),
            decisionDueAtEpochMs = optLong("decision_due_at_epoch_ms", 0L).takeIf { it > 0L },
            acceptedAtEpochMs = optLong("accepted_at_epoch_ms", 0L).takeIf { it > 0L },
            resolvedAtEpochMs = optLong("resolved_at_epoch_ms", 0L).takeIf { it > 0L },
            challengerId = challenger?.optLong("", 0L)?.takeIf { it > 0L },
            challengerName = firstNonBlank(
                challenger?.optString("name"),
                optString("challenger_name"),
            ).orEmpty(),
            challengedId = challenged?.optLong("", 0L)?.takeIf { it > 0L },
            challengedName = firstNonBlank(
                challenged?.optString("name"),
                optString("challenged_name"),
            ).orEmpty(),
            roomId = room?.optLong("", 0L)?.takeIf { it > 0L },
            roomCode = firstNonBlank(room?.optString("room_code"), optString("room_code")).orEmpty(),
            roomStatus = firstNonBlank(room?.optString("status"), optString("room_status")).orEmpty(),
            canRespond = optBoolean("can_respond", false),
            isIncoming = optBoolean("is_incoming", false),
            isOutgoing = optBoolean("is_outgoing", false),
            resultJson = resultPayload,
        )
    }

    /**
     * Converts the tamer's loaded partners from a manifest customization into flat payload rows.
     * Nested personality, lifecycle plan and lifecycle event objects are flattened into string and
     * number fields.
     */
    private fun JSONArray.toTamerPartnerPayloadList(): List<TamerPartnerPayload> {
        val rows = mutableListOf<TamerPartnerPayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            // species_slug is preferred over slug, and a row with neither is skipped because the
            // slug is the only required field.
            val slug = firstNonBlank(row.optString("species_slug"), row.optString("slug")).orEmpty()
            if (slug.isBlank()) {
                continue
            }

            // Each nested object may be absent, and every field read from it then falls back to an
            // empty string, null or 0 through the safe calls and orEmpty.
            val personality = row.optJSONObject("personality")
            val favoriteActivities = personality?.optJSONArray("favorite_activities")
            val lifecyclePlan = row.optJSONObject("lifecycle_plan")
            val lifecycleTarget = lifecyclePlan?.optJSONObject("target")
            val lifecycleEvent = row.optJSONObject("lifecycle_event")
            val lifecycleEventFrom = lifecycleEvent?.optJSONObject("from")
            val lifecycleEventXp = lifecycleEvent?.optJSONObject("tamer_xp")

            // A positive epoch state time wins over the ISO string. The weight comes from
            // weight_grams, then weight. Level defaults to 1 and lights to on. The -1 defaults
            // make missing digivolution minutes null while keeping a real 0. Only the first
            // favourite activity is kept, and quirks default to "[]".
            rows += TamerPartnerPayload(
                id = row.optLong("", 0L).takeIf { it > 0L },
                stateUpdatedAtEpochMs = row.optLong("state_updated_at_epoch_ms", 0L).takeIf { it > 0L }
                    ?: row.optString("state_updated_at").toEpochMsOrNull(),
                speciesSlug = slug,
                speciesName = firstNonBlank(row.optString("species_name"), row.optString("name")).orEmpty(),
                nickname = row.optString("nickname", ""),
                stage = row.optString("stage", ""),
                hp = row.optInt("", 0),
                mp = row.optInt("", 0),
                hunger = row.optInt("hunger", 0),
                energy = row.optInt("energy", 0),
                virus = row.optInt("virus", 0),
                happiness = row.optInt("happiness", 0),
                discipline = row.optInt("discipline", 0),
                careMistakes = row.optInt("care_mistakes", 0),
                isAsleep = row.optBoolean("is_asleep", false),
                weightGrams = row.optInt("weight_grams", row.optInt("weight", 0)),
                bond = row.optInt("bond", 0),
                sick = row.optInt("sick", 0),
                level = row.optInt("level", 1),
                xp = row.optInt("", 0),
                offense = row.optInt("offense", 0),
                defense = row.optInt("defense", 0),
                speed = row.optInt("speed", 0),
                brains = row.optInt("brains", 0),
                battlesWon = row.optInt("battles_won", 0),
                battlesLost = row.optInt("battles_lost", 0),
                digivolutionClockMinutes = row.optLong("digivolution_clock", 0L),
                digivolutionRequiredMinutes = row.optLong("digivolution_required_minutes", -1L)
                    .takeIf { it >= 0L },
                minutesToDigivolution = row.optLong("minutes_to_digivolution", -1L)
                    .takeIf { it >= 0L },
                lifecyclePlanKey = lifecyclePlan?.optString("key", "")?.trim().orEmpty(),
                lifecyclePlanStatus = lifecyclePlan?.optString("status", "")?.trim().orEmpty(),
                lifecycleType = lifecyclePlan?.optString("type", "")?.trim().orEmpty(),
                lifecycleDueAtEpochMs = lifecyclePlan?.optLong("", 0L)?.takeIf { it > 0L },
                lifecycleTargetSpeciesSlug = lifecycleTarget?.optString("slug", "")?.trim().orEmpty(),
                lifecycleTargetName = lifecycleTarget?.optString("name", "")?.trim().orEmpty(),
                lifecycleEventKey = lifecycleEvent?.optString("key", "")?.trim().orEmpty(),
                lifecycleEventType = lifecycleEvent?.optString("type", "")?.trim().orEmpty(),
                lifecycleEventFromSpeciesSlug = lifecycleEventFrom?.optString("slug", "")?.trim().orEmpty(),
                lifecycleEventAtEpochMs = lifecycleEvent?.optString("queued_at", "")
                    ?.let { value -> value.toEpochMsOrNull() },
                lifecycleEventTamerXp = lifecycleEventXp?.optInt("awarded", 0) ?: 0,
                totalSteps = row.optLong("total_steps", 0L),
                stepProgress = row.optInt("step_progress", 0),
                adventureJson = row.optJSONObject("adventure")?.toString() ?: "{}",
                trainingSessions = row.optInt("training_sessions", 0),
                overfeedCount = row.optInt("overfeed_count", 0),
                techniqueCount = row.optInt("technique_count", 0),
                effort = row.optInt("effort", 0),
                trophies = row.optInt("trophies", 0),
                battle100Plus = row.optInt("battle_100_plus", 0),
                hasXAntibody = row.optBoolean("has_x_antibody", false),
                wasteCount = row.optInt("waste_count", 0),
                lightsOn = row.optBoolean("lights_on", true),
                scheduledSleep = row.optBoolean("scheduled_sleep", false),
                careCallReason = row.optString("care_call_reason", "").trim(),
                personalityKey = personality?.optString("key", "")?.trim().orEmpty(),
                personalityLabel = personality?.optString("label", "")?.trim().orEmpty(),
                personalityExpressionLabel = personality?.optString("expression_label", "")?.trim().orEmpty(),
                personalityCharacteristic = personality?.optString("characteristic", "")?.trim().orEmpty(),
                personalityVoiceLabel = personality?.optString("voice_label", "")?.trim().orEmpty(),
                personalityCatchphrase = personality?.optString("catchphrase", "")?.trim().orEmpty(),
                personalityCurrentPhrase = personality?.optString("current_phrase", "")?.trim().orEmpty(),
                personalityFavoriteActivity = favoriteActivities?.optString(0, "")?.trim().orEmpty(),
                personalityFavoriteFood = personality?.optString("favorite_food", "")?.trim().orEmpty(),
                personalityDislikedFood = personality?.optString("disliked_food", "")?.trim().orEmpty(),
                personalityPassiveLabel = personality?.optJSONObject("passive")?.optString("label", "")?.trim().orEmpty(),
                personalityPassiveDescription = personality?.optJSONObject("passive")?.optString("description", "")?.trim().orEmpty(),
                personalityFavoredStat = personality?.optJSONObject("growth")?.optString("favored_stat", "")?.trim().orEmpty(),
                personalityQuirksJson = personality?.optJSONArray("quirks")?.toString() ?: "[]",
            )
        }
        return rows
    }

    /**
     * Converts inventory rows, keeping the full row as raw JSON next to the parsed fields. A row
     * without slug or item_slug is skipped.
     */
    private fun JSONArray.toInventoryPayloadList(): List<InventoryItemPayload> {
        val rows = mutableListOf<InventoryItemPayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val slug = firstNonBlank(row.optString("slug"), row.optString("item_slug")).orEmpty()
            if (slug.isBlank()) {
                continue
            }

            // The quantity reads qty first and then quantity. The stack limit defaults to 99 when
            // the server sends none.
            rows += InventoryItemPayload(
                itemId = row.optLong("", 0L).takeIf { it > 0L },
                itemSlug = slug,
                name = firstNonBlank(row.optString("name"), row.optString("label")).orEmpty(),
                category = row.optString("category", ""),
                itemType = firstNonBlank(row.optString("item_type"), row.optString("type")).orEmpty(),
                quantity = row.optInt("qty", row.optInt("quantity", 0)),
                stackMax = row.optInt("stack_max", 99),
                price = row.optInt("price", 0),
                spriteRelativePath = row.optString("sprite_path", ""),
                spriteSha256 = row.optString("sprite_sha256", ""),
                rawPayloadJson = row.toString(),
            )
        }
        return rows
    }

    /**
     * A missing customizations object yields the model's defaults. Inside it, the sysanor and
     * tamer parts may each be null while inventory is still parsed.
     */
    private fun parseCustomizations(payload: JSONObject?): ManifestCustomizations {
        if (payload == null) {
            return ManifestCustomizations()
        }

        return ManifestCustomizations(
            sysanor = parseSysanorCustomization(payload.optJSONObject("sysanor")),
            tamer = parseTamerCustomization(payload.optJSONObject("tamer")),
            inventory = payload.optJSONArray("inventory")?.toInventoryPayloadList().orEmpty(),
        )
    }

    /**
     * A missing content pack yields the default model. Otherwise the pack's version, generation
     * time, counts and the four spec arrays are parsed, each array independently.
     */
    private fun parseContentPack(payload: JSONObject?): ManifestContentPack {
        if (payload == null) {
            return ManifestContentPack()
        }

        val counts = payload.optJSONObject("counts")
        // The flat *_count keys are read only when there is no "counts" object. If "counts" exists
        // but lacks a key, that count is 0 rather than the flat value.
        return ManifestContentPack(
            version = payload.optString("version", ""),
            generatedAtEpochMs = payload.optString("generated_at").toEpochMsOrNull(),
            hasPayload = payload.optBoolean("has_payload", false),
            digimonCount = counts?.optInt("digimon", 0)
                ?: payload.optInt("digimon_count", 0),
            attackSpecCount = counts?.optInt("attack_specs", 0)
                ?: payload.optInt("attack_spec_count", 0),
            evolutionEdgeCount = counts?.optInt("evolution_edges", 0)
                ?: payload.optInt("evolution_edge_count", 0),
            spriteAssetCount = counts?.optInt("sprite_assets", 0)
                ?: payload.optInt("sprite_asset_count", 0),
            digimon = payload.optJSONArray("digimon")?.toDigimonSpecPayloadList().orEmpty(),
            attackSpecs = payload.optJSONArray("attack_specs")?.toAttackSpecPayloadList().orEmpty(),
            evolutionEdges = payload.optJSONArray("evolution_edges")?.toEvolutionEdgePayloadList().orEmpty(),
            spriteAssets = payload.optJSONArray("sprite_assets")?.toSpriteAssetPayloadList().orEmpty(),
        )
    }

    /**
     * Parses species specs with lower-cased slugs, skipping rows that have neither slug nor
     * species_slug. The name falls back to the slug.
     */
    private fun JSONArray.toDigimonSpecPayloadList(): List<DigimonSpecPayload> {
        val rows = mutableListOf<DigimonSpecPayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val slug = firstNonBlank(row.optString("slug"), row.optString("species_slug")).orEmpty().lowercase()
            if (slug.isBlank()) {
                continue
            }

            val baseStats = row.optJSONObject("base_stats")
            // When base_stats exists, a stat missing from it falls back to the flat base_* key and
            // then to the default (100 for HP and MP, 10 for the others). Without base_stats, only
            // the flat key and the default apply. Evolution targets are kept as JSON text, either
            // an array or an object, defaulting to "[]".
            rows += DigimonSpecPayload(
                slug = slug,
                name = row.optString("name", slug),
                stage = row.optString("stage", ""),
                family = row.optString("family", ""),
                type = row.optString("type", ""),
                baseHp = baseStats?.optInt("", row.optInt("base_hp", 100)) ?: row.optInt("base_hp", 100),
                baseMp = baseStats?.optInt("", row.optInt("base_mp", 100)) ?: row.optInt("base_mp", 100),
                baseOffense = baseStats?.optInt("offense", row.optInt("base_offense", 10))
                    ?: row.optInt("base_offense", 10),
                baseDefense = baseStats?.optInt("defense", row.optInt("base_defense", 10))
                    ?: row.optInt("base_defense", 10),
                baseSpeed = baseStats?.optInt("speed", row.optInt("base_speed", 10))
                    ?: row.optInt("base_speed", 10),
                baseBrains = baseStats?.optInt("brains", row.optInt("base_brains", 10))
                    ?: row.optInt("base_brains", 10),
                signatureAttackSlug = firstNonBlank(
                    row.optString("signature_attack_slug"),
                    row.optString("signature_technique_slug"),
                ).orEmpty(),
                evolutionTargetsJson = row.optJSONArray("evolution_targets")?.toString()
                    ?: row.optJSONObject("evolution_targets")?.toString()
                    ?: "[]",
            )
        }
        return rows
    }

    /**
     * Parses attack specs, requiring both an attack slug and an owner slug. Each slug is read from
     * its primary key or an alternate and then lower-cased.
     */
    private fun JSONArray.toAttackSpecPayloadList(): List<AttackSpecPayload> {
        val rows = mutableListOf<AttackSpecPayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val attackSlug = firstNonBlank(row.optString("attack_slug"), row.optString("slug")).orEmpty().lowercase()
            val ownerSlug = firstNonBlank(row.optString("owner_slug"), row.optString("species_slug"))
                .orEmpty()
                .lowercase()
            if (attackSlug.isBlank() || ownerSlug.isBlank()) {
                continue
            }

            // When the row's own id is blank, the id is composed from the slugs; owner "alpha" and
            // attack "beta" give "alpha::beta".
            val id = firstNonBlank(row.optString(""), "$ownerSlug::$attackSlug").orEmpty()
            rows += AttackSpecPayload(
                id = id,
                attackSlug = attackSlug,
                ownerSlug = ownerSlug,
                name = row.optString("name", attackSlug),
                element = row.optString("element", "Neutral"),
                power = row.optInt("power", 0),
                mpCost = row.optInt("mp_cost", row.optInt("mpCost", 0)),
                accuracy = row.optInt("accuracy", 100),
                usableStage = row.optString("usable_stage", "Any"),
                canLearn = row.optBoolean("can_learn", true),
            )
        }
        return rows
    }

    /**
     * Parses evolution edges, keeping a row only when it has a positive id and non-blank from and
     * to slugs, which are trimmed and lower-cased.
     */
    private fun JSONArray.toEvolutionEdgePayloadList(): List<EvolutionEdgePayload> {
        val rows = mutableListOf<EvolutionEdgePayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val id = row.optLong("", 0L)
            val fromSlug = row.optString("from_slug", "").trim().lowercase()
            val toSlug = row.optString("to_slug", "").trim().lowercase()
            if (id <= 0L || fromSlug.isBlank() || toSlug.isBlank()) {
                continue
            }

            rows += EvolutionEdgePayload(
                id = id,
                fromSlug = fromSlug,
                toSlug = toSlug,
                fromStage = row.optString("from_stage", ""),
                toStage = row.optString("to_stage", ""),
                requiresXAntibody = row.optBoolean("requires_x_antibody", false),
                criteriaJson = row.optJSONObject("criteria")?.toString()
                    ?: row.optString("criteria", "{}"),
                criteriaSummary = row.optString("criteria_summary", ""),
            )
        }
        return rows
    }

    /**
     * Parses sprite frames, skipping any row that lacks an id, a species slug or a relative path
     * after trimming.
     */
    private fun JSONArray.toSpriteAssetPayloadList(): List<SpriteAssetPayload> {
        val rows = mutableListOf<SpriteAssetPayload>()
        for (index in 0 until length()) {
            val row = optJSONObject(index) ?: continue
            val id = firstNonBlank(row.optString("")).orEmpty()
            val slug = row.optString("digimon_slug", "").trim().lowercase()
            val relativePath = row.optString("relative_path", "").trim()
            if (id.isBlank() || slug.isBlank() || relativePath.isBlank()) {
                continue
            }

            // The frame index is raised to at least 0, and the duration is clamped to 50..5000 ms,
            // so 20 becomes 50 and 9000 becomes 5000. The size is read from byte_size, then
            // byteSize.
            rows += SpriteAssetPayload(
                id = id,
                digimonSlug = slug,
                animationType = row.optString("animation_type", "idle"),
                frameKey = row.optString("frame_key", ""),
                frameIndex = row.optInt("frame_index", 0).coerceAtLeast(0),
                durationMs = row.optLong("duration_ms", 350L).coerceIn(50L, 5_000L),
                isLooping = row.optBoolean("is_looping", true),
                isSilhouette = row.optBoolean("is_silhouette", false),
                relativePath = relativePath,
                sha256 = row.optString("sha256", ""),
                byteSize = row.optLong("byte_size", row.optLong("byteSize", 0L)),
            )
        }
        return rows
    }

    /**
     * Returns null when the manifest has no sysanor object. Otherwise it extracts five colour
     * strings and keeps the whole object as raw JSON.
     */
    private fun parseSysanorCustomization(sysanor: JSONObject?): SysanorCustomization? {
        if (sysanor == null) {
            return null
        }

        val theme = sysanor.optJSONObject("theme")
        val colors = sysanor.optJSONObject("colors")

        // Flat keys under "theme" win over nested lookups under "colors". A colour found in
        // neither place becomes an empty string.
        return SysanorCustomization(
            version = sysanor.optInt("version", 1),
            updatedAtEpochMs = sysanor.optString("updated_at").toEpochMsOrNull(),
            bodyBgHex = firstNonBlank(
                theme?.optString("body"),
                colors?.optPathString("body.bg"),
            ).orEmpty(),
            accentBgHex = firstNonBlank(
                theme?.optString("accent"),
                colors?.optPathString("accent.bg"),
            ).orEmpty(),
            buttonTopBgHex = firstNonBlank(
                theme?.optString("buttons_top"),
                colors?.optPathString("buttons.top.bg"),
            ).orEmpty(),
            buttonMiddleBgHex = firstNonBlank(
                theme?.optString("buttons_middle"),
                colors?.optPathString("buttons.middle.bg"),
            ).orEmpty(),
            buttonBottomBgHex = firstNonBlank(
                theme?.optString("buttons_bottom"),
                colors?.optPathString("buttons.bottom.bg"),
            ).orEmpty(),
            rawPayloadJson = sysanor.toString(),
        )
    }
    /**
     * Returns null when the tamer object is missing or yields no account id. Otherwise it builds
     * the profile together with its parsed partners.
     */
    private fun parseTamerCustomization(tamer: JSONObject?): TamerProfilePayload? {
        if (tamer == null) {
            return null
        }

        // The account id is required: firstNonBlank tries a first key and then account_id, and a
        // profile without either is discarded.
        val accountId = firstNonBlank(tamer.optString(""), tamer.optString("account_id")).orEmpty()
        if (accountId.isBlank()) {
            return null
        }

        val loadedPartners = tamer.optJSONArray("loaded_partners")
            ?.toTamerPartnerPayloadList()
            .orEmpty()

        // The display name is taken from display_name, then name, then a path lookup under the
        // user object. The trust tier falls back to status, and the level defaults to 1.
        return TamerProfilePayload(
            id = accountId,
            displayName = firstNonBlank(
                tamer.optString("display_name"),
                tamer.optString("name"),
                tamer.optPathString("user.name"),
            ).orEmpty(),
            trustTier = firstNonBlank(tamer.optString("trust_tier"), tamer.optString("status")).orEmpty(),
            level = tamer.optInt("level", 1),
            xp = tamer.optInt("", 0),
            bits = tamer.optInt("bits", 0),
            updatedAtEpochMs = tamer.optString("updated_at").toEpochMsOrNull(),
            loadedPartners = loadedPartners,
            rawPayloadJson = tamer.toString(),
        )
    }

    /**
     * Produces the wire form of one action. Every field except the signature is copied from the
     * action, and the algorithm label is set to the bearer-bound one.
     */
    private fun toJson(action: SignedAction, authToken: String, leaseId: String, deviceId: String): JSONObject {
        val boundSignature = computeBearerBoundActionSignature(
            leaseId = leaseId,
            deviceId = deviceId,
            seq = action.seq,
            occurredAtEpochMs = action.occurredAtEpochMs,
            actionHash = action.actionHash,
            authToken = authToken,
        )

        // Without a bearer token the action keeps its original signature.
        return JSONObject()
            .put("seq", action.seq)
            .put("action_type", action.actionType)
            .put("canonical_payload", action.canonicalPayload)
            .put("occurred_at_epoch_ms", action.occurredAtEpochMs)
            .put("prev_hash", action.prevHash)
            .put("action_hash", action.actionHash)
            .put("signature_algo", BEARER_ACTION_SIGNATURE_ALGO)
            .put("signature", boundSignature.ifBlank { action.signature })
    }

    // HMAC-SHA256 over the pipe-joined action fields, keyed with the bearer token.
    private fun computeBearerBoundActionSignature(
        leaseId: String,
        deviceId: String,
        seq: Long,
        occurredAtEpochMs: Long,
        actionHash: String,
        authToken: String,
    ): String {
        // Fields are joined in a fixed order with "|". The lease and device ids are trimmed and
        // the hash is trimmed and lower-cased, so the signature does not change with whitespace or
        // hex case. The server must rebuild the same string to verify it.
        val material = listOf(
            "",
            leaseId.trim(),
            deviceId.trim(),
            seq.toString(),
            occurredAtEpochMs.toString(),
            actionHash.trim().lowercase(),
        ).joinToString("|")

        // With a blank token no HMAC is computed, and the empty result makes toJson fall back to
        // the action's stored signature.
        val normalizedToken = authToken.trim()
        if (normalizedToken.isBlank()) {
            return ""
        }

        return Hashing.hmacSha256Hex(material.encodeToByteArray(), normalizedToken)
    }

    /**
     * Uses form URL encoding in UTF-8, so spaces become "+" and reserved characters are
     * percent-escaped.
     */
    private fun String.encode(): String {
        return URLEncoder.encode(this, Charsets.UTF_8.name())
    }

    /**
     * Parses an ISO-8601 instant such as one ending in "Z". Blank input and anything Instant.parse
     * rejects both return null instead of throwing, which lets callers fall through to their next
     * source.
     */
    private fun String.toEpochMsOrNull(): Long? {
        val normalized = trim()
        if (normalized.isEmpty()) {
            return null
        }

        return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
    }

    /**
     * Walks nested objects one segment at a time from the split path. A missing key or a
     * non-object in the middle returns null. A final value that is not a String, or is blank after
     * trimming, also returns null.
     */
    private fun JSONObject.optPathString(path: String): String? {
        var cursor: Any = this
        path.split(*charArrayOf()).forEach { segment ->
            cursor = (cursor as? JSONObject)?.opt(segment) ?: return null
        }

        return (cursor as? String)?.trim().orEmpty().ifBlank { null }
    }

    /**
     * Treats a JSON null as absent rather than as the text "null". Non-string values are
     * stringified, so 42 becomes "42", and whitespace-only values become null.
     */
    private fun JSONObject.optNonBlankString(key: String): String? {
        val raw = opt(key)
        if (raw == null || raw == JSONObject.NULL) {
            return null
        }
        return raw.toString().trim().ifBlank { null }
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed, so (null, " ",
     * " x ") gives "x". It returns null when every argument is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        for (value in values) {
            val normalized = value?.trim().orEmpty()
            if (normalized.isNotEmpty()) {
                return normalized
            }
        }
        return null
    }
    companion object {
        private const val DEFAULT_ACCENT_BG = ""
        private const val DEFAULT_BODY_BG = ""
        private const val DEFAULT_BUTTON_BG = ""
        /**
         * Sent as signature_algo on every uploaded action, including those whose signature fell
         * back to the stored one.
         */
        private const val BEARER_ACTION_SIGNATURE_ALGO = "hmac-sha256-bearer-v1"
    }
}
