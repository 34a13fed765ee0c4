/*
 * Persists AlbumEntity rows in album_table and reads them back. The constructor builds three
 * statement adapters that fix the SQL and bind order for insert, delete by id and full-row update.
 * Each write method wraps one adapter call in its own transaction, so a failure rolls that write
 * back. Two list queries return LiveData that rebuilds the ordered album list whenever album_table
 * changes, and one of them leaves out rows marked as ads. getAlbumById instead reads a single row
 * synchronously on the calling thread.
 */
package com.caldaza.vault.daos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.caldaza.vault.entities.AlbumEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AlbumDAO_Impl implements AlbumDAO {
  /**
   * This database owns the connection, the transactions and the invalidation tracker shared by
   * every adapter and query below.
   */
  private final RoomDatabase __db;

  /**
   * Each adapter compiles its SQL once and reuses that statement across calls.
   */
  private final EntityInsertionAdapter<AlbumEntity> __insertionAdapterOfAlbumEntity;

  private final EntityDeletionOrUpdateAdapter<AlbumEntity> __deletionAdapterOfAlbumEntity;

  private final EntityDeletionOrUpdateAdapter<AlbumEntity> __updateAdapterOfAlbumEntity;

  public AlbumDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbumEntity = new EntityInsertionAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow this column list, so the bind calls below must fill positions 1 to
        // 11 in the same order. OR ABORT makes a constraint clash, such as an id already in the
        // table, fail the statement with an exception.
        return "INSERT OR ABORT INTO `album_table` (`id`,`album_path`,`album_thumbnail_path`,`image_count`,`last_modified_date`,`order_no`,`password_protected`,`password`,`photo_count_visible`,`thumbnail_iv`,`is_ad`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        // A null id is bound as SQL NULL rather than 0, which keeps it distinct from a real key of
        // 0.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getMAlbumPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMAlbumPath());
        }
        if (value.getMAlbumThumbnailPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMAlbumThumbnailPath());
        }
        // Counts, dates and order numbers come from primitives, so these three columns never
        // receive NULL from a write.
        stmt.bindLong(4, value.getMImageCount());
        stmt.bindLong(5, value.getMLastModifiedDate());
        stmt.bindLong(6, value.getMOrderNo());
        final int _tmp;
        // Booleans are stored as the integers 1 or 0, and the readers below turn any nonzero value
        // back into true.
        _tmp = value.getMPasswordProtected() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getMPassword() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMPassword());
        }
        final int _tmp_1;
        _tmp_1 = value.getMPhotoCountVisible() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        // The thumbnail bytes go to column thumbnail_iv as a blob. A null array stores NULL, which
        // the readers get back as a null array.
        if (value.getMThumbnailV() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.getMThumbnailV());
        }
        final int _tmp_2;
        _tmp_2 = value.getMIsAd() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
      }
    };
    this.__deletionAdapterOfAlbumEntity = new EntityDeletionOrUpdateAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // With a null id the condition id = NULL is never true in SQL, so deleting an album that
        // has no id removes no rows.
        return "DELETE FROM `album_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAlbumEntity = new EntityDeletionOrUpdateAdapter<AlbumEntity>(__db) {
      @Override
      public String createQuery() {
        // There are twelve placeholders. The first eleven set every column, including id to its
        // own value, and the twelfth selects the row by that same id. An update therefore cannot
        // move a row to another id, and a null id matches no row.
        return "UPDATE OR ABORT `album_table` SET `id` = ?,`album_path` = ?,`album_thumbnail_path` = ?,`image_count` = ?,`last_modified_date` = ?,`order_no` = ?,`password_protected` = ?,`password` = ?,`photo_count_visible` = ?,`thumbnail_iv` = ?,`is_ad` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlbumEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getMAlbumPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMAlbumPath());
        }
        if (value.getMAlbumThumbnailPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMAlbumThumbnailPath());
        }
        stmt.bindLong(4, value.getMImageCount());
        stmt.bindLong(5, value.getMLastModifiedDate());
        stmt.bindLong(6, value.getMOrderNo());
        final int _tmp;
        _tmp = value.getMPasswordProtected() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getMPassword() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMPassword());
        }
        final int _tmp_1;
        _tmp_1 = value.getMPhotoCountVisible() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getMThumbnailV() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.getMThumbnailV());
        }
        final int _tmp_2;
        _tmp_2 = value.getMIsAd() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        // Position 12 feeds the WHERE clause and must repeat the id bound at position 1.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(AlbumEntity album) {
    // This check throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
      // rolls the write back.
      __insertionAdapterOfAlbumEntity.insert(album);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AlbumEntity album) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is dropped here. An album whose id is not
      // in the table simply affects zero rows.
      __deletionAdapterOfAlbumEntity.handle(album);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AlbumEntity album) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An album whose id is absent updates zero rows and raises no error.
      __updateAdapterOfAlbumEntity.handle(album);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void reorder(ArrayList<AlbumEntity> albums) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every album in the list is updated inside this one transaction. The new order_no values
      // are written for all of them, or for none if any single update throws.
      __updateAdapterOfAlbumEntity.handleMultiple(albums);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AlbumEntity>> getAll() {
    // Rows with order_no -1 are left out and the rest are sorted by order_no ascending. For order
    // numbers 2, -1 and 0, the list holds the album with 0, then the one with 2.
    final String _sql = "SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.order_no <> -1 ORDER BY ORDER_NO";
    // One argument-free statement is acquired here and reused on every rerun of the query, so it
    // is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData runs call() when it becomes active, and again after any write the tracker
    // reports on ALBUM_TABLE. The false argument means the query runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ALBUM_TABLE"}, false, new Callable<List<AlbumEntity>>() {
      @Override
      public List<AlbumEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by name on each run, so a missing column throws instead of
          // filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
          final int _cursorIndexOfMAlbumThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_thumbnail_path");
          final int _cursorIndexOfMImageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "image_count");
          final int _cursorIndexOfMLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_date");
          final int _cursorIndexOfMOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "order_no");
          final int _cursorIndexOfMPasswordProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "password_protected");
          final int _cursorIndexOfMPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfMPhotoCountVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count_visible");
          final int _cursorIndexOfMThumbnailV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_iv");
          final int _cursorIndexOfMIsAd = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ad");
          // The list is sized to the row count, and an empty result gives an empty list, never
          // null.
          final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AlbumEntity _item;
            final Long _tmpId;
            // The id is tested for NULL so that it arrives as a null Long instead of 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpMAlbumPath;
            // Path, thumbnail path and password may come back null when their columns hold NULL.
            _tmpMAlbumPath = _cursor.getString(_cursorIndexOfMAlbumPath);
            final String _tmpMAlbumThumbnailPath;
            _tmpMAlbumThumbnailPath = _cursor.getString(_cursorIndexOfMAlbumThumbnailPath);
            final int _tmpMImageCount;
            _tmpMImageCount = _cursor.getInt(_cursorIndexOfMImageCount);
            final long _tmpMLastModifiedDate;
            _tmpMLastModifiedDate = _cursor.getLong(_cursorIndexOfMLastModifiedDate);
            final long _tmpMOrderNo;
            _tmpMOrderNo = _cursor.getLong(_cursorIndexOfMOrderNo);
            final boolean _tmpMPasswordProtected;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMPasswordProtected);
            _tmpMPasswordProtected = _tmp != 0;
            final String _tmpMPassword;
            _tmpMPassword = _cursor.getString(_cursorIndexOfMPassword);
            final boolean _tmpMPhotoCountVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMPhotoCountVisible);
            _tmpMPhotoCountVisible = _tmp_1 != 0;
            final byte[] _tmpMThumbnailV;
            _tmpMThumbnailV = _cursor.getBlob(_cursorIndexOfMThumbnailV);
            final boolean _tmpMIsAd;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMIsAd);
            _tmpMIsAd = _tmp_2 != 0;
            // Values must be passed in the order the AlbumEntity constructor declares its
            // parameters.
            _item = new AlbumEntity(_tmpId,_tmpMAlbumPath,_tmpMAlbumThumbnailPath,_tmpMImageCount,_tmpMLastModifiedDate,_tmpMOrderNo,_tmpMPasswordProtected,_tmpMPassword,_tmpMPhotoCountVisible,_tmpMThumbnailV,_tmpMIsAd);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or a read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // All reruns share this statement, so it returns to the pool only when the callable is
        // garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<AlbumEntity>> getAllNoAds() {
    // This query works like getAll but also skips rows whose is_ad is not 0. An album written with
    // isAd true is stored as 1 and never appears here.
    final String _sql = "SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.order_no <> -1 AND ALBUM_TABLE.is_ad = 0 ORDER BY ORDER_NO";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"ALBUM_TABLE"}, false, new Callable<List<AlbumEntity>>() {
      @Override
      public List<AlbumEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
          final int _cursorIndexOfMAlbumThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_thumbnail_path");
          final int _cursorIndexOfMImageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "image_count");
          final int _cursorIndexOfMLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_date");
          final int _cursorIndexOfMOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "order_no");
          final int _cursorIndexOfMPasswordProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "password_protected");
          final int _cursorIndexOfMPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfMPhotoCountVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count_visible");
          final int _cursorIndexOfMThumbnailV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_iv");
          final int _cursorIndexOfMIsAd = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ad");
          final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AlbumEntity _item;
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpMAlbumPath;
            _tmpMAlbumPath = _cursor.getString(_cursorIndexOfMAlbumPath);
            final String _tmpMAlbumThumbnailPath;
            _tmpMAlbumThumbnailPath = _cursor.getString(_cursorIndexOfMAlbumThumbnailPath);
            final int _tmpMImageCount;
            _tmpMImageCount = _cursor.getInt(_cursorIndexOfMImageCount);
            final long _tmpMLastModifiedDate;
            _tmpMLastModifiedDate = _cursor.getLong(_cursorIndexOfMLastModifiedDate);
            final long _tmpMOrderNo;
            _tmpMOrderNo = _cursor.getLong(_cursorIndexOfMOrderNo);
            final boolean _tmpMPasswordProtected;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMPasswordProtected);
            _tmpMPasswordProtected = _tmp != 0;
            final String _tmpMPassword;
            _tmpMPassword = _cursor.getString(_cursorIndexOfMPassword);
            final boolean _tmpMPhotoCountVisible;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMPhotoCountVisible);
            _tmpMPhotoCountVisible = _tmp_1 != 0;
            final byte[] _tmpMThumbnailV;
            _tmpMThumbnailV = _cursor.getBlob(_cursorIndexOfMThumbnailV);
            final boolean _tmpMIsAd;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMIsAd);
            _tmpMIsAd = _tmp_2 != 0;
            _item = new AlbumEntity(_tmpId,_tmpMAlbumPath,_tmpMAlbumThumbnailPath,_tmpMImageCount,_tmpMLastModifiedDate,_tmpMOrderNo,_tmpMPasswordProtected,_tmpMPassword,_tmpMPhotoCountVisible,_tmpMThumbnailV,_tmpMIsAd);
            _result.add(_item);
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

  @Override
  public AlbumEntity getAlbumById(long albumId) {
    // The parentheses around the placeholder change nothing, and the id is bound as a long at
    // position 1.
    final String _sql = "SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    __db.assertNotSuspendingTransaction();
    // The query runs synchronously on the calling thread, unlike the LiveData queries above.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMAlbumPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_path");
      final int _cursorIndexOfMAlbumThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "album_thumbnail_path");
      final int _cursorIndexOfMImageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "image_count");
      final int _cursorIndexOfMLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified_date");
      final int _cursorIndexOfMOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "order_no");
      final int _cursorIndexOfMPasswordProtected = CursorUtil.getColumnIndexOrThrow(_cursor, "password_protected");
      final int _cursorIndexOfMPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfMPhotoCountVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_count_visible");
      final int _cursorIndexOfMThumbnailV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_iv");
      final int _cursorIndexOfMIsAd = CursorUtil.getColumnIndexOrThrow(_cursor, "is_ad");
      final AlbumEntity _result;
      // Only the first matching row is read, and with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpMAlbumPath;
        _tmpMAlbumPath = _cursor.getString(_cursorIndexOfMAlbumPath);
        final String _tmpMAlbumThumbnailPath;
        _tmpMAlbumThumbnailPath = _cursor.getString(_cursorIndexOfMAlbumThumbnailPath);
        final int _tmpMImageCount;
        _tmpMImageCount = _cursor.getInt(_cursorIndexOfMImageCount);
        final long _tmpMLastModifiedDate;
        _tmpMLastModifiedDate = _cursor.getLong(_cursorIndexOfMLastModifiedDate);
        final long _tmpMOrderNo;
        _tmpMOrderNo = _cursor.getLong(_cursorIndexOfMOrderNo);
        final boolean _tmpMPasswordProtected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMPasswordProtected);
        _tmpMPasswordProtected = _tmp != 0;
        final String _tmpMPassword;
        _tmpMPassword = _cursor.getString(_cursorIndexOfMPassword);
        final boolean _tmpMPhotoCountVisible;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMPhotoCountVisible);
        _tmpMPhotoCountVisible = _tmp_1 != 0;
        final byte[] _tmpMThumbnailV;
        _tmpMThumbnailV = _cursor.getBlob(_cursorIndexOfMThumbnailV);
        final boolean _tmpMIsAd;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMIsAd);
        _tmpMIsAd = _tmp_2 != 0;
        _result = new AlbumEntity(_tmpId,_tmpMAlbumPath,_tmpMAlbumThumbnailPath,_tmpMImageCount,_tmpMLastModifiedDate,_tmpMOrderNo,_tmpMPasswordProtected,_tmpMPassword,_tmpMPhotoCountVisible,_tmpMThumbnailV,_tmpMIsAd);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // This statement serves a single call, so it is released right after the cursor is closed.
      _statement.release();
    }
  }
}
