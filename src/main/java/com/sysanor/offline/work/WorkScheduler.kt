/*
 * Registers the app's background jobs with WorkManager under fixed unique names, so calling a
 * scheduler again updates or replaces its job instead of adding a duplicate. Each periodic job
 * runs every 15 minutes, the shortest period WorkManager allows. The alerts and sync schedulers
 * also enqueue a one-shot run, which starts as soon as the network allows. The needs tick has no
 * network constraint, while the alerts and sync jobs require a connected network.
 */
package com.sysanor.offline.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WorkScheduler {
    private const val NEEDS_TICK_WORK = "needs_tick_work"
    private const val SYSANOR_SYNC_WORK = "sysanor_sync_work"
    private const val SYSANOR_SYNC_NOW_WORK = "sysanor_sync_now_work"
    private const val SERVER_ALERTS_WORK = "server_alerts_work"
    private const val SERVER_ALERTS_NOW_WORK = "server_alerts_now_work"

    fun scheduleNeedsTick(context: Context) {
        val request = PeriodicWorkRequestBuilder<NeedsTickWorker>(15, TimeUnit.MINUTES).build()
        // UPDATE keeps an already enqueued periodic job and its timing, changing only its request.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            NEEDS_TICK_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun scheduleServerAlerts(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<ServerAlertsWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SERVER_ALERTS_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        scheduleServerAlertsNow(context)
    }

    fun scheduleServerAlertsNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<ServerAlertsWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE cancels a pending or running one-shot alerts poll and starts this one in its
        // place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SERVER_ALERTS_NOW_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun scheduleSysanorSync(context: Context) {
        val request = PeriodicWorkRequestBuilder<SysanorSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(connectedConstraints())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SYSANOR_SYNC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        scheduleSysanorSyncNow(context)
    }

    fun scheduleSysanorSyncNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<SysanorSyncWorker>()
            .setConstraints(connectedConstraints())
            .build()
        // APPEND_OR_REPLACE chains this run after any unfinished one-shot sync rather than
        // cancelling it. It starts fresh if the earlier run failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYSANOR_SYNC_NOW_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    private fun connectedConstraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
}
