/*
 * Reads and writes the action journal, whose rows carry a seq, a lease and account, a payload,
 * hashes, a signature, and a sync timestamp that stays null while the row is pending. Inserts
 * append single rows. Pending rows are fetched per lease in seq order, marked synced up to a seq,
 * or moved to another lease and account. Every write runs its statement inside its own database
 * transaction through CoroutinesRoom. Every read binds its query first, then runs it with a
 * cancellation signal tied to the calling coroutine, and releases the query in a finally block.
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

import com.sysanor.offline.data.local.entity.ActionJournalEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the action_journal table. insert uses INSERT OR ABORT, so a reused seq throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ActionJournalDao_Impl implements ActionJournalDao {
  // The database every statement here runs against; it also owns the transactions opened below.
  private final RoomDatabase __db;

  // Compiles the insert SQL once and binds an entity's ten fields to its placeholders in column
  // order.
  private final EntityInsertionAdapter<ActionJournalEntity> __insertionAdapterOfActionJournalEntity;

  // A reusable compiled UPDATE: each call acquires it, binds its values, runs it and releases it
  // in a finally block, even when the update throws.
  private final SharedSQLiteStatement __preparedStmtOfMarkSyncedUpTo;

  private final SharedSQLiteStatement __preparedStmtOfRebindPendingLease;

  public ActionJournalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActionJournalEntity = new EntityInsertionAdapter<ActionJournalEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `action_journal` (`seq`,`leaseId`,`accountId`,`actionType`,`canonicalPayload`,`occurredAtEpochMs`,`prevHash`,`actionHash`,`signature`,`syncedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ActionJournalEntity entity) {
        // Placeholder indexes follow the column list in the SQL above, with seq at 1 and
        // syncedAtEpochMs at 10; changing the order on only one side writes values into the wrong
        // columns.
        statement.bindLong(1, entity.getSeq());
        if (entity.getLeaseId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLeaseId());
        }
        if (entity.getAccountId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAccountId());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getActionType());
        }
        if (entity.getCanonicalPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCanonicalPayload());
        }
        statement.bindLong(6, entity.getOccurredAtEpochMs());
        if (entity.getPrevHash() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPrevHash());
        }
        if (entity.getActionHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getActionHash());
        }
        if (entity.getSignature() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getSignature());
        }
        // A null syncedAtEpochMs is stored as NULL, which every pending query below treats as not
        // yet synced.
        if (entity.getSyncedAtEpochMs() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSyncedAtEpochMs());
        }
      }
    };
    this.__preparedStmtOfMarkSyncedUpTo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only pending rows of one lease at or below maxSeq change. Example: lease L has seq 1–5
        // and rows 1 and 2 were synced at T0. A call with maxSeq 4 at T1 stamps rows 3 and 4 with
        // T1, leaves T0 on rows 1 and 2, and leaves row 5 pending.
        final String _query = "UPDATE action_journal SET syncedAtEpochMs = ? WHERE leaseId = ? AND seq <= ? AND syncedAtEpochMs IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfRebindPendingLease = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves only pending rows from one lease to a new lease and account; rows already synced
        // keep their original lease and account.
        final String _query = "UPDATE action_journal SET leaseId = ?, accountId = ? WHERE leaseId = ? AND syncedAtEpochMs IS NULL";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final ActionJournalEntity row,
      final Continuation<? super Unit> $completion) {
    // The true flag sends the callable down Room's transaction path. The explicit begin and end
    // make the insert atomic: when the insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfActionJournalEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSyncedUpTo(final String leaseId, final long maxSeq, final long syncedAtEpochMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The parameters arrive as leaseId, maxSeq, syncedAt, but the SQL wants syncedAt, leaseId,
        // seq, which is why the indexes run in this order.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSyncedUpTo.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, syncedAtEpochMs);
        _argIndex = 2;
        if (leaseId == null) {
          // SQL does not treat NULL = NULL as true, so a null leaseId marks no rows.
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, leaseId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, maxSeq);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is discarded, so a call that matches nothing still
            // completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkSyncedUpTo.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object rebindPendingLease(final String fromLeaseId, final String leaseId, final String accountId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Values are bound in SQL order: the new lease, the account, then the lease being left.
        // Example: with fromLeaseId A, leaseId B and accountId X, every pending row under A
        // becomes lease B and account X.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRebindPendingLease.acquire();
        int _argIndex = 1;
        if (leaseId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, leaseId);
        }
        _argIndex = 2;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, accountId);
        }
        _argIndex = 3;
        // A null fromLeaseId matches no row, so nothing moves.
        if (fromLeaseId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fromLeaseId);
        }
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
          __preparedStmtOfRebindPendingLease.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pendingByLease(final String leaseId, final int limit,
      final Continuation<? super List<ActionJournalEntity>> $completion) {
    // Ascending seq order puts the highest seq of a batch on its last row, and that seq passed as
    // maxSeq to markSyncedUpTo covers the batch. Example: pending seqs 3, 4 and 5 with limit 2
    // return 3 and 4.
    final String _sql = "SELECT * FROM action_journal WHERE leaseId = ? AND syncedAtEpochMs IS NULL ORDER BY seq ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (leaseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, leaseId);
    }
    _argIndex = 2;
    // In SQLite, a limit of 0 returns no rows and a negative limit returns all of them.
    _statement.bindLong(_argIndex, limit);
    // When the calling coroutine is cancelled, the running query is cancelled through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ActionJournalEntity>>() {
      @Override
      @NonNull
      public List<ActionJournalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, and a missing column throws
          // before any row is read.
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionType");
          final int _cursorIndexOfCanonicalPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "canonicalPayload");
          final int _cursorIndexOfOccurredAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAtEpochMs");
          final int _cursorIndexOfPrevHash = CursorUtil.getColumnIndexOrThrow(_cursor, "prevHash");
          final int _cursorIndexOfActionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "actionHash");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfSyncedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtEpochMs");
          // The list is sized to the row count up front, so the loop never has to grow it.
          final List<ActionJournalEntity> _result = new ArrayList<ActionJournalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ActionJournalEntity _item;
            final long _tmpSeq;
            _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpActionType;
            if (_cursor.isNull(_cursorIndexOfActionType)) {
              _tmpActionType = null;
            } else {
              _tmpActionType = _cursor.getString(_cursorIndexOfActionType);
            }
            final String _tmpCanonicalPayload;
            if (_cursor.isNull(_cursorIndexOfCanonicalPayload)) {
              _tmpCanonicalPayload = null;
            } else {
              _tmpCanonicalPayload = _cursor.getString(_cursorIndexOfCanonicalPayload);
            }
            final long _tmpOccurredAtEpochMs;
            _tmpOccurredAtEpochMs = _cursor.getLong(_cursorIndexOfOccurredAtEpochMs);
            final String _tmpPrevHash;
            if (_cursor.isNull(_cursorIndexOfPrevHash)) {
              _tmpPrevHash = null;
            } else {
              _tmpPrevHash = _cursor.getString(_cursorIndexOfPrevHash);
            }
            final String _tmpActionHash;
            if (_cursor.isNull(_cursorIndexOfActionHash)) {
              _tmpActionHash = null;
            } else {
              _tmpActionHash = _cursor.getString(_cursorIndexOfActionHash);
            }
            final String _tmpSignature;
            if (_cursor.isNull(_cursorIndexOfSignature)) {
              _tmpSignature = null;
            } else {
              _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            }
            final Long _tmpSyncedAtEpochMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtEpochMs)) {
              _tmpSyncedAtEpochMs = null;
            } else {
              // Read as a nullable Long; in this query it is always null because the WHERE clause
              // keeps only pending rows.
              _tmpSyncedAtEpochMs = _cursor.getLong(_cursorIndexOfSyncedAtEpochMs);
            }
            _item = new ActionJournalEntity(_tmpSeq,_tmpLeaseId,_tmpAccountId,_tmpActionType,_tmpCanonicalPayload,_tmpOccurredAtEpochMs,_tmpPrevHash,_tmpActionHash,_tmpSignature,_tmpSyncedAtEpochMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally, so the query object goes back to Room even when mapping a row
          // throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object latestHash(final Continuation<? super String> $completion) {
    // Searches across all leases and accounts for the actionHash of the row with the highest seq.
    // An empty table, or a NULL hash on that row, both give null.
    final String _sql = "SELECT actionHash FROM action_journal ORDER BY seq DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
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

  @Override
  public Object maxSeq(final Continuation<? super Long> $completion) {
    // MAX over an empty table still returns one row holding NULL, so the result there is null; for
    // seqs 1, 2 and 7 the result is 7.
    final String _sql = "SELECT MAX(seq) FROM action_journal";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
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

  @Override
  public Object pendingCountForLease(final String leaseId,
      final Continuation<? super Integer> $completion) {
    // COUNT always returns one row, so a lease with nothing pending gives 0, and so does a null
    // leaseId, which matches no row.
    final String _sql = "SELECT COUNT(*) FROM action_journal WHERE leaseId = ? AND syncedAtEpochMs IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (leaseId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, leaseId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  @Override
  public Object pendingCountAll(final Continuation<? super Integer> $completion) {
    // Counts pending rows across every lease, including rows whose leaseId is NULL, which
    // pendingCountForLease can never count.
    final String _sql = "SELECT COUNT(*) FROM action_journal WHERE syncedAtEpochMs IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because no type converters are needed: every column maps directly to a
    // String, long or Long.
    return Collections.emptyList();
  }
}
