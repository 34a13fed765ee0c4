package com.caldaza.vault.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.caldaza.vault.entities.PhotoEntity

@Dao
interface PhotoDAO {
    /**
     * Album ID -1 marks the recycle bin; getPicturesFromRecycleBin returns those rows that keep
     * an original album.
     */
    @Query("SELECT * FROM PHOTO_TABLE PT WHERE  PT.parent_album_id = (:albumID) ORDER BY PT.time_created ASC")
    fun getAlbumPhotos(albumID: Long): LiveData<List<PhotoEntity>>

    @Query("SELECT * FROM PHOTO_TABLE PT WHERE (PT.time_deleted + (60 * 1000)) < (:timeNow) AND PT.original_path <> ''")
    fun getAllExpiredPhotos(timeNow: Long): List<PhotoEntity>

    @Query("SELECT * FROM PHOTO_TABLE PT WHERE PT.parent_album_id = -1 AND PT.original_parent_album_id IS NOT NULL ORDER BY PT.time_deleted ASC")
    fun getPicturesFromRecycleBin(): LiveData<List<PhotoEntity>>

    @Insert
    fun insertAll(photos: ArrayList<PhotoEntity>)

    @Delete
    fun deleteAll(photos: ArrayList<PhotoEntity>)

    /**
     * Sets that album's image_count to the number of its photos, ad rows left out.
     */
    @Query("UPDATE ALBUM_TABLE SET image_count = (SELECT COUNT(*) FROM PHOTO_TABLE PT WHERE PT.parent_album_id = (:albumID) and PT.photo_name <> '.~ad') WHERE ALBUM_TABLE.id = (:albumID)")
    fun updateAlbumPhotoCount(albumID: Long)

    /**
     * Removes only the photos rows for that album, not the album row.
     */
    @Query("DELETE FROM PHOTO_TABLE WHERE PHOTO_TABLE.parent_album_id = (:albumID) or PHOTO_TABLE.original_parent_album_id = (:albumID)")
    fun deletePhotosOfHidenAlbum(albumID: Long)

    /**
     * Newest photo by time_created, ad rows left out; null when the album has none.
     */
    @Query("SELECT * FROM PHOTO_TABLE PT WHERE PT.parent_album_id = (:albumID) and PT.photo_name <> '.~ad' ORDER BY PT.time_created DESC LIMIT 1")
    fun getLastPhoto(albumID: Long): PhotoEntity?

    @Update
    fun updateAll(photos: ArrayList<PhotoEntity>)
}
