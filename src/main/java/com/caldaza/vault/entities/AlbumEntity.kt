/*
 * Room row for album_table, one per album, and Serializable so a whole album can be passed between
 * components. Each property maps to its named column. A null id on insert lets Room autogenerate
 * the key.
 */
package com.caldaza.vault.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "album_table")
data class AlbumEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long?,
    @ColumnInfo(name = "album_path")
    var mAlbumPath: String,
    @ColumnInfo(name = "album_thumbnail_path")
    var mAlbumThumbnailPath: String,
    @ColumnInfo(name = "image_count")
    var mImageCount: Int,
    @ColumnInfo(name = "last_modified_date")
    var mLastModifiedDate: Long,
    @ColumnInfo(name = "order_no")
    var mOrderNo: Long,
    @ColumnInfo(name = "password_protected")
    var mPasswordProtected: Boolean,
    @ColumnInfo(name = "password")
    var mPassword: String,
    @ColumnInfo(name = "photo_count_visible")
    var mPhotoCountVisible: Boolean,
    @ColumnInfo(name = "thumbnail_iv")
    var mThumbnailV: ByteArray?,
    @ColumnInfo(name = "is_ad")
    var mIsAd: Boolean
): Serializable{
    /**
     * The no-arg constructor gives an empty album: null id, empty paths and password, zero counts,
     * date and order, not password protected, photo count visible, null thumbnail_iv, not an ad.
     */
    constructor(): this(null, "", "", 0, 0, 0, false, "", true, null, false)
}
