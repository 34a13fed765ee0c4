/*
 * Room row in photo_table for one stored photo or video: its name, album links, paths, times,
 * video duration, compression flag and three byte-array IVs for the asset, thumbnail and first
 * frame.
 */
package com.caldaza.vault.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.Date

/**
 * Because id is a nullable autoGenerate key, a row inserted with id null gets its id from Room;
 * data-class equality compares the ByteArray IV fields by reference, not content.
 */
@Entity(tableName = "photo_table")
data class PhotoEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long?,
    @ColumnInfo(name = "photo_name")
    var photoName: String?,
    @ColumnInfo(name = "parent_album_id")
    var parentAlbumId: Long?,
    @ColumnInfo(name = "original_parent_album_id")
    var originalParentAlbumId: Long?,
    @ColumnInfo(name = "original_path")
    var originalPath: String?,
    @ColumnInfo(name = "photo_extension")
    var ext: String?,
    @ColumnInfo(name = "time_created")
    var timeStamp: Long?,
    @ColumnInfo(name = "time_deleted")
    var timeDeleted: Long?,
    @ColumnInfo(name = "video_duration")
    var videoDuration: String?,
    @ColumnInfo(name = "compressed")
    var compressed: Boolean,
    @ColumnInfo(name = "external_path")
    var externalPath: String?,
    @ColumnInfo(name = "asset_iv")
    var assetIV : ByteArray?,
    @ColumnInfo(name = "thumn_iv")
    var thumbIV : ByteArray?,
    @ColumnInfo(name = "first_frame_iv")
    var firstFrameIV : ByteArray?,
) : Serializable {
    /**
     * The no-argument constructor leaves id and album ids null, stamps timeStamp with the current
     * epoch milliseconds and sets timeDeleted to 0.
     */
    constructor() : this(
        null,
        "",
        null,
        null,
        "",
        "",
        Date().time,
        0,
        "",
        false,
        null,
        null,
        null,
        null
    )
}
