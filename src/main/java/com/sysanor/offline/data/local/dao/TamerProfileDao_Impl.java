/*
 * Stores and reads one TamerProfileEntity per account in the tamer_profile table for suspend
 * callers. upsert writes through an insertion adapter inside its own transaction, and its INSERT
 * OR REPLACE swaps out any stored row that clashes on a key. byAccount binds the account id into a
 * pooled query and maps at most the first row back into an entity, or returns null when no row
 * matches. Both run through CoroutinesRoom.execute, so the database work happens on Room's
 * executors rather than on the caller's thread.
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

import com.sysanor.offline.data.local.entity.TamerProfileEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the tamer_profile table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TamerProfileDao_Impl implements TamerProfileDao {
  // Shared by the insertion adapter and both calls; every statement below runs against it.
  private final RoomDatabase __db;

  // Its binds 1 to 9 follow the column order in its SQL, so adding a column means changing both
  // together.
  private final EntityInsertionAdapter<TamerProfileEntity> __insertionAdapterOfTamerProfileEntity;

  public TamerProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTamerProfileEntity = new EntityInsertionAdapter<TamerProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A write whose key clashes with a stored row replaces that row instead of failing, so
        // repeated upserts for one account keep a single row.
        return "INSERT OR REPLACE INTO `tamer_profile` (`accountId`,`displayName`,`trustTier`,`level`,`xp`,`bits`,`lastSyncEpochMs`,`loadedPartnersJson`,`rawPayloadJson`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TamerProfileEntity entity) {
        if (entity.getAccountId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountId());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        if (entity.getTrustTier() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTrustTier());
        }
        // Numeric fields bind as SQLite integers; byAccount reads level, xp and bits back as int
        // and lastSyncEpochMs as long.
        statement.bindLong(4, entity.getLevel());
        statement.bindLong(5, entity.getXp());
        statement.bindLong(6, entity.getBits());
        statement.bindLong(7, entity.getLastSyncEpochMs());
        // Both JSON fields are stored as raw text; nothing here parses or checks them.
        if (entity.getLoadedPartnersJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLoadedPartnersJson());
        }
        if (entity.getRawPayloadJson() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRawPayloadJson());
        }
      }
    };
  }

  @Override
  public Object upsert(final TamerProfileEntity row,
      final Continuation<? super Unit> $completion) {
    // true runs the block as a transactional write off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Even a single-row insert gets its own transaction. If the insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTamerProfileEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object byAccount(final String accountId,
      final Continuation<? super TamerProfileEntity> $completion) {
    // LIMIT 1 keeps the read to one row even if the key matched several.
    final String _sql = "SELECT * FROM tamer_profile WHERE accountId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL. Because accountId = NULL matches no row in SQL, the call then returns
    // null.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // Lets cancellation of the calling coroutine stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TamerProfileEntity>() {
      @Override
      @Nullable
      public TamerProfileEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The index lookups run before moveToFirst, so a table missing one of these columns
          // throws even when no row matches.
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfTrustTier = CursorUtil.getColumnIndexOrThrow(_cursor, "trustTier");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBits = CursorUtil.getColumnIndexOrThrow(_cursor, "bits");
          final int _cursorIndexOfLastSyncEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncEpochMs");
          final int _cursorIndexOfLoadedPartnersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "loadedPartnersJson");
          final int _cursorIndexOfRawPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPayloadJson");
          final TamerProfileEntity _result;
          // Only the first row is mapped. An empty cursor leaves the result null, which is how
          // callers learn that no profile is stored for the account.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpTrustTier;
            if (_cursor.isNull(_cursorIndexOfTrustTier)) {
              _tmpTrustTier = null;
            } else {
              _tmpTrustTier = _cursor.getString(_cursorIndexOfTrustTier);
            }
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final int _tmpBits;
            _tmpBits = _cursor.getInt(_cursorIndexOfBits);
            final long _tmpLastSyncEpochMs;
            _tmpLastSyncEpochMs = _cursor.getLong(_cursorIndexOfLastSyncEpochMs);
            final String _tmpLoadedPartnersJson;
            if (_cursor.isNull(_cursorIndexOfLoadedPartnersJson)) {
              _tmpLoadedPartnersJson = null;
            } else {
              _tmpLoadedPartnersJson = _cursor.getString(_cursorIndexOfLoadedPartnersJson);
            }
            final String _tmpRawPayloadJson;
            if (_cursor.isNull(_cursorIndexOfRawPayloadJson)) {
              _tmpRawPayloadJson = null;
            } else {
              _tmpRawPayloadJson = _cursor.getString(_cursorIndexOfRawPayloadJson);
            }
            // The arguments must follow TamerProfileEntity's constructor order.
            _result = new TamerProfileEntity(_tmpAccountId,_tmpDisplayName,_tmpTrustTier,_tmpLevel,_tmpXp,_tmpBits,_tmpLastSyncEpochMs,_tmpLoadedPartnersJson,_tmpRawPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and returning the query to the pool both run even if mapping
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every field maps to a plain text or integer column.
    return Collections.emptyList();
  }
}
