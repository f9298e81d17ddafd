/*
 * Stores and reads digimon spec rows in the digimon_specs table through Room, turning each row
 * into a DigimonSpecEntity and back. Every public method hands a Callable to
 * CoroutinesRoom.execute together with the caller's Continuation, so it behaves as a suspending
 * call and the returned Object is what that call yields. The write paths, upsertAll and clearAll,
 * wrap their statement in a transaction on the shared RoomDatabase. The reads, all and bySlug, map
 * cursor columns by name into new entities. The insert adapter and the delete statement are built
 * once in the constructor and reused by every later call.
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

import com.sysanor.offline.data.local.entity.DigimonSpecEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the digimon_specs table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DigimonSpecDao_Impl implements DigimonSpecDao {
  // Every statement, query and transaction in this class runs against this database; the adapter
  // and the delete statement are bound to the same instance, so their work joins the transactions
  // opened here.
  private final RoomDatabase __db;

  // Writes DigimonSpecEntity rows using the INSERT OR REPLACE statement and the column bindings
  // defined in the constructor; only upsertAll uses it.
  private final EntityInsertionAdapter<DigimonSpecEntity> __insertionAdapterOfDigimonSpecEntity;

  // Statement that empties the table; each use must pair acquire with release, as clearAll does,
  // so the shared statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Only wires the adapter and the statement to the database; no SQL runs until a DAO method is
  // called, so constructing this has no effect on the table.
  public DigimonSpecDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDigimonSpecEntity = new EntityInsertionAdapter<DigimonSpecEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // These fifteen columns fix the parameter positions used in bind, so adding, removing or
        // reordering a column means renumbering every bind call below. OR REPLACE means a row
        // whose key collides with an existing one removes that row and writes the new one whole,
        // so no old field values survive.
        return "INSERT OR REPLACE INTO `digimon_specs` (`slug`,`name`,`stage`,`family`,`type`,`signatureAttackSlug`,`baseHp`,`baseMp`,`baseOffense`,`baseDefense`,`baseSpeed`,`baseBrains`,`evolutionTargetsJson`,`updatedAtEpochMs`,`spritePackVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DigimonSpecEntity entity) {
        // Each nullable String field is checked first because bindString does not accept null; a
        // null field becomes SQL NULL at its position, here position 1 for slug.
        if (entity.getSlug() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSlug());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getStage() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getStage());
        }
        if (entity.getFamily() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getFamily());
        }
        if (entity.getType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getType());
        }
        if (entity.getSignatureAttackSlug() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSignatureAttackSlug());
        }
        // The six base stats are primitive ints, so they are bound directly with bindLong and need
        // no null branch; an int always fits in the long parameter.
        statement.bindLong(7, entity.getBaseHp());
        statement.bindLong(8, entity.getBaseMp());
        statement.bindLong(9, entity.getBaseOffense());
        statement.bindLong(10, entity.getBaseDefense());
        statement.bindLong(11, entity.getBaseSpeed());
        statement.bindLong(12, entity.getBaseBrains());
        // The evolution targets are stored as the text given, with no parsing or validation here.
        if (entity.getEvolutionTargetsJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getEvolutionTargetsJson());
        }
        // The timestamp is a primitive long and is written unchanged, so 0 is stored as 0 rather
        // than NULL.
        statement.bindLong(14, entity.getUpdatedAtEpochMs());
        if (entity.getSpritePackVersion() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSpritePackVersion());
        }
      }
    };
    // The statement has no placeholders, so clearAll executes it without binding anything.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM digimon_specs";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction, so a failure partway through rolls back the rows
  // already written in this call. If two entries in the list share a key, the one inserted later
  // replaces the earlier one.
  @Override
  public Object upsertAll(final List<DigimonSpecEntity> rows,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this block as transactional work for Room's dispatching.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDigimonSpecEntity.insert(rows);
          // Reached only if every insert succeeded; if insert throws, this is skipped and
          // endTransaction in the finally block rolls the batch back before the exception reaches
          // the caller.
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
    // Deletes every row in one transaction; on an already empty table it simply deletes nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired before the transaction starts and released in the outer finally, so the
        // statement goes back even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded; callers only learn that the delete finished.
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

  // Returns every spec row; an empty table gives an empty list, never null. The query has no ORDER
  // BY, so callers must not rely on any row order.
  @Override
  public Object all(final Continuation<? super List<DigimonSpecEntity>> $completion) {
    final String _sql = "SELECT * FROM digimon_specs";
    // Zero bound arguments because the query has no placeholders; the query object is released in
    // the finally block once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DigimonSpecEntity>>() {
      @Override
      @NonNull
      public List<DigimonSpecEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, and each lookup throws
          // if the column is absent, so a schema mismatch fails at once instead of reading the
          // wrong column.
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "family");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSignatureAttackSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "signatureAttackSlug");
          final int _cursorIndexOfBaseHp = CursorUtil.getColumnIndexOrThrow(_cursor, "baseHp");
          final int _cursorIndexOfBaseMp = CursorUtil.getColumnIndexOrThrow(_cursor, "baseMp");
          final int _cursorIndexOfBaseOffense = CursorUtil.getColumnIndexOrThrow(_cursor, "baseOffense");
          final int _cursorIndexOfBaseDefense = CursorUtil.getColumnIndexOrThrow(_cursor, "baseDefense");
          final int _cursorIndexOfBaseSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "baseSpeed");
          final int _cursorIndexOfBaseBrains = CursorUtil.getColumnIndexOrThrow(_cursor, "baseBrains");
          final int _cursorIndexOfEvolutionTargetsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "evolutionTargetsJson");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfSpritePackVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "spritePackVersion");
          // Sized from the cursor's row count so the list does not grow while rows are added.
          final List<DigimonSpecEntity> _result = new ArrayList<DigimonSpecEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DigimonSpecEntity _item;
            final String _tmpSlug;
            // String columns are checked with isNull first so that SQL NULL becomes a Java null.
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpStage;
            if (_cursor.isNull(_cursorIndexOfStage)) {
              _tmpStage = null;
            } else {
              _tmpStage = _cursor.getString(_cursorIndexOfStage);
            }
            final String _tmpFamily;
            if (_cursor.isNull(_cursorIndexOfFamily)) {
              _tmpFamily = null;
            } else {
              _tmpFamily = _cursor.getString(_cursorIndexOfFamily);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSignatureAttackSlug;
            if (_cursor.isNull(_cursorIndexOfSignatureAttackSlug)) {
              _tmpSignatureAttackSlug = null;
            } else {
              _tmpSignatureAttackSlug = _cursor.getString(_cursorIndexOfSignatureAttackSlug);
            }
            // Stats are read without a null check because the entity takes primitive ints.
            final int _tmpBaseHp;
            _tmpBaseHp = _cursor.getInt(_cursorIndexOfBaseHp);
            final int _tmpBaseMp;
            _tmpBaseMp = _cursor.getInt(_cursorIndexOfBaseMp);
            final int _tmpBaseOffense;
            _tmpBaseOffense = _cursor.getInt(_cursorIndexOfBaseOffense);
            final int _tmpBaseDefense;
            _tmpBaseDefense = _cursor.getInt(_cursorIndexOfBaseDefense);
            final int _tmpBaseSpeed;
            _tmpBaseSpeed = _cursor.getInt(_cursorIndexOfBaseSpeed);
            final int _tmpBaseBrains;
            _tmpBaseBrains = _cursor.getInt(_cursorIndexOfBaseBrains);
            final String _tmpEvolutionTargetsJson;
            if (_cursor.isNull(_cursorIndexOfEvolutionTargetsJson)) {
              _tmpEvolutionTargetsJson = null;
            } else {
              _tmpEvolutionTargetsJson = _cursor.getString(_cursorIndexOfEvolutionTargetsJson);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpSpritePackVersion;
            if (_cursor.isNull(_cursorIndexOfSpritePackVersion)) {
              _tmpSpritePackVersion = null;
            } else {
              _tmpSpritePackVersion = _cursor.getString(_cursorIndexOfSpritePackVersion);
            }
            // Arguments follow the entity constructor's parameter order, not the cursor's column
            // order; swapping two neighbours of the same type, such as two Strings or two ints,
            // would still compile and silently exchange fields.
            _item = new DigimonSpecEntity(_tmpSlug,_tmpName,_tmpStage,_tmpFamily,_tmpType,_tmpSignatureAttackSlug,_tmpBaseHp,_tmpBaseMp,_tmpBaseOffense,_tmpBaseDefense,_tmpBaseSpeed,_tmpBaseBrains,_tmpEvolutionTargetsJson,_tmpUpdatedAtEpochMs,_tmpSpritePackVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both steps run even if mapping a row throws, and the cursor is closed before its query
          // is released.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one spec by slug and resolves to null when none matches. A null slug is bound as SQL
  // NULL, and because slug = NULL is never true in SQL, such a call always resolves to null, even
  // when rows with a NULL slug exist.
  @Override
  public Object bySlug(final String slug,
      final Continuation<? super DigimonSpecEntity> $completion) {
    final String _sql = "SELECT * FROM digimon_specs WHERE slug = ? LIMIT 1";
    // One argument slot, filled at position 1 here before the callable is handed to Room; the
    // callable itself only reads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (slug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, slug);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DigimonSpecEntity>() {
      @Override
      @Nullable
      public DigimonSpecEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "family");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSignatureAttackSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "signatureAttackSlug");
          final int _cursorIndexOfBaseHp = CursorUtil.getColumnIndexOrThrow(_cursor, "baseHp");
          final int _cursorIndexOfBaseMp = CursorUtil.getColumnIndexOrThrow(_cursor, "baseMp");
          final int _cursorIndexOfBaseOffense = CursorUtil.getColumnIndexOrThrow(_cursor, "baseOffense");
          final int _cursorIndexOfBaseDefense = CursorUtil.getColumnIndexOrThrow(_cursor, "baseDefense");
          final int _cursorIndexOfBaseSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "baseSpeed");
          final int _cursorIndexOfBaseBrains = CursorUtil.getColumnIndexOrThrow(_cursor, "baseBrains");
          final int _cursorIndexOfEvolutionTargetsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "evolutionTargetsJson");
          final int _cursorIndexOfUpdatedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMs");
          final int _cursorIndexOfSpritePackVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "spritePackVersion");
          final DigimonSpecEntity _result;
          // LIMIT 1 leaves at most one row, so moveToFirst is the only move needed; it returns
          // false for an empty result, which takes the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpStage;
            if (_cursor.isNull(_cursorIndexOfStage)) {
              _tmpStage = null;
            } else {
              _tmpStage = _cursor.getString(_cursorIndexOfStage);
            }
            final String _tmpFamily;
            if (_cursor.isNull(_cursorIndexOfFamily)) {
              _tmpFamily = null;
            } else {
              _tmpFamily = _cursor.getString(_cursorIndexOfFamily);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSignatureAttackSlug;
            if (_cursor.isNull(_cursorIndexOfSignatureAttackSlug)) {
              _tmpSignatureAttackSlug = null;
            } else {
              _tmpSignatureAttackSlug = _cursor.getString(_cursorIndexOfSignatureAttackSlug);
            }
            final int _tmpBaseHp;
            _tmpBaseHp = _cursor.getInt(_cursorIndexOfBaseHp);
            final int _tmpBaseMp;
            _tmpBaseMp = _cursor.getInt(_cursorIndexOfBaseMp);
            final int _tmpBaseOffense;
            _tmpBaseOffense = _cursor.getInt(_cursorIndexOfBaseOffense);
            final int _tmpBaseDefense;
            _tmpBaseDefense = _cursor.getInt(_cursorIndexOfBaseDefense);
            final int _tmpBaseSpeed;
            _tmpBaseSpeed = _cursor.getInt(_cursorIndexOfBaseSpeed);
            final int _tmpBaseBrains;
            _tmpBaseBrains = _cursor.getInt(_cursorIndexOfBaseBrains);
            final String _tmpEvolutionTargetsJson;
            if (_cursor.isNull(_cursorIndexOfEvolutionTargetsJson)) {
              _tmpEvolutionTargetsJson = null;
            } else {
              _tmpEvolutionTargetsJson = _cursor.getString(_cursorIndexOfEvolutionTargetsJson);
            }
            final long _tmpUpdatedAtEpochMs;
            _tmpUpdatedAtEpochMs = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMs);
            final String _tmpSpritePackVersion;
            if (_cursor.isNull(_cursorIndexOfSpritePackVersion)) {
              _tmpSpritePackVersion = null;
            } else {
              _tmpSpritePackVersion = _cursor.getString(_cursorIndexOfSpritePackVersion);
            }
            // Same column-to-constructor mapping as in all; a change to the entity's fields must
            // be made in both places.
            _result = new DigimonSpecEntity(_tmpSlug,_tmpName,_tmpStage,_tmpFamily,_tmpType,_tmpSignatureAttackSlug,_tmpBaseHp,_tmpBaseMp,_tmpBaseOffense,_tmpBaseDefense,_tmpBaseSpeed,_tmpBaseBrains,_tmpEvolutionTargetsJson,_tmpUpdatedAtEpochMs,_tmpSpritePackVersion);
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

  // No type converters are listed because every column maps directly to a String, int or long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
