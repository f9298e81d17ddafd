/*
 * Keeps per-account inventory rows in the inventory_items table through Room, converting between
 * rows and InventoryItemEntity objects. Each method passes a Callable and the caller's
 * Continuation to CoroutinesRoom.execute, so it behaves as a suspending call whose returned Object
 * is that call's result. upsert writes or replaces one row in a transaction, and clearByAccount
 * deletes one account's rows in a transaction. byAccount and byAccountAndSlug read rows back by
 * mapping named cursor columns into new entities. The insert adapter and the account delete
 * statement are created once in the constructor and shared by all later calls.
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
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysanor.offline.data.local.entity.InventoryItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the inventory_items table, keyed by accountId and itemSlug.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InventoryItemDao_Impl implements InventoryItemDao {
  // Every statement, query and transaction here runs against this database; the adapter and the
  // delete statement are tied to it in the constructor.
  private final RoomDatabase __db;

  // Writes InventoryItemEntity rows using the INSERT OR REPLACE statement and bindings defined in
  // the constructor; only upsert uses it.
  private final EntityInsertionAdapter<InventoryItemEntity> __insertionAdapterOfInventoryItemEntity;

  // Delete statement with one placeholder for the account; clearByAccount binds it on every use
  // and releases it afterwards so it can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfClearByAccount;

  // Only wires the adapter and the statement to the database; nothing touches the table until a
  // method is called.
  public InventoryItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInventoryItemEntity = new EntityInsertionAdapter<InventoryItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The thirteen columns fix the parameter positions used in bind, so any column change
        // means renumbering the bind calls. OR REPLACE overwrites a row with the same key whole.
        // For example, upserting quantity 5 over a stored row with quantity 3 leaves 5, not 8.
        return "INSERT OR REPLACE INTO `inventory_items` (`accountId`,`itemSlug`,`itemId`,`name`,`category`,`itemType`,`quantity`,`stackMax`,`price`,`source`,`sourceSnapshotId`,`updatedAtEpochMs`,`rawPayloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InventoryItemEntity entity) {
        // Nullable Strings get bindNull because bindString does not accept null; the field becomes
        // SQL NULL at its position.
        if (entity.getAccountId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountId());
        }
        if (entity.getItemSlug() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getItemSlug());
        }
        // itemId is a boxed Long, so it can be absent: null is stored as SQL NULL, and a present
        // value is unboxed into bindLong.
        if (entity.getItemId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getItemId());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCategory() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCategory());
        }
        if (entity.getItemType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getItemType());
        }
        // quantity, stackMax and price are primitive ints bound directly. Nothing here checks
        // quantity against stackMax, so a quantity of 120 with a stackMax of 99 is stored as
        // given.
        statement.bindLong(7, entity.getQuantity());
        statement.bindLong(8, entity.getStackMax());
        statement.bindLong(9, entity.getPrice());
        if (entity.getSource() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSource());
        }
        if (entity.getSourceSnapshotId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSourceSnapshotId());
        }
        // The timestamp is a primitive long and is written unchanged.
        statement.bindLong(12, entity.getUpdatedAtEpochMs());
        // The raw payload text is stored as given, with no parsing here.
        if (entity.getRawPayloadJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getRawPayloadJson());
        }
      }
    };
    this.__preparedStmtOfClearByAccount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The single placeholder is the account to clear; rows of other accounts are never
        // matched.
        final String _query = "DELETE FROM inventory_items WHERE accountId = ?";
        return _query;
      }
    };
  }

  // Writes one row in its own transaction; if the insert throws, the transaction is rolled back
  // and the exception reaches the caller.
  @Override
  public Object upsert(final InventoryItemEntity row,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this block as transactional work for Room's dispatching.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInventoryItemEntity.insert(row);
          // Reached only when the insert succeeded; otherwise endTransaction in the finally block
          // undoes it.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every row for one account and leaves other accounts untouched; an account with no rows
  // deletes nothing. A null accountId binds SQL NULL, and accountId = NULL is never true, so that
  // call deletes nothing.
  @Override
  public Object clearByAccount(final String accountId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearByAccount.acquire();
        // The placeholder is rebound on every call, replacing whatever an earlier call bound to
        // the shared statement.
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, accountId);
        }
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows is discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release sits in the outer finally, so the statement goes back even when the
          // transaction or the delete throws.
          __preparedStmtOfClearByAccount.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns all rows for one account, in no guaranteed order since there is no ORDER BY; an
  // account with no rows gives an empty list, never null. A null accountId matches nothing, so it
  // also gives an empty list.
  @Override
  public Object byAccount(final String accountId,
      final Continuation<? super List<InventoryItemEntity>> $completion) {
    final String _sql = "SELECT * FROM inventory_items WHERE accountId = ?";
    // One argument slot, bound here before the callable is handed to Room.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InventoryItemEntity>>() {
      @Override
      @NonNull
      public List<InventoryItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column is located by name once, before the loop, and the lookup throws if the
          // column is absent, so a schema mismatch fails at once.
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfItemSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "itemSlug");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfStackMax = CursorUtil.getColumnIndexOrThrow(_cursor, "stackMax");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourceSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSnapshotId");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfRawPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPayloadJson");
          // Presized from the cursor's row count so the list does not grow during the loop.
          final List<InventoryItemEntity> _result = new ArrayList<InventoryItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InventoryItemEntity _item;
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpItemSlug;
            if (_cursor.isNull(_cursorIndexOfItemSlug)) {
              _tmpItemSlug = null;
            } else {
              _tmpItemSlug = _cursor.getString(_cursorIndexOfItemSlug);
            }
            // itemId is read into a Long after an isNull check so a stored NULL stays null instead
            // of becoming 0; the int columns below have no such check because the entity takes
            // primitives.
            final Long _tmpItemId;
            if (_cursor.isNull(_cursorIndexOfItemId)) {
              _tmpItemId = null;
            } else {
              _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final String _tmpItemType;
            if (_cursor.isNull(_cursorIndexOfItemType)) {
              _tmpItemType = null;
            } else {
              _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
            }
            final int _tmpQuantity;
            _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
            final int _tmpStackMax;
            _tmpStackMax = _cursor.getInt(_cursorIndexOfStackMax);
            final int _tmpPrice;
            _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final String _tmpSourceSnapshotId;
            if (_cursor.isNull(_cursorIndexOfSourceSnapshotId)) {
              _tmpSourceSnapshotId = null;
            } else {
              _tmpSourceSnapshotId = _cursor.getString(_cursorIndexOfSourceSnapshotId);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpRawPayloadJson;
            if (_cursor.isNull(_cursorIndexOfRawPayloadJson)) {
              _tmpRawPayloadJson = null;
            } else {
              _tmpRawPayloadJson = _cursor.getString(_cursorIndexOfRawPayloadJson);
            }
            // Arguments follow the entity constructor's parameter order; swapping two neighbours
            // of the same type, such as name and category, would still compile and silently
            // exchange fields.
            _item = new InventoryItemEntity(_tmpAccountId,_tmpItemSlug,_tmpItemId,_tmpName,_tmpCategory,_tmpItemType,_tmpQuantity,_tmpStackMax,_tmpPrice,_tmpSource,_tmpSourceSnapshotId,_tmpUpdatedAtEpochMs,_tmpRawPayloadJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both run even if mapping a row throws, and the cursor is closed before its query is
          // released.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the one row matching both the account and the slug, or null when none does. If either
  // argument is null, SQL NULL is bound, the comparison is never true, and the result is null.
  @Override
  public Object byAccountAndSlug(final String accountId, final String itemSlug,
      final Continuation<? super InventoryItemEntity> $completion) {
    final String _sql = "SELECT * FROM inventory_items WHERE accountId = ? AND itemSlug = ? LIMIT 1";
    // Two argument slots: the account goes in position 1 and the slug in position 2, matching the
    // placeholder order in the SQL above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 2;
    if (itemSlug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemSlug);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InventoryItemEntity>() {
      @Override
      @Nullable
      public InventoryItemEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfItemSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "itemSlug");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfStackMax = CursorUtil.getColumnIndexOrThrow(_cursor, "stackMax");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSourceSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSnapshotId");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfRawPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPayloadJson");
          final InventoryItemEntity _result;
          // LIMIT 1 leaves at most one row; moveToFirst returns false on an empty result, which
          // takes the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpItemSlug;
            if (_cursor.isNull(_cursorIndexOfItemSlug)) {
              _tmpItemSlug = null;
            } else {
              _tmpItemSlug = _cursor.getString(_cursorIndexOfItemSlug);
            }
            final Long _tmpItemId;
            if (_cursor.isNull(_cursorIndexOfItemId)) {
              _tmpItemId = null;
            } else {
              _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final String _tmpItemType;
            if (_cursor.isNull(_cursorIndexOfItemType)) {
              _tmpItemType = null;
            } else {
              _tmpItemType = _cursor.getString(_cursorIndexOfItemType);
            }
            final int _tmpQuantity;
            _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
            final int _tmpStackMax;
            _tmpStackMax = _cursor.getInt(_cursorIndexOfStackMax);
            final int _tmpPrice;
            _tmpPrice = _cursor.getInt(_cursorIndexOfPrice);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final String _tmpSourceSnapshotId;
            if (_cursor.isNull(_cursorIndexOfSourceSnapshotId)) {
              _tmpSourceSnapshotId = null;
            } else {
              _tmpSourceSnapshotId = _cursor.getString(_cursorIndexOfSourceSnapshotId);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpRawPayloadJson;
            if (_cursor.isNull(_cursorIndexOfRawPayloadJson)) {
              _tmpRawPayloadJson = null;
            } else {
              _tmpRawPayloadJson = _cursor.getString(_cursorIndexOfRawPayloadJson);
            }
            // Same column-to-constructor mapping as in byAccount; a change to the entity's fields
            // must be made in both places.
            _result = new InventoryItemEntity(_tmpAccountId,_tmpItemSlug,_tmpItemId,_tmpName,_tmpCategory,_tmpItemType,_tmpQuantity,_tmpStackMax,_tmpPrice,_tmpSource,_tmpSourceSnapshotId,_tmpUpdatedAtEpochMs,_tmpRawPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before its query is released, and both happen even when reading a
          // column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are listed because every column maps directly to a String, int, long or
  // Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
