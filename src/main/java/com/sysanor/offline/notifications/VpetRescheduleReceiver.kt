/*
 * Rebuilds the partner's lifecycle alarms and the periodic background work when a broadcast
 * arrives, on an IO coroutine kept alive by goAsync. The app container is set up first so the
 * database is available in this process. Alarms are scheduled only if a current partner exists,
 * while the three work schedules are always requested.
 */
package com.sysanor.offline.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.work.WorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VpetRescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = context.applicationContext
                AppContainer.initialize(app)
                AppContainer.database.partnerDao().current()?.toDomain()?.let { partner ->
                    VpetAlarmScheduler.schedule(app, partner)
                }
                WorkScheduler.scheduleNeedsTick(app)
                WorkScheduler.scheduleServerAlerts(app)
                WorkScheduler.scheduleSysanorSync(app)
            } finally {
                // Calling finish in finally releases the broadcast even if setup or scheduling
                // throws.
                pendingResult.finish()
            }
        }
    }
}
