/*
 * Declares the suspend network calls used by offline sync: lease acquire, heartbeat and release,
 * action uploads, manifest fetches, and notification and battle-challenge exchanges. Lease, upload
 * and manifest calls take request objects, while the inbox and challenge calls take an account id
 * and auth token directly.
 */
package com.sysanor.offline.sync

import com.sysanor.offline.sync.model.ActionUploadAck
import com.sysanor.offline.sync.model.ActionUploadRequest
import com.sysanor.offline.sync.model.BattleChallengeInbox
import com.sysanor.offline.sync.model.BattleChallengeSummary
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.LeaseGrant
import com.sysanor.offline.sync.model.LeaseHeartbeatRequest
import com.sysanor.offline.sync.model.LeaseReleaseRequest
import com.sysanor.offline.sync.model.ManifestRequest
import com.sysanor.offline.sync.model.MobileNotificationAck
import com.sysanor.offline.sync.model.MobileNotificationInbox
import com.sysanor.offline.sync.model.SyncManifest
import org.json.JSONException

interface SysanorSyncClient {
    suspend fun acquireLease(request: LeaseAcquireRequest): LeaseGrant

    suspend fun uploadActions(request: ActionUploadRequest): ActionUploadAck

    suspend fun heartbeatLease(request: LeaseHeartbeatRequest): LeaseGrant

    suspend fun releaseLease(request: LeaseReleaseRequest)

    suspend fun fetchManifest(request: ManifestRequest): SyncManifest

    /**
     * The limit is 50 when a caller omits it.
     */
    suspend fun fetchNotifications(
        accountId: String,
        authToken: String,
        limit: Int = 50
    ): MobileNotificationInbox

    /**
     * The annotation declares JSONException for Java callers, since Kotlin does not force callers
     * to handle it.
     */
    @Throws(JSONException::class)
    suspend fun acknowledgeNotifications(
        accountId: String,
        authToken: String,
        notificationIds: List<Long>
    ): MobileNotificationAck

    suspend fun fetchBattleChallenges(
        accountId: String,
        authToken: String
    ): BattleChallengeInbox

    /**
     * The mode defaults to "natural" and the note to an empty string.
     */
    @Throws(JSONException::class)
    suspend fun createBattleChallenge(
        accountId: String,
        authToken: String,
        challengedTamerId: Long,
        mode: String = "natural",
        note: String = ""
    ): BattleChallengeSummary

    /**
     * The decision is a plain string, and this interface does not restrict its values.
     */
    @Throws(JSONException::class)
    suspend fun respondBattleChallenge(
        accountId: String,
        authToken: String,
        challengeId: Long,
        decision: String
    ): BattleChallengeSummary
}
