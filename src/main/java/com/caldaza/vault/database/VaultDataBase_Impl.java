package com.caldaza.vault.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.caldaza.vault.daos.AlbumDAO;
import com.caldaza.vault.daos.AlbumDAO_Impl;
import com.caldaza.vault.daos.BreakInAttemptsDAO;
import com.caldaza.vault.daos.BreakInAttemptsDAO_Impl;
import com.caldaza.vault.daos.PhotoDAO;
import com.caldaza.vault.daos.PhotoDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room's implementation of VaultDataBase (schema version 6): photo_table, album_table and
 * break_in_attempts, with the columns the DAO implementations read and write.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VaultDataBase_Impl extends VaultDataBase {
  private volatile PhotoDAO _photoDAO;

  private volatile AlbumDAO _albumDAO;

  private volatile BreakInAttemptsDAO _breakInAttemptsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `photo_name` TEXT, `parent_album_id` INTEGER, `original_parent_album_id` INTEGER, `original_path` TEXT, `photo_extension` TEXT, `time_created` INTEGER, `time_deleted` INTEGER, `video_duration` TEXT, `compressed` INTEGER NOT NULL, `external_path` TEXT, `asset_iv` BLOB, `thumn_iv` BLOB, `first_frame_iv` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `album_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `album_path` TEXT NOT NULL, `album_thumbnail_path` TEXT NOT NULL, `image_count` INTEGER NOT NULL, `last_modified_date` INTEGER NOT NULL, `order_no` INTEGER NOT NULL, `password_protected` INTEGER NOT NULL, `password` TEXT NOT NULL, `photo_count_visible` INTEGER NOT NULL, `thumbnail_iv` BLOB, `is_ad` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `break_in_attempts` (`break_in_attempt_id` INTEGER PRIMARY KEY AUTOINCREMENT, `break_in_attempt_picture_path` TEXT NOT NULL, `date_created` INTEGER NOT NULL, `notified` INTEGER NOT NULL, `iv` BLOB, `encrypted` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f64bad9658274a25cdc07513d924bf75')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `photo_table`");
        _db.execSQL("DROP TABLE IF EXISTS `album_table`");
        _db.execSQL("DROP TABLE IF EXISTS `break_in_attempts`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPhotoTable = new HashMap<String, TableInfo.Column>(14);
        _columnsPhotoTable.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("photo_name", new TableInfo.Column("photo_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("parent_album_id", new TableInfo.Column("parent_album_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("original_parent_album_id", new TableInfo.Column("original_parent_album_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("original_path", new TableInfo.Column("original_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("photo_extension", new TableInfo.Column("photo_extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("time_created", new TableInfo.Column("time_created", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("time_deleted", new TableInfo.Column("time_deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("video_duration", new TableInfo.Column("video_duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("compressed", new TableInfo.Column("compressed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("external_path", new TableInfo.Column("external_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("asset_iv", new TableInfo.Column("asset_iv", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("thumn_iv", new TableInfo.Column("thumn_iv", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoTable.put("first_frame_iv", new TableInfo.Column("first_frame_iv", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoTable = new TableInfo("photo_table", _columnsPhotoTable, _foreignKeysPhotoTable, _indicesPhotoTable);
        final TableInfo _existingPhotoTable = TableInfo.read(_db, "photo_table");
        if (! _infoPhotoTable.equals(_existingPhotoTable)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_table(com.caldaza.vault.entities.PhotoEntity).\n"
                  + " Expected:\n" + _infoPhotoTable + "\n"
                  + " Found:\n" + _existingPhotoTable);
        }
        final HashMap<String, TableInfo.Column> _columnsAlbumTable = new HashMap<String, TableInfo.Column>(11);
        _columnsAlbumTable.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("album_path", new TableInfo.Column("album_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("album_thumbnail_path", new TableInfo.Column("album_thumbnail_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("image_count", new TableInfo.Column("image_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("last_modified_date", new TableInfo.Column("last_modified_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("order_no", new TableInfo.Column("order_no", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("password_protected", new TableInfo.Column("password_protected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("photo_count_visible", new TableInfo.Column("photo_count_visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("thumbnail_iv", new TableInfo.Column("thumbnail_iv", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumTable.put("is_ad", new TableInfo.Column("is_ad", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbumTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbumTable = new TableInfo("album_table", _columnsAlbumTable, _foreignKeysAlbumTable, _indicesAlbumTable);
        final TableInfo _existingAlbumTable = TableInfo.read(_db, "album_table");
        if (! _infoAlbumTable.equals(_existingAlbumTable)) {
          return new RoomOpenHelper.ValidationResult(false, "album_table(com.caldaza.vault.entities.AlbumEntity).\n"
                  + " Expected:\n" + _infoAlbumTable + "\n"
                  + " Found:\n" + _existingAlbumTable);
        }
        final HashMap<String, TableInfo.Column> _columnsBreakInAttempts = new HashMap<String, TableInfo.Column>(6);
        _columnsBreakInAttempts.put("break_in_attempt_id", new TableInfo.Column("break_in_attempt_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreakInAttempts.put("break_in_attempt_picture_path", new TableInfo.Column("break_in_attempt_picture_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreakInAttempts.put("date_created", new TableInfo.Column("date_created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreakInAttempts.put("notified", new TableInfo.Column("notified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreakInAttempts.put("iv", new TableInfo.Column("iv", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBreakInAttempts.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBreakInAttempts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBreakInAttempts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBreakInAttempts = new TableInfo("break_in_attempts", _columnsBreakInAttempts, _foreignKeysBreakInAttempts, _indicesBreakInAttempts);
        final TableInfo _existingBreakInAttempts = TableInfo.read(_db, "break_in_attempts");
        if (! _infoBreakInAttempts.equals(_existingBreakInAttempts)) {
          return new RoomOpenHelper.ValidationResult(false, "break_in_attempts(com.caldaza.vault.entities.BreakInAttemptEntity).\n"
                  + " Expected:\n" + _infoBreakInAttempts + "\n"
                  + " Found:\n" + _existingBreakInAttempts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f64bad9658274a25cdc07513d924bf75", "cd007ab463983d4aa7ba3c9132162cbf");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_table","album_table","break_in_attempts");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `photo_table`");
      _db.execSQL("DELETE FROM `album_table`");
      _db.execSQL("DELETE FROM `break_in_attempts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PhotoDAO photoDao() {
    if (_photoDAO != null) {
      return _photoDAO;
    } else {
      synchronized(this) {
        if(_photoDAO == null) {
          _photoDAO = new PhotoDAO_Impl(this);
        }
        return _photoDAO;
      }
    }
  }

  @Override
  public AlbumDAO albumDao() {
    if (_albumDAO != null) {
      return _albumDAO;
    } else {
      synchronized(this) {
        if(_albumDAO == null) {
          _albumDAO = new AlbumDAO_Impl(this);
        }
        return _albumDAO;
      }
    }
  }

  @Override
  public BreakInAttemptsDAO biaDao() {
    if (_breakInAttemptsDAO != null) {
      return _breakInAttemptsDAO;
    } else {
      synchronized(this) {
        if(_breakInAttemptsDAO == null) {
          _breakInAttemptsDAO = new BreakInAttemptsDAO_Impl(this);
        }
        return _breakInAttemptsDAO;
      }
    }
  }
}
