/*
 * Defines the Room database over ten entity tables, exposes one DAO per table and holds the schema
 * migrations from version 5 up to the current version 11. Each migration only adds columns or
 * creates a table, so rows already on the device are kept and take the new columns' defaults. Room
 * applies migrations one step at a time, so a database at version 8 would pass through the 8 to 9,
 * 9 to 10 and 10 to 11 steps in that order. The steps build on each other: adventure_progress is
 * created in the 5 to 6 step and widened in the 7 to 8 step.
 */
package com.sysanor.offline.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.sysanor.offline.data.local.dao.ActionJournalDao
import com.sysanor.offline.data.local.dao.AdventureProgressDao
import com.sysanor.offline.data.local.dao.AttackSpecDao
import com.sysanor.offline.data.local.dao.DeviceLeaseDao
import com.sysanor.offline.data.local.dao.DigimonSpecDao
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao
import com.sysanor.offline.data.local.dao.InventoryItemDao
import com.sysanor.offline.data.local.dao.PartnerDao
import com.sysanor.offline.data.local.dao.SpriteAssetDao
import com.sysanor.offline.data.local.dao.TamerProfileDao
import com.sysanor.offline.data.local.entity.ActionJournalEntity
import com.sysanor.offline.data.local.entity.AdventureProgressEntity
import com.sysanor.offline.data.local.entity.AttackSpecEntity
import com.sysanor.offline.data.local.entity.DeviceLeaseEntity
import com.sysanor.offline.data.local.entity.DigimonSpecEntity
import com.sysanor.offline.data.local.entity.InventoryItemEntity
import com.sysanor.offline.data.local.entity.PartnerEntity
import com.sysanor.offline.data.local.entity.SpriteAssetEntity
import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity
import com.sysanor.offline.data.local.entity.TamerProfileEntity

/**
 * The version must equal the end of the last migration, 11; changing any entity's columns means
 * raising this number and adding a matching Migration, otherwise Room finds the stored schema no
 * longer matches the entities when it opens the database.
 */
@Database(
    entities = [
        TamerProfileEntity::class,
        PartnerEntity::class,
        InventoryItemEntity::class,
        AdventureProgressEntity::class,
        SysanorCustomizationEntity::class,
        ActionJournalEntity::class,
        DeviceLeaseEntity::class,
        SpriteAssetEntity::class,
        DigimonSpecEntity::class,
        AttackSpecEntity::class,
    ],
    version = 11,
    exportSchema = true,
)
/**
 * Room generates the implementation of this class and of every abstract DAO getter, so callers
 * reach each table through these methods.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun tamerProfileDao(): TamerProfileDao
    abstract fun partnerDao(): PartnerDao
    abstract fun inventoryItemDao(): InventoryItemDao
    abstract fun adventureProgressDao(): AdventureProgressDao
    abstract fun sysanorCustomizationDao(): SysanorCustomizationDao
    abstract fun actionJournalDao(): ActionJournalDao
    abstract fun deviceLeaseDao(): DeviceLeaseDao
    abstract fun spriteAssetDao(): SpriteAssetDao
    abstract fun digimonSpecDao(): DigimonSpecDao
    abstract fun attackSpecDao(): AttackSpecDao

    /**
     * Each migration is a public value so it can be handed to the database builder; their from and
     * to numbers form an unbroken chain 5, 6, 7, 8, 9, 10, 11.
     */
    companion object {
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, so
                // every column here carries a default that existing partner rows take on. The loop
                // issues thirteen ALTER statements, one per name; "xp", for example, becomes ALTER
                // TABLE partners ADD COLUMN xp INTEGER NOT NULL DEFAULT 0.
                for (column in listOf(
                    "bond", "sick", "level", "xp", "battlesWon", "battlesLost",
                    "trainingSessions", "overfeedCount", "techniqueCount", "effort",
                    "trophies", "battle100Plus", "hasXAntibody",
                )) {
                    // Level starts at 1, every other counter at 0
                    db.execSQL("ALTER TABLE partners ADD COLUMN $column INTEGER NOT NULL DEFAULT ${if (column == "level") 1 else 0}")
                }
                // IF NOT EXISTS lets this statement succeed when the table is already present,
                // though such a table keeps whatever shape it has. The columns need no defaults
                // because a new table has no rows to fill, so every insert must supply all twelve
                // values. Together with the columns added in the 7 to 8 step, this layout has to
                // match what Room expects for AdventureProgressEntity.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS adventure_progress (
                        accountId TEXT NOT NULL PRIMARY KEY,
                        enabled INTEGER NOT NULL,
                        routeCode TEXT NOT NULL,
                        adventureSteps INTEGER NOT NULL,
                        nextEncounterAt INTEGER NOT NULL,
                        encounterCount INTEGER NOT NULL,
                        victoryCount INTEGER NOT NULL,
                        streak INTEGER NOT NULL,
                        pendingSeed TEXT NOT NULL,
                        lastSeedHash TEXT NOT NULL,
                        discoveredFamiliesJson TEXT NOT NULL,
                        updatedAtEpochMs INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * Adds animation fields to sprite_assets; rows stored before this step get an empty
         * frameKey, frameIndex 0, a 350 ms duration, isLooping 1 and isSilhouette 0, with the two
         * flags stored as INTEGER 0 or 1.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE sprite_assets ADD COLUMN frameKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE sprite_assets ADD COLUMN frameIndex INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE sprite_assets ADD COLUMN durationMs INTEGER NOT NULL DEFAULT 350")
                db.execSQL("ALTER TABLE sprite_assets ADD COLUMN isLooping INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE sprite_assets ADD COLUMN isSilhouette INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each entry is a whole column definition placed after ADD COLUMN, keeping name,
                // type and default together for the eighteen columns. For example, existing
                // progress rows end up on floor 1 of maxFloor 6 at node (0, 4) with 4 supplies and
                // 3 movementEnergy, runStatus 'active', and the three JSON columns holding an
                // empty array '[]'.
                val additions = listOf(
                    "runSeed TEXT NOT NULL DEFAULT ''",
                    "runStatus TEXT NOT NULL DEFAULT 'active'",
                    "floor INTEGER NOT NULL DEFAULT 1",
                    "maxFloor INTEGER NOT NULL DEFAULT 6",
                    "nodeX INTEGER NOT NULL DEFAULT 0",
                    "nodeY INTEGER NOT NULL DEFAULT 4",
                    "supplies INTEGER NOT NULL DEFAULT 4",
                    "threat INTEGER NOT NULL DEFAULT 0",
                    "dataShards INTEGER NOT NULL DEFAULT 0",
                    "securityKeys INTEGER NOT NULL DEFAULT 0",
                    "score INTEGER NOT NULL DEFAULT 0",
                    "movementEnergy INTEGER NOT NULL DEFAULT 3",
                    "resolvedNodesJson TEXT NOT NULL DEFAULT '[]'",
                    "relicsJson TEXT NOT NULL DEFAULT '[]'",
                    "pendingNodeKey TEXT NOT NULL DEFAULT ''",
                    "pendingNodeType TEXT NOT NULL DEFAULT ''",
                    "pendingChoicesJson TEXT NOT NULL DEFAULT '[]'",
                    "revision INTEGER NOT NULL DEFAULT 0",
                )
                // SQLite's ALTER TABLE adds a single column per statement, which is why every
                // definition gets its own execSQL call; an exception from any statement propagates
                // out of migrate.
                additions.forEach { definition ->
                    db.execSQL("ALTER TABLE adventure_progress ADD COLUMN $definition")
                }
            }
        }
        /**
         * Adds care-call and lifecycle-event fields to partners. lightsOn defaults to 1 so
         * existing partners start with lights on, while the epoch-millisecond timestamps default
         * to 0 rather than null, as NOT NULL requires.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE partners ADD COLUMN wasteCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN lightsOn INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE partners ADD COLUMN scheduledSleep INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN careCallReason TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN careCallStartedAtEpochMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN careCallMissed INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleEvent TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleFromSpeciesSlug TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleAtEpochMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleAcknowledgedAtEpochMs INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds personality fields to partners; all are text defaulting to an empty string except
         * personalityQuirksJson, which defaults to '[]' so existing rows hold an empty JSON array
         * instead of an empty string.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityExpressionLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityCharacteristic TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityVoiceLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityCatchphrase TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityCurrentPhrase TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityFavoriteActivity TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityFavoriteFood TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityDislikedFood TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityPassiveLabel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityPassiveDescription TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityFavoredStat TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN personalityQuirksJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * Adds planned-lifecycle fields to partners; the text columns default to an empty string,
         * and lifecycleDueAtEpochMs and lastLifecycleTamerXp default to 0, so partners migrated
         * from version 10 start with every lifecycle plan field empty or zero.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecyclePlanKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecyclePlanStatus TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecycleType TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecycleDueAtEpochMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecycleTargetSpeciesSlug TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lifecycleTargetName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE partners ADD COLUMN lastLifecycleTamerXp INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
