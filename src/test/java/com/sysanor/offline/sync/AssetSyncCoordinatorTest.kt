/*
 * Exercises AssetSyncCoordinator and HttpSysanorSyncClient against a SysanorServerStandIn started
 * on a free port, with an in-memory Room database and a software signer built from the
 * DeviceIdentityStore device id. The coordinator helper builds each coordinator on that shared
 * database, identity and ActionJournalRecorder, and lets a test swap in a different sync client or
 * asset downloader. The tests cover five things: a full sync that uploads the journal, a check
 * that stores content without downloading, a lease release to the web, the challenge and
 * notification endpoints, and three cases the coordinator must reject. tearDown stops the server,
 * closes the database and deletes the asset tree, so no test sees another's files.
 */
package com.sysanor.offline.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.data.local.AppDatabase
import com.sysanor.offline.data.repo.RoomPartnerRepository
import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.host.SysanorServerStandIn
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.security.SoftwareFallbackSigner
import com.sysanor.offline.sync.model.AssetDescriptor
import com.sysanor.offline.sync.model.LeaseAcquireRequest
import com.sysanor.offline.sync.model.ManifestRequest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The coordinator and HTTP client against the game-server stand-in, as AppContainer wires them after pairing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssetSyncCoordinatorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * start(0) lets the server choose a free port, so apiBaseUrl and assetBaseUrl are only known
     * after this line.
     */
    private val server = SysanorServerStandIn().start(0)
    /**
     * Two accounts on the same server: the rival sends the battle challenge and, in the rejection
     * test, holds its lease on another device.
     */
    private val tamer = server.tamer("tamer-1")
    private val rival = server.tamer("tamer-2")
    /**
     * A fresh in-memory database per test instance means every table starts empty, which the
     * counts and sequence numbers asserted below depend on.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val identityStore = DeviceIdentityStore(context)
    private val signer = SoftwareFallbackSigner(identityStore.deviceId())
    /**
     * The recorder uses the same lease DAO as the coordinator, so the sequence numbers it hands
     * out are the ones syncAll uploads and records as acknowledged.
     */
    private val recorder = ActionJournalRecorder(db.actionJournalDao(), db.deviceLeaseDao(), identityStore, signer)
    /**
     * The tests also call this client directly, for example to take a lease as the web or to
     * answer a challenge, outside any coordinator.
     */
    private val http = HttpSysanorSyncClient(server.apiBaseUrl())

    /**
     * Both defaults talk to the real server; the rejection test replaces exactly one of them per
     * case.
     */
    private fun coordinator(
        client: SysanorSyncClient = http,
        downloader: AssetDownloader = HttpAssetDownloader(server.assetBaseUrl()),
    ) = AssetSyncCoordinator(
        context = context,
        syncClient = client,
        assetDownloader = downloader,
        deviceLeaseDao = db.deviceLeaseDao(),
        digimonSpecDao = db.digimonSpecDao(),
        attackSpecDao = db.attackSpecDao(),
        spriteAssetDao = db.spriteAssetDao(),
        sysanorCustomizationDao = db.sysanorCustomizationDao(),
        tamerProfileDao = db.tamerProfileDao(),
        inventoryItemDao = db.inventoryItemDao(),
        partnerDao = db.partnerDao(),
        partnerRepository = RoomPartnerRepository(db.partnerDao()),
        vpetClockStore = VpetClockStore(context),
        actionJournalRecorder = recorder,
        identityStore = identityStore,
        signer = signer,
    )

    /**
     * A getter, so the path is rebuilt from filesDir on each use; it is the directory the
     * coordinator writes downloaded files under.
     */
    private val assetDir get() = File(context.filesDir, AssetSyncCoordinator.ASSET_BASE_DIR)

    @After fun tearDown() {
        server.stop()
        db.close()
        // Downloaded files live under the app's filesDir rather than in the database, so closing
        // the database alone would leave them behind.
        assetDir.deleteRecursively()
    }

    @Test fun syncAllUploadsTheJournalAndStoresTheServerState() = runBlocking {
        val coordinator = coordinator()
        val first = coordinator.syncAll(tamer.accountId, tamer.token)
        assertEquals(10, first.downloadedAssets)
        val sprite = db.spriteAssetDao().byDigimon("koromon").single()
        // Re-hashes the file on disk and compares the result with the sha256 stored in the sprite
        // row, so the bytes saved are the ones the row vouches for.
        assertEquals(sprite.sha256, Hashing.sha256Hex(File(assetDir, sprite.relativePath).readBytes()))
        assertEquals("pepper-breath", db.digimonSpecDao().bySlug("agumon")?.signatureAttackSlug)
        assertEquals("bubble-blow", db.attackSpecDao().byOwner("koromon").single().attackSlug)
        assertEquals(listOf("bandage" to 1, "meat" to 3),
            db.inventoryItemDao().byAccount(tamer.accountId).map { it.itemSlug to it.quantity }.sortedBy { it.first })
        assertEquals("Tamer", db.tamerProfileDao().byAccount(tamer.accountId)?.displayName)
        assertEquals("#3A7BD4", db.sysanorCustomizationDao().byAccount(tamer.accountId)?.bodyBgHex)
        assertEquals("Buddy", db.partnerDao().current()?.nickname)

        // On an empty journal the recorder numbers actions from 1, so the two records get
        // sequences 1 and 2.
        assertEquals(1L, recorder.record("care.feed", mapOf("item" to "meat")))
        assertEquals(2L, recorder.record("care.train", mapOf("stat" to "speed")))
        // The second sync uploads both actions: the server acknowledges up to 2, nothing stays
        // pending, and the lease row stores 2 as its last acknowledged sequence.
        val second = coordinator.syncAll(tamer.accountId, tamer.token)
        assertEquals(2L, second.ackedActions)
        assertEquals(0, second.pendingActions)
        assertEquals(2L, db.deviceLeaseDao().byAccount(tamer.accountId)?.lastAckedActionSeq)
    }

    @Test fun checkForUpdatesStoresContentWithoutDownloading() = runBlocking {
        // checkForUpdates still writes specs and the profile; it only counts the 10 assets instead
        // of fetching them, so no sprites directory appears.
        val summary = coordinator().checkForUpdates(tamer.accountId, tamer.token)
        assertEquals(10, summary.assetsToDownload)
        assertEquals(0, summary.pendingActions)
        assertEquals(2, db.digimonSpecDao().all().size)
        assertEquals("Tamer", db.tamerProfileDao().byAccount(tamer.accountId)?.displayName)
        assertFalse(File(assetDir, "sprites").exists())
    }

    @Test fun releaseForWebFreesTheLeaseForAnotherDevice() = runBlocking {
        val coordinator = coordinator()
        coordinator.syncAll(tamer.accountId, tamer.token)
        val release = coordinator.releaseForWeb(tamer.accountId, tamer.token)
        assertTrue(release.released)
        // The local lease row reads RELEASED; the web acquire below then succeeds with a non-blank
        // lease id, showing the server freed the lease too.
        assertEquals("RELEASED", coordinator.leaseStatus(tamer.accountId)?.status)
        val web = http.acquireLease(LeaseAcquireRequest(tamer.accountId, "web", "web-key", tamer.token))
        assertTrue(web.leaseId.isNotBlank())
    }

    @Test fun battleChallengeReachesTheInboxAndIsAnswered() = runBlocking {
        // The rival addresses the tamer by tamer.id, not by account id; from the sender's side the
        // challenge comes back as outgoing.
        val created = http.createBattleChallenge(rival.accountId, rival.token, tamer.id, "natural", "Rematch?")
        assertTrue(created.isOutgoing)
        val incoming = http.fetchBattleChallenges(tamer.accountId, tamer.token).incoming.single()
        assertEquals(created.challengeId, incoming.challengeId)
        assertTrue(incoming.canRespond)

        // Creating the challenge also left exactly one notification for the tamer; acknowledging
        // it returns its id, and the next fetch is empty.
        val notice = http.fetchNotifications(tamer.accountId, tamer.token).notifications.single()
        assertEquals(listOf(notice.id), http.acknowledgeNotifications(tamer.accountId, tamer.token, listOf(notice.id)).acknowledgedIds)
        assertTrue(http.fetchNotifications(tamer.accountId, tamer.token).notifications.isEmpty())

        val answered = http.respondBattleChallenge(tamer.accountId, tamer.token, created.challengeId, "accept")
        assertEquals("accepted", answered.status)
        // Accepting sets the status and stamps an accept time.
        assertNotNull(answered.acceptedAtEpochMs)
    }

    @Test fun syncAllRejectsWhatItCannotTrust() = runBlocking {
        // Yields the exception message, or an empty string when the block finishes, so each case
        // compares text; a failure with no message also gives an empty string.
        suspend fun failure(block: suspend () -> Unit) = try { block(); "" } catch (e: Exception) { e.message.orEmpty() }

        // Delegates every call to http except fetchManifest, whose result is copied with its
        // signature replaced.
        val forged = object : SysanorSyncClient by http {
            override suspend fun fetchManifest(request: ManifestRequest) =
                http.fetchManifest(request).copy(signature = "0".repeat(64))
        }
        assertEquals("Manifest signature mismatch", failure { coordinator(client = forged).syncAll(tamer.accountId, tamer.token) })
        // The spec table is still empty, so the manifest was refused before any content was
        // stored.
        assertTrue(db.digimonSpecDao().all().isEmpty())

        val tampered = object : AssetDownloader {
            val real = HttpAssetDownloader(server.assetBaseUrl())
            override suspend fun downloadAsset(descriptor: AssetDescriptor, authToken: String) =
                real.downloadAsset(descriptor, authToken).also { it[it.size - 1] = (it.last() + 1).toByte() }
        }
        assertTrue(failure { coordinator(downloader = tampered).syncAll(tamer.accountId, tamer.token) }.startsWith("Hash mismatch"))

        // The rival's lease is taken for another device first, so the coordinator's own acquire
        // for that account fails with lease_held_by_other_device.
        http.acquireLease(LeaseAcquireRequest(rival.accountId, "other-phone", "k", rival.token))
        assertTrue(failure { coordinator().syncAll(rival.accountId, rival.token) }.startsWith("lease_held_by_other_device"))
    }
}
