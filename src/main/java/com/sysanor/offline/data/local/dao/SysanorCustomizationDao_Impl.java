/*
 * Saves and reads rows of the sysanor_customizations table, each mapped to a
 * SysanorCustomizationEntity through ten columns in a fixed order. All writes go through one
 * insertion adapter built in the constructor. It binds an entity to an INSERT OR REPLACE, so a row
 * that clashes on a key replaces the stored one instead of failing. The two reads use the same
 * cursor-to-entity mapping and differ only in the SQL that picks the row. Each read returns the
 * first matching row, or null when nothing matches. Reads and writes share the one RoomDatabase
 * held by the instance.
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

import com.sysanor.offline.data.local.entity.SysanorCustomizationEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the sysanor_customizations table. Every method suspends through a Continuation
 * and runs its SQL off the caller via CoroutinesRoom.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SysanorCustomizationDao_Impl implements SysanorCustomizationDao {
  // Database that every statement here runs against; the insertion adapter is built on the same
  // instance, so upserts and reads use one connection pool and transaction scope.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call, so the INSERT text and its
  // parameter layout are defined in exactly one place.
  private final EntityInsertionAdapter<SysanorCustomizationEntity> __insertionAdapterOfSysanorCustomizationEntity;

  public SysanorCustomizationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSysanorCustomizationEntity = new EntityInsertionAdapter<SysanorCustomizationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, SQLite deletes a row that conflicts on a unique or primary key before
        // inserting, so every column takes the new values, including nulls. The column order here
        // fixes the parameter indexes that bind uses: 1 is accountId, 2 is version, 3 is
        // updatedAtEpochMs, and so on up to 10 for rawPayloadJson.
        return "INSERT OR REPLACE INTO `sysanor_customizations` (`accountId`,`version`,`updatedAtEpochMs`,`bodyBgHex`,`accentBgHex`,`buttonTopBgHex`,`buttonMiddleBgHex`,`buttonBottomBgHex`,`sourceSnapshotId`,`rawPayloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter indexes are 1-based and must follow the column list in createQuery. Each
      // nullable String goes through bindNull when null, because the platform's bindString rejects
      // a null value.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SysanorCustomizationEntity entity) {
        if (entity.getAccountId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountId());
        }
        // version and updatedAtEpochMs are primitives, so they are always bound as integers with
        // no null branch; the int version widens to long here.
        statement.bindLong(2, entity.getVersion());
        statement.bindLong(3, entity.getUpdatedAtEpochMs());
        if (entity.getBodyBgHex() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBodyBgHex());
        }
        if (entity.getAccentBgHex() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAccentBgHex());
        }
        if (entity.getButtonTopBgHex() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getButtonTopBgHex());
        }
        if (entity.getButtonMiddleBgHex() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getButtonMiddleBgHex());
        }
        if (entity.getButtonBottomBgHex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getButtonBottomBgHex());
        }
        if (entity.getSourceSnapshotId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSourceSnapshotId());
        }
        if (entity.getRawPayloadJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getRawPayloadJson());
        }
      }
    };
  }

  // Runs on Room's write path (the true flag) and wraps the insert in an explicit transaction. The
  // completed value is Unit.INSTANCE.
  @Override
  public Object upsert(final SysanorCustomizationEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSysanorCustomizationEntity.insert(row);
          // Marked successful only after the insert returns; if insert throws, this line is
          // skipped and endTransaction rolls the write back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs in finally so the transaction is always closed, committing or rolling back, even
          // when the insert throws.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Looks up the single row for one account; the Continuation resumes with that entity or with
  // null when no row has that accountId.
  @Override
  public Object byAccount(final String accountId,
      final Continuation<? super SysanorCustomizationEntity> $completion) {
    final String _sql = "SELECT * FROM sysanor_customizations WHERE accountId = ? LIMIT 1";
    // The statement comes from Room's shared pool sized for one argument; it is handed back by
    // release in the finally block at the end of call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null accountId is bound as SQL NULL. Because `accountId = NULL` is never true in SQL, that
    // query matches no row and the method yields null.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // Lets cancelling the calling coroutine abort the pending query rather than letting it run to
    // completion.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read that is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SysanorCustomizationEntity>() {
      @Override
      @Nullable
      public SysanorCustomizationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read, so the column
          // order produced by SELECT * does not matter. A missing column throws instead of
          // returning bad data.
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfBodyBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyBgHex");
          final int _cursorIndexOfAccentBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "accentBgHex");
          final int _cursorIndexOfButtonTopBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonTopBgHex");
          final int _cursorIndexOfButtonMiddleBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonMiddleBgHex");
          final int _cursorIndexOfButtonBottomBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonBottomBgHex");
          final int _cursorIndexOfSourceSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSnapshotId");
          final int _cursorIndexOfRawPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPayloadJson");
          final SysanorCustomizationEntity _result;
          // moveToFirst returns false on an empty result, which is the null path. With LIMIT 1, at
          // most one row is ever read.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            // version and updatedAtEpochMs map to primitive fields, so they are read without an
            // isNull check.
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpBodyBgHex;
            if (_cursor.isNull(_cursorIndexOfBodyBgHex)) {
              _tmpBodyBgHex = null;
            } else {
              _tmpBodyBgHex = _cursor.getString(_cursorIndexOfBodyBgHex);
            }
            final String _tmpAccentBgHex;
            if (_cursor.isNull(_cursorIndexOfAccentBgHex)) {
              _tmpAccentBgHex = null;
            } else {
              _tmpAccentBgHex = _cursor.getString(_cursorIndexOfAccentBgHex);
            }
            final String _tmpButtonTopBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonTopBgHex)) {
              _tmpButtonTopBgHex = null;
            } else {
              _tmpButtonTopBgHex = _cursor.getString(_cursorIndexOfButtonTopBgHex);
            }
            final String _tmpButtonMiddleBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonMiddleBgHex)) {
              _tmpButtonMiddleBgHex = null;
            } else {
              _tmpButtonMiddleBgHex = _cursor.getString(_cursorIndexOfButtonMiddleBgHex);
            }
            final String _tmpButtonBottomBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonBottomBgHex)) {
              _tmpButtonBottomBgHex = null;
            } else {
              _tmpButtonBottomBgHex = _cursor.getString(_cursorIndexOfButtonBottomBgHex);
            }
            final String _tmpSourceSnapshotId;
            if (_cursor.isNull(_cursorIndexOfSourceSnapshotId)) {
              _tmpSourceSnapshotId = null;
            } else {
              _tmpSourceSnapshotId = _cursor.getString(_cursorIndexOfSourceSnapshotId);
            }
            final String _tmpRawPayloadJson;
            if (_cursor.isNull(_cursorIndexOfRawPayloadJson)) {
              _tmpRawPayloadJson = null;
            } else {
              _tmpRawPayloadJson = _cursor.getString(_cursorIndexOfRawPayloadJson);
            }
            // Argument order must match the entity constructor, which follows the same column
            // order as the INSERT.
            _result = new SysanorCustomizationEntity(_tmpAccountId,_tmpVersion,_tmpUpdatedAtEpochMs,_tmpBodyBgHex,_tmpAccentBgHex,_tmpButtonTopBgHex,_tmpButtonMiddleBgHex,_tmpButtonBottomBgHex,_tmpSourceSnapshotId,_tmpRawPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement in finally frees both even if a column
          // lookup throws. The statement must not be used after release, since the pool may hand
          // it to another query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the row with the largest updatedAtEpochMs across all accounts. For example, rows
  // stamped 1000 and 2500 yield the 2500 row, and an empty table yields null. When two rows share
  // the top value, SQLite picks one of them with no guaranteed order.
  @Override
  public Object latest(final Continuation<? super SysanorCustomizationEntity> $completion) {
    final String _sql = "SELECT * FROM sysanor_customizations ORDER BY updatedAtEpochMs DESC LIMIT 1";
    // Takes no bind arguments, so it is acquired with a count of zero and nothing is bound before
    // execution.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SysanorCustomizationEntity>() {
      @Override
      @Nullable
      public SysanorCustomizationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfBodyBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyBgHex");
          final int _cursorIndexOfAccentBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "accentBgHex");
          final int _cursorIndexOfButtonTopBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonTopBgHex");
          final int _cursorIndexOfButtonMiddleBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonMiddleBgHex");
          final int _cursorIndexOfButtonBottomBgHex = CursorUtil.getColumnIndexOrThrow(_cursor, "buttonBottomBgHex");
          final int _cursorIndexOfSourceSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSnapshotId");
          final int _cursorIndexOfRawPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPayloadJson");
          final SysanorCustomizationEntity _result;
          // Same row-to-entity mapping as byAccount. Adding or renaming a column means changing
          // both readers and the bind method together.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpBodyBgHex;
            if (_cursor.isNull(_cursorIndexOfBodyBgHex)) {
              _tmpBodyBgHex = null;
            } else {
              _tmpBodyBgHex = _cursor.getString(_cursorIndexOfBodyBgHex);
            }
            final String _tmpAccentBgHex;
            if (_cursor.isNull(_cursorIndexOfAccentBgHex)) {
              _tmpAccentBgHex = null;
            } else {
              _tmpAccentBgHex = _cursor.getString(_cursorIndexOfAccentBgHex);
            }
            final String _tmpButtonTopBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonTopBgHex)) {
              _tmpButtonTopBgHex = null;
            } else {
              _tmpButtonTopBgHex = _cursor.getString(_cursorIndexOfButtonTopBgHex);
            }
            final String _tmpButtonMiddleBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonMiddleBgHex)) {
              _tmpButtonMiddleBgHex = null;
            } else {
              _tmpButtonMiddleBgHex = _cursor.getString(_cursorIndexOfButtonMiddleBgHex);
            }
            final String _tmpButtonBottomBgHex;
            if (_cursor.isNull(_cursorIndexOfButtonBottomBgHex)) {
              _tmpButtonBottomBgHex = null;
            } else {
              _tmpButtonBottomBgHex = _cursor.getString(_cursorIndexOfButtonBottomBgHex);
            }
            final String _tmpSourceSnapshotId;
            if (_cursor.isNull(_cursorIndexOfSourceSnapshotId)) {
              _tmpSourceSnapshotId = null;
            } else {
              _tmpSourceSnapshotId = _cursor.getString(_cursorIndexOfSourceSnapshotId);
            }
            final String _tmpRawPayloadJson;
            if (_cursor.isNull(_cursorIndexOfRawPayloadJson)) {
              _tmpRawPayloadJson = null;
            } else {
              _tmpRawPayloadJson = _cursor.getString(_cursorIndexOfRawPayloadJson);
            }
            _result = new SysanorCustomizationEntity(_tmpAccountId,_tmpVersion,_tmpUpdatedAtEpochMs,_tmpBodyBgHex,_tmpAccentBgHex,_tmpButtonTopBgHex,_tmpButtonMiddleBgHex,_tmpButtonBottomBgHex,_tmpSourceSnapshotId,_tmpRawPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, int or long, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
