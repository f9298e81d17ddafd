/*
 * Maps SpriteAssetEntity rows to and from the sprite_assets table for suspend callers, running
 * every statement through CoroutinesRoom.execute. The constructor prepares two reusable pieces: an
 * insertion adapter whose positional binds must follow the column list of its INSERT OR REPLACE,
 * and a shared DELETE statement. upsertAll and clearAll each use one of them inside their own
 * transaction. byDigimon binds the slug into a pooled query, reads each cursor row by column name
 * into a new entity, and then releases both the cursor and the query. Booleans travel as 0 or 1
 * integers in both directions.
 */
package com.sysanor.offline.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysanor.offline.data.local.entity.SpriteAssetEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the sprite_assets table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SpriteAssetDao_Impl implements SpriteAssetDao {
  // The database that owns the table; every statement, query and transaction below runs against
  // it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsertAll call; its binds 1 to 11 must stay
  // in the same order as the column list in its SQL.
  private final EntityInsertionAdapter<SpriteAssetEntity> __insertionAdapterOfSpriteAssetEntity;

  // A single compiled DELETE that clearAll acquires and must release after each run so the
  // statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public SpriteAssetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSpriteAssetEntity = new EntityInsertionAdapter<SpriteAssetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes a row that clashes with a stored row's primary or unique key
        // replace it instead of failing, which is what lets upsertAll act as an upsert.
        return "INSERT OR REPLACE INTO `sprite_assets` (`id`,`digimonSlug`,`animationType`,`frameKey`,`frameIndex`,`durationMs`,`isLooping`,`isSilhouette`,`relativePath`,`sha256`,`byteSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SpriteAssetEntity entity) {
        // A nullable text field binds SQL NULL when its getter returns null; every string column
        // below follows the same pattern.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getDigimonSlug() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDigimonSlug());
        }
        if (entity.getAnimationType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAnimationType());
        }
        if (entity.getFrameKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFrameKey());
        }
        statement.bindLong(5, entity.getFrameIndex());
        statement.bindLong(6, entity.getDurationMs());
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false;
        // byDigimon reads any non-zero value back as true.
        final int _tmp = entity.isLooping() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.isSilhouette() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getRelativePath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRelativePath());
        }
        if (entity.getSha256() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSha256());
        }
        statement.bindLong(11, entity.getByteSize());
      }
    };
    // The DELETE takes no arguments, so one compiled statement can be shared across all calls.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sprite_assets";
        return _query;
      }
    };
  }

  @Override
  public Object upsertAll(final List<SpriteAssetEntity> rows,
      final Continuation<? super Unit> $completion) {
    // The true flag marks the work as a transactional write, so CoroutinesRoom runs it off the
    // caller's thread in a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All rows go in under one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch. An empty list commits nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSpriteAssetEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it returns to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object byDigimon(final String digimonSlug,
      final Continuation<? super List<SpriteAssetEntity>> $completion) {
    final String _sql = "SELECT * FROM sprite_assets WHERE digimonSlug = ?";
    // Taken from Room's query pool with one argument slot; it is released in the finally block
    // after the cursor is read, so it must not be touched afterwards.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null slug binds NULL. Because digimonSlug = NULL is never true in SQL, the result is then
    // an empty list.
    if (digimonSlug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, digimonSlug);
    }
    // Lets cancellation of the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a plain read that does not need a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SpriteAssetEntity>>() {
      @Override
      @NonNull
      public List<SpriteAssetEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once per query, so SELECT * keeps working if the column
          // order changes; a missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDigimonSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "digimonSlug");
          final int _cursorIndexOfAnimationType = CursorUtil.getColumnIndexOrThrow(_cursor, "animationType");
          final int _cursorIndexOfFrameKey = CursorUtil.getColumnIndexOrThrow(_cursor, "frameKey");
          final int _cursorIndexOfFrameIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "frameIndex");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsLooping = CursorUtil.getColumnIndexOrThrow(_cursor, "isLooping");
          final int _cursorIndexOfIsSilhouette = CursorUtil.getColumnIndexOrThrow(_cursor, "isSilhouette");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfByteSize = CursorUtil.getColumnIndexOrThrow(_cursor, "byteSize");
          // Presized to the row count. A slug with no matches returns an empty list, never null.
          final List<SpriteAssetEntity> _result = new ArrayList<SpriteAssetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SpriteAssetEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpDigimonSlug;
            if (_cursor.isNull(_cursorIndexOfDigimonSlug)) {
              _tmpDigimonSlug = null;
            } else {
              _tmpDigimonSlug = _cursor.getString(_cursorIndexOfDigimonSlug);
            }
            final String _tmpAnimationType;
            if (_cursor.isNull(_cursorIndexOfAnimationType)) {
              _tmpAnimationType = null;
            } else {
              _tmpAnimationType = _cursor.getString(_cursorIndexOfAnimationType);
            }
            final String _tmpFrameKey;
            if (_cursor.isNull(_cursorIndexOfFrameKey)) {
              _tmpFrameKey = null;
            } else {
              _tmpFrameKey = _cursor.getString(_cursorIndexOfFrameKey);
            }
            final int _tmpFrameIndex;
            _tmpFrameIndex = _cursor.getInt(_cursorIndexOfFrameIndex);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsLooping;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLooping);
            // Any non-zero value counts as true, which matches the 1 or 0 written by the insertion
            // adapter.
            _tmpIsLooping = _tmp != 0;
            final boolean _tmpIsSilhouette;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSilhouette);
            _tmpIsSilhouette = _tmp_1 != 0;
            final String _tmpRelativePath;
            if (_cursor.isNull(_cursorIndexOfRelativePath)) {
              _tmpRelativePath = null;
            } else {
              _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
            }
            final String _tmpSha256;
            if (_cursor.isNull(_cursorIndexOfSha256)) {
              _tmpSha256 = null;
            } else {
              _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
            }
            final long _tmpByteSize;
            _tmpByteSize = _cursor.getLong(_cursorIndexOfByteSize);
            // The arguments must follow SpriteAssetEntity's constructor order, which differs from
            // nothing else here but the column list above.
            _item = new SpriteAssetEntity(_tmpId,_tmpDigimonSlug,_tmpAnimationType,_tmpFrameKey,_tmpFrameIndex,_tmpDurationMs,_tmpIsLooping,_tmpIsSilhouette,_tmpRelativePath,_tmpSha256,_tmpByteSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and returning the query to the pool both happen even if mapping a
          // row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every field maps to a plain SQLite text or integer
    // column.
    return Collections.emptyList();
  }
}
