/*
 * Calls `SysanorApp.onCreate` again on the application Robolectric already started. It then checks
 * that the container holds this app, that the calls notification channel exists, that three named
 * unique works are enqueued as periodic, and that an alarm is armed for partner 7.
 */
package com.sysanor.offline.app

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sysanor.offline.SysanorApp
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toEntity
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.notifications.VpetAlarmReceiver
import com.sysanor.offline.notifications.VpetAlarmScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SysanorAppTest {
    @Test
    fun startBuildsContainerChannelsPeriodicWorksAndRearmsAlarms() {
        val app = ApplicationProvider.getApplicationContext<SysanorApp>()
        // The stored partner is written without the repository, and its alarms are cleared, so only
        // the start can arm them.
        runBlocking { AppContainer.database.partnerDao().replaceCurrent(PartnerState(id = 7L).toEntity()) }
        // Clearing alarms before the start ensures that any alarm for partner 7 found afterwards
        // came from `onCreate`.
        VpetAlarmScheduler.cancel(app)

        app.onCreate()

        assertEquals(app, AppContainer.applicationContext())
        // The channel is looked up by its id string, which must match the id the app creates.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("sysanor_vpet_calls_v2"))
        val workManager = WorkManager.getInstance(app)
        // `single()` fails if a name has no work or more than one, so a duplicate enqueue under
        // the same name would also fail.
        listOf("needs_tick_work", "server_alerts_work", "sysanor_sync_work").forEach { name ->
            val work = workManager.getWorkInfosForUniqueWork(name).get().single()
            assertEquals(name, WorkInfo.State.ENQUEUED, work.state)
            // A non-null `periodicityInfo` marks the work as periodic rather than one-time.
            assertTrue(name, work.periodicityInfo != null)
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        fun armedFor7() = alarms.scheduledAlarms.any {
            // The default of 0 keeps alarms without a partner id extra from matching.
            shadowOf(it.operation).savedIntent.getLongExtra(VpetAlarmReceiver.EXTRA_PARTNER_ID, 0L) == 7L
        }
        fun armedFor7Soon(): Boolean {
            // Arming can land after `onCreate` returns, so this polls every 20 ms for up to 5 s
            // and then checks one last time.
            val deadline = System.currentTimeMillis() + 5_000
            while (!armedFor7() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            return armedFor7()
        }
        // The host's own start of this app re-arms at the same time, with the partner it read before
        // partner 7 was stored, and may cancel partner 7's alarms after this start armed them: one
        // more start arms them again.
        assertTrue(armedFor7Soon() || run { app.onCreate(); armedFor7Soon() })
    }
}
