/*
 * Each test opens the database file through `open()`, which records the instance so `@After` can
 * close it. The tests cover the partner repository replacing the seed row, journal sequencing,
 * sync marking and lease rebinding, lease status, clearing and reloading the content pack,
 * inventory and tamer upserts, and a hand-built version-10 partners table migrating to 11. Plain
 * `Application` is configured, so the app's own application class is not created here.
 */
package com.sysanor.offline.data

import android.app.Application
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.data.local.AppDatabase
import com.sysanor.offline.data.local.entity.ActionJournalEntity
import com.sysanor.offline.data.local.entity.AttackSpecEntity
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.SpriteAssetEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity
import com.sysanor.offline.data.repo.RoomPartnerRepository
import com.sysanor.offline.domain.model.PartnerState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The real database file, opened with the same builder call and migrations as AppContainer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Nullable so `close()` can skip when nothing was opened. The migration test sets it to null
     * after closing the file itself.
     */
    private var db: AppDatabase? = null

    /**
     * Registers every migration from 5 to 11, so a file at any of those versions is upgraded on
     * open.
     */
    private fun open(): AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "sysanor-offline.db")
        .addMigrations(
            AppDatabase.MIGRATION_5_6,
            AppDatabase.MIGRATION_6_7,
            AppDatabase.MIGRATION_7_8,
            AppDatabase.MIGRATION_8_9,
            AppDatabase.MIGRATION_9_10,
            AppDatabase.MIGRATION_10_11,
        ).build().also { db = it }

    @After fun close() { db?.close() }

    /**
     * Builds a journal row for lease `lease` whose seq-derived values differ per row: seq 2 gives
     * 20, "h1" and "h2".
     */
    private fun journal(seq: Long, lease: String = "L1") =
        ActionJournalEntity(seq, lease, "acct", "feed", "{}", seq * 10, "h${seq - 1}", "h$seq", "sig", null)

    @Test fun partnerSaveReplacesSeedRowAndIsObserved() = runBlocking {
        val dao = open().partnerDao()
        val repo = RoomPartnerRepository(dao)
        repo.save(PartnerState(id = 7L, nickname = "Ag"))
        // Waits at most 5 s for the flow to emit the partner with id 7.
        assertEquals("Ag", withTimeout(5_000) { repo.partner.first { it.id == 7L } }.nickname)
        // After the save, the seed row with id 1 is gone and partner 7 is the current one.
        assertNull(dao.byId(1L))
        assertEquals(7L, dao.current()?.id)
    }

    @Test fun journalAppendPendingAndMarkSynced() = runBlocking {
        val dao = open().actionJournalDao()
        // An empty journal has no maximum seq.
        assertNull(dao.maxSeq())
        (1L..3L).forEach { dao.insert(journal(it)) }
        // Inserting seq 2 a second time violates a constraint and throws rather than replacing the
        // row.
        assertTrue(runCatching { dao.insert(journal(2L)) }.exceptionOrNull() is SQLiteConstraintException)
        assertEquals(3L, dao.maxSeq())
        // The latest hash comes from the row with the highest seq, 3.
        assertEquals("h3", dao.latestHash())
        // A limit of 2 returns the lowest pending seqs in order, 1 and 2.
        assertEquals(listOf(1L, 2L), dao.pendingByLease("L1", 2).map { it.seq })
        dao.markSyncedUpTo("L1", 2L, 99L)
        // After marking seqs up to 2 as synced, only seq 3 is still pending on L1.
        assertEquals(1, dao.pendingCountForLease("L1"))
        // Only the still-pending row (seq 3) moves to L2 under the new account; the synced rows
        // stay on L1.
        dao.rebindPendingLease(fromLeaseId = "L1", leaseId = "L2", accountId = "acct2")
        assertEquals(listOf(3L), dao.pendingByLease("L2", 10).map { it.seq })
        assertEquals(1, dao.pendingCountAll())
        // L1 now has no pending rows, and the one pending row in the whole table belongs to L2.
        assertEquals(0, dao.pendingCountForLease("L1"))
    }

    @Test fun leaseIsActiveUntilReleased() = runBlocking {
        val dao = open().deviceLeaseDao()
        // The row is stored with status "ACTIVE", which is what `activeLease` finds.
        dao.upsert(DeviceLeaseEntity("acct", "L1", "dev", "key", "ACTIVE", 1L, 2L, null, 0L, "GENESIS", 1L))
        assertEquals("L1", dao.activeLease()?.leaseId)
        // After the status becomes "RELEASED", `activeLease` no longer finds the lease, but the
        // row is still there by account.
        dao.updateStatus("acct", "RELEASED", 5L)
        assertNull(dao.activeLease())
        assertEquals("RELEASED", dao.byAccount("acct")?.status)
    }

    @Test fun contentPackReplaceKeepsEveryFrame() = runBlocking {
        val base = open()
        val specs = base.digimonSpecDao()
        val attacks = base.attackSpecDao()
        val sprites = base.spriteAssetDao()
        fun spec(slug: String) = DigimonSpecEntity(slug, slug, "ROOKIE", "DR", "Vaccine", "a", 1, 2, 3, 4, 5, 6, "[]", 1L, "v1")
        // Both frames belong to agumon and have distinct ids, so both rows are kept.
        fun frame(id: String) = SpriteAssetEntity(id, "agumon", "idle", "", 0, 350L, true, false, "s/$id.png", "00", 2L)
        specs.upsertAll(listOf(spec("koromon"), spec("agumon")))
        attacks.upsertAll(listOf(AttackSpecEntity("agumon::pepper", "pepper", "agumon", "Pepper Breath", "fire", 30, 5, 90, "ROOKIE", true)))
        sprites.upsertAll(listOf(frame("f1"), frame("f2")))
        // Two frames under one Digimon shows that upserting does not collapse frames that share an
        // owner.
        assertEquals(2, sprites.byDigimon("agumon").size)
        // All three tables are cleared before the new pack is written; the asserts after it
        // confirm that nothing of agumon survives in any of them.
        specs.clearAll(); attacks.clearAll(); sprites.clearAll()
        specs.upsertAll(listOf(spec("gabumon")))
        assertEquals(listOf("gabumon"), specs.all().map { it.slug })
        assertNull(specs.bySlug("agumon"))
        assertTrue(attacks.byOwner("agumon").isEmpty())
        assertTrue(sprites.byDigimon("agumon").isEmpty())
    }

    @Test fun inventoryUpsertAndConsumeAndTamerProfile() = runBlocking {
        val base = open()
        val items = base.inventoryItemDao()
        val meat = InventoryItemEntity("acct", "meat", null, "Meat", "food", "consumable", 3, 99, 0, "server", null, 1L, "{}")
        items.upsert(meat)
        // Upserting the same account and slug replaces the row, so quantity 3 becomes 2 and there
        // is still one row.
        items.upsert(meat.copy(quantity = meat.quantity - 1))
        assertEquals(2, items.byAccountAndSlug("acct", "meat")?.quantity)
        assertEquals(1, items.byAccount("acct").size)
        // Clearing by account removes every item row for that account.
        items.clearByAccount("acct")
        assertTrue(items.byAccount("acct").isEmpty())

        val tamers = base.tamerProfileDao()
        tamers.upsert(TamerProfileEntity("acct", "Tai", "standard", 2, 40, 100, 1L, "[]", "{}"))
        assertEquals("Tai", tamers.byAccount("acct")?.displayName)
        // A profile is found only by its own account id.
        assertNull(tamers.byAccount("other"))
    }

    @Test fun version10FileMigratesTo11KeepingThePartner() = runBlocking {
        // Opening once creates the current-version file. `db` is set to null so `@After` does not
        // close it again.
        open().openHelper.writableDatabase.close()
        db = null
        val added = listOf(
            "lifecyclePlanKey", "lifecyclePlanStatus", "lifecycleType", "lifecycleDueAtEpochMs",
            "lifecycleTargetSpeciesSlug", "lifecycleTargetName", "lastLifecycleKey", "lastLifecycleTamerXp",
        )
        SQLiteDatabase.openDatabase(context.getDatabasePath("sysanor-offline.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { raw ->
            val v11 = raw.rawQuery("SELECT sql FROM sqlite_master WHERE name = 'partners'", null).use { it.moveToFirst(); it.getString(0) }
            raw.execSQL("DROP TABLE partners")
            // Each fold step cuts one added column definition, from its leading comma up to the
            // next comma, rebuilding the table as it was before version 11.
            raw.execSQL(added.fold(v11) { sql, column -> sql.replace(Regex(", `$column` [^,]*"), "") })
            // The insert uses only the columns that exist before version 11.
            raw.execSQL(
                "INSERT INTO partners (id, speciesSlug, nickname, stage, ageMinutes, hunger, energy, happiness, discipline, " +
                    "virus, careMistakes, isAsleep, weightGrams, hp, mp, offense, defense, speed, brains, stepProgress, totalSteps, level) " +
                    "VALUES (5, 'agumon', 'Ag', 'ROOKIE', 60, 1, 2, 3, 4, 0, 0, 0, 10, 20, 5, 1, 1, 1, 1, 0, 100, 3)",
            )
            // Setting the user version to 10 makes the next open run `MIGRATION_10_11` on this
            // file.
            raw.version = 10
        }
        // This open performs the migration; the partner row inserted above must survive it.
        val partner = open().partnerDao().current()!!
        assertEquals(listOf(5L, 3), listOf(partner.id, partner.level.toLong()))
        // The columns the migration adds read back as empty strings and 0 for the existing
        // partner.
        assertEquals(listOf("", "", 0L), listOf(partner.lifecyclePlanKey, partner.lastLifecycleKey, partner.lifecycleDueAtEpochMs))
        assertEquals(0, partner.lastLifecycleTamerXp)
    }
}
