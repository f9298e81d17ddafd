/*
 * Runs one background sync for the currently paired account through the shared AppContainer
 * objects. It ends with success and does nothing unless a pairing exists, its initial download is
 * complete and the account's device lease is ACTIVE. It first turns accrued VPET minutes into
 * tick.background journal entries. It then calls syncAll up to three times, stopping early once no
 * actions remain pending. Actions still pending after those passes lead to a retry, and so does a
 * thrown error until five attempts have been used.
 */
package com.sysanor.offline.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain

class SysanorSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val pairing = AppContainer.mobilePairingStore.current()
            ?: return Result.success()

        if (!pairing.initialDownloadComplete) {
            return Result.success()
        }

        val lease = AppContainer.database.deviceLeaseDao().byAccount(pairing.accountId)
        // A missing lease gives null here, which is not "ACTIVE", so that case also skips the
        // sync.
        if (lease?.status != "ACTIVE") {
            return Result.success()
        }

        return try {
            // Flush on-device VPET accruals before syncing.
            flushPendingVpetMinutes(pairing.accountId)

            var remainingActions = 0
            // For example, pending counts of 4, then 1, then 0 finish successfully on the third
            // pass.
            repeat(MAX_CONVERGENCE_PASSES) {
                val summary = AppContainer.assetSyncCoordinator.syncAll(
                    accountId = pairing.accountId,
                    authToken = pairing.authToken,
                )
                remainingActions = summary.pendingActions
                if (remainingActions == 0) return Result.success()
            }
            // Reached only after every pass left actions pending.
            if (remainingActions == 0) Result.success() else Result.retry()
        } catch (_: Throwable) {
            // runAttemptCount starts at 0, so at most five retries follow an error; success
            // afterwards stops further rescheduling.
            if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.success()
        }
    }

    /** Records accrued VPET minutes as tick.background journal entries of at most MAX_SERVER_TICK_MINUTES each. */
    private suspend fun flushPendingVpetMinutes(accountId: String) {
        // Passing zero elapsed minutes with flush set makes the returned count the minutes still
        // to journal.
        var pendingMinutes = AppContainer.vpetClockStore.accrueJournalMinutes(
            accountId = accountId,
            elapsedMinutes = 0L,
            flush = true,
        )
        if (pendingMinutes <= 0L) return
        val partnerEntity = AppContainer.database.partnerDao().current() ?: return
        val partner = partnerEntity.toDomain() ?: return
        while (pendingMinutes > 0L) {
            // For example, 3000 pending minutes produce entries of 1440, 1440 and 120.
            val chunk = pendingMinutes.coerceAtMost(MAX_SERVER_TICK_MINUTES)
            AppContainer.actionJournalRecorder.record(
                actionType = "tick.background",
                payload = mapOf(
                    "minutes" to chunk,
                    "partner_id" to partner.id,
                    "age_minutes" to partner.ageMinutes,
                    "waste_count" to partner.wasteCount,
                    "care_call_reason" to partner.careCallReason,
                    "lights_on" to partner.lightsOn,
                    "scheduled_sleep" to partner.scheduledSleep,
                ),
            )
            pendingMinutes -= chunk
        }
    }

    companion object {
        private const val MAX_RETRY_ATTEMPTS = 5
        private const val MAX_CONVERGENCE_PASSES = 3
        private const val MAX_SERVER_TICK_MINUTES = 1_440L
    }
}
