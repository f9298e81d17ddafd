/*
 * Runs three WorkManager workers, one per test, against the process-wide AppContainer under
 * Robolectric and checks their effect on the local database, on posted notifications or on the
 * sync client's inbox. Setup first stores partner 7, an ACTIVE lease "lease-1" for this device's
 * id and signer key, and a pairing for "acct", so every worker has an account, lease and partner
 * to act on.
 */
package com.sysanor.offline.work

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.repo.toDomain
import com.sysanor.offline.domain.model.PartnerState
import com.sysanor.offline.security.MobilePairingCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = AppContainer.database

    @Before
    fun storedPartnerLeaseAndPairing() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppContainer.partnerRepository.save(PartnerState(id = 7L))
        db.deviceLeaseDao().upsert(
            DeviceLeaseEntity(
                "acct", "lease-1", AppContainer.deviceIdentityStore.deviceId(), AppContainer.deviceSigner.keyId,
                "ACTIVE", 0L, 0L, null, 0L, "", 0L,
            ),
        )
        // A blank API URL puts the fake client in; the stored pairing then names a real-looking host.
        AppContainer.applyPairing(MobilePairingCredentials("acct", "token", "", ""))
        AppContainer.mobilePairingStore.save(
            MobilePairingCredentials("acct", "token", "https://api.example.org", "", initialDownloadComplete = true),
        )
    }

    /**
     * Builds the worker with WorkManager's test builder and blocks until its Result is ready.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result =
        TestListenableWorkerBuilder<W>(app).build().startWork().get()

    @Test
    fun needsTickAdvancesPartnerAndJournalsTheMinutes() = runBlocking {
        // The time passed is one hour (60 × 60,000 ms) before now, and the journal check below
        // expects minutes=60 from it.
        AppContainer.vpetClockStore.claimElapsedMinutes("acct", System.currentTimeMillis() - 60 * 60_000L)

        assertEquals(ListenableWorker.Result.success(), run<NeedsTickWorker>())

        // The partner was saved with a default PartnerState's hunger, so any rise shows that the
        // tick was applied.
        assertTrue(db.partnerDao().current()!!.toDomain().hunger > PartnerState().hunger)
        val ticks = db.actionJournalDao().pendingByLease("lease-1", 10).filter { it.actionType == "tick.background" }
        // single() fails unless exactly one background tick was journalled, and the payload serves
        // as the failure message.
        assertTrue(ticks.single().canonicalPayload, ticks.single().canonicalPayload.contains("minutes=60"))
    }

    @Test
    fun serverAlertsPostsTheInboxAndAcknowledgesIt() = runBlocking {
        // The inbox is read before the worker runs, so its size is the least number of
        // notifications that must appear.
        val inbox = AppContainer.syncClient.fetchNotifications("acct", "token").notifications
        assertTrue(inbox.isNotEmpty())

        assertEquals(ListenableWorker.Result.success(), run<ServerAlertsWorker>())

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
        assertTrue(posted.size >= inbox.size)
        // An empty second fetch shows that the worker acknowledged what it posted.
        assertTrue(AppContainer.syncClient.fetchNotifications("acct", "token").notifications.isEmpty())
    }

    @Test
    fun syncWorkerUploadsTheJournal() = runBlocking {
        AppContainer.actionJournalRecorder.record("care.feed", mapOf("partner_id" to 7L))
        // There is exactly one pending action, so a count of 0 afterwards shows that the worker
        // uploaded it.
        assertEquals(1, db.actionJournalDao().pendingCountAll())

        assertEquals(ListenableWorker.Result.success(), run<SysanorSyncWorker>())

        assertEquals(0, db.actionJournalDao().pendingCountAll())
    }
}
