package com.sysanor.offline.sync

import android.content.Context

import com.sysanor.offline.data.local.dao.AttackSpecDao
import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.dao.DigimonSpecDao
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao
import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.dao.PartnerDao
import com.sysanor.offline.data.local.dao.SpriteAssetDao
import com.sysanor.offline.data.local.dao.TamerProfileDao
import com.sysanor.offline.data.repo.PartnerRepository
import com.sysanor.offline.domain.VpetClockStore
import com.sysanor.offline.security.DeviceIdentityStore
import com.sysanor.offline.security.DeviceSigner

import kotlinx.coroutines.sync.Mutex

class AssetSyncCoordinator(
    context: Context,
    private val syncClient: SysanorSyncClient,
    private val assetDownloader: AssetDownloader,
    private val deviceLeaseDao: DeviceLeaseDao,
    private val digimonSpecDao: DigimonSpecDao,
    private val attackSpecDao: AttackSpecDao,
    private val spriteAssetDao: SpriteAssetDao,
    private val sysanorCustomizationDao: SysanorCustomizationDao,
    private val tamerProfileDao: TamerProfileDao,
    private val inventoryItemDao: InventoryItemDao,
    private val partnerDao: PartnerDao,
    private val partnerRepository: PartnerRepository,
    private val vpetClockStore: VpetClockStore,
    private val actionJournalRecorder: ActionJournalRecorder,
    private val deviceIdentityStore: DeviceIdentityStore,
    private val deviceSigner: DeviceSigner,
) {
    /**
     * Only the application context is kept, so this long-lived coordinator never holds on to an
     * Activity that passed itself in.
     */
    private val appContext = context.applicationContext
    /**
     * A kotlinx Mutex is not reentrant, so code that already holds this lock must not try to lock
     * it again, or it will suspend forever.
     */
    private val syncMutex = Mutex()

    companion object {
        const val ASSET_BASE_DIR = "sysanor-assets"
        private const val ACTION_BATCH_LIMIT = 500
        private const val MAX_UPLOAD_PASSES = 20
        private const val ACTIVE_STATUS = "ACTIVE"
        private const val RELEASED_STATUS = "RELEASED"
        // Default palette swatches.
        private const val DEFAULT_BODY_BG = "#D4483A"
        // The accent and button defaults have the same value but are separate constants, so
        // changing one leaves the other alone.
        private const val DEFAULT_ACCENT_BG = "#545458"
        private const val DEFAULT_BUTTON_BG = "#545458"
        private const val LOCAL_SOURCE = "local"
        private const val SERVER_SOURCE = "server"
        private const val GENESIS_HASH = "GENESIS"
    }
}
