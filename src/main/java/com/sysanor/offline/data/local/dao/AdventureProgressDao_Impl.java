/*
 * Stores and loads adventure progress records through Room, mapping each AdventureProgressEntity
 * to one row of the adventure_progress table with thirty columns. upsert hands the entity to an
 * insertion adapter built once in the constructor, which binds every field into an INSERT OR
 * REPLACE statement and runs it inside a write transaction. byAccount runs a single-row SELECT
 * keyed by accountId and rebuilds an entity from the cursor, or yields null when nothing matches.
 * Both methods are suspend functions seen from Kotlin: each wraps its work in a Callable and
 * passes the Continuation to CoroutinesRoom.execute. The column list, the bind indices and the
 * entity constructor's argument order must all stay in step.
 */
package com.sysanor.offline.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysanor.offline.data.local.entity.AdventureProgressEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdventureProgressDao_Impl implements AdventureProgressDao {
  // Database that every statement, query and transaction here runs against; the insertion adapter
  // is built on the same instance.
  private final RoomDatabase __db;

  // Built once and reused by every upsert call; it prepares the SQL returned by createQuery and
  // calls bind for each entity it inserts.
  private final EntityInsertionAdapter<AdventureProgressEntity> __insertionAdapterOfAdventureProgressEntity;

  // Takes the database and builds the insertion adapter on it straight away, so the instance is
  // ready for upsert as soon as it exists.
  public AdventureProgressDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdventureProgressEntity = new EntityInsertionAdapter<AdventureProgressEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row that clashes with an existing one on a unique or primary-key
        // constraint makes SQLite delete the old row and insert this one, so every column is
        // rewritten rather than merged. The thirty placeholders are matched by position: the nth
        // column here receives the value bound at index n in bind.
        return "INSERT OR REPLACE INTO `adventure_progress` (`accountId`,`enabled`,`routeCode`,`adventureSteps`,`nextEncounterAt`,`encounterCount`,`victoryCount`,`streak`,`pendingSeed`,`lastSeedHash`,`discoveredFamiliesJson`,`runSeed`,`runStatus`,`floor`,`maxFloor`,`nodeX`,`nodeY`,`supplies`,`threat`,`dataShards`,`securityKeys`,`score`,`movementEnergy`,`resolvedNodesJson`,`relicsJson`,`pendingNodeKey`,`pendingNodeType`,`pendingChoicesJson`,`revision`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies entity fields into the prepared statement using 1-based indices that follow the
      // column order in createQuery; changing one side without the other would write values into
      // the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdventureProgressEntity entity) {
        // Nullable text fields are checked first so that a null field is stored as SQL NULL
        // through bindNull, while a non-null one goes through bindString; the same pattern repeats
        // for every String column below.
        if (entity.getAccountId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountId());
        }
        // SQLite has no boolean type, so enabled is stored as an integer, for example true becomes
        // 1 and false becomes 0; byAccount turns it back by testing for non-zero.
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(2, _tmp);
        if (entity.getRouteCode() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRouteCode());
        }
        // Numeric fields need no null check and all go through bindLong; int getters such as
        // encounterCount are widened to long, which keeps their value unchanged.
        statement.bindLong(4, entity.getAdventureSteps());
        statement.bindLong(5, entity.getNextEncounterAt());
        statement.bindLong(6, entity.getEncounterCount());
        statement.bindLong(7, entity.getVictoryCount());
        statement.bindLong(8, entity.getStreak());
        if (entity.getPendingSeed() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPendingSeed());
        }
        if (entity.getLastSeedHash() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLastSeedHash());
        }
        if (entity.getDiscoveredFamiliesJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDiscoveredFamiliesJson());
        }
        if (entity.getRunSeed() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRunSeed());
        }
        if (entity.getRunStatus() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getRunStatus());
        }
        statement.bindLong(14, entity.getFloor());
        statement.bindLong(15, entity.getMaxFloor());
        statement.bindLong(16, entity.getNodeX());
        statement.bindLong(17, entity.getNodeY());
        statement.bindLong(18, entity.getSupplies());
        statement.bindLong(19, entity.getThreat());
        statement.bindLong(20, entity.getDataShards());
        statement.bindLong(21, entity.getSecurityKeys());
        statement.bindLong(22, entity.getScore());
        statement.bindLong(23, entity.getMovementEnergy());
        if (entity.getResolvedNodesJson() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getResolvedNodesJson());
        }
        if (entity.getRelicsJson() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRelicsJson());
        }
        if (entity.getPendingNodeKey() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getPendingNodeKey());
        }
        if (entity.getPendingNodeType() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getPendingNodeType());
        }
        if (entity.getPendingChoicesJson() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getPendingChoicesJson());
        }
        // The last two placeholders, 29 and 30, belong to revision and updatedAtEpochMs, the final
        // two names in the column list.
        statement.bindLong(29, entity.getRevision());
        statement.bindLong(30, entity.getUpdatedAtEpochMs());
      }
    };
  }

  // Runs the insert off the caller's thread; passing true marks the Callable as transactional so
  // Room dispatches it on its transaction executor, and the coroutine resumes with Unit once the
  // commit is done.
  @Override
  public Object upsert(final AdventureProgressEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order begin, insert, mark successful, end is required: if insert throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
        // write back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAdventureProgressEntity.insert(row);
          __db.setTransactionSuccessful();
          // Kotlin suspend functions returning nothing complete with the Unit singleton, so the
          // Callable returns it to satisfy Callable<Unit>.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Looks up the row for one account and completes the continuation with the mapped entity, or
  // with null when no row matches.
  @Override
  public Object byAccount(final String accountId,
      final Continuation<? super AdventureProgressEntity> $completion) {
    // LIMIT 1 caps the result at one row, so the mapping below reads at most the first match.
    final String _sql = "SELECT * FROM adventure_progress WHERE accountId = ? LIMIT 1";
    // Takes a query object sized for one argument from Room's pool; it is given back by release in
    // the finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null accountId is bound as NULL, and in SQL the comparison accountId = NULL is never true,
    // so such a call finds no row and returns null.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // The signal is created up front and handed to CoroutinesRoom.execute along with the Callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened, since this is a single read-only query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AdventureProgressEntity>() {
      @Override
      @Nullable
      public AdventureProgressEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before any row is read, so the code does
          // not depend on the order in which SELECT * returns columns; a column missing from the
          // table makes getColumnIndexOrThrow throw instead of reading the wrong data.
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfRouteCode = CursorUtil.getColumnIndexOrThrow(_cursor, "routeCode");
          final int _cursorIndexOfAdventureSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "adventureSteps");
          final int _cursorIndexOfNextEncounterAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextEncounterAt");
          final int _cursorIndexOfEncounterCount = CursorUtil.getColumnIndexOrThrow(_cursor, "encounterCount");
          final int _cursorIndexOfVictoryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "victoryCount");
          final int _cursorIndexOfStreak = CursorUtil.getColumnIndexOrThrow(_cursor, "streak");
          final int _cursorIndexOfPendingSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSeed");
          final int _cursorIndexOfLastSeedHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeedHash");
          final int _cursorIndexOfDiscoveredFamiliesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "discoveredFamiliesJson");
          final int _cursorIndexOfRunSeed = CursorUtil.getColumnIndexOrThrow(_cursor, "runSeed");
          final int _cursorIndexOfRunStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "runStatus");
          final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
          final int _cursorIndexOfMaxFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "maxFloor");
          final int _cursorIndexOfNodeX = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeX");
          final int _cursorIndexOfNodeY = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeY");
          final int _cursorIndexOfSupplies = CursorUtil.getColumnIndexOrThrow(_cursor, "supplies");
          final int _cursorIndexOfThreat = CursorUtil.getColumnIndexOrThrow(_cursor, "threat");
          final int _cursorIndexOfDataShards = CursorUtil.getColumnIndexOrThrow(_cursor, "dataShards");
          final int _cursorIndexOfSecurityKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "securityKeys");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
          final int _cursorIndexOfMovementEnergy = CursorUtil.getColumnIndexOrThrow(_cursor, "movementEnergy");
          final int _cursorIndexOfResolvedNodesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvedNodesJson");
          final int _cursorIndexOfRelicsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "relicsJson");
          final int _cursorIndexOfPendingNodeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingNodeKey");
          final int _cursorIndexOfPendingNodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingNodeType");
          final int _cursorIndexOfPendingChoicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingChoicesJson");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final AdventureProgressEntity _result;
          // moveToFirst returns false on an empty result, which is how a missing account turns
          // into a null result rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            // Each nullable text column is checked with isNull so that SQL NULL comes back as a
            // Java null; the same check repeats for every String field.
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final boolean _tmpEnabled;
            final int _tmp;
            // Any non-zero stored value counts as enabled, for example 1 or 2 both give true and
            // only 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpRouteCode;
            if (_cursor.isNull(_cursorIndexOfRouteCode)) {
              _tmpRouteCode = null;
            } else {
              _tmpRouteCode = _cursor.getString(_cursorIndexOfRouteCode);
            }
            final long _tmpAdventureSteps;
            // adventureSteps, nextEncounterAt and updatedAtEpochMs are read with getLong, while
            // the other numeric columns are read with getInt to match the entity's field types.
            _tmpAdventureSteps = _cursor.getLong(_cursorIndexOfAdventureSteps);
            final long _tmpNextEncounterAt;
            _tmpNextEncounterAt = _cursor.getLong(_cursorIndexOfNextEncounterAt);
            final int _tmpEncounterCount;
            _tmpEncounterCount = _cursor.getInt(_cursorIndexOfEncounterCount);
            final int _tmpVictoryCount;
            _tmpVictoryCount = _cursor.getInt(_cursorIndexOfVictoryCount);
            final int _tmpStreak;
            _tmpStreak = _cursor.getInt(_cursorIndexOfStreak);
            final String _tmpPendingSeed;
            if (_cursor.isNull(_cursorIndexOfPendingSeed)) {
              _tmpPendingSeed = null;
            } else {
              _tmpPendingSeed = _cursor.getString(_cursorIndexOfPendingSeed);
            }
            final String _tmpLastSeedHash;
            if (_cursor.isNull(_cursorIndexOfLastSeedHash)) {
              _tmpLastSeedHash = null;
            } else {
              _tmpLastSeedHash = _cursor.getString(_cursorIndexOfLastSeedHash);
            }
            final String _tmpDiscoveredFamiliesJson;
            if (_cursor.isNull(_cursorIndexOfDiscoveredFamiliesJson)) {
              _tmpDiscoveredFamiliesJson = null;
            } else {
              _tmpDiscoveredFamiliesJson = _cursor.getString(_cursorIndexOfDiscoveredFamiliesJson);
            }
            final String _tmpRunSeed;
            if (_cursor.isNull(_cursorIndexOfRunSeed)) {
              _tmpRunSeed = null;
            } else {
              _tmpRunSeed = _cursor.getString(_cursorIndexOfRunSeed);
            }
            final String _tmpRunStatus;
            if (_cursor.isNull(_cursorIndexOfRunStatus)) {
              _tmpRunStatus = null;
            } else {
              _tmpRunStatus = _cursor.getString(_cursorIndexOfRunStatus);
            }
            final int _tmpFloor;
            _tmpFloor = _cursor.getInt(_cursorIndexOfFloor);
            final int _tmpMaxFloor;
            _tmpMaxFloor = _cursor.getInt(_cursorIndexOfMaxFloor);
            final int _tmpNodeX;
            _tmpNodeX = _cursor.getInt(_cursorIndexOfNodeX);
            final int _tmpNodeY;
            _tmpNodeY = _cursor.getInt(_cursorIndexOfNodeY);
            final int _tmpSupplies;
            _tmpSupplies = _cursor.getInt(_cursorIndexOfSupplies);
            final int _tmpThreat;
            _tmpThreat = _cursor.getInt(_cursorIndexOfThreat);
            final int _tmpDataShards;
            _tmpDataShards = _cursor.getInt(_cursorIndexOfDataShards);
            final int _tmpSecurityKeys;
            _tmpSecurityKeys = _cursor.getInt(_cursorIndexOfSecurityKeys);
            final int _tmpScore;
            _tmpScore = _cursor.getInt(_cursorIndexOfScore);
            final int _tmpMovementEnergy;
            _tmpMovementEnergy = _cursor.getInt(_cursorIndexOfMovementEnergy);
            final String _tmpResolvedNodesJson;
            if (_cursor.isNull(_cursorIndexOfResolvedNodesJson)) {
              _tmpResolvedNodesJson = null;
            } else {
              _tmpResolvedNodesJson = _cursor.getString(_cursorIndexOfResolvedNodesJson);
            }
            final String _tmpRelicsJson;
            if (_cursor.isNull(_cursorIndexOfRelicsJson)) {
              _tmpRelicsJson = null;
            } else {
              _tmpRelicsJson = _cursor.getString(_cursorIndexOfRelicsJson);
            }
            final String _tmpPendingNodeKey;
            if (_cursor.isNull(_cursorIndexOfPendingNodeKey)) {
              _tmpPendingNodeKey = null;
            } else {
              _tmpPendingNodeKey = _cursor.getString(_cursorIndexOfPendingNodeKey);
            }
            final String _tmpPendingNodeType;
            if (_cursor.isNull(_cursorIndexOfPendingNodeType)) {
              _tmpPendingNodeType = null;
            } else {
              _tmpPendingNodeType = _cursor.getString(_cursorIndexOfPendingNodeType);
            }
            final String _tmpPendingChoicesJson;
            if (_cursor.isNull(_cursorIndexOfPendingChoicesJson)) {
              _tmpPendingChoicesJson = null;
            } else {
              _tmpPendingChoicesJson = _cursor.getString(_cursorIndexOfPendingChoicesJson);
            }
            final int _tmpRevision;
            // revision was written through bindLong but is read back with getInt, matching the int
            // the entity constructor takes.
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            // Arguments are passed by position in the same order as the insert columns; swapping
            // two of the same type, such as nodeX and nodeY, would compile but silently exchange
            // their values.
            _result = new AdventureProgressEntity(_tmpAccountId,_tmpEnabled,_tmpRouteCode,_tmpAdventureSteps,_tmpNextEncounterAt,_tmpEncounterCount,_tmpVictoryCount,_tmpStreak,_tmpPendingSeed,_tmpLastSeedHash,_tmpDiscoveredFamiliesJson,_tmpRunSeed,_tmpRunStatus,_tmpFloor,_tmpMaxFloor,_tmpNodeX,_tmpNodeY,_tmpSupplies,_tmpThreat,_tmpDataShards,_tmpSecurityKeys,_tmpScore,_tmpMovementEnergy,_tmpResolvedNodesJson,_tmpRelicsJson,_tmpPendingNodeKey,_tmpPendingNodeType,_tmpPendingChoicesJson,_tmpRevision,_tmpUpdatedAtEpochMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs whether mapping succeeds or throws, so the cursor is always closed and the pooled
          // query is always returned.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, boolean, int or long, so
  // Room needs no TypeConverter classes for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
