/*
 * Builds the app's shared services once and keeps them as process-wide singletons: the Room
 * database, partner storage, step tracking, device identity and signing, the action journal, the
 * nearby battle link and the sync stack. `initialize` must run before anything else here is read.
 * Fields declared with `lateinit` throw if read before that. `applyPairing` and `clearPairing`
 * rebuild only the sync client, asset downloader and coordinator. Callers that kept an earlier
 * instance go on using it.
 */
package com.sysanor.offline.core

import android.content.Context
import androidx.room.Room
import com.sysanor.offline.data.local.AppDatabase
import com.sysanor.offline.data.repo.PartnerRepository
import com.sysanor.offline.data.repo.RoomPartnerRepository
import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.link.NearbyBattleLink
import com.sysanor.offline.notifications.VpetAlarmScheduler
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.security.DeviceSigner
import com.sysanor.offline.security.KeystoreHmacSigner
import com.sysanor.offline.security.MobilePairingCredentials
import com.sysanor.offline.security.MobilePairingStore
import com.sysanor.offline.security.SoftwareFallbackSigner
import com.sysanor.offline.sync.ActionJournalRecorder
import com.sysanor.offline.sync.AssetDownloader
import com.sysanor.offline.sync.AssetSyncCoordinator
import com.sysanor.offline.sync.SysanorSyncClient
import com.sysanor.offline.sync.FakeAssetDownloader
import com.sysanor.offline.sync.FakeSysanorSyncClient
import com.sysanor.offline.sync.HttpAssetDownloader
import com.sysanor.offline.sync.HttpSysanorSyncClient
import com.sysanor.offline.tracking.FakeStepTracker
import com.sysanor.offline.tracking.SensorStepTracker
import com.sysanor.offline.tracking.StepTracker
import com.sysanor.offline.work.WorkScheduler

object AppContainer {
    /**
     * Set only at the end of `initialize`. If a step throws partway through, the flag stays false
     * and a later call runs every step again.
     */
    private var initialized = false

    lateinit var database: AppDatabase
        private set

    private lateinit var appContext: Context
    lateinit var partnerRepository: PartnerRepository
        private set
    lateinit var vpetClockStore: VpetClockStore
        private set
    lateinit var nearbyBattleLink: NearbyBattleLink
        private set
    lateinit var syncClient: SysanorSyncClient
        private set
    lateinit var assetDownloader: AssetDownloader
        private set
    lateinit var assetSyncCoordinator: AssetSyncCoordinator
        private set
    lateinit var stepTracker: StepTracker
        private set
    lateinit var deviceIdentityStore: DeviceIdentityStore
        private set
    lateinit var mobilePairingStore: MobilePairingStore
        private set
    lateinit var deviceSigner: DeviceSigner
        private set
    lateinit var actionJournalRecorder: ActionJournalRecorder
        private set
    lateinit var stringResolver: AndroidStringResolver
        private set

    /**
     * Later calls return at once, so the first context passed in decides which
     * `applicationContext` is kept. The order of steps matters: `appContext` and `database` come
     * first, and every service the coordinator needs must exist before `configureSyncStack` runs.
     */
    fun initialize(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        stringResolver = AndroidStringResolver(appContext)
        // The migrations are registered as single steps from version 5 up to 11. Room chains them
        // in order when it opens a file with an older schema.
        database = Room.databaseBuilder(
            appContext,
            AppDatabase::class.java,
            "sysanor-offline.db",
        ).addMigrations(
            AppDatabase.MIGRATION_5_6,
            AppDatabase.MIGRATION_6_7,
            AppDatabase.MIGRATION_7_8,
            AppDatabase.MIGRATION_8_9,
            AppDatabase.MIGRATION_9_10,
            AppDatabase.MIGRATION_10_11,
        ).build()
        // Each saved partner state reschedules that partner's alarm through the callback, so
        // alarms follow stored changes without callers doing anything.
        partnerRepository = RoomPartnerRepository(
            partnerDao = database.partnerDao(),
            onPartnerSaved = { state -> VpetAlarmScheduler.schedule(appContext, state) },
        )
        vpetClockStore = VpetClockStore(appContext)
        // Devices without a usable step sensor get a fake tracker.
        stepTracker = runCatching { SensorStepTracker(appContext) }
            .getOrElse { FakeStepTracker() }
        deviceIdentityStore = DeviceIdentityStore(appContext)
        mobilePairingStore = MobilePairingStore(appContext)
        // Falls back to a software signer when the keystore signer cannot be created.
        deviceSigner = runCatching { KeystoreHmacSigner() }
            .getOrElse { SoftwareFallbackSigner(deviceIdentityStore.deviceId()) }
        // Each queued journal entry asks the work scheduler for an immediate sync run.
        actionJournalRecorder = ActionJournalRecorder(
            actionJournalDao = database.actionJournalDao(),
            deviceLeaseDao = database.deviceLeaseDao(),
            identityStore = deviceIdentityStore,
            signer = deviceSigner,
            onEntryQueued = {
                WorkScheduler.scheduleSysanorSyncNow(appContext)
            },
        )
        nearbyBattleLink = NearbyBattleLink(appContext)
        // Reuses a saved pairing so a restart talks to the same servers without pairing again.
        val storedPairing = mobilePairingStore.current()
        // Trims the value, then turns null into empty and replaces a blank result with the default
        // host. For example, a stored value of "  " becomes the default.
        val apiBaseUrl = storedPairing?.apiBaseUrl?.trim().orEmpty().ifBlank {"https://sync.example" }
        val assetBaseUrl = storedPairing?.assetBaseUrl?.trim().orEmpty().ifBlank { "https://sync.example" }
        configureSyncStack(apiBaseUrl, assetBaseUrl)
        initialized = true
    }

    /**
     * Can only run after `initialize`, because it uses the pairing store, the app context and the
     * database. Unlike `initialize`, it does not replace blank values with the default host.
     */
    fun applyPairing(credentials: MobilePairingCredentials) {
        mobilePairingStore.save(credentials)
        configureSyncStack(credentials.apiBaseUrl.trim(), credentials.assetBaseUrl.trim())
    }

    /**
     * Removes the saved pairing and points the sync stack back at the default host for both the
     * API and the assets.
     */
    fun clearPairing() {
        mobilePairingStore.clear()
        configureSyncStack("https://sync.example", "https://sync.example")
    }

    /**
     * Fails fast with `IllegalStateException` until `initialize` has finished without an error.
     */
    fun applicationContext(): Context {
        check(initialized) { "AppContainer has not been initialized" }
        return appContext
    }

    /**
     * A blank API URL selects the fake client and fake downloader. A blank asset URL with a
     * non-blank API URL makes downloads use the API URL.
     */
    private fun configureSyncStack(apiBaseUrl: String, assetBaseUrl: String) {
        if (apiBaseUrl.isNotBlank()) {
            syncClient = HttpSysanorSyncClient(apiBaseUrl)
            assetDownloader = HttpAssetDownloader(assetBaseUrl.ifBlank { apiBaseUrl })
        } else {
            syncClient = FakeSysanorSyncClient()
            assetDownloader = FakeAssetDownloader()
        }
        // A new coordinator is created on each call, so it always wraps the client and downloader
        // chosen just above. All other services it receives are shared with the rest of the
        // container.
        assetSyncCoordinator = AssetSyncCoordinator(
            context = appContext,
            syncClient = syncClient,
            assetDownloader = assetDownloader,
            deviceLeaseDao = database.deviceLeaseDao(),
            digimonSpecDao = database.digimonSpecDao(),
            attackSpecDao = database.attackSpecDao(),
            spriteAssetDao = database.spriteAssetDao(),
            sysanorCustomizationDao = database.sysanorCustomizationDao(),
            tamerProfileDao = database.tamerProfileDao(),
            inventoryItemDao = database.inventoryItemDao(),
            partnerDao = database.partnerDao(),
            partnerRepository = partnerRepository,
            vpetClockStore = vpetClockStore,
            actionJournalRecorder = actionJournalRecorder,
            identityStore = deviceIdentityStore,
            signer = deviceSigner,
        )
    }
}
