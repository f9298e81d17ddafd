/*
 * Stores attack definitions in the attack_specs table and reads them back by owner. Writes use one
 * reusable insert-or-replace statement and one delete-all statement, each inside its own
 * transaction. Reads bind the owner, run the query through CoroutinesRoom and map every row into
 * an AttackSpecEntity. clearAll and upsertAll are separate transactions, so when they run back to
 * back, a reader in between sees an empty table.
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

import com.sysanor.offline.data.local.entity.AttackSpecEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the attack_specs table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AttackSpecDao_Impl implements AttackSpecDao {
  private final RoomDatabase __db;

  // Compiles INSERT OR REPLACE once: a row that clashes with an existing key replaces the old row
  // instead of failing, so upsertAll can also refresh existing rows.
  private final EntityInsertionAdapter<AttackSpecEntity> __insertionAdapterOfAttackSpecEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public AttackSpecDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttackSpecEntity = new EntityInsertionAdapter<AttackSpecEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `attack_specs` (`id`,`attackSlug`,`ownerSlug`,`name`,`element`,`power`,`mpCost`,`accuracy`,`usableStage`,`canLearn`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AttackSpecEntity entity) {
        // Placeholder indexes follow the column list in the SQL above, from id at 1 to canLearn at
        // 10.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getAttackSlug() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAttackSlug());
        }
        if (entity.getOwnerSlug() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOwnerSlug());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getElement() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getElement());
        }
        // power, mpCost and accuracy are plain ints with no null case; they are bound as longs.
        statement.bindLong(6, entity.getPower());
        statement.bindLong(7, entity.getMpCost());
        statement.bindLong(8, entity.getAccuracy());
        if (entity.getUsableStage() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getUsableStage());
        }
        // SQLite has no boolean type, so canLearn is written as 1 or 0.
        final int _tmp = entity.getCanLearn() ? 1 : 0;
        statement.bindLong(10, _tmp);
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so every row is deleted.
        final String _query = "DELETE FROM attack_specs";
        return _query;
      }
    };
  }

  @Override
  public Object upsertAll(final List<AttackSpecEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so if any row throws, none of the rows
          // stay; an empty list commits an empty transaction.
          __insertionAdapterOfAttackSpecEntity.insert(rows);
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
        // Acquired outside the transaction and released in the outer finally, so the shared
        // statement goes back even if the delete or the commit throws.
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
  public Object byOwner(final String ownerSlug,
      final Continuation<? super List<AttackSpecEntity>> $completion) {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns; a null ownerSlug
    // matches no row and yields an empty list.
    final String _sql = "SELECT * FROM attack_specs WHERE ownerSlug = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerSlug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerSlug);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AttackSpecEntity>>() {
      @Override
      @NonNull
      public List<AttackSpecEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the mapping does not depend on the column order of
          // SELECT *.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAttackSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "attackSlug");
          final int _cursorIndexOfOwnerSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerSlug");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfElement = CursorUtil.getColumnIndexOrThrow(_cursor, "element");
          final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
          final int _cursorIndexOfMpCost = CursorUtil.getColumnIndexOrThrow(_cursor, "mpCost");
          final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
          final int _cursorIndexOfUsableStage = CursorUtil.getColumnIndexOrThrow(_cursor, "usableStage");
          final int _cursorIndexOfCanLearn = CursorUtil.getColumnIndexOrThrow(_cursor, "canLearn");
          final List<AttackSpecEntity> _result = new ArrayList<AttackSpecEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttackSpecEntity _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpAttackSlug;
            if (_cursor.isNull(_cursorIndexOfAttackSlug)) {
              _tmpAttackSlug = null;
            } else {
              _tmpAttackSlug = _cursor.getString(_cursorIndexOfAttackSlug);
            }
            final String _tmpOwnerSlug;
            if (_cursor.isNull(_cursorIndexOfOwnerSlug)) {
              _tmpOwnerSlug = null;
            } else {
              _tmpOwnerSlug = _cursor.getString(_cursorIndexOfOwnerSlug);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpElement;
            if (_cursor.isNull(_cursorIndexOfElement)) {
              _tmpElement = null;
            } else {
              _tmpElement = _cursor.getString(_cursorIndexOfElement);
            }
            final int _tmpPower;
            _tmpPower = _cursor.getInt(_cursorIndexOfPower);
            final int _tmpMpCost;
            _tmpMpCost = _cursor.getInt(_cursorIndexOfMpCost);
            final int _tmpAccuracy;
            _tmpAccuracy = _cursor.getInt(_cursorIndexOfAccuracy);
            final String _tmpUsableStage;
            if (_cursor.isNull(_cursorIndexOfUsableStage)) {
              _tmpUsableStage = null;
            } else {
              _tmpUsableStage = _cursor.getString(_cursorIndexOfUsableStage);
            }
            final boolean _tmpCanLearn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanLearn);
            // Any nonzero stored value reads as true, which matches the 1 or 0 written by bind.
            _tmpCanLearn = _tmp != 0;
            _item = new AttackSpecEntity(_tmpId,_tmpAttackSlug,_tmpOwnerSlug,_tmpName,_tmpElement,_tmpPower,_tmpMpCost,_tmpAccuracy,_tmpUsableStage,_tmpCanLearn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor and the query are both freed in finally, so they are freed even when
          // mapping throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list: every column maps to a String, int or boolean without a converter.
    return Collections.emptyList();
  }
}
