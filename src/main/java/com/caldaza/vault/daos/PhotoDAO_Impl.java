/*
 * Maps PhotoEntity objects to rows of photo_table and back through the Room library, all over one
 * RoomDatabase. Writes go through three entity adapters (insert, delete by id, full update by id)
 * that work on lists, and through two shared prepared statements: one deletes an album's photos,
 * the other recounts an album's photos into ALBUM_TABLE. Reads build a RoomSQLiteQuery, bind its
 * arguments once, and copy each cursor row into a new PhotoEntity with the same fourteen-column
 * mapping. Two reads return LiveData that re-runs the query whenever PHOTO_TABLE changes, and two
 * run at once on the calling thread. Every write method wraps its statement in a transaction that
 * commits only if no exception is thrown.
 */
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

import com.caldaza.vault.entities.PhotoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * PhotoDAO implementation whose adapters and shared statements are built once in the constructor
 * and reused by every call; all of them hold the same __db, so every write and read made through
 * one instance touches one database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PhotoDAO_Impl implements PhotoDAO {
  // Database that every statement, transaction and query in this class runs against; it also
  // supplies the invalidation tracker behind the two LiveData reads.
  private final RoomDatabase __db;

  // Binds a whole PhotoEntity into the 14-placeholder INSERT given below; insertAll is its only
  // user.
  private final EntityInsertionAdapter<PhotoEntity> __insertionAdapterOfPhotoEntity;

  // Binds only the id into the DELETE given below; deleteAll is its only user.
  private final EntityDeletionOrUpdateAdapter<PhotoEntity> __deletionAdapterOfPhotoEntity;

  // Binds all fourteen columns plus the id for the WHERE clause; updateAll is its only user.
  private final EntityDeletionOrUpdateAdapter<PhotoEntity> __updateAdapterOfPhotoEntity;

  // Reusable compiled DELETE for deletePhotosOfHidenAlbum, taken with acquire and handed back with
  // release around each call.
  private final SharedSQLiteStatement __preparedStmtOfDeletePhotosOfHidenAlbum;

  // Reusable compiled UPDATE of ALBUM_TABLE for updateAlbumPhotoCount, taken and handed back the
  // same way.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlbumPhotoCount;

  // Stores the database and builds the statement holders; each one receives its SQL text through
  // its createQuery override.
  public PhotoDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhotoEntity = new EntityInsertionAdapter<PhotoEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort the statement and throw, rather than replace
        // or skip the row. The column order in this list fixes the placeholder numbers that bind
        // below has to use.
        return "INSERT OR ABORT INTO `photo_table` (`id`,`photo_name`,`parent_album_id`,`original_parent_album_id`,`original_path`,`photo_extension`,`time_created`,`time_deleted`,`video_duration`,`compressed`,`external_path`,`asset_iv`,`thumn_iv`,`first_frame_iv`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getPhotoName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPhotoName());
        }
        if (value.getParentAlbumId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getParentAlbumId());
        }
        if (value.getOriginalParentAlbumId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOriginalParentAlbumId());
        }
        if (value.getOriginalPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOriginalPath());
        }
        if (value.getExt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getExt());
        }
        if (value.getTimeStamp() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getTimeStamp());
        }
        if (value.getTimeDeleted() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getTimeDeleted());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVideoDuration());
        }
        // compressed comes from a primitive boolean, so it has no null case; true is stored as 1
        // and false as 0.
        final int _tmp;
        _tmp = value.getCompressed() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.getExternalPath() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getExternalPath());
        }
        // The three IV fields are byte arrays stored as BLOBs; a null array becomes SQL NULL.
        if (value.getAssetIV() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindBlob(12, value.getAssetIV());
        }
        if (value.getThumbIV() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindBlob(13, value.getThumbIV());
        }
        if (value.getFirstFrameIV() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindBlob(14, value.getFirstFrameIV());
        }
      }
    };
    this.__deletionAdapterOfPhotoEntity = new EntityDeletionOrUpdateAdapter<PhotoEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone. An entity with a null id binds NULL, and id = NULL is
        // never true in SQL, so such an entity deletes nothing.
        return "DELETE FROM `photo_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPhotoEntity = new EntityDeletionOrUpdateAdapter<PhotoEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is overwritten from the entity, and the 15th placeholder
        // picks the row by id. Both come from the same getId(), so a row's id is rewritten with
        // its own value. OR ABORT throws on a constraint violation.
        return "UPDATE OR ABORT `photo_table` SET `id` = ?,`photo_name` = ?,`parent_album_id` = ?,`original_parent_album_id` = ?,`original_path` = ?,`photo_extension` = ?,`time_created` = ?,`time_deleted` = ?,`video_duration` = ?,`compressed` = ?,`external_path` = ?,`asset_iv` = ?,`thumn_iv` = ?,`first_frame_iv` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoEntity value) {
        // Indexes 1 to 14 follow the SET list and must stay in step with it.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getPhotoName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPhotoName());
        }
        if (value.getParentAlbumId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getParentAlbumId());
        }
        if (value.getOriginalParentAlbumId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOriginalParentAlbumId());
        }
        if (value.getOriginalPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOriginalPath());
        }
        if (value.getExt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getExt());
        }
        if (value.getTimeStamp() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getTimeStamp());
        }
        if (value.getTimeDeleted() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getTimeDeleted());
        }
        if (value.getVideoDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVideoDuration());
        }
        final int _tmp;
        _tmp = value.getCompressed() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.getExternalPath() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getExternalPath());
        }
        if (value.getAssetIV() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindBlob(12, value.getAssetIV());
        }
        if (value.getThumbIV() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindBlob(13, value.getThumbIV());
        }
        if (value.getFirstFrameIV() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindBlob(14, value.getFirstFrameIV());
        }
        // Same id as index 1, used by the WHERE clause; a null id matches no row, so updating an
        // entity without an id changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeletePhotosOfHidenAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is removed if it is in the album now (parent_album_id) or came from it
        // (original_parent_album_id). Both placeholders get the same album id.
        final String _query = "DELETE FROM PHOTO_TABLE WHERE PHOTO_TABLE.parent_album_id = (?) or PHOTO_TABLE.original_parent_album_id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAlbumPhotoCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both placeholders take the same album id: the album whose photos are counted and the
        // one row that is updated.
        final String _query = "UPDATE ALBUM_TABLE SET image_count = (SELECT COUNT(*) FROM PHOTO_TABLE PT WHERE PT.parent_album_id = (?) and PT.photo_name <> '.~ad') WHERE ALBUM_TABLE.id = (?)";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final ArrayList<PhotoEntity> photosData) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already inserted. For example, with three
    // entities where the second breaks a constraint, none of the three is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhotoEntity.insert(photosData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final ArrayList<PhotoEntity> photosData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity. An entity whose id has no row affects
      // nothing and raises no error, and the total count it returns is not used.
      __deletionAdapterOfPhotoEntity.handleMultiple(photosData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final ArrayList<PhotoEntity> photosData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated on its own within the one transaction. An id with no row changes
      // nothing, and a failure part-way rolls back the updates made before it.
      __updateAdapterOfPhotoEntity.handleMultiple(photosData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the album's photos in one statement. For album 5, a row with parent 5 is removed, and
  // so is a row with parent -1 and original parent 5. A row with parent 7 and original parent 3
  // stays.
  @Override
  public void deletePhotosOfHidenAlbum(final long album_id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before binding and returned in the finally block; if it were
    // not released, it would stay marked as in use and could not be reused by later calls.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhotosOfHidenAlbum.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, album_id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, album_id);
    __db.beginTransaction();
    try {
      // The number of deleted rows returned here is discarded, so callers cannot tell whether
      // anything matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePhotosOfHidenAlbum.release(_stmt);
    }
  }

  // Sets the album's image_count to the number of its PHOTO_TABLE rows, leaving out rows whose
  // photo_name is '.~ad'. For example, an album with three rows, one of them named '.~ad', gets 2,
  // and an album with no rows gets 0 from COUNT. An id with no ALBUM_TABLE row updates nothing and
  // raises no error. No method in this class calls this after insertAll, deleteAll or updateAll,
  // so the count changes only when this is called.
  @Override
  public void updateAlbumPhotoCount(final long albumID) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAlbumPhotoCount.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, albumID);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, albumID);
    __db.beginTransaction();
    try {
      // The COUNT subquery and the write run as one statement, so the stored count comes from the
      // same table state the write sees.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAlbumPhotoCount.release(_stmt);
    }
  }

  // Live list of one album's photos, ordered from the oldest time_created; in SQLite, NULL
  // time_created values sort first in ascending order. The album id is bound once, so the LiveData
  // always follows that album, and a different album needs a new call.
  @Override
  public LiveData<List<PhotoEntity>> getAlbumPhotos(final long parent_id) {
    final String _sql = "SELECT * FROM PHOTO_TABLE PT WHERE  PT.parent_album_id = (?) ORDER BY PT.time_created ASC";
    // Pooled query with one argument slot. It is held for the whole life of the LiveData and
    // released only in finalize, because the query can run again any number of times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parent_id);
    // The tracker watches PHOTO_TABLE, so any write to it, including those made by this class's
    // write methods, re-runs call() and publishes a fresh list. The false flag means each run is
    // not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PHOTO_TABLE"}, false, new Callable<List<PhotoEntity>>() {
      @Override
      public List<PhotoEntity> call() throws Exception {
        // Each run opens a new cursor over the same bound statement; the cursor is not copied and
        // has no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop.
          // getColumnIndexOrThrow throws if a name such as thumn_iv does not match the table
          // exactly, rather than reading the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhotoName = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_name");
          final int _cursorIndexOfParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_album_id");
          final int _cursorIndexOfOriginalParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_parent_album_id");
          final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "original_path");
          final int _cursorIndexOfExt = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_extension");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "time_deleted");
          final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "video_duration");
          final int _cursorIndexOfCompressed = CursorUtil.getColumnIndexOrThrow(_cursor, "compressed");
          final int _cursorIndexOfExternalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "external_path");
          final int _cursorIndexOfAssetIV = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_iv");
          final int _cursorIndexOfThumbIV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumn_iv");
          final int _cursorIndexOfFirstFrameIV = CursorUtil.getColumnIndexOrThrow(_cursor, "first_frame_iv");
          // Sized from the row count; a query with no rows yields an empty list, never null.
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final Long _tmpId;
            // getLong cannot report NULL, so isNull is checked first to keep a null Long instead
            // of a number.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpPhotoName;
            // Android's SQLite cursor gives null for a NULL text or blob column, so the String and
            // byte[] reads need no isNull check.
            _tmpPhotoName = _cursor.getString(_cursorIndexOfPhotoName);
            final Long _tmpParentAlbumId;
            if (_cursor.isNull(_cursorIndexOfParentAlbumId)) {
              _tmpParentAlbumId = null;
            } else {
              _tmpParentAlbumId = _cursor.getLong(_cursorIndexOfParentAlbumId);
            }
            final Long _tmpOriginalParentAlbumId;
            if (_cursor.isNull(_cursorIndexOfOriginalParentAlbumId)) {
              _tmpOriginalParentAlbumId = null;
            } else {
              _tmpOriginalParentAlbumId = _cursor.getLong(_cursorIndexOfOriginalParentAlbumId);
            }
            final String _tmpOriginalPath;
            _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
            final String _tmpExt;
            _tmpExt = _cursor.getString(_cursorIndexOfExt);
            final Long _tmpTimeStamp;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmpTimeStamp = null;
            } else {
              _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            final Long _tmpTimeDeleted;
            if (_cursor.isNull(_cursorIndexOfTimeDeleted)) {
              _tmpTimeDeleted = null;
            } else {
              _tmpTimeDeleted = _cursor.getLong(_cursorIndexOfTimeDeleted);
            }
            final String _tmpVideoDuration;
            _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
            final boolean _tmpCompressed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCompressed);
            // Any nonzero stored value reads as true, which matches the 1 and 0 written by the
            // adapters.
            _tmpCompressed = _tmp != 0;
            final String _tmpExternalPath;
            _tmpExternalPath = _cursor.getString(_cursorIndexOfExternalPath);
            final byte[] _tmpAssetIV;
            _tmpAssetIV = _cursor.getBlob(_cursorIndexOfAssetIV);
            final byte[] _tmpThumbIV;
            _tmpThumbIV = _cursor.getBlob(_cursorIndexOfThumbIV);
            final byte[] _tmpFirstFrameIV;
            _tmpFirstFrameIV = _cursor.getBlob(_cursorIndexOfFirstFrameIV);
            // The argument order must match PhotoEntity's constructor. Swapping two values of the
            // same type, such as the two album ids, would still compile but put data in the wrong
            // fields.
            _item = new PhotoEntity(_tmpId,_tmpPhotoName,_tmpParentAlbumId,_tmpOriginalParentAlbumId,_tmpOriginalPath,_tmpExt,_tmpTimeStamp,_tmpTimeDeleted,_tmpVideoDuration,_tmpCompressed,_tmpExternalPath,_tmpAssetIV,_tmpThumbIV,_tmpFirstFrameIV);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed after every run, even when mapping throws; the statement itself stays bound for
          // the next run.
          _cursor.close();
        }
      }

      // The pooled statement goes back only when this callable is garbage collected, because
      // LiveData may call call() again at any time before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live list of rows whose parent_album_id is -1 and whose original_parent_album_id is set,
  // ordered from the earliest time_deleted. A row with parent -1 but no original parent is left
  // out.
  @Override
  public LiveData<List<PhotoEntity>> getPicturesFromRecycleBin() {
    final String _sql = "SELECT * FROM PHOTO_TABLE PT WHERE PT.parent_album_id = -1 AND PT.original_parent_album_id IS NOT NULL ORDER BY PT.time_deleted ASC";
    // No argument slots are needed, because every value is written into the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"PHOTO_TABLE"}, false, new Callable<List<PhotoEntity>>() {
      @Override
      public List<PhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhotoName = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_name");
          final int _cursorIndexOfParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_album_id");
          final int _cursorIndexOfOriginalParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_parent_album_id");
          final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "original_path");
          final int _cursorIndexOfExt = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_extension");
          final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "time_deleted");
          final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "video_duration");
          final int _cursorIndexOfCompressed = CursorUtil.getColumnIndexOrThrow(_cursor, "compressed");
          final int _cursorIndexOfExternalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "external_path");
          final int _cursorIndexOfAssetIV = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_iv");
          final int _cursorIndexOfThumbIV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumn_iv");
          final int _cursorIndexOfFirstFrameIV = CursorUtil.getColumnIndexOrThrow(_cursor, "first_frame_iv");
          // Same fourteen-column mapping as getAlbumPhotos; a change to PhotoEntity's fields has
          // to be made in all four readers in this class.
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpPhotoName;
            _tmpPhotoName = _cursor.getString(_cursorIndexOfPhotoName);
            final Long _tmpParentAlbumId;
            if (_cursor.isNull(_cursorIndexOfParentAlbumId)) {
              _tmpParentAlbumId = null;
            } else {
              _tmpParentAlbumId = _cursor.getLong(_cursorIndexOfParentAlbumId);
            }
            final Long _tmpOriginalParentAlbumId;
            if (_cursor.isNull(_cursorIndexOfOriginalParentAlbumId)) {
              _tmpOriginalParentAlbumId = null;
            } else {
              _tmpOriginalParentAlbumId = _cursor.getLong(_cursorIndexOfOriginalParentAlbumId);
            }
            final String _tmpOriginalPath;
            _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
            final String _tmpExt;
            _tmpExt = _cursor.getString(_cursorIndexOfExt);
            final Long _tmpTimeStamp;
            if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
              _tmpTimeStamp = null;
            } else {
              _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            }
            final Long _tmpTimeDeleted;
            if (_cursor.isNull(_cursorIndexOfTimeDeleted)) {
              _tmpTimeDeleted = null;
            } else {
              _tmpTimeDeleted = _cursor.getLong(_cursorIndexOfTimeDeleted);
            }
            final String _tmpVideoDuration;
            _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
            final boolean _tmpCompressed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCompressed);
            _tmpCompressed = _tmp != 0;
            final String _tmpExternalPath;
            _tmpExternalPath = _cursor.getString(_cursorIndexOfExternalPath);
            final byte[] _tmpAssetIV;
            _tmpAssetIV = _cursor.getBlob(_cursorIndexOfAssetIV);
            final byte[] _tmpThumbIV;
            _tmpThumbIV = _cursor.getBlob(_cursorIndexOfThumbIV);
            final byte[] _tmpFirstFrameIV;
            _tmpFirstFrameIV = _cursor.getBlob(_cursorIndexOfFirstFrameIV);
            _item = new PhotoEntity(_tmpId,_tmpPhotoName,_tmpParentAlbumId,_tmpOriginalParentAlbumId,_tmpOriginalPath,_tmpExt,_tmpTimeStamp,_tmpTimeDeleted,_tmpVideoDuration,_tmpCompressed,_tmpExternalPath,_tmpAssetIV,_tmpThumbIV,_tmpFirstFrameIV);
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

  // Blocking read that Room rejects on the main thread unless the database allows main-thread
  // queries. It returns rows where time_deleted plus 60000 is below deleteTime and original_path
  // is not empty, whatever their album. For example, with time_deleted 1000000, deleteTime 1060001
  // selects the row because 1060000 < 1060001, while deleteTime 1060000 does not, since the test
  // is strict. In SQL, a NULL time_deleted or a NULL original_path makes its comparison NULL, so
  // those rows are excluded too.
  @Override
  public List<PhotoEntity> getAllExpiredPhotos(final long deleteTime) {
    final String _sql = "SELECT * FROM PHOTO_TABLE PT WHERE (PT.time_deleted + (60 * 1000)) < (?) AND PT.original_path <> ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deleteTime);
    __db.assertNotSuspendingTransaction();
    // The query runs right away, unlike the LiveData readers, so both the cursor and the statement
    // are released in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhotoName = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_name");
      final int _cursorIndexOfParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_album_id");
      final int _cursorIndexOfOriginalParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_parent_album_id");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "original_path");
      final int _cursorIndexOfExt = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_extension");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "time_deleted");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "video_duration");
      final int _cursorIndexOfCompressed = CursorUtil.getColumnIndexOrThrow(_cursor, "compressed");
      final int _cursorIndexOfExternalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "external_path");
      final int _cursorIndexOfAssetIV = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_iv");
      final int _cursorIndexOfThumbIV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumn_iv");
      final int _cursorIndexOfFirstFrameIV = CursorUtil.getColumnIndexOrThrow(_cursor, "first_frame_iv");
      // An empty result gives an empty list, not null.
      final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpPhotoName;
        _tmpPhotoName = _cursor.getString(_cursorIndexOfPhotoName);
        final Long _tmpParentAlbumId;
        if (_cursor.isNull(_cursorIndexOfParentAlbumId)) {
          _tmpParentAlbumId = null;
        } else {
          _tmpParentAlbumId = _cursor.getLong(_cursorIndexOfParentAlbumId);
        }
        final Long _tmpOriginalParentAlbumId;
        if (_cursor.isNull(_cursorIndexOfOriginalParentAlbumId)) {
          _tmpOriginalParentAlbumId = null;
        } else {
          _tmpOriginalParentAlbumId = _cursor.getLong(_cursorIndexOfOriginalParentAlbumId);
        }
        final String _tmpOriginalPath;
        _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        final String _tmpExt;
        _tmpExt = _cursor.getString(_cursorIndexOfExt);
        final Long _tmpTimeStamp;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmpTimeStamp = null;
        } else {
          _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        final Long _tmpTimeDeleted;
        if (_cursor.isNull(_cursorIndexOfTimeDeleted)) {
          _tmpTimeDeleted = null;
        } else {
          _tmpTimeDeleted = _cursor.getLong(_cursorIndexOfTimeDeleted);
        }
        final String _tmpVideoDuration;
        _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
        final boolean _tmpCompressed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompressed);
        _tmpCompressed = _tmp != 0;
        final String _tmpExternalPath;
        _tmpExternalPath = _cursor.getString(_cursorIndexOfExternalPath);
        final byte[] _tmpAssetIV;
        _tmpAssetIV = _cursor.getBlob(_cursorIndexOfAssetIV);
        final byte[] _tmpThumbIV;
        _tmpThumbIV = _cursor.getBlob(_cursorIndexOfThumbIV);
        final byte[] _tmpFirstFrameIV;
        _tmpFirstFrameIV = _cursor.getBlob(_cursorIndexOfFirstFrameIV);
        _item = new PhotoEntity(_tmpId,_tmpPhotoName,_tmpParentAlbumId,_tmpOriginalParentAlbumId,_tmpOriginalPath,_tmpExt,_tmpTimeStamp,_tmpTimeDeleted,_tmpVideoDuration,_tmpCompressed,_tmpExternalPath,_tmpAssetIV,_tmpThumbIV,_tmpFirstFrameIV);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to the pool straight after the single run, since nothing reuses
      // it.
      _statement.release();
    }
  }

  // Returns the album's photo with the latest time_created, skipping rows whose photo_name is
  // '.~ad', or null when no row qualifies. For example, rows created at 10, 30 and 20 return the
  // one at 30.
  @Override
  public PhotoEntity getLastPhoto(final long album_id) {
    // DESC with LIMIT 1 keeps one row; when several rows share the latest time_created, the query
    // does not fix which one is returned.
    final String _sql = "SELECT * FROM PHOTO_TABLE PT WHERE PT.parent_album_id = (?) and PT.photo_name <> '.~ad' ORDER BY PT.time_created DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, album_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhotoName = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_name");
      final int _cursorIndexOfParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_album_id");
      final int _cursorIndexOfOriginalParentAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_parent_album_id");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "original_path");
      final int _cursorIndexOfExt = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_extension");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "time_deleted");
      final int _cursorIndexOfVideoDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "video_duration");
      final int _cursorIndexOfCompressed = CursorUtil.getColumnIndexOrThrow(_cursor, "compressed");
      final int _cursorIndexOfExternalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "external_path");
      final int _cursorIndexOfAssetIV = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_iv");
      final int _cursorIndexOfThumbIV = CursorUtil.getColumnIndexOrThrow(_cursor, "thumn_iv");
      final int _cursorIndexOfFirstFrameIV = CursorUtil.getColumnIndexOrThrow(_cursor, "first_frame_iv");
      final PhotoEntity _result;
      // moveToFirst is false when no row matched, which leads to the null result below, so callers
      // must handle null.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpPhotoName;
        _tmpPhotoName = _cursor.getString(_cursorIndexOfPhotoName);
        final Long _tmpParentAlbumId;
        if (_cursor.isNull(_cursorIndexOfParentAlbumId)) {
          _tmpParentAlbumId = null;
        } else {
          _tmpParentAlbumId = _cursor.getLong(_cursorIndexOfParentAlbumId);
        }
        final Long _tmpOriginalParentAlbumId;
        if (_cursor.isNull(_cursorIndexOfOriginalParentAlbumId)) {
          _tmpOriginalParentAlbumId = null;
        } else {
          _tmpOriginalParentAlbumId = _cursor.getLong(_cursorIndexOfOriginalParentAlbumId);
        }
        final String _tmpOriginalPath;
        _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        final String _tmpExt;
        _tmpExt = _cursor.getString(_cursorIndexOfExt);
        final Long _tmpTimeStamp;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmpTimeStamp = null;
        } else {
          _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        final Long _tmpTimeDeleted;
        if (_cursor.isNull(_cursorIndexOfTimeDeleted)) {
          _tmpTimeDeleted = null;
        } else {
          _tmpTimeDeleted = _cursor.getLong(_cursorIndexOfTimeDeleted);
        }
        final String _tmpVideoDuration;
        _tmpVideoDuration = _cursor.getString(_cursorIndexOfVideoDuration);
        final boolean _tmpCompressed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompressed);
        _tmpCompressed = _tmp != 0;
        final String _tmpExternalPath;
        _tmpExternalPath = _cursor.getString(_cursorIndexOfExternalPath);
        final byte[] _tmpAssetIV;
        _tmpAssetIV = _cursor.getBlob(_cursorIndexOfAssetIV);
        final byte[] _tmpThumbIV;
        _tmpThumbIV = _cursor.getBlob(_cursorIndexOfThumbIV);
        final byte[] _tmpFirstFrameIV;
        _tmpFirstFrameIV = _cursor.getBlob(_cursorIndexOfFirstFrameIV);
        _result = new PhotoEntity(_tmpId,_tmpPhotoName,_tmpParentAlbumId,_tmpOriginalParentAlbumId,_tmpOriginalPath,_tmpExt,_tmpTimeStamp,_tmpTimeDeleted,_tmpVideoDuration,_tmpCompressed,_tmpExternalPath,_tmpAssetIV,_tmpThumbIV,_tmpFirstFrameIV);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after use, because this method reads the cursor only once.
      _statement.release();
    }
  }
}
