/*
 * Runs the app's start-up work once per process: it initializes AppContainer, creates notification
 * channels and asks WorkScheduler for three background jobs, in that order, then reads the current
 * partner on an IO coroutine and hands it to VpetAlarmScheduler. It also gives WorkManager a
 * default Configuration, built fresh on each read.
 */
package com.sysanor.offline

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.notifications.SysanorNotificationCenter
import com.sysanor.offline.notifications.VpetAlarmScheduler
import com.sysanor.offline.work.WorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SysanorApp : Application(), Configuration.Provider {
    // WorkManager starts itself on its first use with this configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Each step has its own runCatching, so a failure is only logged and the later steps still
        // run.
        runCatching {
            AppContainer.initialize(this)
        }.onFailure {
            Log.e("SysanorApp", "AppContainer init failed", it)
        }
        runCatching {
            SysanorNotificationCenter.ensureChannels(this)
        }.onFailure {
            Log.e("SysanorApp", "Notification channel init failed", it)
        }
        runCatching {
            WorkScheduler.scheduleNeedsTick(this)
        }.onFailure {
            Log.e("SysanorApp", "Needs worker schedule failed", it)
        }
        runCatching {
            WorkScheduler.scheduleServerAlerts(this)
        }.onFailure {
            Log.e("SysanorApp", "Server worker schedule failed", it)
        }
        runCatching {
            WorkScheduler.scheduleSysanorSync(this)
        }.onFailure {
            Log.e("SysanorApp", "Sync worker schedule failed", it)
        }
        // Re-arm the VPet alarm for the stored partner after process start
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Exceptions from the database read or the scheduling are caught here, off the main
            // thread, so they cannot crash start-up.
            runCatching {
                val partner = AppContainer.database.partnerDao().current()?.toDomain()
                // With no stored partner, no alarm is scheduled.
                if (partner != null) {
                    VpetAlarmScheduler.schedule(
                        context = this@SysanorApp,
                        state = partner,
                    )
                }
            }.onFailure {
                Log.e("SysanorApp", "VPet alarm recovery failed", it)
            }
        }
    }
}
