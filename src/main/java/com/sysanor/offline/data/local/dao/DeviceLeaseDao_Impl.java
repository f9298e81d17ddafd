/*
 * Keeps device lease records in the device_leases table. Each row holds account, lease, device and
 * key identifiers, a status string, issue and expiry times, the last snapshot, the last
 * acknowledged action seq and hash, and an update time. upsert writes a whole row, and
 * updateStatus changes only the status and timestamp of rows that already exist. Two reads each
 * return at most one row: one looks up by account, the other takes the first row whose status is
 * ACTIVE. Writes run in their own transaction through CoroutinesRoom, and reads return null when
 * nothing matches.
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

import com.sysanor.offline.data.local.entity.DeviceLeaseEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the device_leases table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceLeaseDao_Impl implements DeviceLeaseDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE overwrites every column of a clashing row, so callers must pass the full
  // lease state, not just the fields they changed.
  private final EntityInsertionAdapter<DeviceLeaseEntity> __insertionAdapterOfDeviceLeaseEntity;

  // Changes only status and updatedAtEpochMs; every other column keeps its value.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  public DeviceLeaseDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceLeaseEntity = new EntityInsertionAdapter<DeviceLeaseEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `device_leases` (`accountId`,`leaseId`,`deviceId`,`keyId`,`status`,`issuedAtEpochMs`,`expiresAtEpochMs`,`lastSnapshotId`,`lastAckedActionSeq`,`lastActionHash`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeviceLeaseEntity entity) {
        // Placeholder indexes follow the column list in the SQL above, from accountId at 1 to
        // updatedAtEpochMs at 11.
        if (entity.getAccountId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountId());
        }
        if (entity.getLeaseId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLeaseId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeviceId());
        }
        if (entity.getKeyId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getKeyId());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStatus());
        }
        // The issue, expiry, acked-seq and update columns are primitive longs and are always
        // bound; only the string columns can be NULL.
        statement.bindLong(6, entity.getIssuedAtEpochMs());
        statement.bindLong(7, entity.getExpiresAtEpochMs());
        if (entity.getLastSnapshotId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastSnapshotId());
        }
        statement.bindLong(9, entity.getLastAckedActionSeq());
        if (entity.getLastActionHash() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLastActionHash());
        }
        statement.bindLong(11, entity.getUpdatedAtEpochMs());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates every row with that accountId and inserts nothing, so an account that has no row
        // still has none afterwards.
        final String _query = "UPDATE device_leases SET status = ?, updatedAtEpochMs = ? WHERE accountId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final DeviceLeaseEntity row,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writes one row inside one transaction; if the insert throws, endTransaction runs
          // without success and rolls it back.
          __insertionAdapterOfDeviceLeaseEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStatus(final String accountId, final String status, final long updatedAtEpochMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Values are bound in SQL order: status, timestamp, then the account, even though the
        // account comes first among the method's parameters.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, status);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAtEpochMs);
        _argIndex = 3;
        // A null accountId matches no row, because SQL does not treat NULL = NULL as true.
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, accountId);
        }
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is discarded, so callers cannot tell a missing account
            // from a successful update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object byAccount(final String accountId,
      final Continuation<? super DeviceLeaseEntity> $completion) {
    // LIMIT 1 returns one row at most; no match, or a null accountId, gives null.
    final String _sql = "SELECT * FROM device_leases WHERE accountId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag keeps this read off the transaction path that the writes use.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DeviceLeaseEntity>() {
      @Override
      @Nullable
      public DeviceLeaseEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIssuedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAtEpochMs");
          final int _cursorIndexOfExpiresAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtEpochMs");
          final int _cursorIndexOfLastSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSnapshotId");
          final int _cursorIndexOfLastAckedActionSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAckedActionSeq");
          final int _cursorIndexOfLastActionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionHash");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final DeviceLeaseEntity _result;
          // Only the first row is mapped; when the cursor is empty the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpKeyId;
            if (_cursor.isNull(_cursorIndexOfKeyId)) {
              _tmpKeyId = null;
            } else {
              _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpIssuedAtEpochMs;
            _tmpIssuedAtEpochMs = _cursor.getLong(_cursorIndexOfIssuedAtEpochMs);
            final long _tmpExpiresAtEpochMs;
            _tmpExpiresAtEpochMs = _cursor.getLong(_cursorIndexOfExpiresAtEpochMs);
            final String _tmpLastSnapshotId;
            if (_cursor.isNull(_cursorIndexOfLastSnapshotId)) {
              _tmpLastSnapshotId = null;
            } else {
              _tmpLastSnapshotId = _cursor.getString(_cursorIndexOfLastSnapshotId);
            }
            final long _tmpLastAckedActionSeq;
            _tmpLastAckedActionSeq = _cursor.getLong(_cursorIndexOfLastAckedActionSeq);
            final String _tmpLastActionHash;
            if (_cursor.isNull(_cursorIndexOfLastActionHash)) {
              _tmpLastActionHash = null;
            } else {
              _tmpLastActionHash = _cursor.getString(_cursorIndexOfLastActionHash);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            _result = new DeviceLeaseEntity(_tmpAccountId,_tmpLeaseId,_tmpDeviceId,_tmpKeyId,_tmpStatus,_tmpIssuedAtEpochMs,_tmpExpiresAtEpochMs,_tmpLastSnapshotId,_tmpLastAckedActionSeq,_tmpLastActionHash,_tmpUpdatedAtEpochMs);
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
  public Object activeLease(final Continuation<? super DeviceLeaseEntity> $completion) {
    // Status is compared with the literal 'ACTIVE', so setting any other string through
    // updateStatus drops that row from this query. There is no ORDER BY, so when several rows are
    // ACTIVE, the row returned is whichever SQLite yields first.
    final String _sql = "SELECT * FROM device_leases WHERE status = 'ACTIVE' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DeviceLeaseEntity>() {
      @Override
      @Nullable
      public DeviceLeaseEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
          final int _cursorIndexOfLeaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIssuedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "issuedAtEpochMs");
          final int _cursorIndexOfExpiresAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAtEpochMs");
          final int _cursorIndexOfLastSnapshotId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSnapshotId");
          final int _cursorIndexOfLastAckedActionSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAckedActionSeq");
          final int _cursorIndexOfLastActionHash = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionHash");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final DeviceLeaseEntity _result;
          // Mapped the same way as in byAccount: string columns can come back null, and numeric
          // columns are read as long.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            }
            final String _tmpLeaseId;
            if (_cursor.isNull(_cursorIndexOfLeaseId)) {
              _tmpLeaseId = null;
            } else {
              _tmpLeaseId = _cursor.getString(_cursorIndexOfLeaseId);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final String _tmpKeyId;
            if (_cursor.isNull(_cursorIndexOfKeyId)) {
              _tmpKeyId = null;
            } else {
              _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpIssuedAtEpochMs;
            _tmpIssuedAtEpochMs = _cursor.getLong(_cursorIndexOfIssuedAtEpochMs);
            final long _tmpExpiresAtEpochMs;
            _tmpExpiresAtEpochMs = _cursor.getLong(_cursorIndexOfExpiresAtEpochMs);
            final String _tmpLastSnapshotId;
            if (_cursor.isNull(_cursorIndexOfLastSnapshotId)) {
              _tmpLastSnapshotId = null;
            } else {
              _tmpLastSnapshotId = _cursor.getString(_cursorIndexOfLastSnapshotId);
            }
            final long _tmpLastAckedActionSeq;
            _tmpLastAckedActionSeq = _cursor.getLong(_cursorIndexOfLastAckedActionSeq);
            final String _tmpLastActionHash;
            if (_cursor.isNull(_cursorIndexOfLastActionHash)) {
              _tmpLastActionHash = null;
            } else {
              _tmpLastActionHash = _cursor.getString(_cursorIndexOfLastActionHash);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            _result = new DeviceLeaseEntity(_tmpAccountId,_tmpLeaseId,_tmpDeviceId,_tmpKeyId,_tmpStatus,_tmpIssuedAtEpochMs,_tmpExpiresAtEpochMs,_tmpLastSnapshotId,_tmpLastAckedActionSeq,_tmpLastActionHash,_tmpUpdatedAtEpochMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally after the cursor closes, so an exception during mapping still
          // returns the query object.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list: every column maps to a String or long without a converter.
    return Collections.emptyList();
  }
}
