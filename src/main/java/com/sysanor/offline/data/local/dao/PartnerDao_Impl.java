/*
 * Persists PartnerEntity rows in the SQLite table partners through Room and rebuilds PartnerEntity
 * objects from query results. Writes go through two reusable statements that the constructor
 * creates and every instance shares with the RoomDatabase it wraps: an INSERT OR REPLACE adapter
 * that binds all 66 columns by position, and a delete that keeps a single id. Each write runs
 * inside its own transaction. Reads run SELECT * and map every column by name into the 66-argument
 * PartnerEntity constructor. insertIfEmpty and replaceCurrent hand their work to the interface's
 * default bodies wrapped in one transaction. current and observeCurrent share one ordering query,
 * and observeCurrent re-runs it whenever the partners table changes.
 */
package com.sysanor.offline.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sysanor.offline.data.local.entity.PartnerEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Only turns off compiler warnings of these two kinds for the whole class. It has no effect at run
 * time, so a maintainer who adds code here will not see unchecked or deprecation warnings for it
 * either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PartnerDao_Impl implements PartnerDao {
  // Every operation runs against this database. The insertion adapter and the delete statement are
  // built on this same instance, so beginTransaction and endTransaction called here enclose the
  // writes those statements make.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the logic that binds one PartnerEntity into it. Only
  // upsert uses it in this class, and it does so inside an explicit transaction, so a failed
  // insert leaves no partial row behind.
  private final EntityInsertionAdapter<PartnerEntity> __insertionAdapterOfPartnerEntity;

  // Reusable holder for the DELETE that keeps one id. Any caller that acquires a statement from it
  // must release that statement afterwards, or later acquires cannot reuse it. deleteOtherPartners
  // handles this in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOtherPartners;

  // Stores the database and builds the two statement holders from it, and nothing else. Both
  // holders supply only their SQL text through createQuery, and the statements are built from that
  // text when they are acquired. Create one instance per RoomDatabase, because the holders are
  // tied to the database passed in here.
  public PartnerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter pairs the column list in createQuery with the positional bind below.
    // Adding, removing or reordering a column means editing both places and the three read paths,
    // which rebuild the entity in the same order.
    this.__insertionAdapterOfPartnerEntity = new EntityInsertionAdapter<PartnerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE means that when the new row collides with an existing row on a primary
        // key or unique constraint, SQLite deletes the old row and inserts the new one. Nothing is
        // merged. For example, if a stored row has nickname "A" and the incoming entity has the
        // same key and a null nickname, the stored nickname becomes NULL. Every column is written
        // from the entity on every call.
        return "INSERT OR REPLACE INTO `partners` (`id`,`speciesSlug`,`nickname`,`stage`,`ageMinutes`,`hunger`,`energy`,`happiness`,`discipline`,`virus`,`careMistakes`,`isAsleep`,`weightGrams`,`hp`,`mp`,`offense`,`defense`,`speed`,`brains`,`stepProgress`,`totalSteps`,`bond`,`sick`,`level`,`xp`,`battlesWon`,`battlesLost`,`trainingSessions`,`overfeedCount`,`techniqueCount`,`effort`,`trophies`,`battle100Plus`,`hasXAntibody`,`wasteCount`,`lightsOn`,`scheduledSleep`,`careCallReason`,`careCallStartedAtEpochMs`,`careCallMissed`,`lastLifecycleEvent`,`lastLifecycleFromSpeciesSlug`,`lastLifecycleAtEpochMs`,`lastLifecycleAcknowledgedAtEpochMs`,`lifecyclePlanKey`,`lifecyclePlanStatus`,`lifecycleType`,`lifecycleDueAtEpochMs`,`lifecycleTargetSpeciesSlug`,`lifecycleTargetName`,`lastLifecycleKey`,`lastLifecycleTamerXp`,`personalityKey`,`personalityLabel`,`personalityExpressionLabel`,`personalityCharacteristic`,`personalityVoiceLabel`,`personalityCatchphrase`,`personalityCurrentPhrase`,`personalityFavoriteActivity`,`personalityFavoriteFood`,`personalityDislikedFood`,`personalityPassiveLabel`,`personalityPassiveDescription`,`personalityFavoredStat`,`personalityQuirksJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills parameters 1 to 66 in the order of the column list above, so index n must always
      // carry the value for the nth named column. If one index is shifted, values land in the
      // neighbouring columns. SQLite usually stores them without error, because its columns accept
      // most value types, so the mistake shows up only when the row is read back.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartnerEntity entity) {
        // id is a primitive long, so it is always bound as a number and has no null branch.
        // Whatever value the entity holds is written, and the conflict clause of INSERT OR REPLACE
        // decides whether an existing row is replaced.
        statement.bindLong(1, entity.getId());
        // Each nullable text property follows the same pattern: a null getter result is written as
        // SQL NULL through bindNull, and anything else goes through bindString. The readers below
        // apply the reverse check with isNull, so a null sent in here comes back as null rather
        // than as an empty string.
        if (entity.getSpeciesSlug() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSpeciesSlug());
        }
        if (entity.getNickname() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNickname());
        }
        if (entity.getStage() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStage());
        }
        // Numeric properties are bound through bindLong whether they are int or long on the
        // entity. An int widens without loss, so for example hunger 80 is stored as the integer
        // 80. The read side narrows most of them back with getInt and only the long-typed ones
        // with getLong.
        statement.bindLong(5, entity.getAgeMinutes());
        statement.bindLong(6, entity.getHunger());
        statement.bindLong(7, entity.getEnergy());
        statement.bindLong(8, entity.getHappiness());
        statement.bindLong(9, entity.getDiscipline());
        statement.bindLong(10, entity.getVirus());
        statement.bindLong(11, entity.getCareMistakes());
        // A Kotlin Boolean has no SQLite type, so it is stored as the integer 1 for true or 0 for
        // false. An entity that is asleep therefore writes 1 at index 12. The readers turn the
        // value back into a boolean by testing it against zero.
        final int _tmp = entity.isAsleep() ? 1 : 0;
        statement.bindLong(12, _tmp);
        statement.bindLong(13, entity.getWeightGrams());
        statement.bindLong(14, entity.getHp());
        statement.bindLong(15, entity.getMp());
        statement.bindLong(16, entity.getOffense());
        statement.bindLong(17, entity.getDefense());
        statement.bindLong(18, entity.getSpeed());
        statement.bindLong(19, entity.getBrains());
        statement.bindLong(20, entity.getStepProgress());
        statement.bindLong(21, entity.getTotalSteps());
        statement.bindLong(22, entity.getBond());
        // sick is bound as a plain number like the counters around it, not through the 1/0
        // conversion used for the boolean fields. Values other than 0 and 1 survive a round trip
        // unchanged, because the read side uses getInt for it and not a zero test.
        statement.bindLong(23, entity.getSick());
        statement.bindLong(24, entity.getLevel());
        statement.bindLong(25, entity.getXp());
        statement.bindLong(26, entity.getBattlesWon());
        statement.bindLong(27, entity.getBattlesLost());
        statement.bindLong(28, entity.getTrainingSessions());
        statement.bindLong(29, entity.getOverfeedCount());
        statement.bindLong(30, entity.getTechniqueCount());
        statement.bindLong(31, entity.getEffort());
        statement.bindLong(32, entity.getTrophies());
        statement.bindLong(33, entity.getBattle100Plus());
        // The same 1/0 encoding covers hasXAntibody, lightsOn, scheduledSleep and careCallMissed
        // at indices 34, 36, 37 and 40. The separate _tmp_n locals exist only to hold each
        // converted value and carry no other meaning.
        final int _tmp_1 = entity.getHasXAntibody() ? 1 : 0;
        statement.bindLong(34, _tmp_1);
        statement.bindLong(35, entity.getWasteCount());
        final int _tmp_2 = entity.getLightsOn() ? 1 : 0;
        statement.bindLong(36, _tmp_2);
        final int _tmp_3 = entity.getScheduledSleep() ? 1 : 0;
        statement.bindLong(37, _tmp_3);
        // careCallReason may be null while careCallStartedAtEpochMs, bound next, is always a
        // number because its getter returns a primitive. Readers cannot use a NULL timestamp to
        // tell whether a care call exists; only the reason column can be NULL.
        if (entity.getCareCallReason() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getCareCallReason());
        }
        statement.bindLong(39, entity.getCareCallStartedAtEpochMs());
        final int _tmp_4 = entity.getCareCallMissed() ? 1 : 0;
        statement.bindLong(40, _tmp_4);
        if (entity.getLastLifecycleEvent() == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.getLastLifecycleEvent());
        }
        if (entity.getLastLifecycleFromSpeciesSlug() == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.getLastLifecycleFromSpeciesSlug());
        }
        // Both lastLifecycle timestamps are primitive longs and are always written as numbers.
        // Like the other EpochMs fields, they are stored exactly as given, and no unit conversion
        // or clock reading happens in this class.
        statement.bindLong(43, entity.getLastLifecycleAtEpochMs());
        statement.bindLong(44, entity.getLastLifecycleAcknowledgedAtEpochMs());
        if (entity.getLifecyclePlanKey() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getLifecyclePlanKey());
        }
        if (entity.getLifecyclePlanStatus() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getLifecyclePlanStatus());
        }
        if (entity.getLifecycleType() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getLifecycleType());
        }
        // lifecycleDueAtEpochMs is bound as a number even when the surrounding plan fields at
        // indices 45 to 47 and 49 to 51 are null. The row can therefore hold a due time with no
        // plan key. Whether that combination means anything is decided outside this class.
        statement.bindLong(48, entity.getLifecycleDueAtEpochMs());
        if (entity.getLifecycleTargetSpeciesSlug() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getLifecycleTargetSpeciesSlug());
        }
        if (entity.getLifecycleTargetName() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getLifecycleTargetName());
        }
        if (entity.getLastLifecycleKey() == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, entity.getLastLifecycleKey());
        }
        // lastLifecycleTamerXp is an int on the entity. It is widened here and read back with
        // getInt, so the value round-trips unchanged as long as it fits in an int.
        statement.bindLong(52, entity.getLastLifecycleTamerXp());
        // Indices 53 through 66 are all nullable text and use the same null check. A personality
        // that is only partly filled in is stored with NULLs in the missing columns and reads back
        // with nulls in the same places.
        if (entity.getPersonalityKey() == null) {
          statement.bindNull(53);
        } else {
          statement.bindString(53, entity.getPersonalityKey());
        }
        if (entity.getPersonalityLabel() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, entity.getPersonalityLabel());
        }
        if (entity.getPersonalityExpressionLabel() == null) {
          statement.bindNull(55);
        } else {
          statement.bindString(55, entity.getPersonalityExpressionLabel());
        }
        if (entity.getPersonalityCharacteristic() == null) {
          statement.bindNull(56);
        } else {
          statement.bindString(56, entity.getPersonalityCharacteristic());
        }
        if (entity.getPersonalityVoiceLabel() == null) {
          statement.bindNull(57);
        } else {
          statement.bindString(57, entity.getPersonalityVoiceLabel());
        }
        if (entity.getPersonalityCatchphrase() == null) {
          statement.bindNull(58);
        } else {
          statement.bindString(58, entity.getPersonalityCatchphrase());
        }
        if (entity.getPersonalityCurrentPhrase() == null) {
          statement.bindNull(59);
        } else {
          statement.bindString(59, entity.getPersonalityCurrentPhrase());
        }
        if (entity.getPersonalityFavoriteActivity() == null) {
          statement.bindNull(60);
        } else {
          statement.bindString(60, entity.getPersonalityFavoriteActivity());
        }
        if (entity.getPersonalityFavoriteFood() == null) {
          statement.bindNull(61);
        } else {
          statement.bindString(61, entity.getPersonalityFavoriteFood());
        }
        if (entity.getPersonalityDislikedFood() == null) {
          statement.bindNull(62);
        } else {
          statement.bindString(62, entity.getPersonalityDislikedFood());
        }
        if (entity.getPersonalityPassiveLabel() == null) {
          statement.bindNull(63);
        } else {
          statement.bindString(63, entity.getPersonalityPassiveLabel());
        }
        if (entity.getPersonalityPassiveDescription() == null) {
          statement.bindNull(64);
        } else {
          statement.bindString(64, entity.getPersonalityPassiveDescription());
        }
        if (entity.getPersonalityFavoredStat() == null) {
          statement.bindNull(65);
        } else {
          statement.bindString(65, entity.getPersonalityFavoredStat());
        }
        // The quirks value is stored as an opaque string at the last index, 66. It is not parsed
        // or checked as JSON here, so any text the entity holds, valid or not, is written and read
        // back unchanged.
        if (entity.getPersonalityQuirksJson() == null) {
          statement.bindNull(66);
        } else {
          statement.bindString(66, entity.getPersonalityQuirksJson());
        }
      }
    };
    // Separate holder for the single-parameter delete. It is shared across calls to
    // deleteOtherPartners, which acquires a statement, binds the id and releases it each time.
    this.__preparedStmtOfDeleteOtherPartners = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row whose id differs from the bound value. With ids 1, 2 and 5 and an
        // argument of 2, rows 1 and 5 are deleted and row 2 stays. With an argument of 7 that
        // matches no row, all three rows are deleted, so callers must pass an id that exists if
        // they want to keep a row.
        final String _query = "DELETE FROM partners WHERE id != ?";
        return _query;
      }
    };
  }

  // Suspending write seen from Java: it returns either Unit or a coroutine suspension marker, and
  // the caller's continuation receives the result. It inserts or replaces one row through the
  // shared adapter.
  @Override
  public Object upsert(final PartnerEntity row, final Continuation<? super Unit> $completion) {
    // Passing true marks the callable as transactional, so Room runs it on its transaction
    // dispatcher. The explicit begin/end inside still defines the actual SQLite transaction
    // boundary.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction makes the single INSERT OR REPLACE atomic, including the implicit delete
        // of a conflicting row. Either both the removal of the old row and the insert happen, or
        // neither does.
        __db.beginTransaction();
        try {
          // The adapter acquires its compiled statement, calls bind with this row, executes the
          // statement and releases it. A null row would reach bind and fail there, before any data
          // changes.
          __insertionAdapterOfPartnerEntity.insert(row);
          // The transaction is committed only if this flag is set before endTransaction. If insert
          // throws, this line is skipped and the finally block rolls the write back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs, so the transaction is closed even when insert throws. It commits if the
          // transaction was marked successful and rolls back otherwise.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default insertIfEmpty body inside one Room transaction. Any reads and
  // writes that body performs through this DAO therefore commit or roll back together.
  @Override
  public Object insertIfEmpty(final PartnerEntity row,
      final Continuation<? super Unit> $completion) {
    // DefaultImpls holds the Kotlin default method body as a static function. This instance is
    // passed as the receiver, so the calls inside it dispatch to the methods of this class. DAO
    // calls made inside withTransaction join the surrounding transaction, and an exception thrown
    // by the body rolls back everything it wrote.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PartnerDao.DefaultImpls.insertIfEmpty(PartnerDao_Impl.this, row, __cont), $completion);
  }

  // Same structure as insertIfEmpty: the default replaceCurrent body runs against this instance
  // inside a single transaction. A failure partway through does not leave the table with only some
  // of its steps applied.
  @Override
  public Object replaceCurrent(final PartnerEntity row,
      final Continuation<? super Unit> $completion) {
    // The lambda receives the continuation that withTransaction supplies, so the default body
    // suspends within the transaction scope. The outer $completion resumes only after the
    // transaction has ended.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> PartnerDao.DefaultImpls.replaceCurrent(PartnerDao_Impl.this, row, __cont), $completion);
  }

  // Deletes all rows except the one whose id equals currentId, inside its own transaction. When it
  // is called inside withTransaction, as the default bodies may do, it joins that outer
  // transaction.
  @Override
  public Object deleteOtherPartners(final long currentId,
      final Continuation<? super Unit> $completion) {
    // Marked as transactional for Room's dispatcher in the same way as upsert. The callable
    // returns Unit because the count of deleted rows is not passed back to callers.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the compiled DELETE statement. Every path after this point must reach
        // the release in the outer finally block, or the statement is not returned to the holder
        // for reuse.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOtherPartners.acquire();
        int _argIndex = 1;
        // The id is bound to parameter 1 before the transaction starts. Binding is only local
        // statement setup and does not touch the database, so this order has no effect on
        // atomicity.
        _stmt.bindLong(_argIndex, currentId);
        // The try blocks are nested so that the statement is released even if beginTransaction
        // itself throws, and so that the transaction is ended before the statement goes back to
        // the holder.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of deleted rows, and the value is ignored.
            // Deleting zero rows, for example when only currentId exists, counts as success and
            // still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // Ends the transaction on every path. It commits only if setTransactionSuccessful ran,
            // so an exception from the delete rolls it back.
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared holder so the next deleteOtherPartners call can
          // reuse it. This runs after endTransaction because the finally blocks unwind from the
          // inner one outwards.
          __preparedStmtOfDeleteOtherPartners.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspending lookup of one row by id. It returns the mapped PartnerEntity, or null when no row
  // has that id.
  @Override
  public Object byId(final long id, final Continuation<? super PartnerEntity> $completion) {
    // Parameterised query with one placeholder. The id is bound as a number, never spliced into
    // the SQL text.
    final String _sql = "SELECT * FROM partners WHERE id = ?";
    // acquire takes the argument count, 1 here, and returns a query object that must be released
    // once the cursor is done. The finally block in call handles the release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Placeholders are numbered from 1, so the first and only argument goes to index 1.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled before the read finishes.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read needs no transaction. Room runs the callable on its query dispatcher
    // and resumes $completion with the returned entity or with null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PartnerEntity>() {
      @Override
      @Nullable
      public PartnerEntity call() throws Exception {
        // Runs the query without copying the cursor, and the cursor is closed in the finally
        // block. Every later step reads from this single cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query is SELECT *, so the order of columns
          // in the table does not matter. If a named column is missing, getColumnIndexOrThrow
          // throws instead of silently reading the wrong data. Extra columns in the table are
          // ignored.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "speciesSlug");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfAgeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "ageMinutes");
          final int _cursorIndexOfHunger = CursorUtil.getColumnIndexOrThrow(_cursor, "hunger");
          final int _cursorIndexOfEnergy = CursorUtil.getColumnIndexOrThrow(_cursor, "energy");
          final int _cursorIndexOfHappiness = CursorUtil.getColumnIndexOrThrow(_cursor, "happiness");
          final int _cursorIndexOfDiscipline = CursorUtil.getColumnIndexOrThrow(_cursor, "discipline");
          final int _cursorIndexOfVirus = CursorUtil.getColumnIndexOrThrow(_cursor, "virus");
          final int _cursorIndexOfCareMistakes = CursorUtil.getColumnIndexOrThrow(_cursor, "careMistakes");
          final int _cursorIndexOfIsAsleep = CursorUtil.getColumnIndexOrThrow(_cursor, "isAsleep");
          final int _cursorIndexOfWeightGrams = CursorUtil.getColumnIndexOrThrow(_cursor, "weightGrams");
          final int _cursorIndexOfHp = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfMp = CursorUtil.getColumnIndexOrThrow(_cursor, "mp");
          final int _cursorIndexOfOffense = CursorUtil.getColumnIndexOrThrow(_cursor, "offense");
          final int _cursorIndexOfDefense = CursorUtil.getColumnIndexOrThrow(_cursor, "defense");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfBrains = CursorUtil.getColumnIndexOrThrow(_cursor, "brains");
          final int _cursorIndexOfStepProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "stepProgress");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfBond = CursorUtil.getColumnIndexOrThrow(_cursor, "bond");
          final int _cursorIndexOfSick = CursorUtil.getColumnIndexOrThrow(_cursor, "sick");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBattlesWon = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesWon");
          final int _cursorIndexOfBattlesLost = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesLost");
          final int _cursorIndexOfTrainingSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingSessions");
          final int _cursorIndexOfOverfeedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "overfeedCount");
          final int _cursorIndexOfTechniqueCount = CursorUtil.getColumnIndexOrThrow(_cursor, "techniqueCount");
          final int _cursorIndexOfEffort = CursorUtil.getColumnIndexOrThrow(_cursor, "effort");
          final int _cursorIndexOfTrophies = CursorUtil.getColumnIndexOrThrow(_cursor, "trophies");
          final int _cursorIndexOfBattle100Plus = CursorUtil.getColumnIndexOrThrow(_cursor, "battle100Plus");
          final int _cursorIndexOfHasXAntibody = CursorUtil.getColumnIndexOrThrow(_cursor, "hasXAntibody");
          final int _cursorIndexOfWasteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "wasteCount");
          final int _cursorIndexOfLightsOn = CursorUtil.getColumnIndexOrThrow(_cursor, "lightsOn");
          final int _cursorIndexOfScheduledSleep = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSleep");
          final int _cursorIndexOfCareCallReason = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallReason");
          final int _cursorIndexOfCareCallStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallStartedAtEpochMs");
          final int _cursorIndexOfCareCallMissed = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallMissed");
          final int _cursorIndexOfLastLifecycleEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleEvent");
          final int _cursorIndexOfLastLifecycleFromSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleFromSpeciesSlug");
          final int _cursorIndexOfLastLifecycleAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAtEpochMs");
          final int _cursorIndexOfLastLifecycleAcknowledgedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAcknowledgedAtEpochMs");
          final int _cursorIndexOfLifecyclePlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanKey");
          final int _cursorIndexOfLifecyclePlanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanStatus");
          final int _cursorIndexOfLifecycleType = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleType");
          final int _cursorIndexOfLifecycleDueAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleDueAtEpochMs");
          final int _cursorIndexOfLifecycleTargetSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetSpeciesSlug");
          final int _cursorIndexOfLifecycleTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetName");
          final int _cursorIndexOfLastLifecycleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleKey");
          final int _cursorIndexOfLastLifecycleTamerXp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleTamerXp");
          final int _cursorIndexOfPersonalityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityKey");
          final int _cursorIndexOfPersonalityLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityLabel");
          final int _cursorIndexOfPersonalityExpressionLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityExpressionLabel");
          final int _cursorIndexOfPersonalityCharacteristic = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCharacteristic");
          final int _cursorIndexOfPersonalityVoiceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityVoiceLabel");
          final int _cursorIndexOfPersonalityCatchphrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCatchphrase");
          final int _cursorIndexOfPersonalityCurrentPhrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCurrentPhrase");
          final int _cursorIndexOfPersonalityFavoriteActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteActivity");
          final int _cursorIndexOfPersonalityFavoriteFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteFood");
          final int _cursorIndexOfPersonalityDislikedFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityDislikedFood");
          final int _cursorIndexOfPersonalityPassiveLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveLabel");
          final int _cursorIndexOfPersonalityPassiveDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveDescription");
          final int _cursorIndexOfPersonalityFavoredStat = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoredStat");
          final int _cursorIndexOfPersonalityQuirksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityQuirksJson");
          // Declared final and assigned exactly once on either branch, so the compiler guarantees
          // that a value, possibly null, is set before the return.
          final PartnerEntity _result;
          // moveToFirst returns false for an empty result, which leads to the null branch. Only
          // the first row is read. Any further rows that match the id, if the schema allowed them,
          // would be ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // id is read with getLong to match how it was bound, so large ids keep their full
            // 64-bit value.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpSpeciesSlug;
            // isNull is checked before getString so that a stored NULL becomes a Java null. This
            // mirrors the bindNull branch in the adapter.
            if (_cursor.isNull(_cursorIndexOfSpeciesSlug)) {
              _tmpSpeciesSlug = null;
            } else {
              _tmpSpeciesSlug = _cursor.getString(_cursorIndexOfSpeciesSlug);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpStage;
            if (_cursor.isNull(_cursorIndexOfStage)) {
              _tmpStage = null;
            } else {
              _tmpStage = _cursor.getString(_cursorIndexOfStage);
            }
            final long _tmpAgeMinutes;
            // ageMinutes is a long on the entity and is read with getLong. The other counters
            // nearby are ints and are read with getInt.
            _tmpAgeMinutes = _cursor.getLong(_cursorIndexOfAgeMinutes);
            final int _tmpHunger;
            // Int-typed properties are read with getInt. A value written through bindLong from an
            // int comes back as the same number, for example hunger 80 written and 80 read.
            _tmpHunger = _cursor.getInt(_cursorIndexOfHunger);
            final int _tmpEnergy;
            _tmpEnergy = _cursor.getInt(_cursorIndexOfEnergy);
            final int _tmpHappiness;
            _tmpHappiness = _cursor.getInt(_cursorIndexOfHappiness);
            final int _tmpDiscipline;
            _tmpDiscipline = _cursor.getInt(_cursorIndexOfDiscipline);
            final int _tmpVirus;
            _tmpVirus = _cursor.getInt(_cursorIndexOfVirus);
            final int _tmpCareMistakes;
            _tmpCareMistakes = _cursor.getInt(_cursorIndexOfCareMistakes);
            final boolean _tmpIsAsleep;
            final int _tmp;
            // Reads the 0/1 value stored for isAsleep. Converting through an int local keeps the
            // boolean test on the next line explicit.
            _tmp = _cursor.getInt(_cursorIndexOfIsAsleep);
            // Any nonzero value counts as true. A stored 2 therefore reads as asleep, and the next
            // upsert of that entity writes it back as 1.
            _tmpIsAsleep = _tmp != 0;
            final int _tmpWeightGrams;
            _tmpWeightGrams = _cursor.getInt(_cursorIndexOfWeightGrams);
            final int _tmpHp;
            _tmpHp = _cursor.getInt(_cursorIndexOfHp);
            final int _tmpMp;
            _tmpMp = _cursor.getInt(_cursorIndexOfMp);
            final int _tmpOffense;
            _tmpOffense = _cursor.getInt(_cursorIndexOfOffense);
            final int _tmpDefense;
            _tmpDefense = _cursor.getInt(_cursorIndexOfDefense);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpBrains;
            _tmpBrains = _cursor.getInt(_cursorIndexOfBrains);
            final int _tmpStepProgress;
            _tmpStepProgress = _cursor.getInt(_cursorIndexOfStepProgress);
            final long _tmpTotalSteps;
            // totalSteps is read with getLong while stepProgress just above uses getInt. The
            // entity's constructor fixes these types, so both readers must match them.
            _tmpTotalSteps = _cursor.getLong(_cursorIndexOfTotalSteps);
            final int _tmpBond;
            _tmpBond = _cursor.getInt(_cursorIndexOfBond);
            final int _tmpSick;
            // sick is read as a plain int with no zero test. Whatever number was bound at index 23
            // comes back unchanged, unlike the boolean columns around it.
            _tmpSick = _cursor.getInt(_cursorIndexOfSick);
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final int _tmpBattlesWon;
            _tmpBattlesWon = _cursor.getInt(_cursorIndexOfBattlesWon);
            final int _tmpBattlesLost;
            _tmpBattlesLost = _cursor.getInt(_cursorIndexOfBattlesLost);
            final int _tmpTrainingSessions;
            _tmpTrainingSessions = _cursor.getInt(_cursorIndexOfTrainingSessions);
            final int _tmpOverfeedCount;
            _tmpOverfeedCount = _cursor.getInt(_cursorIndexOfOverfeedCount);
            final int _tmpTechniqueCount;
            _tmpTechniqueCount = _cursor.getInt(_cursorIndexOfTechniqueCount);
            final int _tmpEffort;
            _tmpEffort = _cursor.getInt(_cursorIndexOfEffort);
            final int _tmpTrophies;
            _tmpTrophies = _cursor.getInt(_cursorIndexOfTrophies);
            final int _tmpBattle100Plus;
            _tmpBattle100Plus = _cursor.getInt(_cursorIndexOfBattle100Plus);
            final boolean _tmpHasXAntibody;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasXAntibody);
            // hasXAntibody uses the same nonzero-is-true rule as isAsleep. lightsOn,
            // scheduledSleep and careCallMissed below follow it as well.
            _tmpHasXAntibody = _tmp_1 != 0;
            final int _tmpWasteCount;
            _tmpWasteCount = _cursor.getInt(_cursorIndexOfWasteCount);
            final boolean _tmpLightsOn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLightsOn);
            _tmpLightsOn = _tmp_2 != 0;
            final boolean _tmpScheduledSleep;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfScheduledSleep);
            _tmpScheduledSleep = _tmp_3 != 0;
            final String _tmpCareCallReason;
            // careCallReason can be null while careCallStartedAtEpochMs, read next, cannot. Code
            // that checks whether a care call is open has to test the reason, not the timestamp.
            if (_cursor.isNull(_cursorIndexOfCareCallReason)) {
              _tmpCareCallReason = null;
            } else {
              _tmpCareCallReason = _cursor.getString(_cursorIndexOfCareCallReason);
            }
            final long _tmpCareCallStartedAtEpochMs;
            // The EpochMs fields are read with getLong, unchanged from the stored value. No time
            // zone or unit conversion happens in this class.
            _tmpCareCallStartedAtEpochMs = _cursor.getLong(_cursorIndexOfCareCallStartedAtEpochMs);
            final boolean _tmpCareCallMissed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCareCallMissed);
            _tmpCareCallMissed = _tmp_4 != 0;
            final String _tmpLastLifecycleEvent;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleEvent)) {
              _tmpLastLifecycleEvent = null;
            } else {
              _tmpLastLifecycleEvent = _cursor.getString(_cursorIndexOfLastLifecycleEvent);
            }
            final String _tmpLastLifecycleFromSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleFromSpeciesSlug)) {
              _tmpLastLifecycleFromSpeciesSlug = null;
            } else {
              _tmpLastLifecycleFromSpeciesSlug = _cursor.getString(_cursorIndexOfLastLifecycleFromSpeciesSlug);
            }
            final long _tmpLastLifecycleAtEpochMs;
            _tmpLastLifecycleAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAtEpochMs);
            final long _tmpLastLifecycleAcknowledgedAtEpochMs;
            _tmpLastLifecycleAcknowledgedAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAcknowledgedAtEpochMs);
            final String _tmpLifecyclePlanKey;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanKey)) {
              _tmpLifecyclePlanKey = null;
            } else {
              _tmpLifecyclePlanKey = _cursor.getString(_cursorIndexOfLifecyclePlanKey);
            }
            final String _tmpLifecyclePlanStatus;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanStatus)) {
              _tmpLifecyclePlanStatus = null;
            } else {
              _tmpLifecyclePlanStatus = _cursor.getString(_cursorIndexOfLifecyclePlanStatus);
            }
            final String _tmpLifecycleType;
            if (_cursor.isNull(_cursorIndexOfLifecycleType)) {
              _tmpLifecycleType = null;
            } else {
              _tmpLifecycleType = _cursor.getString(_cursorIndexOfLifecycleType);
            }
            final long _tmpLifecycleDueAtEpochMs;
            _tmpLifecycleDueAtEpochMs = _cursor.getLong(_cursorIndexOfLifecycleDueAtEpochMs);
            final String _tmpLifecycleTargetSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetSpeciesSlug)) {
              _tmpLifecycleTargetSpeciesSlug = null;
            } else {
              _tmpLifecycleTargetSpeciesSlug = _cursor.getString(_cursorIndexOfLifecycleTargetSpeciesSlug);
            }
            final String _tmpLifecycleTargetName;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetName)) {
              _tmpLifecycleTargetName = null;
            } else {
              _tmpLifecycleTargetName = _cursor.getString(_cursorIndexOfLifecycleTargetName);
            }
            final String _tmpLastLifecycleKey;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleKey)) {
              _tmpLastLifecycleKey = null;
            } else {
              _tmpLastLifecycleKey = _cursor.getString(_cursorIndexOfLastLifecycleKey);
            }
            final int _tmpLastLifecycleTamerXp;
            // lastLifecycleTamerXp is read with getInt to match its int property. A value written
            // from that int fits and round-trips exactly.
            _tmpLastLifecycleTamerXp = _cursor.getInt(_cursorIndexOfLastLifecycleTamerXp);
            final String _tmpPersonalityKey;
            if (_cursor.isNull(_cursorIndexOfPersonalityKey)) {
              _tmpPersonalityKey = null;
            } else {
              _tmpPersonalityKey = _cursor.getString(_cursorIndexOfPersonalityKey);
            }
            final String _tmpPersonalityLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityLabel)) {
              _tmpPersonalityLabel = null;
            } else {
              _tmpPersonalityLabel = _cursor.getString(_cursorIndexOfPersonalityLabel);
            }
            final String _tmpPersonalityExpressionLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityExpressionLabel)) {
              _tmpPersonalityExpressionLabel = null;
            } else {
              _tmpPersonalityExpressionLabel = _cursor.getString(_cursorIndexOfPersonalityExpressionLabel);
            }
            final String _tmpPersonalityCharacteristic;
            if (_cursor.isNull(_cursorIndexOfPersonalityCharacteristic)) {
              _tmpPersonalityCharacteristic = null;
            } else {
              _tmpPersonalityCharacteristic = _cursor.getString(_cursorIndexOfPersonalityCharacteristic);
            }
            final String _tmpPersonalityVoiceLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityVoiceLabel)) {
              _tmpPersonalityVoiceLabel = null;
            } else {
              _tmpPersonalityVoiceLabel = _cursor.getString(_cursorIndexOfPersonalityVoiceLabel);
            }
            final String _tmpPersonalityCatchphrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCatchphrase)) {
              _tmpPersonalityCatchphrase = null;
            } else {
              _tmpPersonalityCatchphrase = _cursor.getString(_cursorIndexOfPersonalityCatchphrase);
            }
            final String _tmpPersonalityCurrentPhrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCurrentPhrase)) {
              _tmpPersonalityCurrentPhrase = null;
            } else {
              _tmpPersonalityCurrentPhrase = _cursor.getString(_cursorIndexOfPersonalityCurrentPhrase);
            }
            final String _tmpPersonalityFavoriteActivity;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteActivity)) {
              _tmpPersonalityFavoriteActivity = null;
            } else {
              _tmpPersonalityFavoriteActivity = _cursor.getString(_cursorIndexOfPersonalityFavoriteActivity);
            }
            final String _tmpPersonalityFavoriteFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteFood)) {
              _tmpPersonalityFavoriteFood = null;
            } else {
              _tmpPersonalityFavoriteFood = _cursor.getString(_cursorIndexOfPersonalityFavoriteFood);
            }
            final String _tmpPersonalityDislikedFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityDislikedFood)) {
              _tmpPersonalityDislikedFood = null;
            } else {
              _tmpPersonalityDislikedFood = _cursor.getString(_cursorIndexOfPersonalityDislikedFood);
            }
            final String _tmpPersonalityPassiveLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveLabel)) {
              _tmpPersonalityPassiveLabel = null;
            } else {
              _tmpPersonalityPassiveLabel = _cursor.getString(_cursorIndexOfPersonalityPassiveLabel);
            }
            final String _tmpPersonalityPassiveDescription;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveDescription)) {
              _tmpPersonalityPassiveDescription = null;
            } else {
              _tmpPersonalityPassiveDescription = _cursor.getString(_cursorIndexOfPersonalityPassiveDescription);
            }
            final String _tmpPersonalityFavoredStat;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoredStat)) {
              _tmpPersonalityFavoredStat = null;
            } else {
              _tmpPersonalityFavoredStat = _cursor.getString(_cursorIndexOfPersonalityFavoredStat);
            }
            final String _tmpPersonalityQuirksJson;
            if (_cursor.isNull(_cursorIndexOfPersonalityQuirksJson)) {
              _tmpPersonalityQuirksJson = null;
            } else {
              // The last of the 66 columns. Its JSON text is returned as a plain string, exactly
              // as stored, and is not parsed here.
              _tmpPersonalityQuirksJson = _cursor.getString(_cursorIndexOfPersonalityQuirksJson);
            }
            // Arguments follow the entity constructor's order, which matches the insert column
            // list. Reordering the columns requires the same change here, in the two other readers
            // and in the adapter's bind indices.
            _result = new PartnerEntity(_tmpId,_tmpSpeciesSlug,_tmpNickname,_tmpStage,_tmpAgeMinutes,_tmpHunger,_tmpEnergy,_tmpHappiness,_tmpDiscipline,_tmpVirus,_tmpCareMistakes,_tmpIsAsleep,_tmpWeightGrams,_tmpHp,_tmpMp,_tmpOffense,_tmpDefense,_tmpSpeed,_tmpBrains,_tmpStepProgress,_tmpTotalSteps,_tmpBond,_tmpSick,_tmpLevel,_tmpXp,_tmpBattlesWon,_tmpBattlesLost,_tmpTrainingSessions,_tmpOverfeedCount,_tmpTechniqueCount,_tmpEffort,_tmpTrophies,_tmpBattle100Plus,_tmpHasXAntibody,_tmpWasteCount,_tmpLightsOn,_tmpScheduledSleep,_tmpCareCallReason,_tmpCareCallStartedAtEpochMs,_tmpCareCallMissed,_tmpLastLifecycleEvent,_tmpLastLifecycleFromSpeciesSlug,_tmpLastLifecycleAtEpochMs,_tmpLastLifecycleAcknowledgedAtEpochMs,_tmpLifecyclePlanKey,_tmpLifecyclePlanStatus,_tmpLifecycleType,_tmpLifecycleDueAtEpochMs,_tmpLifecycleTargetSpeciesSlug,_tmpLifecycleTargetName,_tmpLastLifecycleKey,_tmpLastLifecycleTamerXp,_tmpPersonalityKey,_tmpPersonalityLabel,_tmpPersonalityExpressionLabel,_tmpPersonalityCharacteristic,_tmpPersonalityVoiceLabel,_tmpPersonalityCatchphrase,_tmpPersonalityCurrentPhrase,_tmpPersonalityFavoriteActivity,_tmpPersonalityFavoriteFood,_tmpPersonalityDislikedFood,_tmpPersonalityPassiveLabel,_tmpPersonalityPassiveDescription,_tmpPersonalityFavoredStat,_tmpPersonalityQuirksJson);
          } else {
            // No row with that id, so the suspending call resumes with null instead of throwing.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor frees its window and database resources. This runs whether the
          // mapping succeeded or a column lookup threw.
          _cursor.close();
          // The query object is released only after the cursor is closed, because the cursor was
          // produced from it. Each byId call acquires a fresh query object, so releasing it here
          // is final.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspending read of the single row chosen as the current partner. It returns null only when the
  // table is empty.
  @Override
  public Object current(final Continuation<? super PartnerEntity> $completion) {
    // The CASE gives id 1 a sort key of 1 and every other id a key of 0, so any row except id 1
    // wins, lowest id first. With ids 1, 3 and 7 the result is 3. With ids 5 and 2 it is 2. With
    // only id 1 present the result is 1, and an empty table yields null.
    final String _sql = "SELECT * FROM partners ORDER BY CASE WHEN id = 1 THEN 1 ELSE 0 END ASC, id ASC LIMIT 1";
    // The query has no placeholders, so it is acquired with an argument count of 0 and nothing is
    // bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // As in byId, CoroutinesRoom.execute cancels this signal when the caller's coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PartnerEntity>() {
      @Override
      @Nullable
      public PartnerEntity call() throws Exception {
        // Same non-transactional single-row read as byId. Its mapping code below must stay
        // identical to the other two readers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Name-based lookups once again keep the mapping independent of the table's column order
          // and throw if a column is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "speciesSlug");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfAgeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "ageMinutes");
          final int _cursorIndexOfHunger = CursorUtil.getColumnIndexOrThrow(_cursor, "hunger");
          final int _cursorIndexOfEnergy = CursorUtil.getColumnIndexOrThrow(_cursor, "energy");
          final int _cursorIndexOfHappiness = CursorUtil.getColumnIndexOrThrow(_cursor, "happiness");
          final int _cursorIndexOfDiscipline = CursorUtil.getColumnIndexOrThrow(_cursor, "discipline");
          final int _cursorIndexOfVirus = CursorUtil.getColumnIndexOrThrow(_cursor, "virus");
          final int _cursorIndexOfCareMistakes = CursorUtil.getColumnIndexOrThrow(_cursor, "careMistakes");
          final int _cursorIndexOfIsAsleep = CursorUtil.getColumnIndexOrThrow(_cursor, "isAsleep");
          final int _cursorIndexOfWeightGrams = CursorUtil.getColumnIndexOrThrow(_cursor, "weightGrams");
          final int _cursorIndexOfHp = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfMp = CursorUtil.getColumnIndexOrThrow(_cursor, "mp");
          final int _cursorIndexOfOffense = CursorUtil.getColumnIndexOrThrow(_cursor, "offense");
          final int _cursorIndexOfDefense = CursorUtil.getColumnIndexOrThrow(_cursor, "defense");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfBrains = CursorUtil.getColumnIndexOrThrow(_cursor, "brains");
          final int _cursorIndexOfStepProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "stepProgress");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfBond = CursorUtil.getColumnIndexOrThrow(_cursor, "bond");
          final int _cursorIndexOfSick = CursorUtil.getColumnIndexOrThrow(_cursor, "sick");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBattlesWon = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesWon");
          final int _cursorIndexOfBattlesLost = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesLost");
          final int _cursorIndexOfTrainingSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingSessions");
          final int _cursorIndexOfOverfeedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "overfeedCount");
          final int _cursorIndexOfTechniqueCount = CursorUtil.getColumnIndexOrThrow(_cursor, "techniqueCount");
          final int _cursorIndexOfEffort = CursorUtil.getColumnIndexOrThrow(_cursor, "effort");
          final int _cursorIndexOfTrophies = CursorUtil.getColumnIndexOrThrow(_cursor, "trophies");
          final int _cursorIndexOfBattle100Plus = CursorUtil.getColumnIndexOrThrow(_cursor, "battle100Plus");
          final int _cursorIndexOfHasXAntibody = CursorUtil.getColumnIndexOrThrow(_cursor, "hasXAntibody");
          final int _cursorIndexOfWasteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "wasteCount");
          final int _cursorIndexOfLightsOn = CursorUtil.getColumnIndexOrThrow(_cursor, "lightsOn");
          final int _cursorIndexOfScheduledSleep = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSleep");
          final int _cursorIndexOfCareCallReason = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallReason");
          final int _cursorIndexOfCareCallStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallStartedAtEpochMs");
          final int _cursorIndexOfCareCallMissed = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallMissed");
          final int _cursorIndexOfLastLifecycleEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleEvent");
          final int _cursorIndexOfLastLifecycleFromSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleFromSpeciesSlug");
          final int _cursorIndexOfLastLifecycleAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAtEpochMs");
          final int _cursorIndexOfLastLifecycleAcknowledgedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAcknowledgedAtEpochMs");
          final int _cursorIndexOfLifecyclePlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanKey");
          final int _cursorIndexOfLifecyclePlanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanStatus");
          final int _cursorIndexOfLifecycleType = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleType");
          final int _cursorIndexOfLifecycleDueAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleDueAtEpochMs");
          final int _cursorIndexOfLifecycleTargetSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetSpeciesSlug");
          final int _cursorIndexOfLifecycleTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetName");
          final int _cursorIndexOfLastLifecycleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleKey");
          final int _cursorIndexOfLastLifecycleTamerXp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleTamerXp");
          final int _cursorIndexOfPersonalityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityKey");
          final int _cursorIndexOfPersonalityLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityLabel");
          final int _cursorIndexOfPersonalityExpressionLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityExpressionLabel");
          final int _cursorIndexOfPersonalityCharacteristic = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCharacteristic");
          final int _cursorIndexOfPersonalityVoiceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityVoiceLabel");
          final int _cursorIndexOfPersonalityCatchphrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCatchphrase");
          final int _cursorIndexOfPersonalityCurrentPhrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCurrentPhrase");
          final int _cursorIndexOfPersonalityFavoriteActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteActivity");
          final int _cursorIndexOfPersonalityFavoriteFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteFood");
          final int _cursorIndexOfPersonalityDislikedFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityDislikedFood");
          final int _cursorIndexOfPersonalityPassiveLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveLabel");
          final int _cursorIndexOfPersonalityPassiveDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveDescription");
          final int _cursorIndexOfPersonalityFavoredStat = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoredStat");
          final int _cursorIndexOfPersonalityQuirksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityQuirksJson");
          final PartnerEntity _result;
          // The LIMIT 1 clause already caps the result at one row, so moveToFirst chooses between
          // that row and the empty case.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfSpeciesSlug)) {
              _tmpSpeciesSlug = null;
            } else {
              _tmpSpeciesSlug = _cursor.getString(_cursorIndexOfSpeciesSlug);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpStage;
            if (_cursor.isNull(_cursorIndexOfStage)) {
              _tmpStage = null;
            } else {
              _tmpStage = _cursor.getString(_cursorIndexOfStage);
            }
            final long _tmpAgeMinutes;
            _tmpAgeMinutes = _cursor.getLong(_cursorIndexOfAgeMinutes);
            final int _tmpHunger;
            _tmpHunger = _cursor.getInt(_cursorIndexOfHunger);
            final int _tmpEnergy;
            _tmpEnergy = _cursor.getInt(_cursorIndexOfEnergy);
            final int _tmpHappiness;
            _tmpHappiness = _cursor.getInt(_cursorIndexOfHappiness);
            final int _tmpDiscipline;
            _tmpDiscipline = _cursor.getInt(_cursorIndexOfDiscipline);
            final int _tmpVirus;
            _tmpVirus = _cursor.getInt(_cursorIndexOfVirus);
            final int _tmpCareMistakes;
            _tmpCareMistakes = _cursor.getInt(_cursorIndexOfCareMistakes);
            final boolean _tmpIsAsleep;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAsleep);
            // Same nonzero-is-true decoding as in byId, so both methods return equal booleans for
            // the same stored row.
            _tmpIsAsleep = _tmp != 0;
            final int _tmpWeightGrams;
            _tmpWeightGrams = _cursor.getInt(_cursorIndexOfWeightGrams);
            final int _tmpHp;
            _tmpHp = _cursor.getInt(_cursorIndexOfHp);
            final int _tmpMp;
            _tmpMp = _cursor.getInt(_cursorIndexOfMp);
            final int _tmpOffense;
            _tmpOffense = _cursor.getInt(_cursorIndexOfOffense);
            final int _tmpDefense;
            _tmpDefense = _cursor.getInt(_cursorIndexOfDefense);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpBrains;
            _tmpBrains = _cursor.getInt(_cursorIndexOfBrains);
            final int _tmpStepProgress;
            _tmpStepProgress = _cursor.getInt(_cursorIndexOfStepProgress);
            final long _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getLong(_cursorIndexOfTotalSteps);
            final int _tmpBond;
            _tmpBond = _cursor.getInt(_cursorIndexOfBond);
            final int _tmpSick;
            _tmpSick = _cursor.getInt(_cursorIndexOfSick);
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final int _tmpBattlesWon;
            _tmpBattlesWon = _cursor.getInt(_cursorIndexOfBattlesWon);
            final int _tmpBattlesLost;
            _tmpBattlesLost = _cursor.getInt(_cursorIndexOfBattlesLost);
            final int _tmpTrainingSessions;
            _tmpTrainingSessions = _cursor.getInt(_cursorIndexOfTrainingSessions);
            final int _tmpOverfeedCount;
            _tmpOverfeedCount = _cursor.getInt(_cursorIndexOfOverfeedCount);
            final int _tmpTechniqueCount;
            _tmpTechniqueCount = _cursor.getInt(_cursorIndexOfTechniqueCount);
            final int _tmpEffort;
            _tmpEffort = _cursor.getInt(_cursorIndexOfEffort);
            final int _tmpTrophies;
            _tmpTrophies = _cursor.getInt(_cursorIndexOfTrophies);
            final int _tmpBattle100Plus;
            _tmpBattle100Plus = _cursor.getInt(_cursorIndexOfBattle100Plus);
            final boolean _tmpHasXAntibody;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasXAntibody);
            _tmpHasXAntibody = _tmp_1 != 0;
            final int _tmpWasteCount;
            _tmpWasteCount = _cursor.getInt(_cursorIndexOfWasteCount);
            final boolean _tmpLightsOn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLightsOn);
            _tmpLightsOn = _tmp_2 != 0;
            final boolean _tmpScheduledSleep;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfScheduledSleep);
            _tmpScheduledSleep = _tmp_3 != 0;
            final String _tmpCareCallReason;
            if (_cursor.isNull(_cursorIndexOfCareCallReason)) {
              _tmpCareCallReason = null;
            } else {
              _tmpCareCallReason = _cursor.getString(_cursorIndexOfCareCallReason);
            }
            final long _tmpCareCallStartedAtEpochMs;
            _tmpCareCallStartedAtEpochMs = _cursor.getLong(_cursorIndexOfCareCallStartedAtEpochMs);
            final boolean _tmpCareCallMissed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCareCallMissed);
            _tmpCareCallMissed = _tmp_4 != 0;
            final String _tmpLastLifecycleEvent;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleEvent)) {
              _tmpLastLifecycleEvent = null;
            } else {
              _tmpLastLifecycleEvent = _cursor.getString(_cursorIndexOfLastLifecycleEvent);
            }
            final String _tmpLastLifecycleFromSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleFromSpeciesSlug)) {
              _tmpLastLifecycleFromSpeciesSlug = null;
            } else {
              _tmpLastLifecycleFromSpeciesSlug = _cursor.getString(_cursorIndexOfLastLifecycleFromSpeciesSlug);
            }
            final long _tmpLastLifecycleAtEpochMs;
            _tmpLastLifecycleAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAtEpochMs);
            final long _tmpLastLifecycleAcknowledgedAtEpochMs;
            _tmpLastLifecycleAcknowledgedAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAcknowledgedAtEpochMs);
            final String _tmpLifecyclePlanKey;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanKey)) {
              _tmpLifecyclePlanKey = null;
            } else {
              _tmpLifecyclePlanKey = _cursor.getString(_cursorIndexOfLifecyclePlanKey);
            }
            final String _tmpLifecyclePlanStatus;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanStatus)) {
              _tmpLifecyclePlanStatus = null;
            } else {
              _tmpLifecyclePlanStatus = _cursor.getString(_cursorIndexOfLifecyclePlanStatus);
            }
            final String _tmpLifecycleType;
            if (_cursor.isNull(_cursorIndexOfLifecycleType)) {
              _tmpLifecycleType = null;
            } else {
              _tmpLifecycleType = _cursor.getString(_cursorIndexOfLifecycleType);
            }
            final long _tmpLifecycleDueAtEpochMs;
            _tmpLifecycleDueAtEpochMs = _cursor.getLong(_cursorIndexOfLifecycleDueAtEpochMs);
            final String _tmpLifecycleTargetSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetSpeciesSlug)) {
              _tmpLifecycleTargetSpeciesSlug = null;
            } else {
              _tmpLifecycleTargetSpeciesSlug = _cursor.getString(_cursorIndexOfLifecycleTargetSpeciesSlug);
            }
            final String _tmpLifecycleTargetName;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetName)) {
              _tmpLifecycleTargetName = null;
            } else {
              _tmpLifecycleTargetName = _cursor.getString(_cursorIndexOfLifecycleTargetName);
            }
            final String _tmpLastLifecycleKey;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleKey)) {
              _tmpLastLifecycleKey = null;
            } else {
              _tmpLastLifecycleKey = _cursor.getString(_cursorIndexOfLastLifecycleKey);
            }
            final int _tmpLastLifecycleTamerXp;
            _tmpLastLifecycleTamerXp = _cursor.getInt(_cursorIndexOfLastLifecycleTamerXp);
            final String _tmpPersonalityKey;
            if (_cursor.isNull(_cursorIndexOfPersonalityKey)) {
              _tmpPersonalityKey = null;
            } else {
              _tmpPersonalityKey = _cursor.getString(_cursorIndexOfPersonalityKey);
            }
            final String _tmpPersonalityLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityLabel)) {
              _tmpPersonalityLabel = null;
            } else {
              _tmpPersonalityLabel = _cursor.getString(_cursorIndexOfPersonalityLabel);
            }
            final String _tmpPersonalityExpressionLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityExpressionLabel)) {
              _tmpPersonalityExpressionLabel = null;
            } else {
              _tmpPersonalityExpressionLabel = _cursor.getString(_cursorIndexOfPersonalityExpressionLabel);
            }
            final String _tmpPersonalityCharacteristic;
            if (_cursor.isNull(_cursorIndexOfPersonalityCharacteristic)) {
              _tmpPersonalityCharacteristic = null;
            } else {
              _tmpPersonalityCharacteristic = _cursor.getString(_cursorIndexOfPersonalityCharacteristic);
            }
            final String _tmpPersonalityVoiceLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityVoiceLabel)) {
              _tmpPersonalityVoiceLabel = null;
            } else {
              _tmpPersonalityVoiceLabel = _cursor.getString(_cursorIndexOfPersonalityVoiceLabel);
            }
            final String _tmpPersonalityCatchphrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCatchphrase)) {
              _tmpPersonalityCatchphrase = null;
            } else {
              _tmpPersonalityCatchphrase = _cursor.getString(_cursorIndexOfPersonalityCatchphrase);
            }
            final String _tmpPersonalityCurrentPhrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCurrentPhrase)) {
              _tmpPersonalityCurrentPhrase = null;
            } else {
              _tmpPersonalityCurrentPhrase = _cursor.getString(_cursorIndexOfPersonalityCurrentPhrase);
            }
            final String _tmpPersonalityFavoriteActivity;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteActivity)) {
              _tmpPersonalityFavoriteActivity = null;
            } else {
              _tmpPersonalityFavoriteActivity = _cursor.getString(_cursorIndexOfPersonalityFavoriteActivity);
            }
            final String _tmpPersonalityFavoriteFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteFood)) {
              _tmpPersonalityFavoriteFood = null;
            } else {
              _tmpPersonalityFavoriteFood = _cursor.getString(_cursorIndexOfPersonalityFavoriteFood);
            }
            final String _tmpPersonalityDislikedFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityDislikedFood)) {
              _tmpPersonalityDislikedFood = null;
            } else {
              _tmpPersonalityDislikedFood = _cursor.getString(_cursorIndexOfPersonalityDislikedFood);
            }
            final String _tmpPersonalityPassiveLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveLabel)) {
              _tmpPersonalityPassiveLabel = null;
            } else {
              _tmpPersonalityPassiveLabel = _cursor.getString(_cursorIndexOfPersonalityPassiveLabel);
            }
            final String _tmpPersonalityPassiveDescription;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveDescription)) {
              _tmpPersonalityPassiveDescription = null;
            } else {
              _tmpPersonalityPassiveDescription = _cursor.getString(_cursorIndexOfPersonalityPassiveDescription);
            }
            final String _tmpPersonalityFavoredStat;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoredStat)) {
              _tmpPersonalityFavoredStat = null;
            } else {
              _tmpPersonalityFavoredStat = _cursor.getString(_cursorIndexOfPersonalityFavoredStat);
            }
            final String _tmpPersonalityQuirksJson;
            if (_cursor.isNull(_cursorIndexOfPersonalityQuirksJson)) {
              _tmpPersonalityQuirksJson = null;
            } else {
              _tmpPersonalityQuirksJson = _cursor.getString(_cursorIndexOfPersonalityQuirksJson);
            }
            // Builds the entity from the same 66 locals, in the same order, as byId. For the same
            // row, current and byId produce equal field values.
            _result = new PartnerEntity(_tmpId,_tmpSpeciesSlug,_tmpNickname,_tmpStage,_tmpAgeMinutes,_tmpHunger,_tmpEnergy,_tmpHappiness,_tmpDiscipline,_tmpVirus,_tmpCareMistakes,_tmpIsAsleep,_tmpWeightGrams,_tmpHp,_tmpMp,_tmpOffense,_tmpDefense,_tmpSpeed,_tmpBrains,_tmpStepProgress,_tmpTotalSteps,_tmpBond,_tmpSick,_tmpLevel,_tmpXp,_tmpBattlesWon,_tmpBattlesLost,_tmpTrainingSessions,_tmpOverfeedCount,_tmpTechniqueCount,_tmpEffort,_tmpTrophies,_tmpBattle100Plus,_tmpHasXAntibody,_tmpWasteCount,_tmpLightsOn,_tmpScheduledSleep,_tmpCareCallReason,_tmpCareCallStartedAtEpochMs,_tmpCareCallMissed,_tmpLastLifecycleEvent,_tmpLastLifecycleFromSpeciesSlug,_tmpLastLifecycleAtEpochMs,_tmpLastLifecycleAcknowledgedAtEpochMs,_tmpLifecyclePlanKey,_tmpLifecyclePlanStatus,_tmpLifecycleType,_tmpLifecycleDueAtEpochMs,_tmpLifecycleTargetSpeciesSlug,_tmpLifecycleTargetName,_tmpLastLifecycleKey,_tmpLastLifecycleTamerXp,_tmpPersonalityKey,_tmpPersonalityLabel,_tmpPersonalityExpressionLabel,_tmpPersonalityCharacteristic,_tmpPersonalityVoiceLabel,_tmpPersonalityCatchphrase,_tmpPersonalityCurrentPhrase,_tmpPersonalityFavoriteActivity,_tmpPersonalityFavoriteFood,_tmpPersonalityDislikedFood,_tmpPersonalityPassiveLabel,_tmpPersonalityPassiveDescription,_tmpPersonalityFavoredStat,_tmpPersonalityQuirksJson);
          } else {
            // An empty partners table is the only case that reaches this branch, because the ORDER
            // BY never filters rows out.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the one-off query object released, as in byId. current
          // acquires a new query object on each call.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a cold Flow that runs the current() query when collected and again after each change
  // to partners. It emits null while the table is empty.
  @Override
  public Flow<PartnerEntity> observeCurrent() {
    // Uses the same ordering as current, so observers and one-shot readers agree on which row is
    // current. Any change to this SQL should be made in both places.
    final String _sql = "SELECT * FROM partners ORDER BY CASE WHEN id = 1 THEN 1 ELSE 0 END ASC, id ASC LIMIT 1";
    // This query object is acquired once per Flow and reused for every re-run of the query. Unlike
    // in current, it is not released inside call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells Room which invalidations trigger a re-query. Writes from upsert,
    // deleteOtherPartners and the transactional defaults all touch partners, so each committed
    // change leads to a fresh read.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"partners"}, new Callable<PartnerEntity>() {
      @Override
      @Nullable
      public PartnerEntity call() throws Exception {
        // Runs on every emission with the shared query object, which has no bound arguments to go
        // stale.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up again on every emission because each re-query opens a new
          // cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "speciesSlug");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfAgeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "ageMinutes");
          final int _cursorIndexOfHunger = CursorUtil.getColumnIndexOrThrow(_cursor, "hunger");
          final int _cursorIndexOfEnergy = CursorUtil.getColumnIndexOrThrow(_cursor, "energy");
          final int _cursorIndexOfHappiness = CursorUtil.getColumnIndexOrThrow(_cursor, "happiness");
          final int _cursorIndexOfDiscipline = CursorUtil.getColumnIndexOrThrow(_cursor, "discipline");
          final int _cursorIndexOfVirus = CursorUtil.getColumnIndexOrThrow(_cursor, "virus");
          final int _cursorIndexOfCareMistakes = CursorUtil.getColumnIndexOrThrow(_cursor, "careMistakes");
          final int _cursorIndexOfIsAsleep = CursorUtil.getColumnIndexOrThrow(_cursor, "isAsleep");
          final int _cursorIndexOfWeightGrams = CursorUtil.getColumnIndexOrThrow(_cursor, "weightGrams");
          final int _cursorIndexOfHp = CursorUtil.getColumnIndexOrThrow(_cursor, "hp");
          final int _cursorIndexOfMp = CursorUtil.getColumnIndexOrThrow(_cursor, "mp");
          final int _cursorIndexOfOffense = CursorUtil.getColumnIndexOrThrow(_cursor, "offense");
          final int _cursorIndexOfDefense = CursorUtil.getColumnIndexOrThrow(_cursor, "defense");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfBrains = CursorUtil.getColumnIndexOrThrow(_cursor, "brains");
          final int _cursorIndexOfStepProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "stepProgress");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfBond = CursorUtil.getColumnIndexOrThrow(_cursor, "bond");
          final int _cursorIndexOfSick = CursorUtil.getColumnIndexOrThrow(_cursor, "sick");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
          final int _cursorIndexOfBattlesWon = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesWon");
          final int _cursorIndexOfBattlesLost = CursorUtil.getColumnIndexOrThrow(_cursor, "battlesLost");
          final int _cursorIndexOfTrainingSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingSessions");
          final int _cursorIndexOfOverfeedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "overfeedCount");
          final int _cursorIndexOfTechniqueCount = CursorUtil.getColumnIndexOrThrow(_cursor, "techniqueCount");
          final int _cursorIndexOfEffort = CursorUtil.getColumnIndexOrThrow(_cursor, "effort");
          final int _cursorIndexOfTrophies = CursorUtil.getColumnIndexOrThrow(_cursor, "trophies");
          final int _cursorIndexOfBattle100Plus = CursorUtil.getColumnIndexOrThrow(_cursor, "battle100Plus");
          final int _cursorIndexOfHasXAntibody = CursorUtil.getColumnIndexOrThrow(_cursor, "hasXAntibody");
          final int _cursorIndexOfWasteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "wasteCount");
          final int _cursorIndexOfLightsOn = CursorUtil.getColumnIndexOrThrow(_cursor, "lightsOn");
          final int _cursorIndexOfScheduledSleep = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSleep");
          final int _cursorIndexOfCareCallReason = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallReason");
          final int _cursorIndexOfCareCallStartedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallStartedAtEpochMs");
          final int _cursorIndexOfCareCallMissed = CursorUtil.getColumnIndexOrThrow(_cursor, "careCallMissed");
          final int _cursorIndexOfLastLifecycleEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleEvent");
          final int _cursorIndexOfLastLifecycleFromSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleFromSpeciesSlug");
          final int _cursorIndexOfLastLifecycleAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAtEpochMs");
          final int _cursorIndexOfLastLifecycleAcknowledgedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleAcknowledgedAtEpochMs");
          final int _cursorIndexOfLifecyclePlanKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanKey");
          final int _cursorIndexOfLifecyclePlanStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecyclePlanStatus");
          final int _cursorIndexOfLifecycleType = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleType");
          final int _cursorIndexOfLifecycleDueAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleDueAtEpochMs");
          final int _cursorIndexOfLifecycleTargetSpeciesSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetSpeciesSlug");
          final int _cursorIndexOfLifecycleTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "lifecycleTargetName");
          final int _cursorIndexOfLastLifecycleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleKey");
          final int _cursorIndexOfLastLifecycleTamerXp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLifecycleTamerXp");
          final int _cursorIndexOfPersonalityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityKey");
          final int _cursorIndexOfPersonalityLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityLabel");
          final int _cursorIndexOfPersonalityExpressionLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityExpressionLabel");
          final int _cursorIndexOfPersonalityCharacteristic = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCharacteristic");
          final int _cursorIndexOfPersonalityVoiceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityVoiceLabel");
          final int _cursorIndexOfPersonalityCatchphrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCatchphrase");
          final int _cursorIndexOfPersonalityCurrentPhrase = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityCurrentPhrase");
          final int _cursorIndexOfPersonalityFavoriteActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteActivity");
          final int _cursorIndexOfPersonalityFavoriteFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoriteFood");
          final int _cursorIndexOfPersonalityDislikedFood = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityDislikedFood");
          final int _cursorIndexOfPersonalityPassiveLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveLabel");
          final int _cursorIndexOfPersonalityPassiveDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityPassiveDescription");
          final int _cursorIndexOfPersonalityFavoredStat = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityFavoredStat");
          final int _cursorIndexOfPersonalityQuirksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personalityQuirksJson");
          final PartnerEntity _result;
          // Each emission reflects the first row under the current ordering. If
          // deleteOtherPartners removes the other rows, the next emission may switch to a
          // different id.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfSpeciesSlug)) {
              _tmpSpeciesSlug = null;
            } else {
              _tmpSpeciesSlug = _cursor.getString(_cursorIndexOfSpeciesSlug);
            }
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpStage;
            if (_cursor.isNull(_cursorIndexOfStage)) {
              _tmpStage = null;
            } else {
              _tmpStage = _cursor.getString(_cursorIndexOfStage);
            }
            final long _tmpAgeMinutes;
            _tmpAgeMinutes = _cursor.getLong(_cursorIndexOfAgeMinutes);
            final int _tmpHunger;
            _tmpHunger = _cursor.getInt(_cursorIndexOfHunger);
            final int _tmpEnergy;
            _tmpEnergy = _cursor.getInt(_cursorIndexOfEnergy);
            final int _tmpHappiness;
            _tmpHappiness = _cursor.getInt(_cursorIndexOfHappiness);
            final int _tmpDiscipline;
            _tmpDiscipline = _cursor.getInt(_cursorIndexOfDiscipline);
            final int _tmpVirus;
            _tmpVirus = _cursor.getInt(_cursorIndexOfVirus);
            final int _tmpCareMistakes;
            _tmpCareMistakes = _cursor.getInt(_cursorIndexOfCareMistakes);
            final boolean _tmpIsAsleep;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAsleep);
            // Booleans decode with the same zero test as in the two suspending readers, so emitted
            // entities match what current returns.
            _tmpIsAsleep = _tmp != 0;
            final int _tmpWeightGrams;
            _tmpWeightGrams = _cursor.getInt(_cursorIndexOfWeightGrams);
            final int _tmpHp;
            _tmpHp = _cursor.getInt(_cursorIndexOfHp);
            final int _tmpMp;
            _tmpMp = _cursor.getInt(_cursorIndexOfMp);
            final int _tmpOffense;
            _tmpOffense = _cursor.getInt(_cursorIndexOfOffense);
            final int _tmpDefense;
            _tmpDefense = _cursor.getInt(_cursorIndexOfDefense);
            final int _tmpSpeed;
            _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
            final int _tmpBrains;
            _tmpBrains = _cursor.getInt(_cursorIndexOfBrains);
            final int _tmpStepProgress;
            _tmpStepProgress = _cursor.getInt(_cursorIndexOfStepProgress);
            final long _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getLong(_cursorIndexOfTotalSteps);
            final int _tmpBond;
            _tmpBond = _cursor.getInt(_cursorIndexOfBond);
            final int _tmpSick;
            _tmpSick = _cursor.getInt(_cursorIndexOfSick);
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final int _tmpXp;
            _tmpXp = _cursor.getInt(_cursorIndexOfXp);
            final int _tmpBattlesWon;
            _tmpBattlesWon = _cursor.getInt(_cursorIndexOfBattlesWon);
            final int _tmpBattlesLost;
            _tmpBattlesLost = _cursor.getInt(_cursorIndexOfBattlesLost);
            final int _tmpTrainingSessions;
            _tmpTrainingSessions = _cursor.getInt(_cursorIndexOfTrainingSessions);
            final int _tmpOverfeedCount;
            _tmpOverfeedCount = _cursor.getInt(_cursorIndexOfOverfeedCount);
            final int _tmpTechniqueCount;
            _tmpTechniqueCount = _cursor.getInt(_cursorIndexOfTechniqueCount);
            final int _tmpEffort;
            _tmpEffort = _cursor.getInt(_cursorIndexOfEffort);
            final int _tmpTrophies;
            _tmpTrophies = _cursor.getInt(_cursorIndexOfTrophies);
            final int _tmpBattle100Plus;
            _tmpBattle100Plus = _cursor.getInt(_cursorIndexOfBattle100Plus);
            final boolean _tmpHasXAntibody;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasXAntibody);
            _tmpHasXAntibody = _tmp_1 != 0;
            final int _tmpWasteCount;
            _tmpWasteCount = _cursor.getInt(_cursorIndexOfWasteCount);
            final boolean _tmpLightsOn;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfLightsOn);
            _tmpLightsOn = _tmp_2 != 0;
            final boolean _tmpScheduledSleep;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfScheduledSleep);
            _tmpScheduledSleep = _tmp_3 != 0;
            final String _tmpCareCallReason;
            if (_cursor.isNull(_cursorIndexOfCareCallReason)) {
              _tmpCareCallReason = null;
            } else {
              _tmpCareCallReason = _cursor.getString(_cursorIndexOfCareCallReason);
            }
            final long _tmpCareCallStartedAtEpochMs;
            _tmpCareCallStartedAtEpochMs = _cursor.getLong(_cursorIndexOfCareCallStartedAtEpochMs);
            final boolean _tmpCareCallMissed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCareCallMissed);
            _tmpCareCallMissed = _tmp_4 != 0;
            final String _tmpLastLifecycleEvent;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleEvent)) {
              _tmpLastLifecycleEvent = null;
            } else {
              _tmpLastLifecycleEvent = _cursor.getString(_cursorIndexOfLastLifecycleEvent);
            }
            final String _tmpLastLifecycleFromSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleFromSpeciesSlug)) {
              _tmpLastLifecycleFromSpeciesSlug = null;
            } else {
              _tmpLastLifecycleFromSpeciesSlug = _cursor.getString(_cursorIndexOfLastLifecycleFromSpeciesSlug);
            }
            final long _tmpLastLifecycleAtEpochMs;
            _tmpLastLifecycleAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAtEpochMs);
            final long _tmpLastLifecycleAcknowledgedAtEpochMs;
            _tmpLastLifecycleAcknowledgedAtEpochMs = _cursor.getLong(_cursorIndexOfLastLifecycleAcknowledgedAtEpochMs);
            final String _tmpLifecyclePlanKey;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanKey)) {
              _tmpLifecyclePlanKey = null;
            } else {
              _tmpLifecyclePlanKey = _cursor.getString(_cursorIndexOfLifecyclePlanKey);
            }
            final String _tmpLifecyclePlanStatus;
            if (_cursor.isNull(_cursorIndexOfLifecyclePlanStatus)) {
              _tmpLifecyclePlanStatus = null;
            } else {
              _tmpLifecyclePlanStatus = _cursor.getString(_cursorIndexOfLifecyclePlanStatus);
            }
            final String _tmpLifecycleType;
            if (_cursor.isNull(_cursorIndexOfLifecycleType)) {
              _tmpLifecycleType = null;
            } else {
              _tmpLifecycleType = _cursor.getString(_cursorIndexOfLifecycleType);
            }
            final long _tmpLifecycleDueAtEpochMs;
            _tmpLifecycleDueAtEpochMs = _cursor.getLong(_cursorIndexOfLifecycleDueAtEpochMs);
            final String _tmpLifecycleTargetSpeciesSlug;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetSpeciesSlug)) {
              _tmpLifecycleTargetSpeciesSlug = null;
            } else {
              _tmpLifecycleTargetSpeciesSlug = _cursor.getString(_cursorIndexOfLifecycleTargetSpeciesSlug);
            }
            final String _tmpLifecycleTargetName;
            if (_cursor.isNull(_cursorIndexOfLifecycleTargetName)) {
              _tmpLifecycleTargetName = null;
            } else {
              _tmpLifecycleTargetName = _cursor.getString(_cursorIndexOfLifecycleTargetName);
            }
            final String _tmpLastLifecycleKey;
            if (_cursor.isNull(_cursorIndexOfLastLifecycleKey)) {
              _tmpLastLifecycleKey = null;
            } else {
              _tmpLastLifecycleKey = _cursor.getString(_cursorIndexOfLastLifecycleKey);
            }
            final int _tmpLastLifecycleTamerXp;
            _tmpLastLifecycleTamerXp = _cursor.getInt(_cursorIndexOfLastLifecycleTamerXp);
            final String _tmpPersonalityKey;
            if (_cursor.isNull(_cursorIndexOfPersonalityKey)) {
              _tmpPersonalityKey = null;
            } else {
              _tmpPersonalityKey = _cursor.getString(_cursorIndexOfPersonalityKey);
            }
            final String _tmpPersonalityLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityLabel)) {
              _tmpPersonalityLabel = null;
            } else {
              _tmpPersonalityLabel = _cursor.getString(_cursorIndexOfPersonalityLabel);
            }
            final String _tmpPersonalityExpressionLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityExpressionLabel)) {
              _tmpPersonalityExpressionLabel = null;
            } else {
              _tmpPersonalityExpressionLabel = _cursor.getString(_cursorIndexOfPersonalityExpressionLabel);
            }
            final String _tmpPersonalityCharacteristic;
            if (_cursor.isNull(_cursorIndexOfPersonalityCharacteristic)) {
              _tmpPersonalityCharacteristic = null;
            } else {
              _tmpPersonalityCharacteristic = _cursor.getString(_cursorIndexOfPersonalityCharacteristic);
            }
            final String _tmpPersonalityVoiceLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityVoiceLabel)) {
              _tmpPersonalityVoiceLabel = null;
            } else {
              _tmpPersonalityVoiceLabel = _cursor.getString(_cursorIndexOfPersonalityVoiceLabel);
            }
            final String _tmpPersonalityCatchphrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCatchphrase)) {
              _tmpPersonalityCatchphrase = null;
            } else {
              _tmpPersonalityCatchphrase = _cursor.getString(_cursorIndexOfPersonalityCatchphrase);
            }
            final String _tmpPersonalityCurrentPhrase;
            if (_cursor.isNull(_cursorIndexOfPersonalityCurrentPhrase)) {
              _tmpPersonalityCurrentPhrase = null;
            } else {
              _tmpPersonalityCurrentPhrase = _cursor.getString(_cursorIndexOfPersonalityCurrentPhrase);
            }
            final String _tmpPersonalityFavoriteActivity;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteActivity)) {
              _tmpPersonalityFavoriteActivity = null;
            } else {
              _tmpPersonalityFavoriteActivity = _cursor.getString(_cursorIndexOfPersonalityFavoriteActivity);
            }
            final String _tmpPersonalityFavoriteFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoriteFood)) {
              _tmpPersonalityFavoriteFood = null;
            } else {
              _tmpPersonalityFavoriteFood = _cursor.getString(_cursorIndexOfPersonalityFavoriteFood);
            }
            final String _tmpPersonalityDislikedFood;
            if (_cursor.isNull(_cursorIndexOfPersonalityDislikedFood)) {
              _tmpPersonalityDislikedFood = null;
            } else {
              _tmpPersonalityDislikedFood = _cursor.getString(_cursorIndexOfPersonalityDislikedFood);
            }
            final String _tmpPersonalityPassiveLabel;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveLabel)) {
              _tmpPersonalityPassiveLabel = null;
            } else {
              _tmpPersonalityPassiveLabel = _cursor.getString(_cursorIndexOfPersonalityPassiveLabel);
            }
            final String _tmpPersonalityPassiveDescription;
            if (_cursor.isNull(_cursorIndexOfPersonalityPassiveDescription)) {
              _tmpPersonalityPassiveDescription = null;
            } else {
              _tmpPersonalityPassiveDescription = _cursor.getString(_cursorIndexOfPersonalityPassiveDescription);
            }
            final String _tmpPersonalityFavoredStat;
            if (_cursor.isNull(_cursorIndexOfPersonalityFavoredStat)) {
              _tmpPersonalityFavoredStat = null;
            } else {
              _tmpPersonalityFavoredStat = _cursor.getString(_cursorIndexOfPersonalityFavoredStat);
            }
            final String _tmpPersonalityQuirksJson;
            if (_cursor.isNull(_cursorIndexOfPersonalityQuirksJson)) {
              _tmpPersonalityQuirksJson = null;
            } else {
              _tmpPersonalityQuirksJson = _cursor.getString(_cursorIndexOfPersonalityQuirksJson);
            }
            // Constructor call identical to those in byId and current. All three must change
            // together whenever a column is added or reordered.
            _result = new PartnerEntity(_tmpId,_tmpSpeciesSlug,_tmpNickname,_tmpStage,_tmpAgeMinutes,_tmpHunger,_tmpEnergy,_tmpHappiness,_tmpDiscipline,_tmpVirus,_tmpCareMistakes,_tmpIsAsleep,_tmpWeightGrams,_tmpHp,_tmpMp,_tmpOffense,_tmpDefense,_tmpSpeed,_tmpBrains,_tmpStepProgress,_tmpTotalSteps,_tmpBond,_tmpSick,_tmpLevel,_tmpXp,_tmpBattlesWon,_tmpBattlesLost,_tmpTrainingSessions,_tmpOverfeedCount,_tmpTechniqueCount,_tmpEffort,_tmpTrophies,_tmpBattle100Plus,_tmpHasXAntibody,_tmpWasteCount,_tmpLightsOn,_tmpScheduledSleep,_tmpCareCallReason,_tmpCareCallStartedAtEpochMs,_tmpCareCallMissed,_tmpLastLifecycleEvent,_tmpLastLifecycleFromSpeciesSlug,_tmpLastLifecycleAtEpochMs,_tmpLastLifecycleAcknowledgedAtEpochMs,_tmpLifecyclePlanKey,_tmpLifecyclePlanStatus,_tmpLifecycleType,_tmpLifecycleDueAtEpochMs,_tmpLifecycleTargetSpeciesSlug,_tmpLifecycleTargetName,_tmpLastLifecycleKey,_tmpLastLifecycleTamerXp,_tmpPersonalityKey,_tmpPersonalityLabel,_tmpPersonalityExpressionLabel,_tmpPersonalityCharacteristic,_tmpPersonalityVoiceLabel,_tmpPersonalityCatchphrase,_tmpPersonalityCurrentPhrase,_tmpPersonalityFavoriteActivity,_tmpPersonalityFavoriteFood,_tmpPersonalityDislikedFood,_tmpPersonalityPassiveLabel,_tmpPersonalityPassiveDescription,_tmpPersonalityFavoredStat,_tmpPersonalityQuirksJson);
          } else {
            // Emitted when the table is empty. Collectors must handle null between the deletion of
            // the last row and the next insert.
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query object stays alive for the next emission of
          // this Flow.
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage-collected, which is the only point at which the
      // shared query object of the Flow is returned.
      @Override
      protected void finalize() {
        // Releases the query object acquired when the Flow was built. Until the callable is
        // collected, that object stays out of Room's reuse pool.
        _statement.release();
      }
    });
  }

  // Tells Room which type converter classes this DAO depends on.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a primitive, a boolean stored as an integer, or a string, so no
    // converters are needed and the list is empty.
    return Collections.emptyList();
  }
}
