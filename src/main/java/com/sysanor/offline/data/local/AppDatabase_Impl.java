/*
 * Defines the SQLite schema behind AppDatabase and connects it to Room's steps for opening,
 * creating, validating, migrating and clearing the database. createOpenHelper wraps a
 * RoomOpenHelper delegate in the helper that the configured factory builds. On a fresh file the
 * delegate creates ten tables, their indexes and a master row holding the identity hash. On later
 * checks it compares each live table with the expected columns, keys and indexes. The invalidation
 * tracker watches the same ten tables, clearAllTables empties them in one transaction, and the DAO
 * accessors lazily build one shared instance per DAO bound to this object.
 */
package com.sysanor.offline.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sysanor.offline.data.local.dao.ActionJournalDao;
import com.sysanor.offline.data.local.dao.ActionJournalDao_Impl;
import com.sysanor.offline.data.local.dao.AdventureProgressDao;
import com.sysanor.offline.data.local.dao.AdventureProgressDao_Impl;
import com.sysanor.offline.data.local.dao.AttackSpecDao;
import com.sysanor.offline.data.local.dao.AttackSpecDao_Impl;
import com.sysanor.offline.data.local.dao.DeviceLeaseDao;
import com.sysanor.offline.data.local.dao.DeviceLeaseDao_Impl;
import com.sysanor.offline.data.local.dao.DigimonSpecDao;
import com.sysanor.offline.data.local.dao.DigimonSpecDao_Impl;
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao;
import com.sysanor.offline.data.local.dao.SysanorCustomizationDao_Impl;
import com.sysanor.offline.data.local.dao.InventoryItemDao;
import com.sysanor.offline.data.local.dao.InventoryItemDao_Impl;
import com.sysanor.offline.data.local.dao.PartnerDao;
import com.sysanor.offline.data.local.dao.PartnerDao_Impl;
import com.sysanor.offline.data.local.dao.SpriteAssetDao;
import com.sysanor.offline.data.local.dao.SpriteAssetDao_Impl;
import com.sysanor.offline.data.local.dao.TamerProfileDao;
import com.sysanor.offline.data.local.dao.TamerProfileDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns off unchecked-cast and deprecation warnings for the whole class, including the anonymous
 * delegate and the DAO accessors below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Holds the DAO instance, which stays null until digimonSpecDao() first runs. The field is
  // volatile so that the unlocked null check in the accessor sees a fully built object when
  // another thread has published it.
  private volatile DigimonSpecDao _digimonSpecDao;

  // Lazy cache for attackSpecDao(). It is volatile for the same unlocked first check.
  private volatile AttackSpecDao _attackSpecDao;

  // Lazy cache for spriteAssetDao(). It is null until the first call and then never reassigned.
  private volatile SpriteAssetDao _spriteAssetDao;

  // Lazy cache for partnerDao(). It is filled once under the lock on this database object.
  private volatile PartnerDao _partnerDao;

  // Lazy cache for tamerProfileDao(). It follows the same volatile, create-once rule as the fields
  // above.
  private volatile TamerProfileDao _tamerProfileDao;

  // Lazy cache for deviceLeaseDao(). It holds one instance for the lifetime of this database
  // object.
  private volatile DeviceLeaseDao _deviceLeaseDao;

  // Lazy cache for actionJournalDao(). It is written only inside the synchronized block of its
  // accessor.
  private volatile ActionJournalDao _actionJournalDao;

  // Lazy cache for sysanorCustomizationDao(). It is null until the first call.
  private volatile SysanorCustomizationDao _sysanorCustomizationDao;

  // Lazy cache for inventoryItemDao(). It is created once and then shared by all callers.
  private volatile InventoryItemDao _inventoryItemDao;

  // Lazy cache for adventureProgressDao(). This is the last of the ten per-DAO caches, and each
  // one follows the same pattern.
  private volatile AdventureProgressDao _adventureProgressDao;

  // RoomDatabase calls this during initialization with the builder's configuration. The helper it
  // returns is the only way this class reaches the database file, so the create and validate steps
  // below run through its callback.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 11 passed to the Delegate is the schema version. RoomOpenHelper compares it with the
    // version stored in the file to choose between creating, migrating or just opening. The first
    // hash string passed after the delegate must equal the one written into room_master_table in
    // createAllTables, because Room checks the stored hash against it on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(11) {
      // Runs only when the file has no schema yet, or after dropAllTables. Every statement uses IF
      // NOT EXISTS, so running it over tables that already exist leaves them as they are.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // digimon_specs is keyed by slug. Every column is NOT NULL with no default, so each insert
        // must supply all fifteen values. A column added here later needs a migration that gives
        // existing rows a value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `digimon_specs` (`slug` TEXT NOT NULL, `name` TEXT NOT NULL, `stage` TEXT NOT NULL, `family` TEXT NOT NULL, `type` TEXT NOT NULL, `signatureAttackSlug` TEXT NOT NULL, `baseHp` INTEGER NOT NULL, `baseMp` INTEGER NOT NULL, `baseOffense` INTEGER NOT NULL, `baseDefense` INTEGER NOT NULL, `baseSpeed` INTEGER NOT NULL, `baseBrains` INTEGER NOT NULL, `evolutionTargetsJson` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `spritePackVersion` TEXT NOT NULL, PRIMARY KEY(`slug`))");
        // attack_specs is keyed by a separate text id rather than attackSlug. The same attackSlug
        // can therefore appear on several rows, for example once for each ownerSlug. canLearn is a
        // flag stored as an INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attack_specs` (`id` TEXT NOT NULL, `attackSlug` TEXT NOT NULL, `ownerSlug` TEXT NOT NULL, `name` TEXT NOT NULL, `element` TEXT NOT NULL, `power` INTEGER NOT NULL, `mpCost` INTEGER NOT NULL, `accuracy` INTEGER NOT NULL, `usableStage` TEXT NOT NULL, `canLearn` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // This non-unique index on ownerSlug serves lookups by owner. Its name and single
        // ascending column must match the Index entry built for attack_specs in onValidateSchema,
        // or validation fails.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attack_specs_ownerSlug` ON `attack_specs` (`ownerSlug`)");
        // sprite_assets stores the isLooping and isSilhouette flags as INTEGER, since SQLite has
        // no boolean type. It also keeps a text sha256 and a byteSize beside each relativePath.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sprite_assets` (`id` TEXT NOT NULL, `digimonSlug` TEXT NOT NULL, `animationType` TEXT NOT NULL, `frameKey` TEXT NOT NULL, `frameIndex` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `isLooping` INTEGER NOT NULL, `isSilhouette` INTEGER NOT NULL, `relativePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `byteSize` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // This index lets per-digimonSlug frame queries avoid a full scan. It is checked by name
        // and column in onValidateSchema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sprite_assets_digimonSlug` ON `sprite_assets` (`digimonSlug`)");
        // partners uses an integer id as its key. The columns from bond onward carry DEFAULT
        // clauses, so an insert or ALTER TABLE that leaves them out still yields valid rows. The
        // defaults are 0, 1 for level and lightsOn, the empty text, or the text [] for
        // personalityQuirksJson. Each DEFAULT must match, character for character, the default
        // string given for that column in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `partners` (`id` INTEGER NOT NULL, `speciesSlug` TEXT NOT NULL, `nickname` TEXT NOT NULL, `stage` TEXT NOT NULL, `ageMinutes` INTEGER NOT NULL, `hunger` INTEGER NOT NULL, `energy` INTEGER NOT NULL, `happiness` INTEGER NOT NULL, `discipline` INTEGER NOT NULL, `virus` INTEGER NOT NULL, `careMistakes` INTEGER NOT NULL, `isAsleep` INTEGER NOT NULL, `weightGrams` INTEGER NOT NULL, `hp` INTEGER NOT NULL, `mp` INTEGER NOT NULL, `offense` INTEGER NOT NULL, `defense` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `brains` INTEGER NOT NULL, `stepProgress` INTEGER NOT NULL, `totalSteps` INTEGER NOT NULL, `bond` INTEGER NOT NULL DEFAULT 0, `sick` INTEGER NOT NULL DEFAULT 0, `level` INTEGER NOT NULL DEFAULT 1, `xp` INTEGER NOT NULL DEFAULT 0, `battlesWon` INTEGER NOT NULL DEFAULT 0, `battlesLost` INTEGER NOT NULL DEFAULT 0, `trainingSessions` INTEGER NOT NULL DEFAULT 0, `overfeedCount` INTEGER NOT NULL DEFAULT 0, `techniqueCount` INTEGER NOT NULL DEFAULT 0, `effort` INTEGER NOT NULL DEFAULT 0, `trophies` INTEGER NOT NULL DEFAULT 0, `battle100Plus` INTEGER NOT NULL DEFAULT 0, `hasXAntibody` INTEGER NOT NULL DEFAULT 0, `wasteCount` INTEGER NOT NULL DEFAULT 0, `lightsOn` INTEGER NOT NULL DEFAULT 1, `scheduledSleep` INTEGER NOT NULL DEFAULT 0, `careCallReason` TEXT NOT NULL DEFAULT '', `careCallStartedAtEpochMs` INTEGER NOT NULL DEFAULT 0, `careCallMissed` INTEGER NOT NULL DEFAULT 0, `lastLifecycleEvent` TEXT NOT NULL DEFAULT '', `lastLifecycleFromSpeciesSlug` TEXT NOT NULL DEFAULT '', `lastLifecycleAtEpochMs` INTEGER NOT NULL DEFAULT 0, `lastLifecycleAcknowledgedAtEpochMs` INTEGER NOT NULL DEFAULT 0, `lifecyclePlanKey` TEXT NOT NULL DEFAULT '', `lifecyclePlanStatus` TEXT NOT NULL DEFAULT '', `lifecycleType` TEXT NOT NULL DEFAULT '', `lifecycleDueAtEpochMs` INTEGER NOT NULL DEFAULT 0, `lifecycleTargetSpeciesSlug` TEXT NOT NULL DEFAULT '', `lifecycleTargetName` TEXT NOT NULL DEFAULT '', `lastLifecycleKey` TEXT NOT NULL DEFAULT '', `lastLifecycleTamerXp` INTEGER NOT NULL DEFAULT 0, `personalityKey` TEXT NOT NULL DEFAULT '', `personalityLabel` TEXT NOT NULL DEFAULT '', `personalityExpressionLabel` TEXT NOT NULL DEFAULT '', `personalityCharacteristic` TEXT NOT NULL DEFAULT '', `personalityVoiceLabel` TEXT NOT NULL DEFAULT '', `personalityCatchphrase` TEXT NOT NULL DEFAULT '', `personalityCurrentPhrase` TEXT NOT NULL DEFAULT '', `personalityFavoriteActivity` TEXT NOT NULL DEFAULT '', `personalityFavoriteFood` TEXT NOT NULL DEFAULT '', `personalityDislikedFood` TEXT NOT NULL DEFAULT '', `personalityPassiveLabel` TEXT NOT NULL DEFAULT '', `personalityPassiveDescription` TEXT NOT NULL DEFAULT '', `personalityFavoredStat` TEXT NOT NULL DEFAULT '', `personalityQuirksJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))");
        // tamer_profile holds at most one row per accountId, because that text column is the sole
        // primary key. Partner lists and payloads are kept as JSON text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tamer_profile` (`accountId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `trustTier` TEXT NOT NULL, `level` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `bits` INTEGER NOT NULL, `lastSyncEpochMs` INTEGER NOT NULL, `loadedPartnersJson` TEXT NOT NULL, `rawPayloadJson` TEXT NOT NULL, PRIMARY KEY(`accountId`))");
        // device_leases is keyed by accountId, so each account keeps a single lease row and a new
        // lease replaces or conflicts with the old one. lastSnapshotId is the only column here
        // that can be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_leases` (`accountId` TEXT NOT NULL, `leaseId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `keyId` TEXT NOT NULL, `status` TEXT NOT NULL, `issuedAtEpochMs` INTEGER NOT NULL, `expiresAtEpochMs` INTEGER NOT NULL, `lastSnapshotId` TEXT, `lastAckedActionSeq` INTEGER NOT NULL, `lastActionHash` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`accountId`))");
        // action_journal is keyed by the integer seq column, which SQLite treats as an alias of
        // the rowid. syncedAtEpochMs is the only nullable column. Each row stores prevHash and
        // actionHash beside its payload and signature.
        db.execSQL("CREATE TABLE IF NOT EXISTS `action_journal` (`seq` INTEGER NOT NULL, `leaseId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `actionType` TEXT NOT NULL, `canonicalPayload` TEXT NOT NULL, `occurredAtEpochMs` INTEGER NOT NULL, `prevHash` TEXT NOT NULL, `actionHash` TEXT NOT NULL, `signature` TEXT NOT NULL, `syncedAtEpochMs` INTEGER, PRIMARY KEY(`seq`))");
        // This composite index leads with leaseId and then syncedAtEpochMs. Queries that filter on
        // a lease and on the sync column, including IS NULL tests, can use it. Column order
        // matters and is checked in onValidateSchema.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_action_journal_leaseId_syncedAtEpochMs` ON `action_journal` (`leaseId`, `syncedAtEpochMs`)");
        // This is the same shape as the lease index but leads with accountId, serving per-account
        // queries on the sync column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_action_journal_accountId_syncedAtEpochMs` ON `action_journal` (`accountId`, `syncedAtEpochMs`)");
        // sysanor_customizations keeps one row per accountId. The colour values are stored as
        // text, along with a version number and the raw JSON payload.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sysanor_customizations` (`accountId` TEXT NOT NULL, `version` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `bodyBgHex` TEXT NOT NULL, `accentBgHex` TEXT NOT NULL, `buttonTopBgHex` TEXT NOT NULL, `buttonMiddleBgHex` TEXT NOT NULL, `buttonBottomBgHex` TEXT NOT NULL, `sourceSnapshotId` TEXT NOT NULL, `rawPayloadJson` TEXT NOT NULL, PRIMARY KEY(`accountId`))");
        // inventory_items has a composite key of accountId then itemSlug, so each account holds at
        // most one row per item slug and a second insert of the same pair conflicts. itemId and
        // sourceSnapshotId are the nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `inventory_items` (`accountId` TEXT NOT NULL, `itemSlug` TEXT NOT NULL, `itemId` INTEGER, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `itemType` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `stackMax` INTEGER NOT NULL, `price` INTEGER NOT NULL, `source` TEXT NOT NULL, `sourceSnapshotId` TEXT, `updatedAtEpochMs` INTEGER NOT NULL, `rawPayloadJson` TEXT NOT NULL, PRIMARY KEY(`accountId`, `itemSlug`))");
        // adventure_progress keeps one row per accountId. All thirty columns are NOT NULL with no
        // defaults, and list-like state such as resolved nodes, relics and pending choices is
        // stored as JSON text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `adventure_progress` (`accountId` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `routeCode` TEXT NOT NULL, `adventureSteps` INTEGER NOT NULL, `nextEncounterAt` INTEGER NOT NULL, `encounterCount` INTEGER NOT NULL, `victoryCount` INTEGER NOT NULL, `streak` INTEGER NOT NULL, `pendingSeed` TEXT NOT NULL, `lastSeedHash` TEXT NOT NULL, `discoveredFamiliesJson` TEXT NOT NULL, `runSeed` TEXT NOT NULL, `runStatus` TEXT NOT NULL, `floor` INTEGER NOT NULL, `maxFloor` INTEGER NOT NULL, `nodeX` INTEGER NOT NULL, `nodeY` INTEGER NOT NULL, `supplies` INTEGER NOT NULL, `threat` INTEGER NOT NULL, `dataShards` INTEGER NOT NULL, `securityKeys` INTEGER NOT NULL, `score` INTEGER NOT NULL, `movementEnergy` INTEGER NOT NULL, `resolvedNodesJson` TEXT NOT NULL, `relicsJson` TEXT NOT NULL, `pendingNodeKey` TEXT NOT NULL, `pendingNodeType` TEXT NOT NULL, `pendingChoicesJson` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`accountId`))");
        // room_master_table holds Room's identity hash for this schema and sits outside the ten
        // entity tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, even when this method runs
        // again after dropAllTables. The hash written here is the value compared against the first
        // hash argument below on later opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf3887cbcac2ebddb6d327a164359713')");
      }

      // Room uses this for destructive migration, throwing away every entity table and its data.
      // createAllTables is expected to run afterwards to rebuild the schema.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF EXISTS lets each drop succeed even when the file holds only part of the schema.
        db.execSQL("DROP TABLE IF EXISTS `digimon_specs`");
        db.execSQL("DROP TABLE IF EXISTS `attack_specs`");
        db.execSQL("DROP TABLE IF EXISTS `sprite_assets`");
        db.execSQL("DROP TABLE IF EXISTS `partners`");
        db.execSQL("DROP TABLE IF EXISTS `tamer_profile`");
        db.execSQL("DROP TABLE IF EXISTS `device_leases`");
        db.execSQL("DROP TABLE IF EXISTS `action_journal`");
        db.execSQL("DROP TABLE IF EXISTS `sysanor_customizations`");
        db.execSQL("DROP TABLE IF EXISTS `inventory_items`");
        // room_master_table is not dropped. Its single row is overwritten the next time
        // createAllTables runs.
        db.execSQL("DROP TABLE IF EXISTS `adventure_progress`");
        // mCallbacks is copied into a local so the loop uses one list reference. The list is null
        // when no callbacks were registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered callback hears about the destructive migration in list order, after
            // all ten tables are gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a newly created database, so callbacks here see empty tables
      // and can seed them.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Reads the callback list once and, as in dropAllTables, skips the loop when it is null.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs each time the file is opened, after any create or migrate step has finished.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before anything else, so this instance refers to the open
        // connection by the time the tracker and the callbacks use it.
        mDatabase = db;
        // Prepares the invalidation tracker on this connection before user callbacks run. Doing it
        // afterwards could let callback writes happen before tracking is in place.
        internalInitInvalidationTracker(db);
        // The same null-safe pass over the registered callbacks, now announcing the open.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Room calls this before running migrations.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS content-sync triggers so that migration statements do not run into
        // them.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs rebuilding after migrations, because this schema declares no FTS tables or
      // views; createInvalidationTracker passes empty shadow-table and view maps.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected layout of each table, reads the live one and compares them. It checks
      // the tables in a fixed order and returns a failure at the first mismatch, naming the entity
      // class and printing both layouts. Success is returned only when all ten match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map's initial capacity equals the table's column count, here 15. Each Column takes a
        // name, a type affinity, a not-null flag, a primary-key position (0 when the column is
        // outside the key), the default text, and a marker that the entry comes from the entity.
        final HashMap<String, TableInfo.Column> _columnsDigimonSpecs = new HashMap<String, TableInfo.Column>(15);
        // A primary-key position of 1 marks slug as the first, and here the only, key column,
        // matching PRIMARY KEY(slug).
        _columnsDigimonSpecs.put("slug", new TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("stage", new TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("family", new TableInfo.Column("family", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("signatureAttackSlug", new TableInfo.Column("signatureAttackSlug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseHp", new TableInfo.Column("baseHp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseMp", new TableInfo.Column("baseMp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseOffense", new TableInfo.Column("baseOffense", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseDefense", new TableInfo.Column("baseDefense", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseSpeed", new TableInfo.Column("baseSpeed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("baseBrains", new TableInfo.Column("baseBrains", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("evolutionTargetsJson", new TableInfo.Column("evolutionTargetsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDigimonSpecs.put("spritePackVersion", new TableInfo.Column("spritePackVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // These empty sets mean the live table must also have no foreign keys or extra indexes,
        // since TableInfo comparison includes both.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDigimonSpecs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDigimonSpecs = new HashSet<TableInfo.Index>(0);
        // Assembles the expected description under the exact table name used in the CREATE
        // statement.
        final TableInfo _infoDigimonSpecs = new TableInfo("digimon_specs", _columnsDigimonSpecs, _foreignKeysDigimonSpecs, _indicesDigimonSpecs);
        // TableInfo.read queries the live table's columns, foreign keys and indexes on this
        // connection.
        final TableInfo _existingDigimonSpecs = TableInfo.read(db, "digimon_specs");
        // On any difference the method returns at once. The message names the entity class and
        // prints the expected layout next to what was found, and the tables after this one are not
        // checked.
        if (!_infoDigimonSpecs.equals(_existingDigimonSpecs)) {
          return new RoomOpenHelper.ValidationResult(false, "digimon_specs(com.sysanor.offline.data.local.entity.DigimonSpecEntity).\n"
                  + " Expected:\n" + _infoDigimonSpecs + "\n"
                  + " Found:\n" + _existingDigimonSpecs);
        }
        // attack_specs has ten columns and exactly one index, so the capacities are 10 and 1.
        final HashMap<String, TableInfo.Column> _columnsAttackSpecs = new HashMap<String, TableInfo.Column>(10);
        _columnsAttackSpecs.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("attackSlug", new TableInfo.Column("attackSlug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("ownerSlug", new TableInfo.Column("ownerSlug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("element", new TableInfo.Column("element", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("power", new TableInfo.Column("power", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("mpCost", new TableInfo.Column("mpCost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("accuracy", new TableInfo.Column("accuracy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("usableStage", new TableInfo.Column("usableStage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttackSpecs.put("canLearn", new TableInfo.Column("canLearn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttackSpecs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttackSpecs = new HashSet<TableInfo.Index>(1);
        // The index entry lists its name, a false unique flag, its column and the ASC sort order.
        // All four must equal what CREATE INDEX produced, so renaming the column or the index in
        // one place only breaks validation.
        _indicesAttackSpecs.add(new TableInfo.Index("index_attack_specs_ownerSlug", false, Arrays.asList("ownerSlug"), Arrays.asList("ASC")));
        final TableInfo _infoAttackSpecs = new TableInfo("attack_specs", _columnsAttackSpecs, _foreignKeysAttackSpecs, _indicesAttackSpecs);
        final TableInfo _existingAttackSpecs = TableInfo.read(db, "attack_specs");
        if (!_infoAttackSpecs.equals(_existingAttackSpecs)) {
          return new RoomOpenHelper.ValidationResult(false, "attack_specs(com.sysanor.offline.data.local.entity.AttackSpecEntity).\n"
                  + " Expected:\n" + _infoAttackSpecs + "\n"
                  + " Found:\n" + _existingAttackSpecs);
        }
        // sprite_assets is checked the same way: eleven columns and one ascending index on
        // digimonSlug.
        final HashMap<String, TableInfo.Column> _columnsSpriteAssets = new HashMap<String, TableInfo.Column>(11);
        _columnsSpriteAssets.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("digimonSlug", new TableInfo.Column("digimonSlug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("animationType", new TableInfo.Column("animationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("frameKey", new TableInfo.Column("frameKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("frameIndex", new TableInfo.Column("frameIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("isLooping", new TableInfo.Column("isLooping", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("isSilhouette", new TableInfo.Column("isSilhouette", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("relativePath", new TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpriteAssets.put("byteSize", new TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSpriteAssets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSpriteAssets = new HashSet<TableInfo.Index>(1);
        // This entry matches the index created on sprite_assets(digimonSlug), with the same name
        // and the unique flag set to false.
        _indicesSpriteAssets.add(new TableInfo.Index("index_sprite_assets_digimonSlug", false, Arrays.asList("digimonSlug"), Arrays.asList("ASC")));
        final TableInfo _infoSpriteAssets = new TableInfo("sprite_assets", _columnsSpriteAssets, _foreignKeysSpriteAssets, _indicesSpriteAssets);
        final TableInfo _existingSpriteAssets = TableInfo.read(db, "sprite_assets");
        if (!_infoSpriteAssets.equals(_existingSpriteAssets)) {
          return new RoomOpenHelper.ValidationResult(false, "sprite_assets(com.sysanor.offline.data.local.entity.SpriteAssetEntity).\n"
                  + " Expected:\n" + _infoSpriteAssets + "\n"
                  + " Found:\n" + _existingSpriteAssets);
        }
        // partners has 66 expected columns, the widest table here. Unlike the other tables, many
        // of its columns carry default values.
        final HashMap<String, TableInfo.Column> _columnsPartners = new HashMap<String, TableInfo.Column>(66);
        // id sits at key position 1 with no default. The integer key needs no DEFAULT because the
        // rowid supplies it.
        _columnsPartners.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("speciesSlug", new TableInfo.Column("speciesSlug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("stage", new TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("ageMinutes", new TableInfo.Column("ageMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("hunger", new TableInfo.Column("hunger", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("energy", new TableInfo.Column("energy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("happiness", new TableInfo.Column("happiness", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("discipline", new TableInfo.Column("discipline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("virus", new TableInfo.Column("virus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("careMistakes", new TableInfo.Column("careMistakes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("isAsleep", new TableInfo.Column("isAsleep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("weightGrams", new TableInfo.Column("weightGrams", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("hp", new TableInfo.Column("hp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("mp", new TableInfo.Column("mp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("offense", new TableInfo.Column("offense", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("defense", new TableInfo.Column("defense", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("brains", new TableInfo.Column("brains", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("stepProgress", new TableInfo.Column("stepProgress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("totalSteps", new TableInfo.Column("totalSteps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // A default is kept as its SQL text. "0" here has to equal DEFAULT 0 in the CREATE
        // statement, and a column without a DEFAULT uses null at this position.
        _columnsPartners.put("bond", new TableInfo.Column("bond", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("sick", new TableInfo.Column("sick", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // level defaults to "1", not "0", matching DEFAULT 1 in the CREATE statement. lightsOn
        // below is the only other column that defaults to 1.
        _columnsPartners.put("level", new TableInfo.Column("level", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("xp", new TableInfo.Column("xp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("battlesWon", new TableInfo.Column("battlesWon", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("battlesLost", new TableInfo.Column("battlesLost", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("trainingSessions", new TableInfo.Column("trainingSessions", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("overfeedCount", new TableInfo.Column("overfeedCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("techniqueCount", new TableInfo.Column("techniqueCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("effort", new TableInfo.Column("effort", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("trophies", new TableInfo.Column("trophies", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("battle100Plus", new TableInfo.Column("battle100Plus", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("hasXAntibody", new TableInfo.Column("hasXAntibody", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("wasteCount", new TableInfo.Column("wasteCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lightsOn", new TableInfo.Column("lightsOn", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("scheduledSleep", new TableInfo.Column("scheduledSleep", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // Text defaults keep their SQL quotes inside the Java string. For careCallReason the
        // default text is two single quotes, as written after DEFAULT in the CREATE statement.
        _columnsPartners.put("careCallReason", new TableInfo.Column("careCallReason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("careCallStartedAtEpochMs", new TableInfo.Column("careCallStartedAtEpochMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("careCallMissed", new TableInfo.Column("careCallMissed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleEvent", new TableInfo.Column("lastLifecycleEvent", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleFromSpeciesSlug", new TableInfo.Column("lastLifecycleFromSpeciesSlug", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleAtEpochMs", new TableInfo.Column("lastLifecycleAtEpochMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleAcknowledgedAtEpochMs", new TableInfo.Column("lastLifecycleAcknowledgedAtEpochMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecyclePlanKey", new TableInfo.Column("lifecyclePlanKey", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecyclePlanStatus", new TableInfo.Column("lifecyclePlanStatus", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecycleType", new TableInfo.Column("lifecycleType", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecycleDueAtEpochMs", new TableInfo.Column("lifecycleDueAtEpochMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecycleTargetSpeciesSlug", new TableInfo.Column("lifecycleTargetSpeciesSlug", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lifecycleTargetName", new TableInfo.Column("lifecycleTargetName", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleKey", new TableInfo.Column("lastLifecycleKey", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("lastLifecycleTamerXp", new TableInfo.Column("lastLifecycleTamerXp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityKey", new TableInfo.Column("personalityKey", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityLabel", new TableInfo.Column("personalityLabel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityExpressionLabel", new TableInfo.Column("personalityExpressionLabel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityCharacteristic", new TableInfo.Column("personalityCharacteristic", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityVoiceLabel", new TableInfo.Column("personalityVoiceLabel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityCatchphrase", new TableInfo.Column("personalityCatchphrase", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityCurrentPhrase", new TableInfo.Column("personalityCurrentPhrase", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityFavoriteActivity", new TableInfo.Column("personalityFavoriteActivity", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityFavoriteFood", new TableInfo.Column("personalityFavoriteFood", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityDislikedFood", new TableInfo.Column("personalityDislikedFood", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityPassiveLabel", new TableInfo.Column("personalityPassiveLabel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityPassiveDescription", new TableInfo.Column("personalityPassiveDescription", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPartners.put("personalityFavoredStat", new TableInfo.Column("personalityFavoredStat", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // The default text includes its quotes, "'[]'". A bare [] would not equal the DEFAULT '[]'
        // clause, and validation would fail on every existing database.
        _columnsPartners.put("personalityQuirksJson", new TableInfo.Column("personalityQuirksJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPartners = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPartners = new HashSet<TableInfo.Index>(0);
        // No foreign keys or indexes are expected for partners, so the live table must have none.
        final TableInfo _infoPartners = new TableInfo("partners", _columnsPartners, _foreignKeysPartners, _indicesPartners);
        final TableInfo _existingPartners = TableInfo.read(db, "partners");
        if (!_infoPartners.equals(_existingPartners)) {
          return new RoomOpenHelper.ValidationResult(false, "partners(com.sysanor.offline.data.local.entity.PartnerEntity).\n"
                  + " Expected:\n" + _infoPartners + "\n"
                  + " Found:\n" + _existingPartners);
        }
        // tamer_profile has nine columns, all NOT NULL, with accountId as the single key.
        final HashMap<String, TableInfo.Column> _columnsTamerProfile = new HashMap<String, TableInfo.Column>(9);
        _columnsTamerProfile.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("trustTier", new TableInfo.Column("trustTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("xp", new TableInfo.Column("xp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("bits", new TableInfo.Column("bits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("lastSyncEpochMs", new TableInfo.Column("lastSyncEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("loadedPartnersJson", new TableInfo.Column("loadedPartnersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTamerProfile.put("rawPayloadJson", new TableInfo.Column("rawPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTamerProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTamerProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTamerProfile = new TableInfo("tamer_profile", _columnsTamerProfile, _foreignKeysTamerProfile, _indicesTamerProfile);
        final TableInfo _existingTamerProfile = TableInfo.read(db, "tamer_profile");
        if (!_infoTamerProfile.equals(_existingTamerProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "tamer_profile(com.sysanor.offline.data.local.entity.TamerProfileEntity).\n"
                  + " Expected:\n" + _infoTamerProfile + "\n"
                  + " Found:\n" + _existingTamerProfile);
        }
        // device_leases has eleven columns and no indexes beyond its primary key.
        final HashMap<String, TableInfo.Column> _columnsDeviceLeases = new HashMap<String, TableInfo.Column>(11);
        _columnsDeviceLeases.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("leaseId", new TableInfo.Column("leaseId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("keyId", new TableInfo.Column("keyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("issuedAtEpochMs", new TableInfo.Column("issuedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("expiresAtEpochMs", new TableInfo.Column("expiresAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The not-null flag is false here because this column was created without NOT NULL.
        // Flipping either side alone fails validation.
        _columnsDeviceLeases.put("lastSnapshotId", new TableInfo.Column("lastSnapshotId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("lastAckedActionSeq", new TableInfo.Column("lastAckedActionSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("lastActionHash", new TableInfo.Column("lastActionHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceLeases.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceLeases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceLeases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceLeases = new TableInfo("device_leases", _columnsDeviceLeases, _foreignKeysDeviceLeases, _indicesDeviceLeases);
        final TableInfo _existingDeviceLeases = TableInfo.read(db, "device_leases");
        if (!_infoDeviceLeases.equals(_existingDeviceLeases)) {
          return new RoomOpenHelper.ValidationResult(false, "device_leases(com.sysanor.offline.data.local.entity.DeviceLeaseEntity).\n"
                  + " Expected:\n" + _infoDeviceLeases + "\n"
                  + " Found:\n" + _existingDeviceLeases);
        }
        // action_journal has ten columns and two composite indexes.
        final HashMap<String, TableInfo.Column> _columnsActionJournal = new HashMap<String, TableInfo.Column>(10);
        // seq is the integer key at position 1, the same shape as partners.id.
        _columnsActionJournal.put("seq", new TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("leaseId", new TableInfo.Column("leaseId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("actionType", new TableInfo.Column("actionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("canonicalPayload", new TableInfo.Column("canonicalPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("occurredAtEpochMs", new TableInfo.Column("occurredAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("prevHash", new TableInfo.Column("prevHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("actionHash", new TableInfo.Column("actionHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActionJournal.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // syncedAtEpochMs is the nullable column; both composite indexes include it as their
        // second column.
        _columnsActionJournal.put("syncedAtEpochMs", new TableInfo.Column("syncedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActionJournal = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActionJournal = new HashSet<TableInfo.Index>(2);
        // The column list and order list run in parallel. Here leaseId then syncedAtEpochMs, both
        // ASC, must match the CREATE INDEX column order exactly.
        _indicesActionJournal.add(new TableInfo.Index("index_action_journal_leaseId_syncedAtEpochMs", false, Arrays.asList("leaseId", "syncedAtEpochMs"), Arrays.asList("ASC", "ASC")));
        // The second index uses the same layout but leads with accountId. Both entries go into the
        // same set, so their names must differ.
        _indicesActionJournal.add(new TableInfo.Index("index_action_journal_accountId_syncedAtEpochMs", false, Arrays.asList("accountId", "syncedAtEpochMs"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoActionJournal = new TableInfo("action_journal", _columnsActionJournal, _foreignKeysActionJournal, _indicesActionJournal);
        final TableInfo _existingActionJournal = TableInfo.read(db, "action_journal");
        if (!_infoActionJournal.equals(_existingActionJournal)) {
          return new RoomOpenHelper.ValidationResult(false, "action_journal(com.sysanor.offline.data.local.entity.ActionJournalEntity).\n"
                  + " Expected:\n" + _infoActionJournal + "\n"
                  + " Found:\n" + _existingActionJournal);
        }
        // sysanor_customizations has ten NOT NULL columns keyed by accountId.
        final HashMap<String, TableInfo.Column> _columnsSysanorCustomizations = new HashMap<String, TableInfo.Column>(10);
        _columnsSysanorCustomizations.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("bodyBgHex", new TableInfo.Column("bodyBgHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("accentBgHex", new TableInfo.Column("accentBgHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("buttonTopBgHex", new TableInfo.Column("buttonTopBgHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("buttonMiddleBgHex", new TableInfo.Column("buttonMiddleBgHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("buttonBottomBgHex", new TableInfo.Column("buttonBottomBgHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("sourceSnapshotId", new TableInfo.Column("sourceSnapshotId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSysanorCustomizations.put("rawPayloadJson", new TableInfo.Column("rawPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSysanorCustomizations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSysanorCustomizations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSysanorCustomizations = new TableInfo("sysanor_customizations", _columnsSysanorCustomizations, _foreignKeysSysanorCustomizations, _indicesSysanorCustomizations);
        final TableInfo _existingSysanorCustomizations = TableInfo.read(db, "sysanor_customizations");
        if (!_infoSysanorCustomizations.equals(_existingSysanorCustomizations)) {
          return new RoomOpenHelper.ValidationResult(false, "sysanor_customizations(com.sysanor.offline.data.local.entity.SysanorCustomizationEntity).\n"
                  + " Expected:\n" + _infoSysanorCustomizations + "\n"
                  + " Found:\n" + _existingSysanorCustomizations);
        }
        // inventory_items has thirteen columns and a two-column primary key.
        final HashMap<String, TableInfo.Column> _columnsInventoryItems = new HashMap<String, TableInfo.Column>(13);
        // accountId at key position 1 and itemSlug at position 2 reproduce PRIMARY KEY(accountId,
        // itemSlug). Swapping the positions would describe a different key and fail validation.
        _columnsInventoryItems.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("itemSlug", new TableInfo.Column("itemSlug", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // itemId is an INTEGER that may be NULL; sourceSnapshotId further down is the other
        // nullable column.
        _columnsInventoryItems.put("itemId", new TableInfo.Column("itemId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("itemType", new TableInfo.Column("itemType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("stackMax", new TableInfo.Column("stackMax", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("price", new TableInfo.Column("price", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("sourceSnapshotId", new TableInfo.Column("sourceSnapshotId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInventoryItems.put("rawPayloadJson", new TableInfo.Column("rawPayloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInventoryItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInventoryItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInventoryItems = new TableInfo("inventory_items", _columnsInventoryItems, _foreignKeysInventoryItems, _indicesInventoryItems);
        final TableInfo _existingInventoryItems = TableInfo.read(db, "inventory_items");
        if (!_infoInventoryItems.equals(_existingInventoryItems)) {
          return new RoomOpenHelper.ValidationResult(false, "inventory_items(com.sysanor.offline.data.local.entity.InventoryItemEntity).\n"
                  + " Expected:\n" + _infoInventoryItems + "\n"
                  + " Found:\n" + _existingInventoryItems);
        }
        // adventure_progress has thirty columns, all NOT NULL and without defaults.
        final HashMap<String, TableInfo.Column> _columnsAdventureProgress = new HashMap<String, TableInfo.Column>(30);
        _columnsAdventureProgress.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("routeCode", new TableInfo.Column("routeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("adventureSteps", new TableInfo.Column("adventureSteps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("nextEncounterAt", new TableInfo.Column("nextEncounterAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("encounterCount", new TableInfo.Column("encounterCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("victoryCount", new TableInfo.Column("victoryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("streak", new TableInfo.Column("streak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("pendingSeed", new TableInfo.Column("pendingSeed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("lastSeedHash", new TableInfo.Column("lastSeedHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("discoveredFamiliesJson", new TableInfo.Column("discoveredFamiliesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("runSeed", new TableInfo.Column("runSeed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("runStatus", new TableInfo.Column("runStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("floor", new TableInfo.Column("floor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("maxFloor", new TableInfo.Column("maxFloor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("nodeX", new TableInfo.Column("nodeX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("nodeY", new TableInfo.Column("nodeY", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("supplies", new TableInfo.Column("supplies", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("threat", new TableInfo.Column("threat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("dataShards", new TableInfo.Column("dataShards", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("securityKeys", new TableInfo.Column("securityKeys", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("score", new TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("movementEnergy", new TableInfo.Column("movementEnergy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("resolvedNodesJson", new TableInfo.Column("resolvedNodesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("relicsJson", new TableInfo.Column("relicsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("pendingNodeKey", new TableInfo.Column("pendingNodeKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("pendingNodeType", new TableInfo.Column("pendingNodeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("pendingChoicesJson", new TableInfo.Column("pendingChoicesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdventureProgress.put("updatedAtEpochMs", new TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdventureProgress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdventureProgress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdventureProgress = new TableInfo("adventure_progress", _columnsAdventureProgress, _foreignKeysAdventureProgress, _indicesAdventureProgress);
        final TableInfo _existingAdventureProgress = TableInfo.read(db, "adventure_progress");
        // This is the last table checked; a mismatch here means all nine earlier tables already
        // matched.
        if (!_infoAdventureProgress.equals(_existingAdventureProgress)) {
          return new RoomOpenHelper.ValidationResult(false, "adventure_progress(com.sysanor.offline.data.local.entity.AdventureProgressEntity).\n"
                  + " Expected:\n" + _infoAdventureProgress + "\n"
                  + " Found:\n" + _existingAdventureProgress);
        }
        // Reached only when every table matched. Room then carries on opening the database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cf3887cbcac2ebddb6d327a164359713", "2d85827ce216e882a0fd89595c8d03df");
    // Builds the framework helper configuration from the context and file name in the Room
    // configuration. The RoomOpenHelper above is attached as the callback that drives creation,
    // migration and opening.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration chooses the concrete SQLite helper. Room reaches the
    // database file only through the helper returned here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Room calls this to learn which tables can send change notifications to observers.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no FTS tables exist, so there are no shadow tables to map back to a content
    // table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because no database views are declared, so no view has to be tied to its underlying
    // tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists all ten entity tables by their exact SQL names. A table missing from this list would
    // never notify observers when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "digimon_specs","attack_specs","sprite_assets","partners","tamer_profile","device_leases","action_journal","sysanor_customizations","inventory_items","adventure_progress");
  }

  // Deletes every row in all ten tables but keeps the tables, indexes and room_master_table, so
  // the schema and identity hash survive.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Getting the writable database can itself run the create or migrate callbacks if the file is
    // not open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All ten deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      // Order does not matter because no table declares foreign keys, as the empty foreign-key
      // sets in onValidateSchema confirm.
      _db.execSQL("DELETE FROM `digimon_specs`");
      _db.execSQL("DELETE FROM `attack_specs`");
      _db.execSQL("DELETE FROM `sprite_assets`");
      _db.execSQL("DELETE FROM `partners`");
      _db.execSQL("DELETE FROM `tamer_profile`");
      _db.execSQL("DELETE FROM `device_leases`");
      _db.execSQL("DELETE FROM `action_journal`");
      _db.execSQL("DELETE FROM `sysanor_customizations`");
      _db.execSQL("DELETE FROM `inventory_items`");
      _db.execSQL("DELETE FROM `adventure_progress`");
      // Without this mark, endTransaction in the finally block rolls back all ten deletes.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws, so the transaction is always closed before the cleanup
      // steps.
      super.endTransaction();
      // A FULL write-ahead-log checkpoint copies committed pages into the main file. The returned
      // cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still holds
      // an outer transaction. Otherwise it reclaims the space freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converters its implementation declares. Room uses this to
  // check that every required converter was supplied to the builder.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // One entry per DAO, ten in all, each keyed by the interface class rather than the
    // implementation.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DigimonSpecDao.class, DigimonSpecDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttackSpecDao.class, AttackSpecDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SpriteAssetDao.class, SpriteAssetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PartnerDao.class, PartnerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TamerProfileDao.class, TamerProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceLeaseDao.class, DeviceLeaseDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActionJournalDao.class, ActionJournalDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SysanorCustomizationDao.class, SysanorCustomizationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InventoryItemDao.class, InventoryItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AdventureProgressDao.class, AdventureProgressDao_Impl.getRequiredConverters());
    // Every DAO is listed, even one whose implementation reports an empty converter list.
    return _typeConvertersMap;
  }

  // Returns an empty set because no auto-migration specs are declared for this database.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is created fresh on each call and has no members.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations, so upgrades from an older schema version get no steps from
  // this method.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty whatever is in the spec map passed in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Uses double-checked locking so the DAO is built once and later calls skip the lock. Every
  // accessor below follows the same pattern with its own field.
  @Override
  public DigimonSpecDao digimonSpecDao() {
    // Fast path: once the volatile field is set, the existing instance is returned without
    // locking.
    if (_digimonSpecDao != null) {
      return _digimonSpecDao;
    } else {
      // The lock is this database object, which all ten accessors share. Two threads creating
      // different DAOs for the first time therefore take turns briefly.
      synchronized(this) {
        // Checking again under the lock means that when two threads race past the fast path, only
        // the first creates an instance and the second reuses it.
        if(_digimonSpecDao == null) {
          // The implementation receives this database, so it runs its queries through this
          // object's helper and transactions.
          _digimonSpecDao = new DigimonSpecDao_Impl(this);
        }
        return _digimonSpecDao;
      }
    }
  }

  // Returns the single AttackSpecDao instance, creating it on the first call.
  @Override
  public AttackSpecDao attackSpecDao() {
    if (_attackSpecDao != null) {
      return _attackSpecDao;
    } else {
      // Same locked re-check as digimonSpecDao, so racing first calls still yield one instance.
      synchronized(this) {
        if(_attackSpecDao == null) {
          _attackSpecDao = new AttackSpecDao_Impl(this);
        }
        return _attackSpecDao;
      }
    }
  }

  // Returns the shared SpriteAssetDao, building it lazily under the common lock.
  @Override
  public SpriteAssetDao spriteAssetDao() {
    if (_spriteAssetDao != null) {
      return _spriteAssetDao;
    } else {
      synchronized(this) {
        // Re-checks after taking the lock so concurrent first calls agree on one object.
        if(_spriteAssetDao == null) {
          _spriteAssetDao = new SpriteAssetDao_Impl(this);
        }
        return _spriteAssetDao;
      }
    }
  }

  // Returns the shared PartnerDao; only the first call pays for the lock.
  @Override
  public PartnerDao partnerDao() {
    if (_partnerDao != null) {
      return _partnerDao;
    } else {
      synchronized(this) {
        // The second null check prevents a duplicate instance when threads race on the first call.
        if(_partnerDao == null) {
          _partnerDao = new PartnerDao_Impl(this);
        }
        return _partnerDao;
      }
    }
  }

  // Returns the shared TamerProfileDao using the same lazy, locked creation.
  @Override
  public TamerProfileDao tamerProfileDao() {
    if (_tamerProfileDao != null) {
      return _tamerProfileDao;
    } else {
      synchronized(this) {
        // Creates the implementation only if no other thread did so while this one waited for the
        // lock.
        if(_tamerProfileDao == null) {
          _tamerProfileDao = new TamerProfileDao_Impl(this);
        }
        return _tamerProfileDao;
      }
    }
  }

  // Returns the shared DeviceLeaseDao; the field keeps it for the database's lifetime.
  @Override
  public DeviceLeaseDao deviceLeaseDao() {
    if (_deviceLeaseDao != null) {
      return _deviceLeaseDao;
    } else {
      synchronized(this) {
        // Guards creation under the lock so exactly one instance is ever assigned.
        if(_deviceLeaseDao == null) {
          _deviceLeaseDao = new DeviceLeaseDao_Impl(this);
        }
        return _deviceLeaseDao;
      }
    }
  }

  // Returns the shared ActionJournalDao, built once on demand.
  @Override
  public ActionJournalDao actionJournalDao() {
    if (_actionJournalDao != null) {
      return _actionJournalDao;
    } else {
      synchronized(this) {
        // The check under the lock stops a second instance when two first calls overlap.
        if(_actionJournalDao == null) {
          _actionJournalDao = new ActionJournalDao_Impl(this);
        }
        return _actionJournalDao;
      }
    }
  }

  // Returns the shared SysanorCustomizationDao with the same double-checked pattern.
  @Override
  public SysanorCustomizationDao sysanorCustomizationDao() {
    if (_sysanorCustomizationDao != null) {
      return _sysanorCustomizationDao;
    } else {
      synchronized(this) {
        // Builds the implementation only when the field is still null after taking the lock.
        if(_sysanorCustomizationDao == null) {
          _sysanorCustomizationDao = new SysanorCustomizationDao_Impl(this);
        }
        return _sysanorCustomizationDao;
      }
    }
  }

  // Returns the shared InventoryItemDao, created lazily under the shared lock.
  @Override
  public InventoryItemDao inventoryItemDao() {
    if (_inventoryItemDao != null) {
      return _inventoryItemDao;
    } else {
      synchronized(this) {
        // Re-checks under the lock so every caller receives the same instance.
        if(_inventoryItemDao == null) {
          _inventoryItemDao = new InventoryItemDao_Impl(this);
        }
        return _inventoryItemDao;
      }
    }
  }

  // Returns the shared AdventureProgressDao; this is the last of the ten lazily built DAO
  // accessors.
  @Override
  public AdventureProgressDao adventureProgressDao() {
    if (_adventureProgressDao != null) {
      return _adventureProgressDao;
    } else {
      synchronized(this) {
        // Creates it only when no earlier caller has, then returns the cached instance while still
        // holding the lock.
        if(_adventureProgressDao == null) {
          _adventureProgressDao = new AdventureProgressDao_Impl(this);
        }
        return _adventureProgressDao;
      }
    }
  }
}
