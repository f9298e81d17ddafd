/*
 * Polls the server inbox for the paired account, posts the events as notifications and
 * acknowledges only the ids that notifyServerEvents returns.
 */
package com.sysanor.offline.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.notifications.SysanorNotificationCenter

class ServerAlertsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val credentials = AppContainer.mobilePairingStore.current() ?: return Result.success()
        // Nothing is fetched until the pairing reports its initial download complete.
        if (!credentials.initialDownloadComplete) return Result.success()
        // Any failure in fetching, posting or acknowledging is swallowed and the worker still
        // returns success, so WorkManager never retries this run; the next periodic or one-shot
        // run tries again.
        runCatching {
            val client = AppContainer.syncClient
            val inbox = client.fetchNotifications(
                accountId = credentials.accountId,
                authToken = credentials.authToken,
            )
            val acknowledgedIds = SysanorNotificationCenter.notifyServerEvents(
                context = applicationContext,
                events = inbox.notifications,
            )
            if (acknowledgedIds.isNotEmpty()) {
                AppContainer.syncClient.acknowledgeNotifications(
                    accountId = credentials.accountId,
                    authToken = credentials.authToken,
                    notificationIds = acknowledgedIds.toList(),
                )
            }
        }
        return Result.success()
    }
}
