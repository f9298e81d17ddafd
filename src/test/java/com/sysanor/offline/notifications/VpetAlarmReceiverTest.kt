/*
 * Runs VpetAlarmReceiver from end to end under Robolectric. Saving a PartnerState through
 * AppContainer.partnerRepository schedules that partner's alarms. The test fires the one whose
 * action names a VpetAlarmType through the shadow AlarmManager, waits for the posted notification,
 * then reads the partner back from the database. The notification can appear after the fire call
 * returns, so await polls while idling the main looper instead of asserting at once. The last test
 * checks that a time zone change arms the alarms and the unique background work again.
 */
package com.sysanor.offline.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sysanor.offline.R
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.data.repo.toEntity
import com.sysanor.offline.domain.CareCallReason
import com.sysanor.offline.domain.VpetAlarmType
import com.sysanor.offline.domain.model.GrowthStage
import com.sysanor.offline.domain.model.PartnerState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpetAlarmReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are getters rather than stored fields, so each use looks up the shadow of the current
     * system service.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Installs a test WorkManager, which the last test queries for its unique work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 20 ms, then asserts once more so a
     * timeout fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Saving the partner arms its alarms; the one of [type] then goes off as AlarmManager would send it. */
    private fun fire(partner: PartnerState, type: VpetAlarmType, notificationId: Int): Notification {
        runBlocking { AppContainer.partnerRepository.save(partner) }
        alarms.fireAlarm(
            alarms.scheduledAlarms.single {
                shadowOf(it.operation).savedIntent.action == "com.sysanor.offline.VPET_ALARM.${type.wireValue}"
            },
        )
        // Each test passes the notification id its alarm type is expected to post under.
        await { notifications.getNotification(notificationId) != null }
        return notifications.getNotification(notificationId)
    }

    /**
     * Reads the current row straight from the DAO and maps it back, failing if there is no current
     * partner.
     */
    private fun stored() = runBlocking { AppContainer.database.partnerDao().current()!!.toDomain() }

    @Test
    fun bedtimePutsPartnerToSleepAndCallsForTheLights() {
        // Only the id is set, so the expected title uses the name that comes with the default
        // state.
        val posted = fire(PartnerState(id = 7L), VpetAlarmType.BEDTIME, 82001)

        // Bedtime must both put the partner to sleep and mark the sleep as scheduled.
        assertTrue(stored().isAsleep && stored().scheduledSleep)
        assertEquals(app.getString(R.string.notification_partner_needs_care, "Koromon"), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_need_lights), posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun missedCareDeadlineCountsAMistakeAndSaysSo() {
        val calling = PartnerState(
            id = 7L,
            hunger = 90,
            careCallReason = CareCallReason.HUNGER.wireValue,
            careCallStartedAtEpochMs = System.currentTimeMillis() - 20 * 60_000L,
        )
        val posted = fire(calling, VpetAlarmType.CARE_DEADLINE, 82001)

        assertEquals(1, stored().careMistakes)
        assertEquals(app.getString(R.string.notification_call_missed, "Koromon"), posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun lifecycleReadyWithoutLeaseSaysReady() {
        // IN_TRAINING at 480 minutes of age with no lease set, which is the case the ready
        // notification is expected for.
        val ready = PartnerState(id = 7L, stage = GrowthStage.IN_TRAINING, ageMinutes = 8 * 60L)
        val posted = fire(ready, VpetAlarmType.LIFECYCLE_READY, 82003)

        assertEquals(app.getString(R.string.notification_digivolution_ready_title, "Koromon"), posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun timeChangeRearmsAlarmsAndBackgroundWork() {
        // The row is written through the DAO rather than partnerRepository, and cancel then clears
        // all alarms, so any alarm found afterwards was armed by the broadcast.
        runBlocking { AppContainer.database.partnerDao().replaceCurrent(PartnerState(id = 7L).toEntity()) }
        VpetAlarmScheduler.cancel(app)

        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))

        await {
            // Matches on the partner id extra; the 0 default covers alarms that carry no such
            // extra.
            alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getLongExtra(VpetAlarmReceiver.EXTRA_PARTNER_ID, 0L) == 7L }
        }
        // Exactly one work entry must exist under this unique name after re-arming.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("needs_tick_work").get().size)
    }
}
