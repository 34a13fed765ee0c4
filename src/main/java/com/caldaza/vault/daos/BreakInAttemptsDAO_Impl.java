package com.caldaza.vault.daos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.caldaza.vault.entities.BreakInAttemptEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes break_in_attempts. Each write runs in its own transaction; getAll and
 * checkForNotifications return LiveData that re-runs when BREAK_IN_ATTEMPTS changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BreakInAttemptsDAO_Impl implements BreakInAttemptsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BreakInAttemptEntity> __insertionAdapterOfBreakInAttemptEntity;

  private final EntityDeletionOrUpdateAdapter<BreakInAttemptEntity> __deletionAdapterOfBreakInAttemptEntity;

  private final EntityDeletionOrUpdateAdapter<BreakInAttemptEntity> __updateAdapterOfBreakInAttemptEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearNotifications;

  public BreakInAttemptsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBreakInAttemptEntity = new EntityInsertionAdapter<BreakInAttemptEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `break_in_attempts` (`break_in_attempt_id`,`break_in_attempt_picture_path`,`date_created`,`notified`,`iv`,`encrypted`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BreakInAttemptEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getPicturePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPicturePath());
        }
        stmt.bindLong(3, value.getDateCreated());
        stmt.bindLong(4, value.getNotified());
        if (value.getIv() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getIv());
        }
        stmt.bindLong(6, value.getEncrypted());
      }
    };
    this.__deletionAdapterOfBreakInAttemptEntity = new EntityDeletionOrUpdateAdapter<BreakInAttemptEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `break_in_attempts` WHERE `break_in_attempt_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BreakInAttemptEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfBreakInAttemptEntity = new EntityDeletionOrUpdateAdapter<BreakInAttemptEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameter 7 is the WHERE id, bound from the same getId() as parameter 1.
        return "UPDATE OR ABORT `break_in_attempts` SET `break_in_attempt_id` = ?,`break_in_attempt_picture_path` = ?,`date_created` = ?,`notified` = ?,`iv` = ?,`encrypted` = ? WHERE `break_in_attempt_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BreakInAttemptEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getPicturePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPicturePath());
        }
        stmt.bindLong(3, value.getDateCreated());
        stmt.bindLong(4, value.getNotified());
        if (value.getIv() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getIv());
        }
        stmt.bindLong(6, value.getEncrypted());
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearNotifications = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE break_in_attempts SET notified = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ArrayList<BreakInAttemptEntity> bia) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBreakInAttemptEntity.insert(bia);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<BreakInAttemptEntity> bia) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBreakInAttemptEntity.handleMultiple(bia);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ArrayList<BreakInAttemptEntity> bia) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBreakInAttemptEntity.handleMultiple(bia);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearNotifications(final long notified) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNotifications.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, notified);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearNotifications.release(_stmt);
    }
  }

  @Override
  public LiveData<List<BreakInAttemptEntity>> getAll() {
    final String _sql = "SELECT * FROM break_in_attempts ORDER BY date_created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"break_in_attempts"}, false, new Callable<List<BreakInAttemptEntity>>() {
      @Override
      public List<BreakInAttemptEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readAll(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<BreakInAttemptEntity> getUnencrypted() {
    final String _sql = "SELECT * FROM break_in_attempts WHERE encrypted = 0 ORDER BY date_created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readAll(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> checkForNotifications() {
    final String _sql = "SELECT COUNT(*) FROM break_in_attempts WHERE notified = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"break_in_attempts"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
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
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Maps every row of the cursor, looked up by column name, to a BreakInAttemptEntity.
   */
  private static List<BreakInAttemptEntity> __readAll(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "break_in_attempt_id");
    final int _cursorIndexOfPicturePath = CursorUtil.getColumnIndexOrThrow(_cursor, "break_in_attempt_picture_path");
    final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "date_created");
    final int _cursorIndexOfNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "notified");
    final int _cursorIndexOfIv = CursorUtil.getColumnIndexOrThrow(_cursor, "iv");
    final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
    final List<BreakInAttemptEntity> _result = new ArrayList<BreakInAttemptEntity>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final BreakInAttemptEntity _item;
      final Long _tmpId;
      if (_cursor.isNull(_cursorIndexOfId)) {
        _tmpId = null;
      } else {
        _tmpId = _cursor.getLong(_cursorIndexOfId);
      }
      final String _tmpPicturePath;
      _tmpPicturePath = _cursor.getString(_cursorIndexOfPicturePath);
      final long _tmpDateCreated;
      _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
      final int _tmpNotified;
      _tmpNotified = _cursor.getInt(_cursorIndexOfNotified);
      final byte[] _tmpIv;
      _tmpIv = _cursor.getBlob(_cursorIndexOfIv);
      final int _tmpEncrypted;
      _tmpEncrypted = _cursor.getInt(_cursorIndexOfEncrypted);
      _item = new BreakInAttemptEntity(_tmpId,_tmpPicturePath,_tmpDateCreated,_tmpNotified,_tmpIv,_tmpEncrypted);
      _result.add(_item);
    }
    return _result;
  }
}
